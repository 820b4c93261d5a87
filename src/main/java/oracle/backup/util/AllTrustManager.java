package oracle.backup.util;

import java.security.cert.X509Certificate;

/**
 * Trusts every server certificate chain (-no-check-certificate).
 */
public class AllTrustManager extends TrustCertificates
{
  /**
   * An empty body never throws, so every chain passes whatever the auth type.
   */
  public void checkServerTrusted(X509Certificate[] chain, String authType)
  {
  }
}
