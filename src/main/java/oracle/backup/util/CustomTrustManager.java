/*
 * Decides trust on every check by reading the truststore file named in the
 * javax.net.ssl.trustStore system property and handing the chain to a PKIX trust manager built
 * over it. A change of the property between calls therefore takes effect.
 */
package oracle.backup.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server certificate chain only when the PKIX check passes against
 * the truststore named in javax.net.ssl.trustStore
 * (-custom-check-certificate).
 */
public class CustomTrustManager extends TrustCertificates
{
  public void checkServerTrusted(X509Certificate[] chain, String authType)
    throws CertificateException
  {
    String trustStore = System.getProperty("javax.net.ssl.trustStore");
    TrustManager[] managers;
    try (InputStream in = new FileInputStream(trustStore))
    {
      KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
      // A null password loads the entries without checking integrity.
      ks.load(in, null);
      TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
      tmf.init(ks);
      managers = tmf.getTrustManagers();
    }
    catch (IOException | GeneralSecurityException e)
    {
      // A truststore that cannot be read fails the check as an untrusted chain.
      throw new CertificateException("Cannot read truststore " + trustStore, e);
    }
    ((X509TrustManager) managers[0]).checkServerTrusted(chain, authType);
  }
}
