/*
 * Maps the host OS name and architecture to one of a fixed set of platform enum values, each
 * carrying a short lowercase identifier. getPlatform() reads both values through OSCommand and
 * hands them to the two-argument overload, which tests substrings, prefixes and suffixes in a
 * fixed order and returns null when no rule fits. getPlatform(String) looks a value up by its
 * identifier, and getPlatformList joins identifiers. main prints the named or detected platform
 * and exits with status 1 on null.
 */
package oracle.backup.util;

import java.io.IOException;

public class Platforms
{
  public enum Platform
  {
    PLATFORM_LINUX32("linux32"),
    PLATFORM_LINUX64("linux64"),
    PLATFORM_WINDOWS64("windows64"),
    PLATFORM_SOLARIS_SPARC64("solaris_sparc64"),
    PLATFORM_SOLARIS_X64("solaris_x64"),
    PLATFORM_ZLINUX64("zlinux64"),
    PLATFORM_AIXPPC64("aix_ppc64"),
    PLATFORM_HPUXIA64("hpux_ia64"),
    PLATFORM_HPUXPARISC64("hpux_parisc64"),
    PLATFORM_AARCH64("aarch64");

    /**
     * This short identifier is what getPlatform(String) matches and getPlatformList joins, and it
     * differs from the constant name that main prints.
     */
    public final String name;

    Platform(String n)
    {
      this.name = n;
    }
  }

  /**
   * Gets the host system platform.
   *
   * @return The host system platform or null if the platform cannot be determined.
   */
  public static Platform getPlatform() throws IOException
  {
      OSCommand o = new OSCommand();
      String name = o.getOSName();
      String arch = o.getOSArch();

    // Both values arrive lowercased from OSCommand, which the literal comparisons below rely on.
    return getPlatform(name, arch);
  }

  public static Platform getPlatform(String name, String arch)
  {
    // The first match wins, so Linux with arch "aarch64" returns PLATFORM_AARCH64 before the "64"
    // suffix test could return PLATFORM_LINUX64.
    if (name.contains("linux"))
    {
      if (arch.contains("aarch64"))
      {
        return Platform.PLATFORM_AARCH64;
      }
      else if (arch.endsWith("86"))
      {
        return Platform.PLATFORM_LINUX32;
      }
      else if (arch.endsWith("64"))
      {
        return Platform.PLATFORM_LINUX64;
      }
      else if (arch.endsWith("s390x"))
      {
        return Platform.PLATFORM_ZLINUX64;
      }
    }
    else if (name.contains("windows"))
    {
      if (arch.endsWith("64"))
      {
        return Platform.PLATFORM_WINDOWS64;
      }
    }
    else if (name.equals("sunos"))
    {
      if (arch.startsWith("sparc"))
      {
        return Platform.PLATFORM_SOLARIS_SPARC64;
      }
      else if (arch.equals("x86") || arch.equals("amd64"))
      {
        return Platform.PLATFORM_SOLARIS_X64;
      }
    }
    else if (name.equals("aix") && arch.equals("ppc64"))
    {
      return Platform.PLATFORM_AIXPPC64;
    }
    else if (name.equals("hp-ux"))
    {
      if (arch.equals("ia64n"))
      {
        return Platform.PLATFORM_HPUXIA64;
      }
      else if (arch.contains("pa_risc") || arch.contains("pa-risc"))
      {
        return Platform.PLATFORM_HPUXPARISC64;
      }
    }
    // Reached for unrecognised OS names and for known names with an unmatched arch, such as
    // "windows" with "x86".
    return null;
  }

  public static Platform getPlatform(String n)
  {
    for(Platform p: Platform.values())
    {
      // Compares the identifier field, so "linux64" matches but "PLATFORM_LINUX64" returns null.
      if (p.name.equals(n))
        return p;
    }
    return null;
  }

  public static String getPlatformList(Platform[] plat)
  {
    StringBuilder sb = new StringBuilder();
    for (Platform p: plat)
    {
      // A separator goes only between entries, so an empty array yields an empty string.
      if (sb.length() > 0)
        sb.append(", ");
      sb.append(p.name);
    }
    return sb.toString();
  }

  public static void main(String args[]) throws IOException
  {
    Platform p;
    if (args.length > 0)
    {
      p = getPlatform(args[0]);
      if (p == null)
      {
        System.out.println("Invalid platform name: " + args[0]);
        System.exit(1);
      }
    }
    else
    {
      p = getPlatform();
      if (p == null)
      {
        System.out.println("Could not determine current platform");
        System.exit(1);
      }
    }
    System.out.println("Platform = " + p);
  }
}
