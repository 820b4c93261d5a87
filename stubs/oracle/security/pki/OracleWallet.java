/*
 * Stand-in for the wallet library (oracle.security.pki), which cannot be had
 * here. It keeps an auto-login wallet as the file cwallet.sso in the wallet
 * folder: a PKCS12 KeyStore with an empty password that holds each credential
 * as a secret entry "user:password" under its alias, and the trusted
 * certificates as certificate entries.
 */
package oracle.security.pki;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.crypto.spec.SecretKeySpec;

public class OracleWallet
{
  private static final char[] NO_PASSWORD = new char[0];
  private final File file;
  private final KeyStore store;
  private int certs = 0;

  /* A new, empty auto-login wallet that saveSSO writes into dir. */
  public OracleWallet(String dir) throws GeneralSecurityException, IOException
  {
    file = new File(dir, "cwallet.sso");
    store = KeyStore.getInstance("PKCS12");
    store.load(null, null);
  }

  public void addTrustedCert(Certificate cert) throws GeneralSecurityException
  {
    store.setCertificateEntry("trusted_cert_" + (++certs), cert);
  }

  public void setCredential(String alias, String user, String password)
    throws OracleSecretStoreException
  {
    byte[] secret = (user + ":" + password).getBytes(StandardCharsets.UTF_8);
    try
    {
      store.setEntry(alias, new KeyStore.SecretKeyEntry(new SecretKeySpec(secret, "AES")),
                     new KeyStore.PasswordProtection(NO_PASSWORD));
    }
    catch (GeneralSecurityException e)
    {
      throw new OracleSecretStoreException("Cannot store credential " + alias, e);
    }
  }

  public void saveSSO() throws GeneralSecurityException, IOException
  {
    try (OutputStream out = new FileOutputStream(file))
    {
      store.store(out, NO_PASSWORD);
    }
  }
}
