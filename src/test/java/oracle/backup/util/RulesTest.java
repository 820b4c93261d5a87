/*
 * Tests three helpers: Platforms.getPlatform mapping an OS name and architecture, or one platform
 * name, to a Platform or null; ConfigSetup.setAdditionalParams filling the static map_param; and
 * XmlFormat.serialize re-indenting XML.
 */
package oracle.backup.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import oracle.backup.util.Platforms.Platform;

public class RulesTest
{
  @Test
  public void mapsSystemNamesToPlatforms()
  {
    assertEquals(Platform.PLATFORM_AARCH64, Platforms.getPlatform("linux", "aarch64"));
    assertEquals(Platform.PLATFORM_LINUX64, Platforms.getPlatform("linux", "amd64"));
    assertEquals(Platform.PLATFORM_LINUX32, Platforms.getPlatform("linux", "i386"));
    assertEquals(Platform.PLATFORM_ZLINUX64, Platforms.getPlatform("linux", "s390x"));
    assertEquals(Platform.PLATFORM_WINDOWS64, Platforms.getPlatform("windows 10", "amd64"));
    // 32-bit Windows has no platform, though 32-bit Linux has one.
    assertNull(Platforms.getPlatform("windows 10", "x86"));
    assertEquals(Platform.PLATFORM_SOLARIS_SPARC64, Platforms.getPlatform("sunos", "sparcv9"));
    assertEquals(Platform.PLATFORM_SOLARIS_X64, Platforms.getPlatform("sunos", "amd64"));
    assertEquals(Platform.PLATFORM_AIXPPC64, Platforms.getPlatform("aix", "ppc64"));
    assertEquals(Platform.PLATFORM_HPUXIA64, Platforms.getPlatform("hp-ux", "ia64n"));
    assertNull(Platforms.getPlatform("freebsd", "amd64"));
    // The one-argument form takes a lower-case platform name; the enum constant's own name gives
    // null.
    assertEquals(Platform.PLATFORM_AIXPPC64, Platforms.getPlatform("aix_ppc64"));
    assertNull(Platforms.getPlatform("PLATFORM_LINUX64"));
  }

  @Test
  public void readsAdditionalParamsInUpperCase()
  {
    Properties p = new Properties();
    p.setProperty("-param", "'chunk_size:10m','Mode:fast'");
    new ConfigSetup("test", "test", new Platform[0]).setAdditionalParams(p);
    // The value splits at commas, each quoted pair at its colon, and key and value come out
    // upper-cased without quotes, so 'chunk_size:10m' gives CHUNK_SIZE=10M.
    assertEquals(Map.of("CHUNK_SIZE", "10M", "MODE", "FAST"), ConfigSetup.map_param);
  }

  @Test
  public void serializesXmlIndentedAndRefusesDoctype() throws Exception
  {
    String xml = XmlFormat.serialize("<a><b>x</b></a>");
    // Each nested element goes on its own line with a two-space indent.
    assertTrue(xml.contains("<a>") && xml.contains("\n  <b>x</b>\n</a>"), xml);
    // Non-ASCII characters must come out as themselves, not as character references.
    assertTrue(XmlFormat.serialize("<a>\u00e9\u20ac</a>").contains("<a>\u00e9\u20ac</a>"));
    // A DOCTYPE declaring an entity must fail with any exception rather than be expanded.
    assertThrows(Exception.class,
      () -> XmlFormat.serialize("<!DOCTYPE a [<!ENTITY e \"x\">]><a>&e;</a>"));
  }
}
