/*
 * Helpers for end-to-end tests: run starts the installer class S3Config in a child JVM on the test
 * classpath, feeds its standard input and checks its exit code; keystore, transientStore and
 * s3proxy set up a local S3 endpoint backed by an in-memory jclouds store; wallet and read let a
 * test inspect what the installer wrote.
 */
package oracle.backup.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

/** Test helpers: the installer in a child JVM, S3Proxy in-process, and a self-signed keystore. */
public class TestServers
{
  /**
   * The credentials transientStore builds its store with.
   */
  public static final String ID = "AKIDOSBWSTEST";
  public static final String KEY = "osbwsTestSecretKey";

  /** Runs the installer's main in a child JVM; jvm holds options such as -Dname=value. */
  public static String run(int exit, String input, List<String> jvm, String... args) throws Exception
  {
    List<String> cmd = new ArrayList<String>();
    cmd.add(System.getProperty("java.home") + "/bin/java");
    // JVM options must precede -cp and the main class, or S3Config would get them as program
    // arguments.
    cmd.addAll(jvm);
    cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"),
                             "oracle.backup.s3.install.S3Config"));
    cmd.addAll(Arrays.asList(args));
    // With stderr merged into stdout, one read drains all output and the child cannot stall on an
    // unread stderr pipe.
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
    // The child runs without these variables even when the test's own environment sets them.
    pb.environment().keySet().removeAll(Arrays.asList("ORACLE_HOME", "ORACLE_SID",
                                                      "ORACLE_BASE_CONFIG"));
    Process p = pb.start();
    // Closing stdin after writing gives the child end of input; with input "" it gets end of input
    // at once.
    try (OutputStream in = p.getOutputStream())
    {
      in.write(input.getBytes(StandardCharsets.UTF_8));
    }
    // Output is read to its end before waitFor, since waiting first could block a child that fills
    // the pipe.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // On a wrong exit code the child's output becomes the failure message.
    assertEquals(exit, p.waitFor(), out);
    return out;
  }

  public static String run(int exit, String... args) throws Exception
  {
    return run(exit, "", new ArrayList<String>(), args);
  }

  /** A JKS keystore with a self-signed certificate for 127.0.0.1 (password changeit). */
  public static Path keystore(Path dir) throws Exception
  {
    Path ks = dir.resolve("keystore.jks");
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
      "-genkeypair", "-alias", "s3proxy", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
      "-ext", "san=ip:127.0.0.1", "-storetype", "JKS", "-keystore", ks.toString(),
      "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
    assertEquals(0, p.waitFor());
    return ks;
  }

  /** S3Proxy with a settings file of stubs/ and a transient store, with the overrides given. */
  public static S3Proxy s3proxy(String settings, BlobStore store, String... overrides)
    throws Exception
  {
    Properties p = new Properties();
    // The relative path resolves against the working directory, which must hold stubs/.
    try (InputStream in = new FileInputStream(new File("stubs", settings)))
    {
      p.load(in);
    }
    // Overrides are name/value pairs set after the file is loaded, so they win: ("a", "1", "b",
    // "2") sets a=1 and b=2.
    for (int i = 0; i < overrides.length; i += 2)
      p.setProperty(overrides[i], overrides[i + 1]);
    S3Proxy proxy = S3Proxy.Builder.fromProperties(p).blobStore(store).build();
    proxy.start();
    // Polls every 10 ms until the proxy reports STARTED before handing it back.
    while (!proxy.getState().equals("STARTED"))
      Thread.sleep(10);
    return proxy;
  }

  public static BlobStore transientStore()
  {
    return ContextBuilder.newBuilder("transient").credentials(ID, KEY)
      .build(BlobStoreContext.class).getBlobStore();
  }

  /** The wallet's entries: each credential as "user:password", each certificate as its subject. */
  public static Map<String, String> wallet(Path dir) throws Exception
  {
    // Read as PKCS12 with an empty password, the format the OracleWallet stub saves.
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(dir.resolve("cwallet.sso").toFile()))
    {
      ks.load(in, new char[0]);
    }
    Map<String, String> entries = new TreeMap<String, String>();
    for (String alias : Collections.list(ks.aliases()))
      entries.put(alias, ks.isCertificateEntry(alias)
        ? ((X509Certificate) ks.getCertificate(alias)).getSubjectX500Principal().getName()
        : new String(ks.getKey(alias, new char[0]).getEncoded(), StandardCharsets.UTF_8));
    return entries;
  }

  public static String read(Path file) throws Exception
  {
    return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
  }
}
