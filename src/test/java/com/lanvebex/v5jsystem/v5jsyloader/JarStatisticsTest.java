/*
 * Checks the statistics window that a loader opens when the jar.stats property names a report
 * file. The test loads a class and reads a resource from a.jar, finds the frame titled
 * JarStatistics, selects a.jar in its Choice and sends an action event to each of its three
 * buttons. It then parses the report file: the tab-separated summary line of each jar, the section
 * of used entries of a.jar and the per-entry lines. close clears the property and disposes the
 * window so later tests start without them.
 */
package com.lanvebex.v5jsystem.v5jsyloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 * Opens the statistics window: run it under a display (xvfb-run).
 */
public class JarStatisticsTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private Frame window;

  @After
  public void close()
  {
    // Cleared so loaders created by other tests do not open a statistics window.
    System.clearProperty("jar.stats");
    if ( window != null )
      window.dispose();
  }

  /* the fields of the summary line of a jar */
  private static String[] summaryLine(String report, String jar)
  {
    // Finds the line that starts with the jar path and a tab; the +1 skips the newline before it.
    String line = report.substring(report.indexOf("\n" + jar + "\t") + 1);
    return line.substring(0, line.indexOf('\n')).split("\t");
  }

  @Test
  public void dumpButtonsReportTheUsedEntriesOfEveryJar() throws Exception
  {
    File dir = tmp.newFolder("jars");
    File work = tmp.newFolder();
    String a = TestJars.jar(dir, "a.jar", "foo/Hello.class", TestJars.compile(work, "foo.Hello"), "foo/data.txt", "some data").getPath();
    String b = TestJars.jar(dir, "b.jar", "bar/World.class", TestJars.compile(work, "bar.World")).getPath();
    File stats = tmp.newFile("stats.txt");
    System.setProperty("jar.stats", stats.getPath());

    // a.jar gets two used entries, foo/Hello.class and foo/data.txt, while b.jar gets none.
    V5JarClassLoader loader = TestJars.start(new File(tmp.getRoot(), "loader.idx"), dir);
    loader.loadClass("foo.Hello");
    TestJars.read(loader.getResourceAsStream("foo/data.txt"));

    List buttons = new ArrayList();
    Choice jars = null;
    // isDisplayable skips frames of the same title that earlier tests disposed.
    for ( Frame frame : Frame.getFrames() )
      if ( "JarStatistics".equals(frame.getTitle()) && frame.isDisplayable() )
        window = frame;
    for ( Component c : window.getComponents() )
    {
      if ( c instanceof Button )
        buttons.add(c);
      else if ( c instanceof Choice )
        jars = (Choice) c;
    }
    assertEquals(3, buttons.size());
    // Selecting a.jar before pressing the buttons makes the report list the used entries of a.jar.
    jars.select(a);
    for ( Object button : buttons )
      ((Button) button).dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, "dump"));

    String report = new String(Files.readAllBytes(stats.toPath()), "UTF-8");
    String[] lineA = summaryLine(report, a), lineB = summaryLine(report, b);
    // entries, used entries: classes and resources together
    assertEquals(2, Integer.parseInt(lineA[1]) + Integer.parseInt(lineA[5]));
    assertEquals(2, Integer.parseInt(lineA[3]) + Integer.parseInt(lineA[7]));
    assertEquals(1, Integer.parseInt(lineB[1]) + Integer.parseInt(lineB[5]));
    assertEquals(0, Integer.parseInt(lineB[3]) + Integer.parseInt(lineB[7]));
    // b.jar has no used entries, and the report must still contain no NaN value.
    assertFalse(report, report.contains("NaN"));

    String usedOfA = report.substring(report.indexOf("Used classes and resources from [" + a + "]:\n"));
    // The section ends at the first blank line.
    usedOfA = usedOfA.substring(0, usedOfA.indexOf("\n\n") + 1);
    assertTrue(usedOfA, usedOfA.contains("\nfoo/Hello.class\n"));
    assertTrue(usedOfA.contains("\nfoo/data.txt\n"));
    assertFalse(usedOfA.contains("bar/World.class"));

    // An entry line holds the name, the jar path, the size and the used flag; "some data" is 9
    // bytes.
    assertTrue(report, report.contains("\nfoo/data.txt\t" + a + "\t9\ttrue\n"));
    assertTrue(report.matches("(?s).*\nfoo/Hello\\.class\t" + Pattern.quote(a) + "\t\\d+\ttrue\n.*"));
    assertTrue(report.matches("(?s).*\nbar/World\\.class\t" + Pattern.quote(b) + "\t\\d+\tfalse\n.*"));
  }
}
