/*
 * Drives ArgState through argHandler the way a command line would, one word at a time, and checks
 * the stored properties and the debug level.
 */
package oracle.backup.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ArgStateTest
{
  static ArgState state()
  {
    return new ArgState(Arrays.asList("-useHttps", "-help"),
                        Arrays.asList("-AWSID", "-argFile", "-debug", "-walletdir"));
  }

  static boolean handle(ArgState as, String... args)
  {
    for (String a : args)
    {
      if (!as.argHandler(a))
        return false;
    }
    return true;
  }

  @Test
  public void storesOptionsInLowerCaseWhateverTheirCase()
  {
    ArgState as = state();
    // Mixed-case names all land under lower-case keys. A "-" after -walletdir is kept as a plain
    // value, since only -argfile reads standard input for it.
    assertTrue(handle(as, "-awsid", "Key1", "-USEHTTPS", "-WalletDir", "-"));
    assertEquals("Key1", as.getProperties().getProperty("-awsid"));
    assertNotNull(as.getProperties().getProperty("-usehttps"));
    assertEquals("-", as.getProperties().getProperty("-walletdir"));
    // With no -debug the level stays at its INFO default, above FINE.
    assertTrue(as.getDebugLevel().intValue() > Level.FINE.intValue());
  }

  @Test
  public void readsArgumentsFromFileAndStandardInput(@TempDir Path dir) throws Exception
  {
    Path file = dir.resolve("args");
    // Double spaces, a newline and a tab all separate words for the Scanner.
    Files.write(file, "-AWSID  k2\n\t-help".getBytes(StandardCharsets.UTF_8));
    ArgState as = state();
    assertTrue(handle(as, "-argFile", file.toString()));
    assertEquals("k2", as.getProperties().getProperty("-awsid"));
    assertNotNull(as.getProperties().getProperty("-help"));

    InputStream saved = System.in;
    System.setIn(new ByteArrayInputStream("-walletDir w3 -debug FINE".getBytes(StandardCharsets.UTF_8)));
    try
    {
      as = state();
      assertTrue(handle(as, "-argfile", "-"));
      assertEquals("w3", as.getProperties().getProperty("-walletdir"));
      assertEquals(Level.FINE, as.getDebugLevel());
    }
    finally
    {
      // Standard input is put back even when an assertion fails.
      System.setIn(saved);
    }
  }

  @Test
  public void rejectsUnknownOptionsStrayValuesAndBadLevels()
  {
    assertFalse(state().argHandler("-nosuch"));
    assertFalse(state().argHandler("value"));
    assertFalse(handle(state(), "-debug", "LOUD"));
    // The missing file raises an IOException, which argFile turns into false.
    assertFalse(handle(state(), "-argFile", "/nonexistent/args"));
    ArgState as = state();
    // Level.parse also takes a number; 500 is FINE's value, so it yields Level.FINE.
    assertTrue(handle(as, "-debug", "500"));
    assertEquals(Level.FINE, as.getDebugLevel());
  }
}
