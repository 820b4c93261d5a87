/*
 * Checks the two-way mapping between S3 locations and endpoints. Location names match only in
 * their exact case, so "EU" resolves and "eu" does not. Endpoints match in any case, one endpoint
 * can yield several locations in a set order, and unknown input gives null.
 */
package oracle.backup.s3.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class S3LocationsTest {

  @Test
  public void resolvesEndpointsFromLocations() {
    assertEquals("s3.amazonaws.com", S3Locations.getEndpointFromLocation("us-east-1"));
    assertEquals("s3.amazonaws.com", S3Locations.getEndpointFromLocation("US"));
    assertEquals("s3-eu-west-1.amazonaws.com", S3Locations.getEndpointFromLocation("EU"));
    assertEquals("s3.cn-north-1.amazonaws.com.cn", S3Locations.getEndpointFromLocation("cn-north-1"));
    assertNull(S3Locations.getEndpointFromLocation("eu"));
  }

  @Test
  public void resolvesLocationsFromEndpoints() {
    assertEquals(Arrays.asList("US", "us-east-1"), S3Locations.getLocationFromEndpoint("s3.us-east-1.amazonaws.com"));
    assertEquals(Arrays.asList("us-west-2"), S3Locations.getLocationFromEndpoint("S3-US-WEST-2.AMAZONAWS.COM"));
    assertNull(S3Locations.getLocationFromEndpoint("127.0.0.1"));
  }
}
