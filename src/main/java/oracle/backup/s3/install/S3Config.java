/*
 * Installs the credentials and settings needed to send backups to Amazon S3 or another S3-style
 * endpoint. main runs three steps in order: the inherited initConfig parses the arguments into
 * Properties, doConfig builds and checks the S3 setup, and downloadLibrary runs last. Inside
 * doConfig, each step fills instance fields that later steps read: the key pair and token, the
 * endpoint, port and flags, the location, the verified connection, and owner8. Those fields feed
 * the wallet and the initialization file. A validation or authentication failure prints a message
 * and calls System.exit(1), so nothing after it is written.
 */
package oracle.backup.s3.install;

import com.amazon.s3.AWSAuthConnection;
import com.amazon.s3.CallingFormat;
import com.amazon.s3.ListBucketResponse;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Logger;

import javax.json.JsonObject;

import oracle.backup.util.ConfigSetup;
import oracle.backup.util.CreateWallet;
import oracle.backup.util.FileDownload;
import oracle.backup.util.Platforms;
import oracle.security.pki.OracleSecretStoreException;
import oracle.security.pki.OracleWallet;

public class S3Config extends ConfigSetup {
  
  private final static Logger lg = Logger.getLogger(java.lang.Thread.currentThread()
    .getStackTrace()[0].getClassName());
  
  // supported platforms
  private final static Platforms.Platform[] supportedPlatforms = { 
  												   Platforms.Platform.PLATFORM_LINUX32, 
  												   Platforms.Platform.PLATFORM_LINUX64,
  												   Platforms.Platform.PLATFORM_WINDOWS64,
  												   Platforms.Platform.PLATFORM_SOLARIS_SPARC64,
  												   Platforms.Platform.PLATFORM_SOLARIS_X64,
  												   Platforms.Platform.PLATFORM_ZLINUX64,
  												   Platforms.Platform.PLATFORM_HPUXIA64,
                             Platforms.Platform.PLATFORM_AIXPPC64,
                             Platforms.Platform.PLATFORM_AARCH64
  												  };
  
  // Amazon web services connection
  private String owner8 = null;
  /**
   * Set by s3Connect and left null when verification fails; setOwner8 reads its owner only when no
   * bucket was given.
   */
  private AWSAuthConnection awsConn = null;

  // credential wallet aliases
  private final static String awsCredSuffix = "_aws";
  /**
   * Appended to owner8 to form wallet aliases, so the same alias appears in the wallet and in
   * OSB_WS_WALLET; for example, owner8 "s3" gives "s3_aws".
   */
  private final static String httpCredSuffix = "_http_proxy";
  
  // IAM role credentials
  private final static String iamRoleEC2MetaUri = "http://169.254.169.254/latest/meta-data/iam/security-credentials";
  /**
   * Taken from -awsid and -awskey, or overwritten by getIAMRoleCred on the IAM role path.
   */
  private String awsKeyId = null;
  private String awsKey = null;
  private String iamRole = null;
  /**
   * Session token, set only on the IAM role path and otherwise passed to AWSAuthConnection as
   * null.
   */
  private String token = null;

  // endpoint related variables
  private String awsEndPoint = null;
  /**
   * Set by setAwsLocation; an explicit "us-east-1" is stored as "US", which createConfigFile
   * leaves out of the file.
   */
  private String location = null;
  private String bucket = null;
  /**
   * Comes from -awsport when given, otherwise 443 with -usehttps and 80 without it.
   */
  private int awsPort;
  /**
   * useSigV4 turns false only with -usesigv2, and isAwsHost turns false when the endpoint lacks
   * ".amazonaws.com"; both decide optional lines in the initialization file.
   */
  boolean useHttps = false;
  boolean useHttpProxy = false;
  boolean useSigV4 = true;
  boolean isAwsHost = true;

  /**
   * Default IMDSv2 token address, used when -iamroletknuri is absent.
   */
  private final static String iamRoleEC2tokenUri = "http://169.254.169.254/latest/api/token";

  /**
   * Registers the description, the library name and the platforms with the base class, then lists
   * the accepted options. Part 1 options are bare flags and part 2 options each take a value; the
   * names are the same lower-case keys later read from the Properties.
   */
  public S3Config()   {
  	
    super ("Oracle Secure Backup Web Service", "osbws", supportedPlatforms);
    
    //Define valid arguments for part 1. Arguments for part 2 are assumed 
    //to take an additional argument.
    setArgPart1(new ArrayList<String> (Arrays.asList( 
        new String[] { "-usehttps", "-usesigv2" }
        )));
    setArgPart2(new ArrayList<String> (Arrays.asList( 
        new String[] {
            "-awsid", "-awskey", 
            "-otnuser", "-otnpass",
            "-owner8", "-location", "-awsendpoint", 
            "-awsport", "-iamrole",
            "-iamrolemetauri", "-bucket", 
            "-immutable-bucket",
            "-temp-metadata-bucket", "-iamroletknuri"
            
        }
        )));
    setLibType("osbws");
  }
  
  /**
   * Builds a short summary followed by long descriptions and hands the whole array to the
   * inherited usage(String[]).
   */
  @Override
	public void usage() {
  	String[] usage_messages = {
        "Usage: java -jar osbws_install.jar",
        "\t-AWSID:          AWS Access Key ID",
        "\t-AWSKey:         AWS Secret Access Key",
        "\t-IAMRole:        AWS IAM role name",
        "\t-IAMRoleMetaUri: Metadata URI for the specified IAM role",
        "\t-IAMRoleTknUri:  Session token URI for the specified IAM role",
        "\t-awsEndPoint:    non default host name",
        "\t-awsPort:        non default HTTP/HTTPS port",
        "\t-location:       Location to store backups",
        "\t-bucket:         AWS bucket to store backups",
        "\t-useHttps:       setup HTTPS",
        "\t-useSigV2:       setup authentication scheme",
        
        "\t-immutable-bucket",
        "\t                 Immutable bucket to store immutable backups",
        "\t-temp-metadata-bucket",
        "\t                 Non immutable bucket to store temporary files",
        "\t                 for immutable backups",
            
        "COMMON_PARAMETER_SHORT",
        "",
        getDescription() + " install tool.",
        "",
        "This utility installs the credentials and software",
        "that are required to use the OSB web-services",
        "library.",
        "",
        "The following parameters can be specified:",
        "",
        "-AWSID:          The Access Key ID for the Amazon Web",
        "                 Services account that you are going to use",
        "                 for RMAN backups.",
        "",
        "-AWSKey:         The Secret Access Key for the Amazon Web",
        "                 Services account that you are going to use",
        "                 for RMAN backups.",
        "",
        "-IAMRole:        The AWS IAM role name that you are going to",
        "                 assume for RMAN backups. The assumed role",
        "                 must be assigned the appropriate privilege",
        "                 to access your S3 account.",
        "",
        "-IAMRoleMetaUri: The metadata URI where temporary credentials",
        "                 for the specified IAM role are stored. If not",
        "                 specified, the metadata item would be retrieved",
        "                 from EC2 instance metadata.",
        "",
        "-IAMRoleTknUri:  The URI from where IMDSv2 session token is",
        "                 obtained.  The token will be used to obtain the",
        "                 temporary credentials for the specified IAM role.",
        "",        
        "Either both -AWSID and -AWSKey or -IAMRole is required.",
        "",
        "Note that your Access Key ID and Secret Access Key",
        "are never transmitted outside of the computer where",
        "the install utility is running.",
        "",
        "-awsEndPoint:    Host name to which backups to be sent. If not ",
        "                 specified backups will be stored in default ",
        "                 host (s3.amazonaws.com).",
        "",
        "-awsPort:        non-default HTTP/HTTPS connection port.",
        "",
        "-location:       The Amazon S3 location where you wish to store your",
        "                 backups.  If not specified, your backups will be",
        "                 stored in the default location.  See the Amazon S3",
        "                 documentation for a list of valid locations.",
        "",
        "-bucket:         The name of the bucket where the backup will go.",
        "",
        "Note that the specified bucket must exist, install tool will not",
        "create the bucket.",
        "",
        "-useHttps:       Setup HTTPS connection.",
        "",
        "-useSigV2:       Setup authentication scheme. Signature Version 2",
        "                 will be used if specified, and Signature Version 4",
        "                 if not",
        "",
        "-immutable-bucket",
        "                 The name of the immutable bucket. Used to store",
        "                 immutable backups.",
        "",
        "-temp-metadata-bucket",
        "                 The name of the bucket where temporary metadata",
        "                 files are stored for immutable backups. This should",
        "                 be a non immutable bucket.",
        "",
        "Note that for immutable backups, both -immutable-bucket and",
        "-temp-metadata-bucket should be specified and should exist.",
        "",          
        "COMMON_PARAMETER_LONG"            
             
    };
  	
  	usage( usage_messages );
  	
  }

	/**
	 * The order matters: doConfig needs the Properties that initConfig produces. On its failure
	 * paths doConfig calls System.exit(1), so the library is downloaded only after the wallet and
	 * initialization file exist.
	 */
	public static void main(String[] args) throws Exception {
		
	  S3Config s3config = new S3Config();
	 
	  s3config.initConfig(args);
	
	  s3config.doConfig(s3config.getProperties());
	  
	  s3config.downloadLibrary(); 
	 
  }
	
	/**
	 * Each call depends on fields set by the ones before it. The connection needs the credentials,
	 * endpoint, location and port; the wallet and config file both need owner8 to build matching
	 * aliases.
	 */
	private void doConfig(Properties props) throws Exception {
	  checkAwsParams(props);
	  
	  // set AWS credentials and endpoint
	  setAwsCredential(props);
	  setAwsEndPoint(props);
	  // Must follow setAwsEndPoint because it looks up locations from awsEndPoint, which may
	  // itself have been derived from -location.
	  setAwsLocation(props);
	  
	  // connect to AWS
	  s3Connect(awsKeyId, awsKey, token);
	  
	  // The owner display name comes only from the connect made without a bucket. When -bucket is
	  // given, owner8 comes from -owner8 or defaults to "s3".
	  setOwner8(props);
	
	  // create cwallet 
		createWallet(props);
	
		// create sbt config file
		createConfigFile(props);
	}
	
	/**
	 * Enforces the bucket option rules before any network work is done, so a bad combination exits
	 * early.
	 */
	private void checkAwsParams(Properties props) {

	  // -bucket and -immutable-bucket are exclusive; -immutable-bucket needs -temp-metadata-bucket
	  if (props.getProperty("-immutable-bucket") != null && props.getProperty("-bucket") != null) {
      System.out.println("Both -bucket and -immutable-bucket should not be specified");
      System.exit(1);
	  }

	  // The inherited checkParameters is given -temp-metadata-bucket as the option that must also
	  // be present.
	  if (props.getProperty("-immutable-bucket") != null) {
      checkParameters(props, new ArrayList<String>(
              Arrays.asList(new String[] { "-temp-metadata-bucket" })));
	  }
	}
	
  /**
   * Accepts exactly one credential mode: a full -awsid/-awskey pair, or -iamrole alone. Mixing the
   * modes, or giving only half a key pair without a role, exits.
   */
  private void setAwsCredential(Properties props) {
    
    awsKeyId = props.getProperty("-awsid");
    awsKey = props.getProperty("-awskey");
    iamRole = props.getProperty("-iamrole");
    
    if (iamRole != null) {
      if (awsKeyId != null || awsKey != null) {
        System.out.println("  Error: Options -AWSID or -AWSKey and -IAMRole cannot be specified at the same time.");
        usage();
        System.exit(1);
      } else {
        // Overwrites awsKeyId and awsKey from instance metadata and also sets token.
        getIAMRoleCred(props.getProperty("-iamrolemetauri"), props.getProperty("-iamroletknuri"));
      }
    } else if (awsKeyId == null || awsKey == null) {
      System.out.println("  Error: Either both -AWSID and -AWSKey or -IAMRole must be specified.");
      usage();
      System.exit(1);
    }
  }
  
  /**
   * Sends a PUT that asks for a token valid for 600 seconds. It returns the response body on a 2xx
   * status and null otherwise, which makes getIAMRoleCred fall back to requests without a token.
   * An IOException is rethrown unchecked.
   */
  private String getIMDSv2Token(String tokenuri) {
    String imdsV2Token = null;
    if (tokenuri == null) {
      tokenuri = iamRoleEC2tokenUri;
    }
    try {
      URL url = new URL(tokenuri); 
      HttpURLConnection conn = (HttpURLConnection)url.openConnection ();
      conn.setRequestMethod("PUT");
      conn.setRequestProperty("X-aws-ec2-metadata-token-ttl-seconds", "600");
      
      // Integer division picks the status class: 200/100 is 2 and counts as success, while 401/100
      // is 4 and reads the error stream instead.
      InputStream responseStream = conn.getResponseCode() / 100 == 2
                                         ? conn.getInputStream()
                                         : conn.getErrorStream();
      // The "\\A" delimiter makes the Scanner return the whole stream as one token; an empty body
      // yields "".
      Scanner s = new Scanner(responseStream).useDelimiter("\\A");
      String response = s.hasNext() ? s.next() : ""; 
      if (conn.getResponseCode() / 100 == 2) {
        imdsV2Token = response;
      } else {
        System.err.println(String.format("IMDSv2 token retrieval failed: %s", response));
      }
      s.close();
      
    } catch (IOException ex) {
      System.err.println("Please verify the value of -IAMRoleTknUri option.");
      throw new RuntimeException(ex);
    }

    return imdsV2Token;
  }

  /**
   * Fetches a token first, then reads the role's credential JSON. Without -iamrolemetauri the
   * address is the EC2 base plus "/" plus the role name; for example, role "backup" ends in
   * ".../security-credentials/backup". The JSON may hold AccessKeyId, SecretAccessKey and Token at
   * the top level, or nest them under "Credentials" with SessionToken instead of Token.
   */
  private void getIAMRoleCred(String metauri, String tokenuri) {
    String imdsV2Token = getIMDSv2Token(tokenuri);
    if (metauri == null) {
        metauri = iamRoleEC2MetaUri+"/"+iamRole;
    }
    // The token header is set on the connection here, before getHttpResponseJson reads the
    // response.
    FileDownload fd = new FileDownload (metauri, getTrustManager());
    if (imdsV2Token != null) {
      fd.getHttpConnection().setRequestProperty("X-aws-ec2-metadata-token", imdsV2Token);
      lg.fine("Using IMDSv2");
    } else {
      lg.fine("Using IMDSv1");
    }
    String message = null;
    try {
      JsonObject obj = (JsonObject) fd.getHttpResponseJson();
      String tokenType = "Token";
      JsonObject cred = obj.getJsonObject("Credentials");
      if (cred != null) {
        obj = cred;
        tokenType = "SessionToken";
      }
      // A missing key makes getJsonString return null, and the chained getString then throws the
      // NullPointerException caught below.
      awsKeyId = obj.getJsonString("AccessKeyId").getString();
      awsKey = obj.getJsonString("SecretAccessKey").getString();
      token = obj.getJsonString(tokenType).getString();
    } catch (IOException ex) {
      message = "  Please verify the values of -IAMRole and -IAMRoleMetaUri options.";
    } catch (NullPointerException ex) {
      message = "  Please make sure that AccessKeyId, SecretAccessKey, and Token are defined in the IAM role metadata file.";
    } finally {
      // The finally block runs on success too. The key fields were null on entry to this path, so
      // any value not loaded leaves a null here and the process exits.
      if (awsKeyId == null || awsKey == null || token == null) {
        System.out.println(String.format("  Error: Cannot load required AWS credentials from %s.", metauri));
        System.out.println(message);
        System.exit(1);
      }
    }
  }
  
  /**
   * Resolves the host, scheme, port, bucket, proxy use and signature version, in that order.
   */
  private void setAwsEndPoint(Properties props) {
  
    awsEndPoint = props.getProperty("-awsendpoint", "s3.amazonaws.com");
    
    // The endpoint is derived from -location only when no other endpoint was given; an explicit
    // -awsendpoint wins.
    if (props.getProperty("-location") != null && awsEndPoint.equals("s3.amazonaws.com")) {
      awsEndPoint = S3Locations.getEndpointFromLocation(props.getProperty("-location"));
    }
  
    // The test ignores case, so "S3.US-WEST-2.AMAZONAWS.COM" still counts as an AWS host, while
    // "minio.local" does not.
    if (!awsEndPoint.toLowerCase().contains(".amazonaws.com")) {
      isAwsHost = false;
    }
    
    if (props.getProperty("-usehttps") != null) {
      useHttps = true;
    }
    
    String port = props.getProperty("-awsport");
    if (port != null) {
      awsPort = Integer.parseInt(port);
    } else {
      port = Integer.toString(443);
      if (useHttps) {
        awsPort = 443;
      } else {
        awsPort = 80;
      }
    }
    
    bucket = props.getProperty("-bucket");
    
    props.setProperty("-host", String.format("https://%s:%s", awsEndPoint, port));
    
    // Proxy handling is considered only when the http.proxyHost system property is set. The proxy
    // is used if -no-check-internet is given or if FileDownload.socksConnect to the endpoint
    // returns false; otherwise the endpoint is connected to directly.
    if (System.getProperty ("http.proxyHost") != null) {
      
      if ((props.getProperty("-no-check-internet") != null) || 
          !FileDownload.socksConnect (awsEndPoint, awsPort)) {
        useHttpProxy = true;  
      } else {
        // http.nonProxyHosts is the standard Java property that makes HttpURLConnection bypass the
        // proxy for the listed host; this call replaces any earlier value.
        System.setProperty ("http.nonProxyHosts", awsEndPoint);
        useHttpProxy = false;
      }
    }
    
    if (props.getProperty("-usesigv2") != null) {
      useSigV4 = false;
    }
  }

  private void setAwsLocation(Properties props) {
    // find the locations the endpoint belongs to
    // if location is specified, check if it is right
    // if location is not specified, generate it from locList
    // if locList cannot be found, location must be specified
    
    String loc = props.getProperty("-location");
    // The earlier check stops the process when both values are null, so locList.get(0) in the else
    // branch always has a list to read.
    List<String> locList = S3Locations.getLocationFromEndpoint(awsEndPoint);
    
    // error out if neither loc nor locList can be found  
    if (locList == null && loc == null) {
      System.out.println(String.format("  Error: Cannot find the location of AWS endpoint %s . Please specify it using -location option."
                                         , awsEndPoint));
      System.exit(1);
    }
    
    // error out if loc does not match locList 
    if (locList != null && loc != null && !locList.contains(loc)) {
      // The message suggests the first listed location, although any member of locList would have
      // passed.
      System.out.println(String.format("  Error: Location conflicts. \n  The location of the AWS endpoint %s should be %s, while the value of -location option is %s ."
                                         , awsEndPoint, locList.get(0), loc));
      System.exit(1);      
    }
    
    if (loc != null) {
    	// us-east-1 is written as US (US Standard)
    	
    	if (loc.equals("us-east-1")) {
    		location = "US";
    	} else {
    		location = loc;
    	}
    } else {
      // A location taken from the list is used unchanged, so a listed "us-east-1" is not turned
      // into "US" here.
      location = locList.get(0);
    }
  }

  
  /**
   * Success means an owner was returned when no bucket was given, or a name when a bucket was
   * given with the path calling format. Any other result, or an exception, clears awsConn and
   * leads to exit, after printing the AWS error code and message when a response exists.
   */
  private void s3Connect(String userName, String passwd, String token) {
    
    ListBucketResponse r = null;

    try {
      lg.fine("Verifying AWS account using endpoint " + awsEndPoint);
      
      if (bucket == null) {
        awsConn = new AWSAuthConnection(userName, passwd, useHttps,
          awsEndPoint, location, awsPort, useSigV4, token);
      } else {
        // if a bucket name is specified, use path calling format
        awsConn = new AWSAuthConnection(userName, passwd, useHttps,
          awsEndPoint, location, awsPort, useSigV4, token, CallingFormat.getPathCallingFormat());
      }
  
      awsConn.setLogger(lg);
      
      // The response is kept in r so its HTTP status and AWS error can be reported on failure.
      r = awsConn.connect(bucket);
      
      if (bucket == null && awsConn.getOwner() != null) {
        lg.fine(String.format("AWS Success, owner=%s, id=%s",
                              awsConn.getOwner().getDisplayName(),
                              awsConn.getOwner().getId()));
      } else if (bucket != null && awsConn.getName() != null) {
        lg.fine(String.format("AWS Success, name=%s", awsConn.getName()));
      } else {
        
        int httprc = r.getConnection().getResponseCode();
        String httpmsg = r.getConnection().getResponseMessage();
        lg.fine(String.format("listBucket HTTP response: %d - %s", 
                              httprc,
                              httpmsg));
        lg.fine(String.format("listBucket AWS response: [%s] [%s]",
                              r.getErrorCode(),
                              r.getErrorMessage()));
        
        awsConn = null;
      }
      
    } catch (MalformedURLException ex) {
      System.out.println("AWS URL exception:\n" + ex);
      ex.printStackTrace();
      awsConn = null;
    } catch (ConnectException ex) {
      System.out.println(String.format("  Error: Connection timed out.\n  Please verify internet connectivity to AWS endpoint %s .", awsEndPoint));
      awsConn = null;
    } catch (IOException ex) {
      System.out.println("AWS IO exception:\n" + ex);
      ex.printStackTrace();
      awsConn = null;
    }
    
    if (awsConn != null) {
      System.out.println("AWS credentials are valid.");
    } else {
      // r stays null when an exception was thrown before connect returned, so only the generic
      // failure line is printed.
      if (r != null) {
        System.out.println("  AWS Error code: " + r.getErrorCode());
        System.out.println("  AWS Error message: " + r.getErrorMessage());
      }
      System.out.println("Could not authenticate to AWS.");
      System.exit(1);
    }
  }
  
  /**
   * Builds a short lower-case alias prefix. For example, display name "Backup.Team_01" is cut to 8
   * characters, "Backup.T", and then becomes "backup-t"; a -owner8 value "My_Co" becomes "my-co".
   * Only the display name is truncated.
   */
  private void setOwner8(Properties props) {
    
    if (awsConn != null && bucket == null) {
      // Without -bucket, s3Connect succeeded only with a non-null owner.
      String dispName = awsConn.getOwner().getDisplayName();
      if (dispName != null) {
        owner8 = String.format("%.8s", dispName);
      }
    }
    
    if (owner8 == null) {
      owner8 = props.getProperty("-owner8", "s3");
    }
  
    // Every character outside a-z, 0-9 and '-' becomes '-', so the alias holds only those
    // characters.
    owner8 = owner8.toLowerCase().replaceAll("[^a-z0-9\\-]", "-");
  }
  
  /**
   * Creates the wallet through CreateWallet and stores the AWS key pair under owner8 plus "_aws".
   * Proxy credentials are stored only when -proxyid is given and the proxy was chosen, which is
   * the same test that adds PROXY_AUTH_ALIAS to the config file.
   */
  private void createWallet(Properties props) throws IOException,
                            OracleSecretStoreException, KeyStoreException,
                            NoSuchAlgorithmException, CertificateException,
                            Exception {
  
    CreateWallet cw = new CreateWallet();
    OracleWallet w = cw.createWallet(props, getTrustManager());
    
    cw.createCert(w, owner8 + awsCredSuffix, awsKeyId, awsKey);
    
    if (props.getProperty("-proxyid") != null && useHttpProxy) {
      cw.createCert(w, owner8 + httpCredSuffix, props.getProperty("-proxyid"), props
        .getProperty("-proxypass"));
    }
  
    System.out.println(String.format(getDescription() +
                                   " wallet created in directory %s."
                                   , getWalletPath()));
  }

 /**
  * Builds the whole file as one string, one KEY=value line per setting, and writes it to the
  * -configfile path, replacing any existing file.
  */
 private void createConfigFile(Properties props) throws IOException {
   
   File cf = new File(props.getProperty("-configfile"));
   FileWriter fw = new FileWriter(cf);
   String tmp = String.format("OSB_WS_HOST=http%s://%s", useHttps ? "s" : "",
     awsEndPoint);
   if (useHttps) {
     if (awsPort != 443) {
       tmp += String.format(":%d", awsPort);
     }
   } else {
     if (awsPort != 80) {
       tmp += String.format(":%d", awsPort);
     }
   }
   tmp += System.getProperty("line.separator");
   // "US" is skipped in any letter case, so an explicit us-east-1 writes no location line.
   if (location != null && !location.equalsIgnoreCase("us")) {
     tmp += String.format("OSB_WS_LOCATION=%s", location);
     tmp += System.getProperty("line.separator");
   }
   if (iamRole != null) {
     tmp += String.format("OSB_WS_IAM_ROLE=%s", iamRole);
     tmp += System.getProperty("line.separator");
   }
   
   String uri = props.getProperty("-iamrolemetauri");
   if (uri != null) {
     tmp += String.format("OSB_WS_IAM_ROLE_META_URI=%s", uri);
     tmp += System.getProperty("line.separator");
   }
   
   uri = props.getProperty("-iamroletknuri");
   if (uri != null) {
     tmp += String.format("_OSB_WS_IAM_ROLE_TKN_URI=%s", uri);
     tmp += System.getProperty("line.separator");
   }
   
   if (props.getProperty("-proxyhost") != null && useHttpProxy) {
     tmp += String.format("OSB_WS_PROXY=%s:%s", props.getProperty("-proxyhost")
       , props.getProperty("-proxyport", "80"));
     tmp += System.getProperty("line.separator");
   }
   if (!isAwsHost) {
     tmp += String.format("OSB_WS_VIRTUAL_HOST=%s", "FALSE");
     tmp += System.getProperty("line.separator");
   }
   if (!useSigV4) {
     tmp += String.format("_OSB_WS_AUTH_SCHEME=%s", "AWS");
     tmp += System.getProperty("line.separator");
     
   }
   // Writes the wallet location and AWS alias inside one single-quoted value, and adds the proxy
   // alias under the same test used by createWallet.
   tmp += String.format("OSB_WS_WALLET='location=file:%s CREDENTIAL_ALIAS=%s%s'"
     , getWalletPath(), owner8 + awsCredSuffix
     , props.getProperty("-proxyid") != null && useHttpProxy ? 
       (" PROXY_AUTH_ALIAS=" + owner8 + httpCredSuffix) 
       : "");
   tmp += System.getProperty("line.separator");
   
   // checkAwsParams rejects -bucket together with -immutable-bucket, so at most one OSB_WS_BUCKET
   // line is written.
   if (props.getProperty("-immutable-bucket") != null) {
     tmp += String.format("OSB_WS_BUCKET=%s", props.getProperty("-immutable-bucket"));
     tmp += System.getProperty("line.separator");
     
     tmp += String.format("OSB_WS_TEMP_BUCKET=%s", props.getProperty("-temp-metadata-bucket"));
     tmp += System.getProperty("line.separator");
   }
   
   if (bucket != null) {
     tmp += String.format("OSB_WS_BUCKET=%s", bucket);
     tmp += System.getProperty("line.separator");
   }
   
	  // Adds the inherited map_param entries as KEY=value lines after the fixed settings, in the
	  // map's iteration order.
	  if (map_param != null) {
	    Iterator<Map.Entry<String, String>> it = map_param.entrySet().iterator();
	    while (it.hasNext()) {
	      Map.Entry<String, String> set = it.next();
	      tmp += String.format("%s=%s", set.getKey(), set.getValue());
	      tmp += System.getProperty("line.separator");
	    }
	  }
   
   fw.write(tmp);
   fw.close();
   
   // Reports the canonical path so the message shows where the file was actually written.
   System.out.println(String.format(getDescription() +
                                  " initialization file %s created."
                                  , cf.getCanonicalPath()));
 } 
	
}
