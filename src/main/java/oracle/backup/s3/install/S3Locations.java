/*
 * Maps S3 region aliases to REST endpoint host names in both directions by scanning the enum
 * constants in declaration order. Several regions have two constants, one for each endpoint
 * spelling (dash or dot after "s3"), with the same alias list. An endpoint lookup therefore
 * accepts either spelling, while an alias lookup stops at the first constant listed. Both lookups
 * return null when nothing matches.
 */
package oracle.backup.s3.install;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * pair possible region location aliases with their REST endpoints
 */
public enum S3Locations {
  // @formatter:off

  // combinations of aliases and valid endpoint formats
  
  // region variants of s3-us-gov-west-1.amazonaws.com  
  GovCloud     (Arrays.asList("us-gov-west-1"),     "s3-us-gov-west-1.amazonaws.com"),
  /**
   * This constant has the same aliases as the one above, so getEndpointFromLocation never returns
   * this dotted host; only getLocationFromEndpoint reaches it.
   */
  _GovCloud    (Arrays.asList("us-gov-west-1"),           "s3.us-gov-west-1.amazonaws.com"), 
  
  // region variants of s3.amazonaws.com  
  US_EAST_1    (Arrays.asList("US",     "us-east-1"), "s3.amazonaws.com"),
  
  // region variants of s3-us-east-1.amazonaws.com  
  _US_EAST1    (Arrays.asList("US",     "us-east-1"), "s3-us-east-1.amazonaws.com"  ),
  /**
   * Both variants come after US_EAST_1, so "US" or "us-east-1" resolves to s3.amazonaws.com; these
   * two are reached only by endpoint lookup.
   */
  _US_EAST_1   (Arrays.asList("US",     "us-east-1"), "s3.us-east-1.amazonaws.com"  ),
  
  // region variants of s3-us-west-1.amazonaws.com  
  US_WEST_1    (Arrays.asList("us-west-1"),         "s3-us-west-1.amazonaws.com"),
  _US_WEST_1   (Arrays.asList("us-west-1"),               "s3.us-west-1.amazonaws.com"),

  // region variants of s3-us-west-2.amazonaws.com   
  US_WEST_2    (Arrays.asList("us-west-2"),         "s3-us-west-2.amazonaws.com"),
  _US_WEST_2   (Arrays.asList("us-west-2"),               "s3.us-west-2.amazonaws.com"),

  // region variants of s3-eu-west-1.amazonaws.com   
  EU_WEST_1    (Arrays.asList("EU",     "eu-west-1"), "s3-eu-west-1.amazonaws.com"),
  _EU_WEST_1   (Arrays.asList("EU",     "eu-west-1"),       "s3.eu-west-1.amazonaws.com"),
  
  // region variants of s3.eu-central-1.amazonaws.com   
  EU_CENTRAL_1 (Arrays.asList("eu-central-1"),       "s3.eu-central-1.amazonaws.com"),
  
  // region variants of s3-ap-southeast-1.amazonaws.com   
  AP_SOUTHEAST_1 (Arrays.asList("ap-southeast-1"),   "s3-ap-southeast-1.amazonaws.com"),
  _AP_SOUTHEAST_1(Arrays.asList("ap-southeast-1"),         "s3.ap-southeast-1.amazonaws.com"),

  // region variants of s3-ap-southeast-2.amazonaws.com   
  AP_SOUTHEAST_2 (Arrays.asList("ap-southeast-2"),   "s3-ap-southeast-2.amazonaws.com"),
  _AP_SOUTHEAST_2(Arrays.asList("ap-southeast-2"),         "s3.ap-southeast-2.amazonaws.com"),

  // region variants of s3-ap-northeast-1.amazonaws.com   
  AP_NORTHEAST_1 (Arrays.asList("ap-northeast-1"),   "s3-ap-northeast-1.amazonaws.com"),
  _AP_NORTHEAST_1(Arrays.asList("ap-northeast-1"),         "s3.ap-northeast-1.amazonaws.com"),

  // region variants of s3.ap-northeast-2.amazonaws.com   
  AP_NORTHEAST_2(Arrays.asList("ap-northeast-2"), "s3.ap-northeast-2.amazonaws.com"),

  // region variants of s3-sa-east-1.amazonaws.com   
  SA_EAST_1    (Arrays.asList("sa-east-1"),         "s3-sa-east-1.amazonaws.com"),
  _SA_EAST_1   (Arrays.asList("sa-east-1"),               "s3.sa-east-1.amazonaws.com"),
  
  // region variants of s3.cn-north-1.amazonaws.com.cn
  CN_NORTH_1   (Arrays.asList("cn-north-1"),         "s3.cn-north-1.amazonaws.com.cn");

  // @formatter:on

  private final List<String> location;
  /**
   * Host name without a scheme; getLocationFromEndpoint compares it ignoring case.
   */
  private final String endpoint;

  private S3Locations(List<String> location, String endpoint) {
    this.location = location;
    this.endpoint = endpoint;
  }

  /**
   * Returns the alias list held by the first constant whose endpoint matches ignoring case, not a
   * copy of it. For example, "S3.EU-WEST-1.AMAZONAWS.COM" gives [EU, eu-west-1]. A null endpoint
   * or no match gives null.
   */
  public static List<String> getLocationFromEndpoint(String endpoint) {
    List<String> loc = null;
    for (S3Locations l: S3Locations.values()) {
      if (l.endpoint.equalsIgnoreCase(endpoint)) {
        loc = l.location;
        break;
      }
    }
    return loc;
  }

  public static String getEndpointFromLocation(String location) {
    String host = null;
    for (S3Locations l: S3Locations.values()) {
      // The alias must match exactly and case-sensitively, so "eu" finds nothing and the method
      // returns null; the first constant in declaration order wins.
      if (l.location.contains(location)) {
        host = l.endpoint;
        break;
      }
    }
    return host;
  }

  public static void listLocationEndpointPairs() {
    System.out.println("  Location\t\tEndpoint");
    for (S3Locations l: S3Locations.values()) {
      // Prints the alias list's toString, such as [US, us-east-1], right-aligned in 20 columns,
      // then the endpoint right-aligned in 40.
      System.out.println(String.format("%20s%40s", l.location, l.endpoint));
    }
  }

  public static void main(String[] args) throws IOException {
    listLocationEndpointPairs();
  }

}
