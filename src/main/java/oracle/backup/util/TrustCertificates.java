package oracle.backup.util;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that an https connection can be made to use in place of
 * the JVM default one. The connection then trusts what this manager trusts
 * and skips the host name check.
 */
public abstract class TrustCertificates implements X509TrustManager
{
  /**
   * Changes only conn, not the JVM default factory. Host names are never checked, so this manager
   * alone decides trust.
   */
  public void trustSSLCertificates(HttpsURLConnection conn)
  {
    try
    {
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, new TrustManager[] { this }, null);
      conn.setSSLSocketFactory(context.getSocketFactory());
    }
    catch (GeneralSecurityException e)
    {
      throw new RuntimeException(e);
    }
    conn.setHostnameVerifier((host, session) -> true);
  }

  public void checkClientTrusted(X509Certificate[] chain, String authType)
    throws CertificateException
  {
    // Client chains get the same test as server chains.
    checkServerTrusted(chain, authType);
  }

  public X509Certificate[] getAcceptedIssuers()
  {
    return new X509Certificate[0];
  }
}
