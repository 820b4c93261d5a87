/*
 * Drives a command-line setup tool. It parses options, sets up TLS trust and proxy settings, and
 * works out the platform. It then does one of three things: stages every library file, downloads
 * or copies one library zip and unpacks it, or checks the wallet and config-file locations for
 * later steps. Callers build it with a description, a config-file prefix and the supported
 * platforms, may add option names through the setters, set the library type, and then call
 * initConfig, which fills the Properties that every later step reads. Options are looked up under
 * lowercase keys, and many failure paths end the process with System.exit instead of returning.
 */
package oracle.backup.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ConfigSetup
{
  private static final Logger lg=
    Logger.getLogger(Thread.currentThread().getStackTrace()[0].getClassName());

  /**
   * Option names that this file tests only for being present, such as -help or -beta; handed to
   * ArgState together with argPart2.
   */
  private List<String> argPart1 = new ArrayList<String>();
  /**
   * Option names whose values this file reads, such as -libdir or -proxyhost.
   */
  private List<String> argPart2 = new ArrayList<String>();
  /**
   * Names that initConfig prompts for on standard input when they are absent; mixed case works
   * because checkParameter lowercases a name before the lookup.
   */
  private List<String> argMust  = new ArrayList<String>();

  /**
   * Null until initConfig runs; after that it holds the parsed options and is updated in place
   * with defaults and prompted answers.
   */
  private Properties properties = null;

  private final String configPrefix;
  private final String description;
  private final String libDownloadHost;
  private final String libDownloadRepo;
  /**
   * Forms both the download path segment and the zip name prefix, so it must be set before
   * initConfig reaches any download.
   */
  private String libType = null;
  /**
   * Stays null when the current platform cannot be detected, which makes downloadLibrary skip its
   * work.
   */
  private Platforms.Platform platform = null;
  private final Platforms.Platform supportedPlatforms[];
  private String walletPath = null;
  /**
   * Null unless -custom-check-certificate or -no-check-certificate is given; passed unchanged to
   * every FileDownload.download call.
   */
  private TrustCertificates trustManager = null;
  /**
   * Shared by all instances; null until setAdditionalParams sees a -param value, then it maps
   * uppercased keys to uppercased values.
   */
  public static HashMap<String, String> map_param= null;
  /* one Scanner for every prompt, left open so that each reads its own answer */
  private static final Scanner stdin = new Scanner(System.in);

  /**
   * Fills the three option-name lists with their defaults before any setter can add to them, and
   * fixes the download host and repository label. It then routes log output through configHandler
   * with configFormatter; turning off parent handlers stops each debug line from also reaching the
   * root console handler.
   */
  public ConfigSetup(String desc, String prefix, Platforms.Platform [] supported)
  {
    description  = desc;
    configPrefix = prefix;
    supportedPlatforms = supported;
    libDownloadRepo = "Oracle Cloud Infrastructure";
    libDownloadHost = "https://objectstorage.example/n/dlgroup/b";
    addDefaultArgPart1();
    addDefaultArgPart2();
    addDefaultArgMust();
    lg.addHandler(new configHandler());
    lg.getHandlers()[0].setFormatter(new configFormatter());
    lg.setUseParentHandlers(false);
  }

  /**
   * Appends to the defaults instead of replacing them, and must run before initConfig, because
   * that is when the list goes to ArgState; a null list is ignored.
   */
  public void setArgPart1(List<String> arg)
  {
    if (arg != null)
      argPart1.addAll(arg);
  }

  /**
   * Same rules as setArgPart1: appends, ignores null, and must run before initConfig.
   */
  public void setArgPart2(List<String> arg)
  {
    if (arg != null)
      argPart2.addAll(arg);
  }

  /**
   * Appended names are prompted for by initConfig if they are missing.
   */
  public void setMandatoryArg(List<String> arg)
  {
    if (arg != null)
      argMust.addAll(arg);
  }

  public void setLibType(String libtype)
  {
    libType = libtype;
  }

  public void usage()
  {
    throw new RuntimeException("usage() not implemented");
  }

  /**
   * Each entry is either a marker string that expands to a built-in table or a line printed as is.
   */
  public void usage(String[] messages)
  {
    String commonParamS[] =
    {
      "	-walletDir:      Directory to store wallet",
      "	-trustedCerts:   SSL certificates to be imported",
      "	-import-all-trustcerts:",
      "	                 Import all certificates from Java truststore",
      "	-import-current-trustcert-only:",
      "	                 Import current certificate from Java truststore",
      "	-configFile:     File name of config file",
      "	-libDir:         Directory to store library",
      "	-libPlatform:    Platform of library to download",
      "	-lib-download-only:",
      "	                 Download library only",
      "	-fips-enabled:   FIPS has been enabled on the target database",
      "	-fips-version:   MES library version on the target database",
      "	-stagingdir:     local directory where libraries are staged",
      "	-installdir:     local directory to install the library from",
      "	-proxyHost:      HTTP proxy host",
      "	-proxyPort:      HTTP proxy port",
      "	-proxyID:        HTTP proxy userid, if needed",
      "	-proxyPass:      HTTP proxy password, if needed",
      "	-argFile:        File name of arguments file",
      "	-param:          Additional parameters from cli",
      "	-help:           Print this usage information and exit"
    };
    
    // Built on every call, so the platform line always reflects this instance's
    // supportedPlatforms.
    String commonParamL[] =
    {
      "-walletDir:      The directory where the install tool",
      "                 will create an Oracle Wallet containing",
      "                 your service authorization credentials.",
      "                 This parameter is required.",
      "",
      "-trustedCerts:   List of SSL certificate to be imported into",
      "                 the Oracle Wallet",
      "",
      "-configFile:     The name of the initialization parameter file",
      "                 that will be created by the install tool.",
      "                 This parameter file will be referenced during your",
      "                 RMAN jobs. If this parameter is not specified,",
      "                 then the initialization parameter file will",
      "                 be created in a system-dependent default location.",
      "                 If using Read Only Oracle Home on windows, specify",
      "                 this parameter explicitly.",
      "",
      "-libDir:         The directory where the install tool will",
      "                 download the RMAN interface library. This",
      "                 parameter is optional. If not specified, then",
      "                 the RMAN interface library will not be downloaded.",
      "",
      "-libPlatform:    The platform of the RMAN interface library that",
      "                 is required.  This is optional, and is normally",
      "                 not needed because the install tool will determine",
      "                 the correct platform automatically by examining",
      "                 the system where the tool is running.",
      "",
      "                 This version of the install tool supports the",
      "                 following platform values:",
      "                   " + Platforms.getPlatformList(supportedPlatforms),
      "",
      "-lib-download-only:",
      "                 Download only the RMAN interface library",
      "",
      "-fips-enabled:   FIPS has been enabled on the target database.",
      "                 Downloads the FIPS compatible RMAN interface",
      "                 library.",
      "",
      "-fips-version:   MES library version on the target database.",
      "                 This is optional, use it if -fips-enabled does not",
      "                 detect the MES library version.",
      "",
      "-stagingdir:     local directory where all the RMAN interface",
      "                 libraries are downloaded from Oracle cloud and",
      "                 staged. Also see -installdir",
      "",
      "-installdir:     local directory where install tool will look for ",
      "                 the RMAN interface libraries instead of downloading",
      "                 from Oracle cloud. Also see -stagingdir",
      "",
      "-proxyHost:      HTTP proxy server, if needed.",
      "",
      "-proxyPort:      HTTP proxy server connection port, if needed.",
      "",
      "-proxyId:        Username for HTTP proxy server, if needed.",
      "",
      "-proxyPass:      Password for HTTP proxy server, if needed.",
      "",
      "-argFile:        Read arguments from specified file. Specify filename",
      "                 as \"-\" to read arguments from standard input.",
      "",
      "-import-all-trustcerts:",
      "                 Import all X509 certificates from Java truststore.",
      "",
      "-import-current-trustcert-only:",
      "                 Import current X509 certificate from Java",
      "                 truststore",
      "",
      "-param:          Additional params from cli. This accepts multiple",
      "                 parameters in key:value pair Example",
      "                 -param \"'key1:val1','key2:val2'\"  ",
      "",
      "-help:           Print this usage information and exit."
    };

    // Example: {"Usage: tool", "COMMON_PARAMETER_SHORT"} prints the first line unchanged and then
    // every line of the short table.
    for (String s : messages)
    {
      if (s.equals("COMMON_PARAMETER_SHORT"))
        for (String t : commonParamS)
          System.out.println(t);
      else if (s.equals("COMMON_PARAMETER_LONG"))
        for (String t : commonParamL)
          System.out.println(t);
      else
        System.out.println(s);
    }
  }

  public String getDescription()
  {
    return description;
  }

  public Properties getProperties()
  {
    return properties;
  }

  public Platforms.Platform getPlatform()
  {
    return platform;
  }

  public String getWalletPath()
  {
    return walletPath;
  }

  public TrustCertificates getTrustManager()
  {
    return trustManager;
  }

  /**
   * Runs the setup in a fixed order: parse, help, logging, trust store, TLS settings, proxy,
   * platform, then one of three modes. The -stagingdir mode takes precedence over
   * -lib-download-only, and both exit with status 0 after downloading. Otherwise the method
   * returns with the config file, wallet path and extra params settled.
   */
  public void initConfig(String[] args) throws Exception
  {
    ArgState as = new ArgState(argPart1, argPart2);
    properties = as.getProperties();
    System.out.println(description + " Setup Tool, build " + getDate());

    if (args.length == 0)
    {
      System.out.println("No arguments supplied");
      usage();
      System.exit(1);
    }

    for (String s : args)
    {
      // argHandler returns false for an argument it rejects; the first rejection stops the run
      // with status 1.
      if (!as.argHandler(s))
      {
        usage();
        System.exit(1);
      }
    }

    if (properties.getProperty("-help") != null)
    {
      usage();
      System.exit(0);
    }

    // Until this point the logger keeps its default level, so FINE messages are dropped; the
    // handler gets the same level as well.
    lg.setLevel(as.getDebugLevel());
    lg.getHandlers()[0].setLevel(as.getDebugLevel());
    lg.log(Level.FINE, "os.name        = " + System.getProperty("os.name"));
    lg.log(Level.FINE, "os.arch        = " + System.getProperty("os.arch"));
    lg.log(Level.FINE, "os.version     = " + System.getProperty("os.version"));
    lg.log(Level.FINE, "file.separator = " + System.getProperty("file.separator"));

    // The truststore falls back in order: -truststorefile, then the javax.net.ssl.trustStore
    // system property, then the JDK cacerts file. The result is written back so that download
    // error messages can name it.
    String trustStore = properties.getProperty("-truststorefile");
    if (trustStore == null)
    {
      trustStore = System.getProperty("javax.net.ssl.trustStore");
      if (trustStore == null)
      {
        trustStore = System.getProperty("java.home") +
                      "/lib/security/cacerts";
        // Converts the forward slashes used above to the platform separator, such as backslashes
        // on Windows.
        trustStore = trustStore.replace('/', File.separatorChar);
      }
      properties.setProperty("-truststorefile", trustStore);
    }

    System.setProperty("javax.net.ssl.trustStore", trustStore);
    // If both certificate options are given, the -no-check-certificate assignment below runs last
    // and wins.
    if (properties.getProperty("-custom-check-certificate") != null)
      trustManager = new CustomTrustManager();

    if (properties.getProperty("-no-check-certificate") != null)
      trustManager = new AllTrustManager();

    /* support TLSv1.2 */
    System.setProperty("https.protocols", "TLSv1.2");

    /* support the cipher suites that the JDK enables by default */
    SSLContext context = SSLContext.getDefault();
    // An unconnected socket is enough to read the enabled suites of the default context; it is
    // closed right after.
    SSLSocketFactory factory = context.getSocketFactory();
    SSLSocket socket = (SSLSocket) factory.createSocket();
    String[] ciphers = socket.getEnabledCipherSuites();
    socket.close();
    StringBuilder builder = new StringBuilder();
    // Joins the suites with commas and no trailing comma, so [A, B, C] becomes "A,B,C".
    for (int i = 0; i < ciphers.length; i++)
    {
      builder.append(ciphers[i]);
      if (i != ciphers.length - 1)
        builder.append(",");
    }
    System.setProperty("https.cipherSuites", builder.toString());

    FileDownload.setHttpProxy(properties.getProperty("-proxyhost"),
                              properties.getProperty("-proxyport"),
                              properties.getProperty("-proxyid"),
                              properties.getProperty("-proxypass"));

    // setPlatform may exit the process for an unsupported or unknown explicit platform; a false
    // return leaves platform null.
    if (setPlatform())
      lg.fine("Platform = " + this.platform);

    // print warning if AIX IOCP is not enabled
    if (!OSCommand.isAixIOCPEnabled(platform))
    {
      System.out.println("Warning: IOCP needs to be enabled in order to use " +
                         "SBT library on AIX systems.");
      System.out.println("Please refer to Oracle Note 1927900.2 for more " +
                         "information.");
    }

    /* Download all the libraries from cloud to the local stagingdir */
    if (properties.getProperty("-stagingdir") != null)
    {
      // Only the staging directory itself must exist; the files are then written straight into it.
      checkDir(properties, "-stagingdir", false);
      downloadAllFiles();
      System.exit(0);
    }

    if (properties.getProperty("-lib-download-only") != null)
    {
      // Prompts for -libDir if it was not given, then requires that directory to exist.
      checkParameter(properties, "-libdir");
      checkDir(properties, "-libdir", false);
      downloadLibrary();
      System.exit(0);
    }

    // Builds a default config path only when both a home and a SID are set in the environment. For
    // home /h, prefix p and SID S this gives /h/dbs/pS.ora, or H\database\pS.ora with home H on
    // 64-bit Windows. Otherwise checkParameters below prompts for the path.
    if (properties.getProperty("-configfile") == null)
    {
      String obase_config = System.getenv("ORACLE_BASE_CONFIG");
      String home = obase_config != null
                    ? obase_config
                    : System.getenv("ORACLE_HOME");
      String sid = System.getenv("ORACLE_SID");

      if ((home != null) && (sid != null))
      {
        String fmt = (platform == Platforms.Platform
                                          .PLATFORM_WINDOWS64)
                   ? "%s\\database\\%s%s.ora"
                   : "%s/dbs/%s%s.ora";
        properties.setProperty("-configfile", String.format(fmt,
          home, configPrefix, sid));
      }
    }

    // Prompts for any mandatory option still missing, so the directory checks below see the
    // answers. The wallet and config-file checks pass true, so only their parent directory must
    // exist; -libDir, when given, must itself exist.
    checkParameters(properties, argMust);
    checkDir(properties, "-libdir", false);
    checkDir(properties, "-walletdir", true);
    checkDir(properties, "-configFile", true);
    // -walletdir is non-null here because checkParameters filled it; the canonical form is what
    // getWalletPath returns.
    this.walletPath = (new File(properties.getProperty("-walletdir"))).
                             getCanonicalPath();
    setAdditionalParams(properties);
  }

  /**
   * Checks the names in list order, so the prompts appear in that order.
   */
  public void checkParameters(Properties p, List<String> params)
  {
    for (String s : params)
      checkParameter(p, s);
  }

  /**
   * Runs a shell pipeline over the libnnz shared libraries under $ORACLE_HOME, takes the first
   * line containing the marker text, and keeps its sixth space-separated field. That token is
   * printed and returned, or null if the pipeline prints nothing.
   */
  private String getMesVersion()
  {
    /* Extract the BSAFE Micro Edition Suite version from the libnnz libraries */
    String cmd = "/usr/bin/strings $ORACLE_HOME/lib/libnnz*.so 2>/dev/null " +
                 "| grep 'BSAFE Micro Edition Suite' | head -1 | cut -f 6 -d ' '";
    String output = runShellCmd(cmd);
    System.out.println("Detected MES version " + output);
    return output;
  }

  /**
   * Runs cmd through /usr/bin/sh -c and returns only the first line of its standard output. The
   * exit code is logged at FINE level but does not change the result. On an I/O error or an
   * interrupt, the stack trace is printed and whatever was read, possibly null, is returned.
   */
  private String runShellCmd(String cmd)
  {
     String line = null;
     ProcessBuilder processBuilder = new ProcessBuilder();
     processBuilder.command("/usr/bin/sh", "-c", cmd);
     try
     {
        Process process = processBuilder.start();
        BufferedReader reader = 
            new BufferedReader(new InputStreamReader(process.getInputStream()));
        line = reader.readLine();
        int exitCode = process.waitFor();
        reader.close();
        lg.fine("runShellCmd exited with error code : "
             + exitCode);
     }
     catch (IOException e)
     {
        e.printStackTrace();
     }
     catch (InterruptedException e)
     {
        e.printStackTrace();
     }
     return line;
  }

  /**
   * Takes the library zip named source from -installdir instead of the network, copies it over the
   * temp file zf, and unzips it into -libdir. zf is deleted in the finally block whether the copy
   * or unzip succeeds or throws. A missing source file ends the process with status 1.
   */
  private void copyFile(String source, File zf, String description) throws IOException
  {
    String filePath = null;
    String canonicalPath = zf.getCanonicalPath();

    String installDir = properties.getProperty("-installdir");
    checkDir(properties, "-installdir", false);
    filePath = installDir + File.separator + source;

    System.out.println("Copying " + description + " Software Library from "
                       + filePath);
    lg.log(Level.FINE, String.format("Temp zip file = %s", canonicalPath));
    try
    {
      File sourceFile = new File(filePath);
      if (!sourceFile.exists())
      {
        /* The library file must exist in the install directory */
        System.out.println("File " + filePath +" does not exist.");
        System.exit(1);
      }
      java.nio.file.Files.copy(Paths.get(filePath), Paths.get(canonicalPath), StandardCopyOption.REPLACE_EXISTING);
      System.out.println("Download complete.");
      FileDownload.unzip(zf, properties.getProperty("-libdir"));
    }
    catch (IOException e)
    {
      System.out.println("  Error: Library copy from " + filePath + " failed.");
      throw e;
    }
    finally
    {
      boolean delrc = zf.delete();
      lg.log(Level.FINE, String.format("Delete RC = %s", delrc));
    }
  }

  /* Downloads all the softwarelibraries onto the user specified local staging directory */
  private void downloadAllFiles() throws IOException
  {
    /* Download the library files onto the staging directory
     * Also download the metadata.txt
     */
    String stagingDir = properties.getProperty("-stagingdir");
    // Base URL for the staging run: the fixed host plus a path built from libType, with a -beta
    // suffix when -beta is set; each file name is appended to it.
    String libDownloadUrl = libDownloadHost +
                            String.format("/oracle-%s-downloads%s/o/", libType,
                                         (properties.getProperty("-beta") != null
                                         ? "-beta"
                                         : ""));
    System.out.println(String.format("Downloading %s Software Library from %s.",
                                      description, libDownloadRepo));
    try
    {
      // metadata.txt is fetched first and saved in the staging directory, because it lists the
      // files to fetch.
      String metadata = stagingDir + File.separator
                        + "metadata.txt";
      lg.fine("Downloading " + libDownloadUrl + "metadata.txt");
      FileDownload.download (libDownloadUrl + "metadata.txt", metadata,
                             trustManager, null, null, null);
      /* Parse the metadata.txt according to format and download all files */
      String line = null;
      // Absolute parent of the saved metadata file, which is the staging directory, used as the
      // containment base below.
      File stagingBase = new File(metadata).getAbsoluteFile().getParentFile();
      // The first loop below skips every line up to FilesListStart. The second treats each
      // following line as a file name until FilesListEnd or end of file. Without a FilesListStart
      // line nothing is downloaded.
      BufferedReader in = new BufferedReader(new FileReader(metadata));
      while (((line = in.readLine()) != null) && (line.compareTo("FilesListStart") != 0));
      while (((line = in.readLine()) != null) && (line.compareTo("FilesListEnd") != 0))
      {
        String target = stagingDir + File.separator + line;
        // A name that resolves outside the staging directory, such as ../x, is reported and
        // skipped instead of downloaded.
        if (!isInsideDir(stagingBase, new File(target)))
        {
          System.out.println("Skipping " + line + ": not a file inside "
                             + stagingDir + ".");
          continue;
        }
        lg.fine("Downloading " + libDownloadUrl + line);
        FileDownload.download (libDownloadUrl + line,
                               target,
                               trustManager, null, null, null);
      }
      in.close();
      System.out.println("Download complete.");
    }
    catch (java.io.FileNotFoundException e)
    {
      /* Metadata.txt is not available in the bucket or the staging directory does not exist */
      e.printStackTrace();
      // Ends the process with status 1 once the trace has been printed.
      System.exit(1);
    }
    catch (javax.net.ssl.SSLHandshakeException e)
    {
      // This catch must stay ahead of the IOException one, because SSLHandshakeException is a
      // subclass of it; the replacement IOException carries no message.
      System.out.println(String.format("  Error: Library download failed."
                                       + " Cannot establish SSL connection"
                                       + " to %s.\n    If you'd like to"
                                       + " turn off certificate verification,"
                                       + " please use option"
                                       + " -no-check-certificate.\n"
                                       + "    Otherwise, please import"
                                       + " the required root certificate"
                                       + "to the local JAVA truststore %s.",
                                       libDownloadRepo,
                                       properties.getProperty("-truststorefile")));
      throw new IOException();
    }
    catch (IOException e)
    {
      System.out.println("  Error: Library download failed. Please check your" +
                         " network connection to " + libDownloadRepo + ".");
      throw e;
    }
  }

  /**
   * Compares canonical paths, so .. segments and symbolic links are resolved first. The appended
   * separator makes a sibling with a shared prefix fail: base /stage accepts /stage/a.zip but
   * rejects /stage2/a.zip, and it rejects the base itself too.
   */
  private static boolean isInsideDir(File base, File target) throws IOException
  {
    String basePath = base.getCanonicalPath();
    if (!basePath.endsWith(File.separator))
      basePath = basePath + File.separator;
    return target.getCanonicalPath().startsWith(basePath);
  }

  public void downloadLibrary() throws IOException
  {
    // Uses the default host and no credentials.
    downloadLibrary(null, null, null, null);
  }

  /**
   * Fetches one library zip into a temp file and unpacks it into -libdir, or copies it from
   * -installdir when that is set. A non-null localUrl replaces the default host and changes the
   * repository name in messages; the credentials and method go only to FileDownload.download.
   * Returns without throwing when the platform or -libDir is missing.
   */
  public void downloadLibrary(String localUrl, String username,
                              String password, FileDownload.AuthMethod method)
                              throws IOException
  {
    if (platform == null)
    {
      System.out.println("Skipping library download because platform " +
                         "cannot be determined.");
      System.out.println("Please use option -libplatform to specify the " +
                         "platform if to download the library.");
      return;
    }

    if (properties.getProperty("-libdir") == null)
    {
      System.out.println("Skipping library download because option " +
                         "-libDir is not specified.");
      return;
    }

    // The zip name is libType_platformName, then the MES suffix, then _label, then .zip; type t,
    // platform p, -fips-version V and -label L give t_p_MESV_L.zip.
    String zipFileBase   = libType + "_" + platform.name;
    String zipFileSuffix = ".zip";
    // Created before the branch so that both the copy path and the download path write into it,
    // and each path deletes it afterwards.
    File zf = File.createTempFile(zipFileBase, zipFileSuffix);
    String canonicalPath = zf.getCanonicalPath();
    String libRepoName = localUrl == null
                         ? libDownloadRepo
                         : "Recovery Appliance";
    String label = ((properties.getProperty("-label") != null
                    ? "_" + properties.getProperty("-label")
                    : ""));

    String mesVersion = "";
    String ver = null;

    // A FIPS option on a platform other than 64-bit Linux only prints a warning to standard error;
    // mesVersion stays empty and the plain library is fetched. Otherwise an explicit non-empty
    // -fips-version takes precedence over detection, and an empty one with no -fips-enabled adds
    // no suffix.
    if ((properties.getProperty("-fips-version") != null
       || properties.getProperty("-fips-enabled") != null)
       && platform != Platforms.Platform.PLATFORM_LINUX64)
    {
       System.err.println("FIPS compatible library not supported on " +
                          "this platform.");
    }
    else if ((((ver = properties.getProperty("-fips-version")) != null)
             && !ver.isEmpty()))
    {
       mesVersion = "_MES" + ver;
    }
    else if (properties.getProperty("-fips-enabled") != null)
    {
      mesVersion = "_MES" + getMesVersion();
    }

    String installDir = null;
    // A non-empty -installdir switches to copyFile with the same file name and skips the network
    // entirely.
    if ((installDir = properties.getProperty("-installdir")) != null
        && !installDir.isEmpty())
    {
      copyFile(zipFileBase + mesVersion + label + zipFileSuffix, zf, description);
      return;
    }

    // Same path layout as downloadAllFiles, with the zip name appended.
    String libDownloadUrl = (localUrl == null
                             ? libDownloadHost
                             : localUrl) +
                            String.format("/oracle-%s-downloads%s/o/%s",
                                          libType,
                                          (properties.getProperty("-beta") != null
                                          ? "-beta"
                                          : ""),
                                          zipFileBase + mesVersion + label + zipFileSuffix);
    System.out.println(String.format("Downloading %s Software Library from %s.",
                                     description, libRepoName));
    lg.fine("libDownloadUrl = " + libDownloadUrl);
    lg.log(Level.FINE, String.format("Temp zip file = %s", canonicalPath));

    try
    {
      FileDownload.download(libDownloadUrl, canonicalPath,
                            trustManager, username, password, method);
      System.out.println("Download complete.");
      FileDownload.unzip(zf, properties.getProperty("-libdir"));
    }
    catch (java.io.FileNotFoundException e)
    {
      // Rethrown with only the zip name as its message, so the caller can report which file was
      // not found.
      throw new FileNotFoundException(zipFileBase
                                      + mesVersion
                                      + label
                                      + zipFileSuffix);
    }
    catch (javax.net.ssl.SSLHandshakeException e)
    {
      System.out.println(String.format("  Error: Library download failed."
                                       + " Cannot establish SSL connection"
                                       + " to %s.\n    If you'd like to"
                                       + " turn off certificate verification,"
                                       + " please use option"
                                       + " -no-check-certificate.\n"
                                       + "    Otherwise, please import"
                                       + " the required root certificate"
                                       + "to the local JAVA truststore %s.",
                                       libRepoName,
                                       properties.getProperty("-truststorefile")));
      // As in downloadAllFiles, this catch must come before the generic IOException one.
      throw new IOException();
    }
    catch (IOException e)
    {
      System.out.println("  Error: Library download failed. Please check your" +
                         " network connection to " + libRepoName + ".");
      throw e;
    }
    finally
    {
      // Runs on success and on failure; the result is only logged, so a leftover temp file does
      // not fail the download.
      boolean delrc = zf.delete();
      lg.log(Level.FINE, String.format("Delete RC = %s", delrc));
    }
  }

  /**
   * Prefixes each message with "Debug: " and ignores level, time and parameters, which suits the
   * concatenated messages this class logs.
   */
  private static class configFormatter extends Formatter
  {
    public
    configFormatter()
    {
      super();
    }

    @Override
    public String
    format(LogRecord record)
    {
      return "Debug: " + record.getMessage();
    }
  }

  /**
   * Writes each record to standard output through its formatter and flushes at once; publish
   * prints every record it receives, so filtering happens at the logger level set in initConfig.
   */
  private static class configHandler extends Handler
  {
    public
    configHandler()
    {
      super();
    }

    @Override
    public void
    close()
    {
      return;
    }

    @Override
    public void
    flush()
    {
      return;
    }

    @Override
    public void
    publish(LogRecord record)
    {
      System.out.println(this.getFormatter().format(record));
      System.out.flush();
    }
  }

  /**
   * Looks up the lowercase form of s. If it is absent, prompts with s as written and stores the
   * next whitespace-delimited token from standard input, so an answer with spaces keeps only its
   * first word. End of input ends the process with status 1.
   */
  private void checkParameter(Properties p, String s)
  {
    if (p.getProperty(s.toLowerCase()) == null)
    {
      System.out.print(String.format("Please specify parameter %s: ", s));
      try
      {
       p.setProperty(s.toLowerCase(), stdin.next());
      }
      catch (NoSuchElementException ex)
      {
       System.out.println("");
       System.out.println(String.format("  Error: missing parameter %s.", s));
       usage();
       System.exit(1);
      }
    }
  }

  /**
   * Callers can add more required names through setMandatoryArg but cannot remove these two.
   */
  private void addDefaultArgMust()
  {
    argMust.add("-configFile");
    argMust.add("-walletDir");
  }

  private void addDefaultArgPart2()
  {
    argPart2.add("-debug");
    argPart2.add("-proxyId");
    argPart2.add("-proxyPass");
    argPart2.add("-proxyHost");
    argPart2.add("-proxyPort");
    argPart2.add("-configFile");
    argPart2.add("-libplatform");
    argPart2.add("-libdir");
    argPart2.add("-walletdir");
    argPart2.add("-argfile");
    argPart2.add("-trustedCerts");
    argPart2.add("-trustStoreFile");
    argPart2.add("-trustStorePass");
    argPart2.add("-label");
    argPart2.add("-fips-version");
    argPart2.add("-stagingdir");
    argPart2.add("-installdir");
    argPart2.add("-param");
  }

  private void addDefaultArgPart1()
  {
    argPart1.add("-beta");
    argPart1.add("-help");
    argPart1.add("-custom-check-certificate");
    argPart1.add("-import-all-trustcerts");
    argPart1.add("-lib-download-only");
    argPart1.add("-fips-enabled");
    argPart1.add("-no-check-certificate");
    argPart1.add("-no-check-internet");
    argPart1.add("-no-import-certificate");
    argPart1.add("-trust-server-certificate");
    argPart1.add("-import-current-trustcert-only");
  }

  /**
   * Without -libplatform the platform is detected, and the OS name and architecture are kept only
   * for the warning; with it, the given name is looked up. A platform that is found but absent
   * from supportedPlatforms exits with status 1, as does an explicit name that is not found. Only
   * an undetectable current platform returns false, leaving platform null.
   */
  private boolean setPlatform() throws IOException
  {
    String name = null;
    String arch = null;
    String pprop = properties.getProperty("-libplatform");
    if (pprop == null)
    {
      OSCommand o = new OSCommand();
      name = o.getOSName();
      arch = o.getOSArch();
      platform = Platforms.getPlatform();
    }
    else
      platform = Platforms.getPlatform(pprop);

    if (platform != null)
    {
      boolean supported = false;
      for (Platforms.Platform p : supportedPlatforms)
      {
        if (p == platform)
        {
          supported = true;
          break;
        }
      }
      if (!supported)
      {
        System.out.println("  Error: Platform " + platform.name +
                           " is currently not supported.");
        System.exit(1);
      }
      return true;
    }

    if (pprop == null)
    {
      System.out.println(String.format("  Warning: Could not determine current"
                                       + " platform:\n           os.name = %s,"
                                       + " os.arch = %s", name, arch));
      return false;
    }

    System.out.println("Error: Invalid platform name: " + pprop);
    System.exit(1);
    return true;
  }

  /**
   * With par true, the first pass replaces the path by its parent, so for /a/b/wallet only /a/b
   * must exist; an absent option or a path with no parent passes without any check. The loop makes
   * at most two passes and exits with status 1 when the checked path does not exist.
   */
  private void checkDir(Properties p, String s, boolean par)
  {
    String d = p.getProperty(s.toLowerCase());

    while (d != null)
    {
      File folderExisting = new File(d);
      if (par)
      {
        d = folderExisting.getParent();
        par = false;
      }
      else
      {
        if (!folderExisting.exists())
        {
          System.out.println("Specified directory " + d + " does not exist.");
          System.out.println("Create the directory " + d + " and re-try the command.");
          System.exit(1);
        }
        break;
      }
    }
  }

  /**
   * Builds the banner text from the package manifest; without an implementation version it returns
   * the specification version alone, possibly null. Otherwise the text between the first two
   * underscores is the series, so the label needs at least two underscores. Series MAIN turns the
   * six characters after the last underscore into a date, and any other series yields
   * series_specVersion.
   */
  private String getDate()
  {
    String date = ConfigSetup.class.getPackage().getSpecificationVersion();
    String label = ConfigSetup.class.getPackage().getImplementationVersion();
    if(label == null)
       return date;

    int series_start = label.indexOf("_", 0) + 1;
    int series_end = label.indexOf("_", series_start);
    String series = label.substring(series_start, series_end);

    if(series.equals("MAIN"))
    {
      int start = label.lastIndexOf("_") + 1;
      int end = start + 6;
      date = "20";
      // Appends two characters at a time with a dash between pairs and stops after the third pair;
      // a_MAIN_xxyyzz gives MAIN_20xx-yy-zz.
      while(true)
      {
        date = date + label.substring(start, (start + 2));
        start = start + 2;

        if(start >= end)
        {
          break;
        }
        date = date + "-";
      }
    }
    date = series + "_" + date;
    return date;
  }

  /**
   * Accepts -param only when the whole value matches quoted key:value text followed by optional
   * commas; anything else exits with status 1. Keys and values are uppercased, a later duplicate
   * key replaces the earlier one, and text after a second colon in a pair is dropped.
   */
  public void setAdditionalParams(Properties p)
  {
    String regex = "('.*:.*'),*";

    String param = p.getProperty("-param");
    if (param != null && !param.matches(regex))
    {
      System.out.println("Format of -param is not correct");
      usage();
      System.exit(1);
    }

    if (param != null)
    {
      // A fresh map replaces any earlier one, so only the pairs from the latest call remain.
      map_param = new HashMap<String, String>();
      String key = null;
      String val = null;

      // Splitting on ,' and then removing quotes turns 'key1:val1','key2:val2' into key1:val1 and
      // key2:val2, which become KEY1=VAL1 and KEY2=VAL2.
      String array[] = param.split(",\'");
      for (int i = 0; i < array.length; i++)
      {
        array[i] = array[i].replaceAll("'", "");
        String tmp_str[] = array[i].split(":");
        key = tmp_str[0].toUpperCase();
        val = tmp_str[1].toUpperCase();
        map_param.put(key, val);
      }
    }
  }
}
