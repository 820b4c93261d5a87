package oracle.backup.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Level;

/**
 * Command-line argument state. part1 options take no value; part2 options
 * take the next argument as their value. Option names match in any case and
 * are stored in lower case.
 */
public class ArgState
{
  private final List<String> part1;
  private final List<String> part2;
  private final Properties properties = new Properties();
  /**
   * Lower-cased name of a part2 option still waiting for its value; null when none is.
   */
  private String pending = null;
  private Level debugLevel = Level.INFO;

  public ArgState(List<String> part1, List<String> part2)
  {
    this.part1 = part1;
    this.part2 = part2;
  }

  public Properties getProperties()
  {
    return properties;
  }

  public Level getDebugLevel()
  {
    return debugLevel;
  }

  /**
   * Returns false to stop handling on an unknown option, a stray value, a bad -debug level or an
   * unreadable argument file. The word after a part2 option is always taken as its value, even
   * when it starts with "-".
   */
  public boolean argHandler(String arg)
  {
    if (pending != null)
    {
      String opt = pending;
      pending = null;
      // Stored before any check, so a rejected -debug value still sits in the properties.
      properties.setProperty(opt, arg);
      // pending holds the lower-cased name, so "-argFile" and "-ARGFILE" both reach this branch.
      if (opt.equals("-argfile"))
        return argFile(arg);
      if (opt.equals("-debug"))
      {
        try
        {
          // Takes a level name or a number. For example, "500" is FINE's value and yields FINE.
          debugLevel = Level.parse(arg);
        }
        catch (IllegalArgumentException e)
        {
          System.out.println("Invalid debug level: " + arg);
          return false;
        }
      }
      return true;
    }

    if (contains(part1, arg))
    {
      properties.setProperty(arg.toLowerCase(), "true");
      return true;
    }

    if (contains(part2, arg))
    {
      pending = arg.toLowerCase();
      return true;
    }

    if (arg.startsWith("-"))
      System.out.println("Unknown option: " + arg);
    else
      System.out.println("Value without option: " + arg);
    return false;
  }

  private static boolean contains(List<String> options, String arg)
  {
    for (String s : options)
    {
      if (s.equalsIgnoreCase(arg))
        return true;
    }
    return false;
  }

  /* Handles each white-space separated word of the file, or of standard
   * input for "-", as if it were on the command line. */
  private boolean argFile(String name)
  {
    try
    {
      InputStream in = name.equals("-") ? System.in : new FileInputStream(name);
      Scanner scanner = new Scanner(in);
      while (scanner.hasNext())
      {
        // Words go through argHandler, so a nested -argfile recurses. An option still pending when
        // the file ends takes the next command-line argument as its value.
        if (!argHandler(scanner.next()))
          return false;
      }
      return true;
    }
    catch (IOException e)
    {
      System.out.println("Cannot read arguments file " + name + ": " + e.getMessage());
      return false;
    }
  }
}
