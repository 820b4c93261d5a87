/*
 * Wraps one HttpURLConnection per instance to fetch files and call HTTP APIs. Static helpers set a
 * JVM-wide proxy, test TCP reachability, download to disk with retries and extract zip archives. A
 * caller builds an instance, which only opens the connection and sets the method and Accept
 * header. It then adds an Authorization header through addHttpAuthHeader, optionally writes a body
 * with putHttpRequestData, and only then reads the response, because the connection sends the
 * request on the first response read. The four header schemes share static helpers for timestamps,
 * header text, body hashes and signatures, and response code, message and bodies stay at their
 * defaults until the response is read.
 */
package oracle.backup.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.json.Json;
import javax.json.JsonException;
import javax.json.JsonReader;
import javax.json.JsonStructure;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.xml.bind.DatatypeConverter;

public class FileDownload {

    private final static Logger lg = Logger.getLogger(Thread.currentThread().getStackTrace()[0].getClassName());

    /**
     * Chooses which header builder addHttpAuthHeader calls for the connection; the int passed to
     * each constant is only stored by the constructor.
     */
    public enum AuthMethod {
        BASIC(1),
        DIGEST(2),
        BMC(3),
        AZSHAREDKEY(4);
        private int value;

        private AuthMethod(int value) {
            this.value = value;
        }
    }

    /**
     * The constant's name reaches setRequestMethod through toString, so each name must be an HTTP
     * verb HttpURLConnection accepts; GET is also the only method whose successful response body
     * is read back.
     */
    public enum ReqMethod {
        GET(1),
        HEAD(2),
        POST(3),
        PUT(4);
        private int value;

        private ReqMethod(int value) {
            this.value = value;
        }
    }

    /**
     * Set once by the constructor, and every header, body write and response read of the instance
     * goes through it.
     */
    private HttpURLConnection conn = null;
    /**
     * Stays 0 until getHttpResponseInputStream asks the connection for the status, which sends the
     * request if it was not sent yet.
     */
    private int responseCode = 0;
    private String responseMessage = null;
    /**
     * Only one of responseBody and errorBody is filled by getHttpResponse, chosen by whether the
     * status is 400 or above; the other keeps null.
     */
    private String responseBody = null;
    private String errorBody = null;

    public FileDownload(String url, TrustCertificates trustManager) {
        this(url, ReqMethod.GET, trustManager);
    }

    public FileDownload(String url, ReqMethod method, TrustCertificates trustManager) {
        this(url, method, trustManager, true);
    }

    /**
     * openConnection only builds the connection object, so headers can still be set afterwards;
     * with useProxy false, Proxy.NO_PROXY ignores any proxy from setHttpProxy or the system
     * properties. A malformed URL, or a method HttpURLConnection rejects with a ProtocolException,
     * surfaces as an unchecked RuntimeException.
     */
    public FileDownload(String url, ReqMethod method, TrustCertificates trustManager, boolean useProxy) {
        HttpURLConnection conn = null;

        try {
            if (useProxy) {
                conn = (HttpURLConnection) (new URL(url)).openConnection();
            } else {
                conn = (HttpURLConnection) (new URL(url)).openConnection(Proxy.NO_PROXY);
            }
            conn.setRequestMethod(method.toString());
            conn.setRequestProperty("Accept", "*/*");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // The trust manager is applied only to HTTPS connections; for plain HTTP, or when it is
        // null, the default socket settings stay in place.
        if (trustManager != null && conn instanceof HttpsURLConnection) {
            trustManager.trustSSLCertificates((HttpsURLConnection) conn);
        }

        this.conn = conn;
    }

    public void addHttpAuthHeader(String username, String password) {
        addHttpAuthHeader(username, password, AuthMethod.BASIC);
    }

    public void addHttpAuthHeader(String username, String password, AuthMethod auth) {
        addHttpAuthHeader(username, password, null, auth);
    }

    public void addHttpAuthHeader(String username, String password, byte[] payload) {
        addHttpAuthHeader(username, password, payload, AuthMethod.BMC);
    }

    public void addHttpAuthHeader(String username, String password, byte[] payload, AuthMethod auth) {
        addHttpAuthHeader(username, password, payload, auth, null);
    }

    /**
     * A null username adds no header at all. storageVersion is only used for AZSHAREDKEY. The
     * DIGEST case sends a first request on a connection of its own.
     */
    public void addHttpAuthHeader(String username, String password, byte[] payload, AuthMethod auth, String storageVersion) {
        // Do nothing if there is no username.
        if (username == null) {
            return;
        }
        // A null auth throws NullPointerException here. Every branch works on the unsent
        // connection, so this must run before anything reads the response.
        switch (auth) {
            case BASIC:
                // Example: username u and password p give the header value "Basic dTpw", the
                // Base64 of "u:p".
                addBasicAuthHeader(conn, username, password);
                break;
            case BMC:
                addBmcAuthHeader(conn, username, password, payload);
                break;
            case DIGEST:
                addDigestAuthHeader(conn, username, password);
                break;
            case AZSHAREDKEY:
                addAzAuthHeader(conn, username, password, payload, storageVersion);
                break;
        }
    }

    public HttpURLConnection getHttpConnection() {
        return conn;
    }

    public int getHttpResponseCode() {
        return responseCode;
    }

    public String getHttpResponseMessage() {
        return responseMessage;
    }

    public String getHttpResponseBody() {
        return responseBody;
    }

    public String getHttpResponseErrorBody() {
        return errorBody;
    }

    /**
     * Like the other HttpURLConnection header getters, this sends the request if it has not been
     * sent, after which no more request headers can be added.
     */
    public String getHeaderField(String name) {
        return conn.getHeaderField(name);
    }

    /**
     * Returns the error stream for any status of 400 or above, and the normal input stream only
     * for a successful GET. A successful HEAD, POST or PUT yields null. The error stream itself
     * can also be null when the server sent no error data.
     */
    public InputStream getHttpResponseInputStream() throws IOException {
        // Read the response code and message before opening the input or error stream.
        try {
            responseCode = conn.getResponseCode();
            responseMessage = conn.getResponseMessage();
        } catch (SSLHandshakeException ex) {
            URL url = conn.getURL();
            String host = url.getProtocol() + "://" + url.getHost();
            System.out.println(String.format("  Error: Cannot establish SSL connection to %s .\n"
                        + "    If you'd like to turn off certificate verification, please use option -no-check-certificate.\n"
                        + "    Otherwise, please import the required certificate for %s to the local JAVA truststore %s .",
                        host, host, System.getProperty("javax.net.ssl.trustStore")));
            System.exit(1);
        }

        InputStream is = null;
        if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
            is = conn.getErrorStream();
        } else if (conn.getRequestMethod().equalsIgnoreCase(ReqMethod.GET.name())) {
            is = conn.getInputStream();
        }

        return is;
    }

    /**
     * Reads the whole stream as text in the platform default charset and keeps it in errorBody or
     * responseBody. When the stream is null, both fields keep their earlier values.
     */
    public void getHttpResponse() throws IOException {
        InputStream is = getHttpResponseInputStream();

        if (is != null) {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line terminators, so lines are joined with nothing between them: a
            // body of "a\nb" is stored as "ab".
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                errorBody = sb.toString();
            } else {
                responseBody = sb.toString();
            }
        }
    }

    /**
     * Only responseBody is parsed, so an error response, or a non-GET request, returns null. Text
     * that is not valid JSON is logged at FINE level and also returns null.
     */
    public JsonStructure getHttpResponseJson() throws IOException {
        JsonStructure js = null;

        // Try to load JSON only from the input stream returned by the HTTP response
        getHttpResponse();
        if (responseBody != null) {
            try {
                JsonReader rdr = Json.createReader(new StringReader(responseBody));
                js = rdr.read();
                rdr.close();
            } catch (JsonException ex) {
                lg.fine("Error loading JSON structure.");
            }
        }

        return js;
    }

    /**
     * setDoOutput must come before getOutputStream, and both must come before any response read.
     * Signing headers that cover the body have to be added first as well. The stream is left open
     * here.
     */
    public void putHttpRequestData( byte[] payload ) throws IOException {
        conn.setDoOutput(true);
        conn.getOutputStream().write(payload);
    }

    /**
     * host is used as a full URL. A non-HTTPS URL returns null at once. A failed handshake prints
     * a hint and also returns null, while an unverified peer is rethrown unchecked.
     */
    public static Certificate[] getCertificates(String host, TrustCertificates manager) throws IOException {
        FileDownload fd = new FileDownload(host, manager);

        if (!(fd.conn instanceof HttpsURLConnection)) {
            return null;
        }

        HttpsURLConnection conn = (HttpsURLConnection) fd.conn;

        Certificate[] certs = null;
        try {
            // connect performs the TLS handshake without reading a response, which is enough for
            // getServerCertificates to return the server's chain.
            conn.connect();
            certs = conn.getServerCertificates();
        } catch (SSLHandshakeException e) {
            System.out.println(String.format("  Error: Cannot establish SSL connection to %s .\n"
                        + "    If SSL connection is unnecessary, please use option -no-import-certificate to skip certificate retrieval.\n"
                        + "    If SSL connection is necessary, please use option -no-check-certificate to verify the returned certificate from %s .",
                        host, host));
        } catch (SSLPeerUnverifiedException e) {
            throw new RuntimeException(e);
        }

        return certs;
    }

    /**
     * Changes JVM-wide system properties and the default Authenticator, so it affects every later
     * connection opened with the default proxy selection, but not those built with useProxy false.
     */
    public static void setHttpProxy(String proxyHost, String proxyPort, final String proxyId, final String proxyPass) {
        // Don't set any proxy if there is no specified proxy host.
        if (proxyHost == null) {
            return;
        }

        System.setProperty("http.proxySet", "true");
        System.setProperty("http.proxyHost", proxyHost);
        // Without a port, HTTP traffic uses 80 and HTTPS uses 443. A given port is used for both.
        System.setProperty("http.proxyPort", (proxyPort != null ? proxyPort : "80"));
        System.setProperty("https.proxySet", "true");
        System.setProperty("https.proxyHost", proxyHost);
        System.setProperty("https.proxyPort", (proxyPort != null ? proxyPort : "443"));

        // Both proxyId and proxyPass must be specified.
        if ((proxyId == null) ^ (proxyPass == null)) {
            System.out.println("  Error: Either both, or neither, of -proxyId and -proxyPass must be specified.");
            System.exit(1);
        }

        // Proxy authentication
        if (proxyId != null) {
            // The default Authenticator is process-wide. It only answers proxy challenges and
            // returns null for every other prompt, so server logins are not answered with the
            // proxy credentials.
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    // Only apply to the proxy specifically being configured.
                    if (getRequestorType() == RequestorType.PROXY) {
                        String protocol = getRequestingProtocol().toLowerCase();
                        String port = System.getProperty(protocol + ".proxyPort");
                        // Credentials are only given when host and port match the configured
                        // proxy: for an https request the port is read from https.proxyPort, for
                        // example 443 when no port was passed.
                        if (getRequestingHost().equalsIgnoreCase(proxyHost) && getRequestingPort() == Integer.parseInt(port)) {
                            return new PasswordAuthentication(proxyId, proxyPass.toCharArray());
                        }
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Succeeds when a plain TCP connection to host:port opens within 3000 ms. Any I/O failure,
     * including a timeout or refusal, returns false, and the socket is closed by
     * try-with-resources.
     */
    public static boolean socksConnect(String host, int port) {
        int timeout = 3000;

        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeout);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Streams the URL to localFileName using a fresh connection and auth header on each attempt,
     * and makes up to five attempts.
     */
    public static void download(final String address, final String localFileName, TrustCertificates trustManager,
            final String username, final String password, final AuthMethod auth) throws IOException {
        OutputStream out = null;
        InputStream in = null;
        HttpURLConnection conn = null;

        // Decremented only by the generic IOException branch, so starting at 5 allows five
        // attempts. The fifth failure brings it to 0 and is rethrown.
        int retry = 5;

        while (retry > 0) {
            try {
                FileDownload fd = new FileDownload(address, trustManager);
                fd.addHttpAuthHeader(username, password, auth);

                // Reading the input stream sends the request; on HttpURLConnection a 404 surfaces
                // here as FileNotFoundException, which is rethrown below without retry.
                conn = fd.conn;
                in = conn.getInputStream();
                // FileOutputStream truncates the file, so each attempt rewrites it from the start.
                // The 0x02 << 16 buffer read into below is 131072 bytes.
                out = new FileOutputStream(new File(localFileName));

                // Get input stream, write to output stream
                byte[] buffer = new byte[(0x02 << 16)];
                int numRead;
                long numWritten = 0;
                long start_time = System.currentTimeMillis();
                while ((numRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, numRead);
                    numWritten += numRead;
                }
                long end_time = System.currentTimeMillis();
                // Integer seconds: a transfer of 1999 ms counts as 1 and one of 999 ms as 0.
                long total_time = (end_time - start_time) / 1000;

                lg.fine(String.format("Downloaded %d bytes in %d seconds.", numWritten, total_time));
                // Skips the rate line when the time rounded down to 0 seconds, which would
                // otherwise divide by zero.
                if (total_time > 0) {
                    lg.fine(String.format("Transfer rate was %s bytes/second.", (numWritten / total_time)));
                }
                // getContentLengthLong is -1 when the server sent no length, so the short-read
                // check only applies to responses with a known length. Example: 600 bytes written
                // against a length of 1000 throws, and that failure is retried.
                if (numWritten < conn.getContentLengthLong()) {
                    throw new IOException("Download terminated unexpectedly.");
                } else {
                    break;
                }
            } catch (FileNotFoundException e) {
                // A missing resource and a failed TLS handshake will not change on retry, so both
                // leave the loop at once.
                throw e;
            } catch (SSLHandshakeException e) {
                throw e;
            } catch (UnknownHostException e) {
                // This exception is caused by a host that doesn't exist.
                lg.fine("Error: Download failure: UnknownHostException");
                // An unknown host also ends the loop at once, as a new IOException without message
                // or cause.
                throw new IOException();
            } catch (IOException e) {
                // This is some other failure.
                lg.fine(String.format("Error: Download failure: %s.", e.toString()));
                if (--retry <= 0) {
                    // If we've run out of retry attempts, just throw an error.
                    throw e;
                }
            } finally {
                // Close streams and the connection
                try {
                    // Runs after every attempt, including successful ones, so the stream, file and
                    // connection of each try are released before the next.
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }

                } catch (IOException ioe) {
                    throw ioe;
                }
            }
        }
    }

    /**
     * Extracts every entry of zf under dir, creating folders as needed. Any I/O failure is
     * rethrown as an unchecked RuntimeException, and streams opened before it are not closed on
     * that path.
     */
    public static void unzip(File zf, String dir) {
        int BUFFER_SIZE = 1024;
        ZipEntry entry;

        try {
            FileInputStream fis = new FileInputStream(zf);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            while ((entry = zis.getNextEntry()) != null) {
                // Each entry's target is dir joined with the entry name. The canonical-path test
                // below skips names such as ../x that resolve outside dir, and the trailing
                // separator keeps a sibling like dir2 from passing as dir.
                byte data[] = new byte[BUFFER_SIZE];

                // write the files to the disk
                File zipout = new File(dir + System.getProperty("file.separator") + entry.getName());
                // skip entries that would be written outside the target directory
                if (!zipout.getCanonicalPath().startsWith(new File(dir).getCanonicalPath() + File.separator)) {
                    continue;
                }
                // Folders are made as their entries come, or else as the parents of a file.
                if (entry.isDirectory()) {
                    zipout.mkdirs();
                    continue;
                }
                // Archives may list a file before, or without, its folder entry, so the parent
                // folders are created here as well.
                zipout.getParentFile().mkdirs();
                FileOutputStream fos = new FileOutputStream(zipout);
                BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER_SIZE);
                int count;
                while ((count = zis.read(data, 0, BUFFER_SIZE)) != -1) {
                    dest.write(data, 0, count);
                }
                // Each entry's file is flushed and closed before the next entry, so a later
                // failure leaves earlier files complete.
                dest.flush();
                dest.close();
                fos.close();
            }
            zis.close();
            fis.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Encodes the string's bytes in the platform default charset as Base64. Any newline is removed
     * so the value fits on a single header line.
     */
    public static String base64Encode(String userPassword) throws Exception {
        String encoding = DatatypeConverter.printBase64Binary(userPassword.getBytes());
        return encoding.replaceAll("\n", "");
    }

    /**
     * Builds the Basic scheme value from "username:password". A null password becomes the text
     * "null" through string concatenation.
     */
    private static void addBasicAuthHeader(HttpURLConnection connection, String username, String password) {
        String encodedAuthorization;
        try {
            encodedAuthorization = base64Encode(username + ":" + password);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        connection.setRequestProperty("Authorization", "Basic " +
                    encodedAuthorization);
    }

    /**
     * Signs the request with RSA-SHA256. keyId goes into the header as is, and privateKey must be
     * a Base64 PKCS#8 key. The headers are written to the connection and are also the lines that
     * are signed, so signing must happen after the method and URL are final.
     */
    private static void addBmcAuthHeader(HttpURLConnection connection, String keyId, String privateKey, byte[] payload) {

        String method = connection.getRequestMethod();
        String host = connection.getURL().getHost();
        String path = connection.getURL().getPath();
        String query = connection.getURL().getQuery();

        String date = httpDate();
        // The request target is the lowercased method, then the path and any query: GET /a/b?x=1
        // becomes "get /a/b?x=1".
        String target = method.toLowerCase() + " " + path + (query == null ? "" : "?" + query);

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("host", host);
        headers.put("date", date);
        headers.put("(request-target)", target);
        // For POST and PUT the body length and hash are signed, so payload must not be null there
        // and must be the bytes later written by putHttpRequestData.
        if (method.equalsIgnoreCase(ReqMethod.POST.name()) || method.equalsIgnoreCase(ReqMethod.PUT.name())) {
            headers.put("content-type", "application/json");
            headers.put("content-length", Integer.toString(payload.length));
            headers.put("x-content-sha256", sha256Digest(payload));
        }

        // Every map entry becomes a request property, including the "(request-target)" entry.
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }

        // The header list and the signed text both iterate over this same unchanged HashMap, so
        // their orders match even though the order itself is not fixed.
        String sigHeaders = makeSignedHeaders(headers);
        String stringToSign = makeCanonicalHeaders(headers, ": ").trim();

        lg.fine(String.format("StringToSign:\n%s", stringToSign));

        // The signature is the Base64 of the RSA signature over the header lines joined with
        // newlines, with the trailing newline removed by trim.
        String authorization =
                    String.format("Signature version=\"1\",keyId=\"%s\",algorithm=\"rsa-sha256\",headers=\"%s\",signature=\"%s\"",
                                keyId,
                                sigHeaders,
                                DatatypeConverter.printBase64Binary(encode(privateKey, stringToSign)));
        //Authorization: Signature version="1",keyId="<tenancyID>/<userId>/<keyId>",algorithm="rsa-sha256",headers="headers",signature="signature"
        connection.setRequestProperty("Authorization", authorization);

    }

    /**
     * Signs with an HMAC-SHA256 shared key. resource begins with the account name followed by any
     * further path, sharedKey is Base64, and version fills the x-ms-version header.
     */
    private static void addAzAuthHeader(HttpURLConnection connection, String resource, String sharedKey, byte[] payload, String version) {

        String method = connection.getRequestMethod();
        String path = connection.getURL().getPath();
        String query = connection.getURL().getQuery();

        String date = httpDate();
        lg.fine(String.format("method:%s", method));

        // A TreeMap keeps the header names sorted, so the signed lines come out in alphabetical
        // order, for example content-length, content-type, x-content-sha256, x-ms-date,
        // x-ms-version.
        TreeMap<String, String> headers = new TreeMap<String, String>();
        headers.put("x-ms-version", version);
        headers.put("x-ms-date", date);
        if (method.equalsIgnoreCase(ReqMethod.POST.name()) || method.equalsIgnoreCase(ReqMethod.PUT.name())) {
            // With no payload, a POST or PUT still sends an empty body of fixed length 0 instead
            // of leaving the length unset.
            if (payload == null) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(0);
            } else {
                headers.put("content-type", "application/xml");
                headers.put("content-length", Integer.toString(payload.length));
                headers.put("x-content-sha256", sha256Digest(payload));
            }
        }

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            lg.fine(String.format("%s:\t %s", entry.getKey(), entry.getValue()));
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }

        // Query pairs are signed as name:value, so "comp=list" becomes "comp:list".
        if (query != null) {
            query = query.replace('=', ':');
        }

        // The signed text is the method, twelve newline characters, the sorted header lines, then
        // "/" plus resource and path, a newline and the rewritten query. An absent query leaves
        // that last line empty.
        String stringToSign =
                    method + "\n\n\n\n\n\n\n\n\n\n\n\n" +
                                makeCanonicalHeaders(headers, ":").trim() + "\n" +
                                '/' + resource + path + '\n' + (query != null ? query : "");

        lg.fine(String.format("StringToSign:%s$", stringToSign));

        // The account written into the header is the text before the first "/": resource
        // "acct/container" gives "acct".
        String resArr[] = resource.split("/");
        String authorization =
                    String.format("SharedKey %s:%s",
                                resArr[0],
                                createHmac("HmacSHA256", stringToSign, sharedKey));
        //Authorization: SharedKey storageAccessAccount:signature
        connection.setRequestProperty("Authorization", authorization);

    }

    /**
     * Decodes the Base64 key, computes the HMAC of the UTF-8 data and returns it as Base64. A key
     * that is not valid Base64 makes the decoder throw IllegalArgumentException before the try.
     */
    static String createHmac(String algorithm, String data, String key) {
        byte[] decodedKey = Base64.getDecoder().decode(key);
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(decodedKey, algorithm);
            Mac mac = Mac.getInstance(algorithm);
            mac.init(secretKeySpec);
            byte[] hmacBytes = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hmacBytes);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(String.format("Could not find %s algorithm", algorithm), e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException("Provided key is invalid", e);
        }
    }

    /**
     * The challenge comes from a first request on a connection of its own to the same URL, so
     * the given connection is still unsent when the header is added. The header is only built
     * for a 401 whose WWW-Authenticate value starts with "Digest ".
     */
    private static void addDigestAuthHeader(HttpURLConnection connection, String username, String password) {
        //Produce a first pass request to get a WWW-Authenticate header from
        // the response
        int code;
        String wwwAuthHeader;
        try {
            // The challenge request uses openConnection with no proxy argument, so the default
            // proxy selection applies whatever way the given connection was opened.
            HttpURLConnection first = (HttpURLConnection) connection.getURL().openConnection();
            if (first instanceof HttpsURLConnection) {
                // Copying the socket factory and hostname verifier lets the challenge request
                // accept the same certificates as the connection that will carry the answer.
                HttpsURLConnection https = (HttpsURLConnection) connection;
                ((HttpsURLConnection) first).setSSLSocketFactory(https.getSSLSocketFactory());
                ((HttpsURLConnection) first).setHostnameVerifier(https.getHostnameVerifier());
            }
            // Reading the status sends the challenge request; only the status and WWW-Authenticate
            // are kept before it is disconnected.
            code = first.getResponseCode();
            wwwAuthHeader = first.getHeaderField("WWW-Authenticate");
            first.disconnect();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // If the response was a DigestAuth challenge create required headers
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED &&
                    wwwAuthHeader != null && wwwAuthHeader.indexOf("Digest ") == 0) {

            // substring(6) drops "Digest" and trim removes the following space, leaving the
            // comma-separated parameter list for parseHttpDigest.
            Hashtable data = parseHttpDigest(wwwAuthHeader.substring(6).trim());

            MessageDigest md5;
            try {
                md5 = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException("Could not find MD5 algorithm", e);
            }

            // HA1 is the hex MD5 of "username:realm:password". digest() resets the MessageDigest,
            // so the same instance can be reused for each hash below.
            String A1 = username + ":" + data.get("realm") + ":" + password;
            md5.update(A1.getBytes());
            A1 = digest2HexString(md5.digest());

            URL url = connection.getURL();

            // HA2 hashes the fixed text "GET:" with the path only, without the query, and the same
            // path is sent as the uri field.
            String A2 = "GET:" + url.getPath();
            md5.update(A2.getBytes());
            A2 = digest2HexString(md5.digest());

            // A list of qop options is answered with "auth", the option that A2 above is made for.
            String qop = Arrays.asList(String.valueOf(data.get("qop")).split(" *, *")).contains("auth")
                        ? "auth" : (String) data.get("qop");

            // The client nonce is a random decimal integer made fresh for each header.
            String cnonce = Integer.toString(Math.abs(new Random().nextInt()));
            // The nonce count stays at 00000001, since each header answers a new challenge from
            // its own first request.
            String ncvalue = "00000001";

            // The response is the hex MD5 of HA1:nonce:nc:cnonce:qop:HA2, the colon-separated form
            // used for qop=auth.
            String responseSeed = A1 + ":" + data.get("nonce") + ":" + ncvalue + ":" + cnonce + ":" +
                        qop + ":" + A2;
            md5.update(responseSeed.getBytes());
            String response = digest2HexString(md5.digest());
            String encodedAuthorization = "Digest username=\"" + username +
                        "\", realm=\"" + data.get("realm") + "\", nonce=\"" + data.get("nonce") +
                        "\", uri=\"" + url.getPath() + "\", response=\"" + response + "\", algorithm=\"" +
                        data.get("algorithm") + "\", cnonce=\"" + cnonce + "\", nc=" + ncvalue +
                        ", qop=\"" + qop + "\"";
            connection.setRequestProperty("Authorization", encodedAuthorization);
        }
    }

    /**
     * Formats the current time as an HTTP date in GMT. Locale.US keeps English day and month names
     * under any default locale, and the pattern's trailing space leaves room for the appended
     * "GMT".
     */
    static String httpDate() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date()) + "GMT";
    }

    /**
     * Joins the map's keys, lowercased, with single spaces in the map's iteration order: keys host
     * and date give "host date" when iterated in that order. A null map gives the empty string.
     */
    static String makeSignedHeaders(Map headers) {
        StringBuilder buf = new StringBuilder();

        if (headers != null) {
            boolean firstHeader = true;
            for (Iterator i = headers.keySet().iterator(); i.hasNext(); ) {
                String hashKey = (String) i.next();
                if (firstHeader) {
                    firstHeader = false;
                } else {
                    buf.append(" ");
                }
                buf.append(hashKey.toLowerCase());
            }
        }
        return buf.toString();
    }

    /**
     * Writes one line per entry as lowercased key, delim, value and a newline, so "host" mapped to
     * h with delim ": " gives "host: h\n". Entries with a null key or value are left out.
     */
    static String makeCanonicalHeaders(Map headers, String delim) {
        StringBuilder buf = new StringBuilder();

        if (headers != null) {
            for (Iterator<String> i = headers.keySet().iterator(); i.hasNext(); ) {
                String key = i.next();
                String value = (String) headers.get(key);
                if (key == null || value == null) {
                    continue;
                }
                buf.append(key.toLowerCase() + delim + value + "\n");
            }
        }
        return buf.toString();
    }

    /**
     * Removes newlines from each value, trims it and joins the results with commas: " a " and
     * "b\n" give "a,b". An empty list gives the empty string.
     */
    static String concatenateList(List values) {
        StringBuilder buf = new StringBuilder();
        int size = values.size();
        for (int i = 0; i < size; i++) {
            buf.append(((String) values.get(i)).replaceAll("\n", "").trim());
            if (i != size - 1) {
                buf.append(",");
            }
        }
        return buf.toString();
    }

    /**
     * Turns the Base64 PKCS#8 text into an RSA private key and returns the raw SHA256withRSA
     * signature over the UTF-8 bytes of message. Every checked failure is rethrown unchecked with
     * a message naming the step.
     */
    static byte[] encode(String encodedKey, String message) {
        byte[] decodedKey = DatatypeConverter.parseBase64Binary(encodedKey);
        RSAPrivateKey privateKey;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(decodedKey);
            privateKey = (RSAPrivateKey) keyFactory.generatePrivate(keySpec);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Could not produce a private key", e);
        } catch (InvalidKeySpecException e) {
            throw new RuntimeException("Could not produce a private key", e);
        }

        try {
            Signature sha_rsa = Signature.getInstance("SHA256withRSA");
            sha_rsa.initSign(privateKey);

            sha_rsa.update(message.getBytes("UTF-8"));

            return sha_rsa.sign();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Could not find RSA-SHA256 algorithm", e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException("Could not initialize the Signature", e);
        } catch (SignatureException e) {
            throw new RuntimeException("Could not sign the message", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Could not find encoding UTF-8", e);
        }
    }

    /**
     * Applies form-style UTF-8 encoding, so a space becomes "+": "a b" gives "a+b".
     */
    static String urlencode(String unencoded) {
        try {
            return URLEncoder.encode(unencoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Could not url encode to UTF-8", e);
        }
    }

    /**
     * Returns the SHA-256 of the bytes as Base64, always 44 characters, since the 32-byte digest
     * needs one padding "=".
     */
    static String sha256Digest(byte[] message) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
            md.update(message);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Could not find sha256 algorithm", e);
        }
        return DatatypeConverter.printBase64Binary(md.digest());
    }

    /**
     * Writes each byte as two lowercase hex digits, high half first, so a 16-byte MD5 digest gives
     * 32 characters.
     */
    private static String digest2HexString(byte[] digest) {
        String digestString = "";

        for (int i = 0; i < digest.length; i++) {
            // The masks work on the sign-extended int, so byte 0xA5 gives hi 0xa and low 0x5,
            // written "a5", with no negative values.
            int low = digest[i] & 0x0f;
            int hi = (digest[i] & 0xf0) >> 4;

            digestString += Integer.toHexString(hi);
            digestString += Integer.toHexString(low);
        }

        return digestString;
    }

    /**
     * Splits at commas outside quotes into name=value pairs and strips surrounding quotes:
     * realm="r", nonce="n" gives {realm=r, nonce=n}. A repeated name keeps its last value.
     */
    private static Hashtable parseHttpDigest(String parts) {
        Hashtable data = new Hashtable();
        int equalIndex;
        // Each pass takes the name before the next "=" and then cuts the consumed pair from the
        // front of parts.
        while ((equalIndex = parts.indexOf("=")) >= 0) {
            String partName = parts.substring(0, equalIndex).trim();

            // A quoted value may hold commas, so the end is looked for after its closing quote.
            int endIndex = equalIndex;
            if (parts.substring(equalIndex + 1).trim().startsWith("\"")) {
                // The first quote after "=" opens the value and the next quote closes it. Math.max
                // keeps the search start at "=" when no closing quote is found.
                endIndex = Math.max(equalIndex, parts.indexOf('"', parts.indexOf('"', equalIndex) + 1));
            }
            // The pair ends at the first comma after the closing quote: realm="a,b", nonce="n"
            // yields realm with value a,b before moving on to nonce.
            endIndex = parts.indexOf(",", endIndex);

            if (endIndex == -1) {
                endIndex = parts.length();
            }

            String partValue = parts.substring(equalIndex + 1, endIndex).trim();

            // A value that starts with a quote loses its first and last characters, which removes
            // the surrounding quotes.
            if (partValue.charAt(0) == '"') {
                partValue = partValue.substring(1, partValue.length() - 1);
            }

            data.put(partName, partValue);

            // When no comma follows, this was the last pair, and the loop stops before trying to
            // cut past the end.
            if (endIndex == parts.length()) {
                break;
            }

            // The rest of the text after the comma becomes the next input, and leading spaces are
            // removed by the trims above.
            parts = parts.substring(endIndex + 1);
        }

        return data;
    }

}
