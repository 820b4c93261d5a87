/*
 * Stand-in for the S3 REST library (com.amazon.s3), which is not served: the
 * owner of the account, as a bucket list names it.
 */
package com.amazon.s3;

public class Owner {

  private final String id;
  private final String displayName;

  Owner(String id, String displayName) {
    this.id = id;
    this.displayName = displayName;
  }

  public String getId() {
    return id;
  }

  public String getDisplayName() {
    return displayName;
  }
}
