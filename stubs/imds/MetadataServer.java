/*
 * Stand-in for the instance metadata service of a cloud instance, which exists
 * only inside such an instance. It serves, on 127.0.0.1:
 *   PUT /latest/api/token: a new session token (IMDSv2);
 *   GET /latest/meta-data/iam/security-credentials/ROLE: the role's
 *     credentials as JSON (AccessKeyId, SecretAccessKey and, when given, Token).
 * Once it has issued a token, a GET without a token it issued is refused (401).
 *
 * Start: java -cp target/osbws_install.jar imds.MetadataServer PORT ROLE KEYID KEY [TOKEN]
 */
package imds;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MetadataServer {

  private static final String credPath = "/latest/meta-data/iam/security-credentials/";

  public static HttpServer start(int port, String role, String keyId, String key, String token)
      throws IOException {
    Set<String> issued = ConcurrentHashMap.newKeySet();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    // The real metadata service refuses this PUT with 400 unless a TTL header is sent, and its
    // tokens expire; this stub ignores the header and keeps tokens forever.
    server.createContext("/latest/api/token", ex -> {
      if (!ex.getRequestMethod().equals("PUT")) {
        reply(ex, 405, "");
        return;
      }
      String session = UUID.randomUUID().toString();
      issued.add(session);
      reply(ex, 200, session);
    });
    server.createContext(credPath, ex -> {
      String sent = ex.getRequestHeaders().getFirst("X-aws-ec2-metadata-token");
      if (!issued.isEmpty() && (sent == null || !issued.contains(sent))) {
        reply(ex, 401, "");
      } else if (!ex.getRequestURI().getPath().equals(credPath + role)) {
        reply(ex, 404, "");
      } else {
        reply(ex, 200, String.format("{\"Code\":\"Success\",\"AccessKeyId\":\"%s\","
            + "\"SecretAccessKey\":\"%s\"%s}", keyId, key,
            token == null ? "" : ",\"Token\":\"" + token + "\""));
      }
    });
    server.start();
    return server;
  }

  private static void reply(HttpExchange ex, int code, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }

  public static void main(String[] args) throws IOException {
    if (args.length < 4) {
      System.out.println("Usage: MetadataServer PORT ROLE KEYID KEY [TOKEN]");
      System.exit(1);
    }
    start(Integer.parseInt(args[0]), args[1], args[2], args[3], args.length > 4 ? args[4] : null);
    System.out.println("Metadata stand-in listening on 127.0.0.1:" + args[0]);
  }
}
