/*
 * Stand-in for the S3 REST library (com.amazon.s3), which is not served: a
 * connection to an S3 endpoint that sends GET requests signed with AWS
 * Signature Version 4 (or Version 2), and lists the account's buckets or the
 * contents of one bucket.
 */
package com.amazon.s3;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AWSAuthConnection {

  private final String awsAccessKeyId;
  private final String awsSecretAccessKey;
  private final boolean isSecure;
  private final String server;
  private final String region;
  private final int port;
  private final boolean useSigV4;
  private final String token;
  private final CallingFormat callingFormat;
  private Logger lg = Logger.getLogger(AWSAuthConnection.class.getName());
  private Owner owner = null;
  private String name = null;

  public AWSAuthConnection(String awsAccessKeyId, String awsSecretAccessKey, boolean isSecure,
                           String server, String location, int port, boolean useSigV4,
                           String token) {
    this(awsAccessKeyId, awsSecretAccessKey, isSecure, server, location, port, useSigV4, token,
         CallingFormat.getSubdomainCallingFormat());
  }

  public AWSAuthConnection(String awsAccessKeyId, String awsSecretAccessKey, boolean isSecure,
                           String server, String location, int port, boolean useSigV4,
                           String token, CallingFormat callingFormat) {
    this.awsAccessKeyId = awsAccessKeyId;
    this.awsSecretAccessKey = awsSecretAccessKey;
    this.isSecure = isSecure;
    this.server = server;
    // "US" (US Standard) and "EU" are the old names of two regions
    if (location == null || location.equals("US")) {
      this.region = "us-east-1";
    } else if (location.equals("EU")) {
      this.region = "eu-west-1";
    } else {
      this.region = location;
    }
    this.port = port;
    this.useSigV4 = useSigV4;
    this.token = token;
    this.callingFormat = callingFormat;
  }

  public void setLogger(Logger lg) {
    this.lg = lg;
  }

  /** The account's owner, after a successful list of its buckets. */
  public Owner getOwner() {
    return owner;
  }

  /** The bucket's name, after a successful list of that bucket. */
  public String getName() {
    return name;
  }

  /**
   * Lists the account's buckets when bucket is null, and that bucket otherwise.
   */
  public ListBucketResponse connect(String bucket) throws IOException {
    String host = callingFormat.getServer(server, bucket);
    String path = callingFormat.getPath(bucket);
    URL url = new URL(isSecure ? "https" : "http", host, port, path);
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setRequestMethod("GET");
    // the Host header that HttpURLConnection sends leaves out a default port
    if (port != url.getDefaultPort()) {
      host += ":" + port;
    }
    String resource = (path.equals("/") && bucket != null ? "/" + bucket : "") + path;
    try {
      if (useSigV4) {
        signV4(conn, host, path);
      } else {
        signV2(conn, resource);
      }
    } catch (GeneralSecurityException ex) {
      throw new IOException(ex);
    }
    lg.fine("S3 request: GET " + url);

    ListBucketResponse r = new ListBucketResponse(conn);
    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
      if (bucket == null && r.ownerId != null) {
        owner = new Owner(r.ownerId, r.ownerName);
      } else if (bucket != null) {
        name = r.name;
      }
    }
    return r;
  }

  private void signV4(HttpURLConnection conn, String host, String path)
      throws GeneralSecurityException {
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    String amzDate = format.format(new Date());
    String scope = amzDate.substring(0, 8) + "/" + region + "/s3/aws4_request";
    String payloadHash = hex(MessageDigest.getInstance("SHA-256").digest(new byte[0]));

    TreeMap<String, String> headers = new TreeMap<String, String>();
    headers.put("host", host);
    headers.put("x-amz-content-sha256", payloadHash);
    headers.put("x-amz-date", amzDate);
    if (token != null) {
      headers.put("x-amz-security-token", token);
    }
    StringBuilder canonical = new StringBuilder("GET\n" + path + "\n\n");
    for (Map.Entry<String, String> h : headers.entrySet()) {
      canonical.append(h.getKey()).append(':').append(h.getValue()).append('\n');
      if (!h.getKey().equals("host")) {
        conn.setRequestProperty(h.getKey(), h.getValue());
      }
    }
    String signedHeaders = String.join(";", headers.keySet());
    canonical.append('\n').append(signedHeaders).append('\n').append(payloadHash);
    lg.fine("CanonicalRequest:\n" + canonical);

    String stringToSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n"
        + hex(MessageDigest.getInstance("SHA-256")
                .digest(canonical.toString().getBytes(StandardCharsets.UTF_8)));
    byte[] key = ("AWS4" + awsSecretAccessKey).getBytes(StandardCharsets.UTF_8);
    for (String part : scope.split("/")) {
      key = hmac("HmacSHA256", key, part);
    }
    conn.setRequestProperty("Authorization", String.format(
        "AWS4-HMAC-SHA256 Credential=%s/%s, SignedHeaders=%s, Signature=%s",
        awsAccessKeyId, scope, signedHeaders, hex(hmac("HmacSHA256", key, stringToSign))));
  }

  private void signV2(HttpURLConnection conn, String resource) throws GeneralSecurityException {
    SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    String date = format.format(new Date());
    conn.setRequestProperty("Date", date);
    String amzHeaders = "";
    if (token != null) {
      conn.setRequestProperty("x-amz-security-token", token);
      amzHeaders = "x-amz-security-token:" + token + "\n";
    }
    String stringToSign = "GET\n\n\n" + date + "\n" + amzHeaders + resource;
    lg.fine("StringToSign:\n" + stringToSign);
    String signature = Base64.getEncoder().encodeToString(
        hmac("HmacSHA1", awsSecretAccessKey.getBytes(StandardCharsets.UTF_8), stringToSign));
    conn.setRequestProperty("Authorization", "AWS " + awsAccessKeyId + ":" + signature);
  }

  private static byte[] hmac(String algorithm, byte[] key, String data)
      throws GeneralSecurityException {
    Mac mac = Mac.getInstance(algorithm);
    mac.init(new SecretKeySpec(key, algorithm));
    return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
  }

  private static String hex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      sb.append(String.format("%02x", b));
    }
    return sb.toString();
  }
}
