/*
 * Stand-in for the S3 REST library (com.amazon.s3), which is not served: how
 * a bucket is named in a request, in the host name (the default) or as the
 * first part of the path.
 */
package com.amazon.s3;

public class CallingFormat {

  private final boolean pathStyle;

  private CallingFormat(boolean pathStyle) {
    this.pathStyle = pathStyle;
  }

  public static CallingFormat getPathCallingFormat() {
    return new CallingFormat(true);
  }

  static CallingFormat getSubdomainCallingFormat() {
    return new CallingFormat(false);
  }

  String getServer(String server, String bucket) {
    return pathStyle || bucket == null ? server : bucket + "." + server;
  }

  String getPath(String bucket) {
    return pathStyle && bucket != null ? "/" + bucket : "/";
  }
}
