/*
 * Reports the JVM's operating system name and architecture from system properties, both
 * lowercased. On AIX ppc64 it also probes IOCP device status by running lsdev and scanning the
 * output. The name is read once per instance, while the architecture is read on each call.
 * isAixIOCPEnabled returns true for every other platform and when the command throws IOException.
 */
package oracle.backup.util;

import java.io.IOException;
import java.io.InputStream;

public class OSCommand
{
  /**
   * Lowercased so that Platforms.getPlatform can match lowercase literals such as "sunos" and
   * "aix".
   */
  private final String name = System.getProperty("os.name").toLowerCase();

  public OSCommand() throws IOException
  {
  }

  public String getOSName()
  {
    return name;
  }

  public String getOSArch() throws IOException
  {
      return System.getProperty("os.arch").trim().toLowerCase();
  }

  public static boolean isAixIOCPEnabled(Platforms.Platform platform)
  {
    if (platform == Platforms.Platform.PLATFORM_AIXPPC64)
    {
      try
      {
        Process p = Runtime.getRuntime().exec("/usr/sbin/lsdev -Cc iocp");
        // Trimming and lowercasing let "Available" match too, and the process is destroyed only
        // after its output has been read to the end.
        String output = getAllOutput(p).trim().toLowerCase();
        p.destroy();
        if (output.contains("available"))
          return true;  // IOCP is enabled
        else
          return false; // IOCP is not enabled
      }
      catch (IOException e)
      {
        // Exception occurred while executing the "lsdev" command
        // Continue with a warning message
        System.out.println("Warning: IOCP status cannot be determined.");
      }
    }
    // Callers get true both for non-AIX platforms and when the probe failed, so unknown is treated
    // as enabled.
    return true;  // Not an AIX system, or IOCP status unknown
  }

  private static String getAllOutput(Process p) throws IOException
  {
    InputStream is = p.getInputStream();
    byte buf[] = new byte[1024];
    StringBuilder sb = new StringBuilder();
    int l;
    // Loops until read reports end of stream, and each chunk is decoded with the platform default
    // charset.
    while( (l=is.read(buf)) > 0 ){
      sb.append(new String(buf, 0, l));
    }
    return sb.toString();
  }

  public static void main(String args[]) throws IOException
  {
    OSCommand o = new OSCommand();
    System.out.println("OS Name: " + o.getOSName());
    System.out.println("OS Arch: " + o.getOSArch());
  }
}
