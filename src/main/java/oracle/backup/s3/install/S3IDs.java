/*
 * Holds one public static string constant named Oracle_ID.
 */
package oracle.backup.s3.install;

public class S3IDs {
    
  public static String Oracle_ID = "ORACLE_S3_CANONICAL_ID_PLACEHOLDER";
  
}
