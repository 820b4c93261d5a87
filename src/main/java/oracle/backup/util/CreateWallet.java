/*
 * Builds an auto-login wallet from up to three sources of trusted certificates, in this order:
 * certificate files named in -trustedcerts, entries of a truststore file, and the chain the -host
 * server presents. The wallet is saved once, at the end. Option keys are looked up in lower case,
 * the form ArgState stores them in. createCert then adds a user and password under an alias to a
 * wallet returned here, and saves it again.
 */
package oracle.backup.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Properties;

import oracle.security.pki.OracleSecretStoreException;
import oracle.security.pki.OracleWallet;

public class CreateWallet
{
  /* Creates a new auto-login wallet in -walletdir, replacing an earlier one,
   * with the trusted certificates that the options name. */
  public OracleWallet createWallet(Properties props, TrustCertificates trustManager)
    throws IOException, GeneralSecurityException
  {
    // mkdirs returns false rather than failing when the directory already exists, so a rerun
    // reuses the same directory.
    String dir = props.getProperty("-walletdir");
    new File(dir).mkdirs();
    OracleWallet w = new OracleWallet(dir);

    String trustedCerts = props.getProperty("-trustedcerts");
    if (trustedCerts != null)
    {
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      // Each comma-separated name is trimmed, so "a.pem, b.der" opens a.pem and b.der. One file
      // may hold several PEM or DER certificates, and an unreadable file ends the method before
      // anything is saved.
      for (String name : trustedCerts.split(","))
      {
        try (InputStream in = new FileInputStream(name.trim()))
        {
          for (Certificate c : cf.generateCertificates(in))
            w.addTrustedCert(c);
        }
      }
    }

    // The truststore is loaded only when one of the two import options needs it. Otherwise it
    // stays null, and both places that read it sit behind those same options.
    KeyStore trustStore = null;
    if (props.getProperty("-import-all-trustcerts") != null ||
        props.getProperty("-import-current-trustcert-only") != null)
      trustStore = loadTrustStore(props);

    if (props.getProperty("-import-all-trustcerts") != null)
    {
      for (String alias : Collections.list(trustStore.aliases()))
      {
        if (trustStore.isCertificateEntry(alias))
          w.addTrustedCert(trustStore.getCertificate(alias));
      }
    }

    if (props.getProperty("-no-import-certificate") == null)
    {
      Certificate[] chain = FileDownload.getCertificates(props.getProperty("-host"),
                                                         trustManager);
      // A null chain ends the JVM with status 1 before the wallet is saved.
      if (chain == null)
        System.exit(1);

      if (props.getProperty("-import-current-trustcert-only") != null)
      {
        // Only the truststore certificate that issued the last certificate of the chain is added,
        // not the chain itself.
        Certificate issuer = findIssuer(trustStore,
                                        (X509Certificate) chain[chain.length - 1]);
        if (issuer != null)
          w.addTrustedCert(issuer);
      }
      else
      {
        for (Certificate c : chain)
          w.addTrustedCert(c);
      }
    }

    w.saveSSO();
    return w;
  }

  public void createCert(OracleWallet w, String alias, String user, String password)
    throws OracleSecretStoreException, IOException, GeneralSecurityException
  {
    w.setCredential(alias, user, password);
    w.saveSSO();
  }

  private static KeyStore loadTrustStore(Properties props)
    throws IOException, GeneralSecurityException
  {
    String pass = props.getProperty("-truststorepass");
    KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
    try (InputStream in = new FileInputStream(props.getProperty("-truststorefile")))
    {
      ks.load(in, pass == null ? null : pass.toCharArray());
    }
    return ks;
  }

  /* The truststore certificate that signed cert, or null. */
  private static Certificate findIssuer(KeyStore ks, X509Certificate cert)
    throws GeneralSecurityException
  {
    // A subject match alone is not enough: the candidate's public key must also verify the
    // signature. With two entries of the same name, the one that really signed cert is returned
    // and a failing one is passed over.
    for (String alias : Collections.list(ks.aliases()))
    {
      Certificate c = ks.getCertificate(alias);
      if (c instanceof X509Certificate &&
          ((X509Certificate) c).getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
      {
        try
        {
          cert.verify(c.getPublicKey());
          return c;
        }
        catch (GeneralSecurityException e)
        {
          continue;
        }
      }
    }
    return null;
  }
}
