/*
 * Stand-in for the S3 REST library (com.amazon.s3), which is not served: the
 * answer to a list request, read with the project's XMLHandler. A list of
 * buckets gives the owner, a list of one bucket its name, and an error
 * <Error><Code> and <Message>.
 */
package com.amazon.s3;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.xml.sax.InputSource;

import oracle.backup.util.XMLHandler;

public class ListBucketResponse {

  private final HttpURLConnection connection;
  private String errorCode = null;
  private String errorMessage = null;
  String ownerId = null;
  String ownerName = null;
  String name = null;

  ListBucketResponse(HttpURLConnection connection) throws IOException {
    this.connection = connection;
    InputStream in = connection.getResponseCode() >= 400
                       ? connection.getErrorStream()
                       : connection.getInputStream();
    if (in == null) {
      return;
    }
    try (InputStream body = in) {
      new XMLHandler() {
        @Override
        public void handleToken(String token, String value) {
          if (token.equals("Code")) {
            errorCode = value;
          } else if (token.equals("Message")) {
            errorMessage = value;
          } else if (token.equals("ID")) {
            ownerId = value;
          } else if (token.equals("DisplayName")) {
            ownerName = value;
          } else if (token.equals("Name") && name == null) {
            // the bucket's own name comes before those of its contents
            name = value;
          }
        }
      }.parse(new InputSource(body));
    } catch (IOException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new IOException("Cannot read the S3 response: " + ex, ex);
    }
  }

  public HttpURLConnection getConnection() {
    return connection;
  }

  public String getErrorCode() {
    return errorCode;
  }

  public String getErrorMessage() {
    return errorMessage;
  }
}
