/*
 * Runs the S3 installer end to end against one S3Proxy that serves a single bucket over both HTTP
 * and HTTPS on free ports. Each case checks the printed output, the config file written and the
 * wallet entries left behind. Setup builds the trust material the HTTPS cases share: a truststore
 * with the server's certificate and one unrelated JDK certificate, plus the same two as a PEM file
 * and a DER file. Each test passes its own name, which the helpers turn into a separate wallet
 * directory and config file under the shared temporary directory, so runs don't collide. run takes
 * the exit status a case expects, 0 or 1, before the arguments.
 */
package oracle.backup.s3.install;

import static oracle.backup.util.TestServers.ID;
import static oracle.backup.util.TestServers.KEY;
import static oracle.backup.util.TestServers.read;
import static oracle.backup.util.TestServers.run;
import static oracle.backup.util.TestServers.wallet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.gaul.s3proxy.S3Proxy;
import org.jclouds.blobstore.BlobStore;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import imds.MetadataServer;
import oracle.backup.util.AllTrustManager;
import oracle.backup.util.CustomTrustManager;
import oracle.backup.util.FileDownload;
import oracle.backup.util.TestServers;

public class S3ConfigTest {

  @TempDir
  static Path dir;
  static S3Proxy proxy;
  static Path trustStore;
  static Path serverPem;
  static Path otherDer;

  @BeforeAll
  static void startS3() throws Exception {
    Path ks = TestServers.keystore(dir);
    BlobStore store = TestServers.transientStore();
    // Only mybucket exists, so -bucket mybucket passes and -bucket nobucket fails.
    store.createContainerInLocation(null, "mybucket");
    // Port 0 lets the proxy pick free ports, which are read back later through getPort and
    // getSecurePort.
    proxy = TestServers.s3proxy("s3proxy.properties", store,
        "s3proxy.endpoint", "http://127.0.0.1:0", "s3proxy.secure-endpoint", "https://127.0.0.1:0",
        "s3proxy.keystore-path", ks.toString());

    // a truststore with the stand-in's certificate and one more, the first of the JDK's own
    KeyStore server = KeyStore.getInstance("JKS");
    try (InputStream in = new FileInputStream(ks.toFile())) {
      server.load(in, "changeit".toCharArray());
    }
    KeyStore jdk = KeyStore.getInstance(KeyStore.getDefaultType());
    // The store is loaded with no password, so certificates are read without an integrity check.
    try (InputStream in = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
      jdk.load(in, null);
    }
    // This is whichever alias the JDK store lists first. It only needs to be a certificate
    // unrelated to the server, so that wallet counts can show it was imported.
    Certificate other = jdk.getCertificate(jdk.aliases().nextElement());
    KeyStore trust = KeyStore.getInstance("JKS");
    // load(null, null) initialises an empty store, which setCertificateEntry requires.
    trust.load(null, null);
    trust.setCertificateEntry("s3proxy", server.getCertificate("s3proxy"));
    trust.setCertificateEntry("other", other);
    trustStore = dir.resolve("truststore.jks");
    try (OutputStream out = new FileOutputStream(trustStore.toFile())) {
      trust.store(out, "changeit".toCharArray());
    }
    serverPem = dir.resolve("server.pem");
    try (OutputStream out = new FileOutputStream(serverPem.toFile())) {
      // The MIME encoder wraps the Base64 text into lines, and the BEGIN and END lines make it
      // PEM. otherDer below holds raw DER bytes, so -trustedCerts is tried with both encodings.
      out.write(("-----BEGIN CERTIFICATE-----\n"
          + java.util.Base64.getMimeEncoder().encodeToString(server.getCertificate("s3proxy").getEncoded())
          + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII));
    }
    otherDer = dir.resolve("other.der");
    try (OutputStream out = new FileOutputStream(otherDer.toFile())) {
      out.write(other.getEncoded());
    }
  }

  @AfterAll
  static void stopS3() throws Exception {
    proxy.stop();
  }

  /** The options that every install below shares, and those given. */
  static String[] install(String name, String... args) {
    // Option names in mixed case check that the installer matches them in any case. Each wallet
    // goes to dir/name and each config to dir/name.ora.
    List<String> all = new ArrayList<String>(Arrays.asList("-awsEndPoint", "127.0.0.1",
        "-location", "us-east-1", "-walletDir", dir.resolve(name).toString(),
        "-configFile", dir.resolve(name + ".ora").toString()));
    all.addAll(Arrays.asList(args));
    return all.toArray(new String[0]);
  }

  static String[] http(String name, String... args) {
    // Plain HTTP has no server certificate to fetch, hence -no-import-certificate.
    List<String> all = new ArrayList<String>(Arrays.asList("-AWSID", ID, "-AWSKey", KEY,
        "-awsPort", Integer.toString(proxy.getPort()), "-no-import-certificate"));
    all.addAll(Arrays.asList(args));
    return install(name, all.toArray(new String[0]));
  }

  static String[] https(String name, String... args) {
    // The truststore lets the HTTPS run trust the proxy's certificate.
    List<String> all = new ArrayList<String>(Arrays.asList("-AWSID", ID, "-AWSKey", KEY,
        "-useHttps", "-awsPort", Integer.toString(proxy.getSecurePort()),
        "-trustStoreFile", trustStore.toString(), "-trustStorePass", "changeit"));
    all.addAll(Arrays.asList(args));
    return install(name, all.toArray(new String[0]));
  }

  @Test
  public void installsWithAccessKeys() throws Exception {
    // Each quoted key:value pair becomes an upper-cased KEY=VALUE line, so 'key1:val1' gives
    // KEY1=VAL1.
    String out = run(0, http("keys", "-param", "'key1:val1','key2:val2'"));
    assertTrue(out.contains("AWS credentials are valid."), out);
    String config = read(dir.resolve("keys.ora"));
    assertTrue(config.contains("OSB_WS_HOST=http://127.0.0.1:" + proxy.getPort() + "\n"), config);
    assertTrue(config.contains("OSB_WS_VIRTUAL_HOST=FALSE\n"), config);
    // toRealPath resolves any symbolic links in the temporary path, which is the form the config
    // is expected to hold.
    assertTrue(config.contains("OSB_WS_WALLET='location=file:" + dir.resolve("keys").toRealPath()
        + " CREDENTIAL_ALIAS=customer_aws'\n"), config);
    assertTrue(config.contains("KEY1=VAL1\n") && config.contains("KEY2=VAL2\n"), config);
    // us-east-1 writes no location line, while eu-west-1 in writesNonDefaultLocation does.
    assertFalse(config.contains("OSB_WS_LOCATION"), config);
    assertEquals(Map.of("customer_aws", ID + ":" + KEY), wallet(dir.resolve("keys")));
  }

  @Test
  public void checksBucketsAndSignatures() throws Exception {
    // -owner8 Team changes the credential alias to team_aws.
    run(0, http("bucket", "-bucket", "mybucket", "-owner8", "Team"));
    String bucket = read(dir.resolve("bucket.ora"));
    assertTrue(bucket.contains("CREDENTIAL_ALIAS=team_aws'\nOSB_WS_BUCKET=mybucket\n"), bucket);
    assertEquals(Map.of("team_aws", ID + ":" + KEY), wallet(dir.resolve("bucket")));

    String out = run(1, http("nobucket", "-bucket", "nobucket"));
    assertTrue(out.contains("AWS Error code: NoSuchBucket"), out);

    // Built from install rather than http so that the key can be wrong; the server then rejects
    // the signature.
    out = run(1, install("wrongkey", "-AWSID", ID, "-AWSKey", "wrong",
        "-awsPort", Integer.toString(proxy.getPort()), "-no-import-certificate"));
    assertTrue(out.contains("SignatureDoesNotMatch") && out.contains("Could not authenticate to AWS."), out);

    run(0, http("sigv2", "-useSigV2"));
    assertTrue(read(dir.resolve("sigv2.ora")).contains("_OSB_WS_AUTH_SCHEME=AWS\n"));

    run(0, http("immutable", "-immutable-bucket", "imm", "-temp-metadata-bucket", "tmp"));
    String config = read(dir.resolve("immutable.ora"));
    assertTrue(config.contains("OSB_WS_BUCKET=imm\nOSB_WS_TEMP_BUCKET=tmp\n"), config);
  }

  @Test
  public void endsOnOptionErrors() throws Exception {
    String out = run(1, http("both", "-bucket", "a", "-immutable-bucket", "b"));
    assertTrue(out.contains("Both -bucket and -immutable-bucket should not be specified"), out);

    // An eu-west-1 endpoint with a us-west-2 location conflicts, and the message points to EU, the
    // location that endpoint maps to.
    out = run(1, http("conflict", "-awsEndPoint", "s3.eu-west-1.amazonaws.com", "-location", "us-west-2"));
    assertTrue(out.contains("Location conflicts") && out.contains("should be EU"), out);

    out = run(1, "-AWSID", ID, "-AWSKey", KEY, "-awsEndPoint", "127.0.0.1",
        "-walletDir", dir.resolve("noloc").toString(), "-configFile", dir.resolve("noloc.ora").toString());
    assertTrue(out.contains("Cannot find the location of AWS endpoint 127.0.0.1"), out);

    out = run(1, http("badparam", "-param", "key1=val1"));
    assertTrue(out.contains("Format of -param is not correct"), out);

    out = run(1, http("unknown", "-foo"));
    assertTrue(out.contains("Unknown option: -foo") && out.contains("Usage: java -jar osbws_install.jar"), out);

    out = run(0, "-help");
    assertTrue(out.contains("Usage: java -jar osbws_install.jar"), out);
  }

  @Test
  public void writesNonDefaultLocation() throws Exception {
    run(0, http("eu", "-location", "eu-west-1"));
    assertTrue(read(dir.resolve("eu.ora")).contains("OSB_WS_LOCATION=eu-west-1\n"));
  }

  @Test
  public void promptsForEachMissingParameter() throws Exception {
    // Standard input answers the prompts: the config file path first, then the wallet directory,
    // each ending in a newline.
    String answers = dir.resolve("prompted.ora") + "\n" + dir.resolve("prompted") + "\n";
    // The empty list adds no JVM options to the child run, unlike the hosts option that
    // DownloadTest passes in this place.
    String out = run(0, answers, new ArrayList<String>(), "-AWSID", ID, "-AWSKey", KEY,
        "-awsEndPoint", "127.0.0.1", "-awsPort", Integer.toString(proxy.getPort()),
        "-location", "us-east-1", "-no-import-certificate");
    assertTrue(out.contains("Please specify parameter -walletDir"), out);
    assertTrue(read(dir.resolve("prompted.ora")).contains("CREDENTIAL_ALIAS=customer_aws"));
  }

  @Test
  public void installsWithIamRole() throws Exception {
    // Serves the credentials of role backup from a free port; the installer reads them through the
    // metadata and token URIs.
    HttpServer imds = MetadataServer.start(0, "backup", ID, KEY, "session1");
    String base = "http://127.0.0.1:" + imds.getAddress().getPort() + "/latest/";
    String meta = base + "meta-data/iam/security-credentials/backup";
    try {
      String out = run(0, install("iam", "-IAMRole", "backup", "-IAMRoleMetaUri", meta,
          "-IAMRoleTknUri", base + "api/token", "-awsPort", Integer.toString(proxy.getPort()),
          "-no-import-certificate"));
      assertTrue(out.contains("AWS credentials are valid."), out);
      String config = read(dir.resolve("iam.ora"));
      assertTrue(config.contains("OSB_WS_IAM_ROLE=backup\nOSB_WS_IAM_ROLE_META_URI=" + meta
          + "\n_OSB_WS_IAM_ROLE_TKN_URI=" + base + "api/token\n"), config);
      assertEquals(ID + ":" + KEY, wallet(dir.resolve("iam")).get("customer_aws"));

      out = run(1, install("iamkeys", "-IAMRole", "backup", "-AWSID", ID));
      assertTrue(out.contains("-IAMRole cannot be specified at the same time"), out);
    } finally {
      imds.stop(0);
    }

    // Restarted with null in the last place, the run must fail to load credentials.
    imds = MetadataServer.start(0, "backup", ID, KEY, null);
    base = "http://127.0.0.1:" + imds.getAddress().getPort() + "/latest/";
    try {
      String out = run(1, install("notoken", "-IAMRole", "backup", "-IAMRoleMetaUri",
          base + "meta-data/iam/security-credentials/backup", "-IAMRoleTknUri", base + "api/token",
          "-awsPort", Integer.toString(proxy.getPort())));
      assertTrue(out.contains("Error: Cannot load required AWS credentials"), out);
    } finally {
      imds.stop(0);
    }
  }

  @Test
  public void readsNestedIamCredentials() throws Exception {
    // Any PUT gets the token t1 and every other request gets a JSON body whose keys sit inside a
    // Credentials object. The run succeeds only if the installer reads that nested form.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      byte[] body = (ex.getRequestMethod().equals("PUT") ? "t1"
          : "{\"Credentials\":{\"AccessKeyId\":\"" + ID + "\",\"SecretAccessKey\":\"" + KEY
            + "\",\"SessionToken\":\"s1\"}}").getBytes(StandardCharsets.UTF_8);
      // The length sent must equal the body's byte count.
      ex.sendResponseHeaders(200, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    try {
      String out = run(0, install("nested", "-IAMRole", "backup", "-IAMRoleMetaUri", base + "cred",
          "-IAMRoleTknUri", base + "token", "-awsPort", Integer.toString(proxy.getPort()),
          "-no-import-certificate"));
      assertTrue(out.contains("AWS credentials are valid."), out);
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void installsOverHttps() throws Exception {
    String out = run(0, https("https"));
    assertTrue(out.contains("AWS credentials are valid."), out);
    assertTrue(read(dir.resolve("https.ora"))
        .contains("OSB_WS_HOST=https://127.0.0.1:" + proxy.getSecurePort() + "\n"));
    // Without -no-import-certificate the server's chain is fetched, and its certificate shows up
    // in the wallet as CN=127.0.0.1.
    assertTrue(wallet(dir.resolve("https")).containsValue("CN=127.0.0.1"));

    // There are no truststore options, so the certificate the proxy presents is not trusted and
    // authentication fails.
    out = run(1, install("untrusted", "-AWSID", ID, "-AWSKey", KEY, "-useHttps",
        "-awsPort", Integer.toString(proxy.getSecurePort())));
    assertTrue(out.contains("Could not authenticate to AWS."), out);
  }

  @Test
  public void walletTakesTrustedCertificatesFromEachSource() throws Exception {
    run(0, https("files", "-no-import-certificate", "-trustedCerts", serverPem + "," + otherDer));
    Map<String, String> files = wallet(dir.resolve("files"));
    // Two certificates from the files plus the customer_aws credential make 3 entries.
    assertEquals(3, files.size(), files.toString());
    assertTrue(files.containsValue("CN=127.0.0.1"));

    // The truststore holds the same two certificates, so the values match and the count is again
    // 3.
    run(0, https("all", "-no-import-certificate", "-import-all-trustcerts"));
    assertEquals(new TreeSet<String>(files.values()), new TreeSet<String>(wallet(dir.resolve("all")).values()));
    assertEquals(3, wallet(dir.resolve("all")).size());

    run(0, https("current", "-import-current-trustcert-only"));
    // Only the truststore certificate that issued the server's last certificate is added, plus the
    // credential, giving 2.
    assertEquals(2, wallet(dir.resolve("current")).size());
    assertTrue(wallet(dir.resolve("current")).containsValue("CN=127.0.0.1"));

    run(0, https("noserver", "-no-import-certificate"));
    // With no certificate source only the credential remains.
    assertEquals(1, wallet(dir.resolve("noserver")).size());
  }

  @Test
  public void trustManagersDecideWhatFileDownloadTrusts() throws Exception {
    String url = "https://127.0.0.1:" + proxy.getSecurePort() + "/";
    // The property is restored afterwards. clearProperty is used when it was unset, because
    // setProperty rejects a null value.
    String saved = System.getProperty("javax.net.ssl.trustStore");
    try {
      // A null trust manager gives no chain and AllTrustManager gives one. CustomTrustManager
      // gives one only while the property names the truststore holding the server's certificate,
      // not the JDK cacerts.
      assertNull(FileDownload.getCertificates(url, null));
      assertNotNull(FileDownload.getCertificates(url, new AllTrustManager()));
      System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
      assertNotNull(FileDownload.getCertificates(url, new CustomTrustManager()));
      System.setProperty("javax.net.ssl.trustStore",
          System.getProperty("java.home") + "/lib/security/cacerts");
      assertNull(FileDownload.getCertificates(url, new CustomTrustManager()));
    } finally {
      if (saved == null) {
        System.clearProperty("javax.net.ssl.trustStore");
      } else {
        System.setProperty("javax.net.ssl.trustStore", saved);
      }
    }
  }

  @Test
  public void writesProxyLinesOnlyWhenTheProxyIsUsed() throws Exception {
    int closed;
    // Binding port 0 and then closing the socket yields a port nothing listens on, so the proxy
    // cannot be reached.
    try (ServerSocket s = new ServerSocket(0)) {
      closed = s.getLocalPort();
    }
    String[] proxyArgs = { "-proxyHost", "127.0.0.1", "-proxyPort", Integer.toString(closed),
                           "-proxyID", "u", "-proxyPass", "p" };
    List<String> forced = new ArrayList<String>(Arrays.asList(proxyArgs));
    // With -no-check-internet the unreachable proxy is still written, with its credential stored
    // under customer_http_proxy; without it, in the direct run, no proxy line appears.
    forced.add("-no-check-internet");
    run(0, http("proxy", forced.toArray(new String[0])));
    String config = read(dir.resolve("proxy.ora"));
    assertTrue(config.contains("OSB_WS_PROXY=127.0.0.1:" + closed + "\n"), config);
    assertTrue(config.contains(" PROXY_AUTH_ALIAS=customer_http_proxy'"), config);
    assertEquals("u:p", wallet(dir.resolve("proxy")).get("customer_http_proxy"));

    run(0, http("direct", proxyArgs));
    config = read(dir.resolve("direct.ora"));
    assertFalse(config.contains("OSB_WS_PROXY") || config.contains("PROXY_AUTH_ALIAS"), config);

    // -proxyID without -proxyPass is rejected.
    String out = run(1, http("noproxypass", "-proxyHost", "127.0.0.1", "-proxyID", "u"));
    assertTrue(out.contains("Either both, or neither, of -proxyId and -proxyPass"), out);
  }
}
