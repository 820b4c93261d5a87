/*
 * Exercises the installer's library download paths: fetching the zip for a platform from an
 * S3Proxy bucket over TLS, staging every file a metadata list names, copying from a local folder,
 * and HTTP Basic and Digest logins against a local server. The bucket server has to bind port 443,
 * so when startup fails the tests that need it are skipped through assumeTrue while the others
 * still run. Child runs resolve host names through the hosts file option, and each test writes
 * into its own directory under the shared temporary directory.
 */
package oracle.backup.util;

import static oracle.backup.util.TestServers.ID;
import static oracle.backup.util.TestServers.KEY;
import static oracle.backup.util.TestServers.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;

import org.gaul.s3proxy.S3Proxy;
import org.jclouds.blobstore.BlobStore;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import oracle.backup.s3.install.S3Config;

public class DownloadTest
{
  static final String folder = "b/oracle-osbws-downloads/o/";
  /**
   * This option is passed to each child run so that the JDK resolves host names from stubs/hosts
   * instead of DNS.
   */
  static final List<String> hosts = Arrays.asList("-Djdk.net.hosts.file=stubs/hosts");

  @TempDir
  static Path dir;
  static S3Proxy s3 = null;
  static S3Proxy bucket = null;
  static String here;

  /* The library download stand-in on port 443, when this machine lets a test bind it. */
  @BeforeAll
  static void startStandIns() throws Exception
  {
    here = Platforms.getPlatform().name;
    BlobStore store = TestServers.transientStore();
    store.createContainerInLocation(null, "dlgroup");
    // Each zip holds lib_<platform>.so, whose text is the platform name. On linux64 the second put
    // overwrites the first, and lib_linux64.so reads "linux64".
    for (String platform : Arrays.asList(here, "linux64"))
      put(store, "osbws_" + platform + ".zip", zip("lib_" + platform + ".so", platform));
    // Two names sit between FilesListStart and FilesListEnd, one of them climbing out of the
    // folder, and not_listed.zip comes after the end. stagesEveryListedFile expects the first to
    // be skipped and the last never to be fetched.
    put(store, "metadata.txt", ("Files\nFilesListStart\nosbws_linux64.zip\n../outside.zip\n"
                                + "FilesListEnd\nnot_listed.zip\n").getBytes(StandardCharsets.UTF_8));
    String ks = TestServers.keystore(dir).toString();
    try
    {
      bucket = TestServers.s3proxy("download.properties", store, "s3proxy.keystore-path", ks);
    }
    catch (Exception e)
    {
      System.out.println("No library download stand-in on port 443: " + e);
      // Returning here leaves both servers null, which the assumeTrue checks and stopStandIns rely
      // on.
      return;
    }
    // A second server on free ports answers the credential check of a full install.
    s3 = TestServers.s3proxy("s3proxy.properties", TestServers.transientStore(),
                             "s3proxy.endpoint", "http://127.0.0.1:0",
                             "s3proxy.secure-endpoint", "https://127.0.0.1:0",
                             "s3proxy.keystore-path", ks);
  }

  @AfterAll
  static void stopStandIns() throws Exception
  {
    if (bucket != null)
      bucket.stop();
    if (s3 != null)
      s3.stop();
  }

  static void put(BlobStore store, String name, byte[] data)
  {
    store.putBlob("dlgroup", store.blobBuilder(folder + name).payload(data).build());
  }

  static byte[] zip(String name, String content) throws Exception
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // The stream must close before toByteArray, since closing writes the zip's central directory;
    // without it the archive would be unreadable.
    try (ZipOutputStream z = new ZipOutputStream(b))
    {
      z.putNextEntry(new ZipEntry(name));
      z.write(content.getBytes(StandardCharsets.UTF_8));
    }
    return b.toByteArray();
  }

  static String run(int exit, String... args) throws Exception
  {
    return TestServers.run(exit, "", hosts, args);
  }

  static Path newDir(String name) throws Exception
  {
    return Files.createDirectories(dir.resolve(name));
  }

  @Test
  public void installDownloadsTheLibrary() throws Exception
  {
    assumeTrue(bucket != null);
    Path lib = newDir("install");
    // -no-check-certificate lets the download accept the bucket server's certificate, while
    // -no-import-certificate keeps the wallet step from fetching a chain.
    String out = run(0, "-AWSID", ID, "-AWSKey", KEY, "-awsEndPoint", "127.0.0.1",
                     "-awsPort", Integer.toString(s3.getPort()), "-location", "us-east-1",
                     "-walletDir", dir.resolve("wallet").toString(), "-no-import-certificate",
                     "-configFile", dir.resolve("osbws.ora").toString(),
                     "-libDir", lib.toString(), "-no-check-certificate");
    assertTrue(out.contains("AWS credentials are valid.") && out.contains("Download complete."), out);
    assertEquals(here, read(lib.resolve("lib_" + here + ".so")));
  }

  @Test
  public void downloadsTheLibraryAlone() throws Exception
  {
    assumeTrue(bucket != null);
    Path lib = newDir("only");
    run(0, "-lib-download-only", "-libDir", lib.toString(), "-no-check-certificate");
    assertEquals(here, read(lib.resolve("lib_" + here + ".so")));

    // The message names the option in lower case, the form ArgState stores it in.
    String out = run(1, "-lib-download-only", "-no-check-certificate");
    assertTrue(out.contains("Error: missing parameter -libdir."), out);

    Path linux = newDir("linux64");
    run(0, "-lib-download-only", "-libDir", linux.toString(), "-libPlatform", "linux64",
        "-no-check-certificate");
    assertEquals("linux64", read(linux.resolve("lib_linux64.so")));

    out = run(1, "-lib-download-only", "-libDir", lib.toString(), "-libPlatform", "windows64",
              "-no-check-certificate");
    assertTrue(out.contains("FileNotFoundException: osbws_windows64.zip"), out);

    // Without -no-check-certificate the TLS handshake with the bucket server fails.
    out = run(1, "-lib-download-only", "-libDir", lib.toString());
    assertTrue(out.contains("Cannot establish SSL connection"), out);
  }

  @Test
  public void asksForTheFipsLibraryOnLinux64Only() throws Exception
  {
    assumeTrue(bucket != null);
    Path lib = newDir("fips");
    // A FIPS version on linux64 changes the requested name to osbws_linux64_MES4.5.zip, which is
    // absent. On aarch64 the run only reports no support and exits 0.
    String out = run(1, "-lib-download-only", "-libDir", lib.toString(), "-libPlatform", "linux64",
                     "-fips-version", "4.5", "-no-check-certificate");
    assertTrue(out.contains("FileNotFoundException: osbws_linux64_MES4.5.zip"), out);

    out = run(0, "-lib-download-only", "-libDir", lib.toString(), "-libPlatform", "aarch64",
              "-fips-version", "4.5", "-no-check-certificate");
    assertTrue(out.contains("FIPS compatible library not supported on this platform."), out);
  }

  @Test
  public void stagesEveryListedFile() throws Exception
  {
    assumeTrue(bucket != null);
    Path staging = newDir("staging");
    String out = run(0, "-stagingdir", staging.toString(), "-no-check-certificate");
    assertTrue(out.contains("Skipping ../outside.zip"), out);
    assertTrue(Files.exists(staging.resolve("metadata.txt")));
    assertTrue(Files.exists(staging.resolve("osbws_linux64.zip")));
    assertFalse(Files.exists(staging.resolve("not_listed.zip")));
  }

  @Test
  public void installsFromALocalFolder() throws Exception
  {
    // This test needs no server, so it has no assumeTrue and runs everywhere.
    Path from = newDir("from");
    Path lib = newDir("local");
    Files.write(from.resolve("osbws_linux64.zip"), zip("local.so", "local"));
    String out = TestServers.run(0, "-lib-download-only", "-libDir", lib.toString(),
                                 "-libPlatform", "linux64", "-installdir", from.toString());
    assertTrue(out.contains("Copying") && out.contains("Download complete."), out);
    assertEquals("local", read(lib.resolve("local.so")));

    out = TestServers.run(1, "-lib-download-only", "-libDir", lib.toString(),
                          "-libPlatform", "windows64", "-installdir", from.toString());
    assertTrue(out.contains("osbws_windows64.zip does not exist."), out);
  }

  @Test
  public void downloadsFromALocalUrlWithBasicAndDigest() throws Exception
  {
    byte[] library = zip("auth.so", "auth");
    Map<String, String> seen = new HashMap<String, String>();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      String auth = ex.getRequestHeaders().getFirst("Authorization");
      // A missing header fails both checks, because equals(null) is false and digestOk returns
      // false for null, so the first request gets the 401 challenge.
      boolean ok = ("Basic " + Base64.getEncoder().encodeToString("u:p".getBytes()))
                     .equals(auth) || digestOk(auth, ex.getRequestURI().getPath());
      // Records which scheme reached which path, keyed by the first word of the header.
      if (ok)
        seen.put(auth.split(" ")[0], ex.getRequestURI().getPath());
      else
        ex.getResponseHeaders().add("WWW-Authenticate",
          "Digest realm=\"lib\", qop=\"auth,auth-int\", nonce=\"n1\", algorithm=\"MD5\"");
      // A length of -1 sends the 401 with no body.
      ex.sendResponseHeaders(ok ? 200 : 401, ok ? library.length : -1);
      if (ok)
        ex.getResponseBody().write(library);
      ex.close();
    });
    server.start();
    try
    {
      Path lib = newDir("authlib");
      S3Config cs = new S3Config();
      cs.initConfig(new String[] { "-libDir", lib.toString(), "-libPlatform", "linux64",
        "-walletDir", dir.resolve("w").toString(), "-configFile", dir.resolve("c").toString() });
      // initConfig leaves https.protocols at TLSv1.2 and https.cipherSuites at the JVM's default
      // suites joined by commas.
      assertEquals("TLSv1.2", System.getProperty("https.protocols"));
      assertEquals(String.join(",", SSLContext.getDefault().getDefaultSSLParameters().getCipherSuites()),
                   System.getProperty("https.cipherSuites"));
      String url = "http://127.0.0.1:" + server.getAddress().getPort();
      cs.downloadLibrary(url, "u", "p", FileDownload.AuthMethod.BASIC);
      cs.downloadLibrary(url, "u", "p", FileDownload.AuthMethod.DIGEST);
      assertEquals("/oracle-osbws-downloads/o/osbws_linux64.zip", seen.get("Basic"));
      assertEquals("/oracle-osbws-downloads/o/osbws_linux64.zip", seen.get("Digest"));
      assertEquals("auth", read(lib.resolve("auth.so")));
    }
    finally
    {
      server.stop(0);
    }
  }

  /* Checks a Digest answer to the challenge above, for user u and password p. */
  static boolean digestOk(String auth, String path)
  {
    if (auth == null || !auth.startsWith("Digest "))
      return false;
    Map<String, String> f = new HashMap<String, String>();
    // substring(7) drops the "Digest " prefix.
    for (String part : auth.substring(7).split(","))
    {
      String[] kv = part.trim().split("=", 2);
      // The limit of 2 keeps any '=' inside a value, and quotes are stripped.
      f.put(kv[0], kv[1].replace("\"", ""));
    }
    // Rebuilds the response for qop auth: MD5 of user:realm:password, then the nonce, nc, cnonce,
    // qop and MD5 of GET:path, all joined by colons and hashed again.
    String expected = md5(md5("u:lib:p") + ":n1:" + f.get("nc") + ":" + f.get("cnonce")
                          + ":auth:" + md5("GET:" + path));
    return expected.equals(f.get("response")) && path.equals(f.get("uri"));
  }

  static String md5(String s)
  {
    try
    {
      StringBuilder sb = new StringBuilder();
      // %02x prints each byte as two lower-case hex digits and a negative byte as unsigned, so -1
      // becomes "ff".
      for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
        sb.append(String.format("%02x", b));
      return sb.toString();
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  @Test
  public void unzipSkipsEntriesOutsideItsFolder() throws Exception
  {
    Path zipFile = dir.resolve("slip.zip");
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    try (ZipOutputStream z = new ZipOutputStream(b))
    {
      // The first entry climbs out of the target folder and would land at dir/slipped.txt, which
      // the last assertion checks is absent. The directory entry and the nested file are created.
      z.putNextEntry(new ZipEntry("../slipped.txt"));
      z.write(1);
      z.putNextEntry(new ZipEntry("inside.txt"));
      z.write(2);
      z.putNextEntry(new ZipEntry("sub/"));
      z.putNextEntry(new ZipEntry("sub/deep/file.txt"));
      z.write(3);
    }
    Files.write(zipFile, b.toByteArray());
    Path out = newDir("unzip");
    FileDownload.unzip(zipFile.toFile(), out.toString());
    assertTrue(Files.exists(out.resolve("inside.txt")));
    assertTrue(Files.exists(out.resolve("sub/deep/file.txt")));
    assertFalse(Files.exists(dir.resolve("slipped.txt")));
  }
}
