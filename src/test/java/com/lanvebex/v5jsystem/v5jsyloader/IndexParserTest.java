/*
 * Checks how a loader start reuses, rebuilds or incrementally updates the index file written by an
 * earlier start. firstStart builds a.jar and b.jar, backdates them, makes the first start that
 * writes the index, then backdates the index itself. Each test then edits the jars or the index
 * text and starts again through TestJars.start, which keeps the printed output in TestJars.out. It
 * then checks the messages, whether the index text or its timestamp changed, and that the compiled
 * classes still load. IndexParser.s_ODTMode is static, so the test that sets it resets it in a
 * finally block.
 */
package com.lanvebex.v5jsystem.v5jsyloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IndexParserTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File dir, index;
  /**
   * One hour before the test runs; the jars are aged from this value and the index is set to it,
   * so the jars start out older than the index.
   */
  private long past = System.currentTimeMillis() - 3600000;

  @Before
  public void firstStart() throws Exception
  {
    dir = tmp.newFolder("jars");
    File work = tmp.newFolder();
    TestJars.jar(dir, "a.jar", "foo/Hello.class", TestJars.compile(work, "foo.Hello"), "foo/data.txt", "some data");
    TestJars.jar(dir, "b.jar", "bar/World.class", TestJars.compile(work, "bar.World"));
    // 120 minutes before past, so each jar is three hours old and one minute-based touch later can
    // make it newer than the index.
    age(dir, "a.jar", 120);
    age(dir, "b.jar", 120);
    index = new File(tmp.getRoot(), "loader.idx");
    TestJars.start(index, dir);
    // The index file does not exist yet, so this first start has to build it from a full scan.
    assertTrue(TestJars.out.contains("no index found"));
    // Backdating the index lets later tests prove that a start did not rewrite it, by comparing
    // lastModified with past.
    index.setLastModified(past);
  }

  private void age(File in, String name, int minutes)
  {
    new File(in, name).setLastModified(past - minutes * 60000L);
  }

  private String indexText() throws Exception
  {
    return new String(Files.readAllBytes(index.toPath()), "UTF-8");
  }

  private static String header(String text)
  {
    return text.substring(0, text.indexOf(V5JarClassLoader.marker3));
  }

  private void editIndex(String from, String to) throws Exception
  {
    String text = indexText();
    // Without this check a typo in the searched text would leave the file unchanged and the test
    // would still pass.
    assertTrue(text.contains(from));
    Files.write(index.toPath(), text.replace(from, to).getBytes("UTF-8"));
  }

  private static void assertLoads(V5JarClassLoader loader, String className) throws Exception
  {
    // TestJars.compile makes toString return the class name, so equality shows the class was
    // defined from the jar and could be instantiated.
    assertEquals(className, loader.loadClass(className).newInstance().toString());
  }

  @Test
  public void unchangedIndexIsReused() throws Exception
  {
    String text = indexText();

    V5JarClassLoader loader = TestJars.start(index, dir);

    // The captured output is the failure message, so a failing assertion shows what the start
    // printed.
    assertFalse(TestJars.out, TestJars.out.contains("no index found"));
    assertFalse(TestJars.out, TestJars.out.contains("invalid or outdated index"));
    assertEquals(past, index.lastModified());
    assertEquals(text, indexText());
    assertLoads(loader, "foo.Hello");
    assertLoads(loader, "bar.World");
  }

  @Test
  public void jarAddedWithAnOldTimeStampRebuildsTheIndex() throws Exception
  {
    TestJars.jar(dir, "c.jar", "baz/Added.class", TestJars.compile(tmp.newFolder(), "baz.Added"));
    // 600 minutes makes c.jar older than the index, so the start has to notice it from the jar
    // list, not from its timestamp.
    age(dir, "c.jar", 600);

    V5JarClassLoader loader = TestJars.start(index, dir);

    assertTrue(TestJars.out, TestJars.out.contains("new JAR file c.jar was added in classpath"));
    assertTrue(TestJars.out.contains("invalid or outdated index"));
    // The rebuilt index lists each jar as its name followed by its path in parentheses.
    assertTrue(indexText().contains("c.jar (" + dir.getPath() + "/c.jar)"));
    assertLoads(loader, "baz.Added");
    assertLoads(loader, "foo.Hello");
  }

  @Test
  public void refusedIndexIsRebuilt() throws Exception
  {
    String text = indexText();
    // The text from marker1 up to marker7 holds the classpath section, which the third edit
    // replaces with a single unknown directory.
    String classpathSection = text.substring(text.indexOf(V5JarClassLoader.marker1), text.indexOf(V5JarClassLoader.marker7));
    // Each row gives the text to find, its replacement and a message the start must print before
    // rebuilding.
    String[][] edits = {
      { V5JarClassLoader.marker0, "%PortalBase JAR INDEX (v1.0)", "older, unsupported format" },
      { V5JarClassLoader.marker7 + "\n", V5JarClassLoader.marker7 + "\n%Oops\n", "invalid marker in class index file" },
      { classpathSection, V5JarClassLoader.marker1 + "\n/nowhere\n", "classpath has changed" },
      { V5JarClassLoader.marker1 + "\n", "%Classes\n", "invalid class index file at line" },
      { text.substring(text.indexOf(V5JarClassLoader.marker7)), "", "truncated class index file" },
      { V5JarClassLoader.marker7 + "\n", V5JarClassLoader.marker7 + "\n\n", "scanned directories info has changed" },
    };
    for ( int i = 0; i < edits.length; i++ )
    {
      // Restoring the first index before each edit keeps the edits from piling up on the index
      // rebuilt in the previous pass.
      Files.write(index.toPath(), text.getBytes("UTF-8"));
      editIndex(edits[i][0], edits[i][1]);

      V5JarClassLoader loader = TestJars.start(index, dir);

      assertTrue(TestJars.out, TestJars.out.contains(edits[i][2]));
      assertTrue(TestJars.out.contains("invalid or outdated index"));
      // rebuilt: the sections before the canonical strings are those of the first start
      assertEquals(header(text), header(indexText()));
      assertLoads(loader, "foo.Hello");
    }

    // An extra empty directory changes the scan list; the rebuilt index records the directories
    // after marker7, one per line in the order given.
    V5JarClassLoader loader = TestJars.start(index, dir, tmp.newFolder("empty"));

    assertTrue(TestJars.out, TestJars.out.contains("scanned directories info has changed"));
    assertTrue(indexText().contains(V5JarClassLoader.marker7 + "\n" + dir.getPath() + "\n" + tmp.getRoot() + "/empty\n"));
    assertLoads(loader, "bar.World");
  }

  @Test
  public void odtModeKeepsAnIndexWhoseScanDirsChanged() throws Exception
  {
    IndexParser.s_ODTMode = true;
    try
    {
      V5JarClassLoader loader = TestJars.start(index, dir, tmp.newFolder("empty"));

      assertFalse(TestJars.out, TestJars.out.contains("invalid or outdated index"));
      assertEquals(past, index.lastModified());
      assertLoads(loader, "foo.Hello");
    }
    finally
    {
      IndexParser.s_ODTMode = false;
    }
  }

  @Test
  public void touchedJarWithTheSameEntriesKeepsTheIndex() throws Exception
  {
    String text = indexText();
    new File(dir, "a.jar").setLastModified(past + 60000);

    V5JarClassLoader loader = TestJars.start(index, dir);

    // The touched jar is newer than the index, so the start rescans it, but since its entries are
    // the same the index text stays identical.
    assertTrue(TestJars.out, TestJars.out.contains("performed incremental update of index"));
    assertFalse(TestJars.out.contains("was removed"));
    assertEquals(text, indexText());
    assertLoads(loader, "foo.Hello");
    assertEquals("some data", TestJars.read(loader.getResourceAsStream("foo/data.txt")));
  }

  @Test
  public void rebuiltJarUpdatesTheIndex() throws Exception
  {
    // a.jar is rewritten with foo/Added.class in place of foo/Hello.class; foo/data.txt is kept,
    // so it must not appear as added or removed.
    TestJars.jar(dir, "a.jar", "foo/Added.class", TestJars.compile(tmp.newFolder(), "foo.Added"), "foo/data.txt", "some data");
    new File(dir, "a.jar").setLastModified(past + 60000);

    V5JarClassLoader loader = TestJars.start(index, dir);

    assertTrue(TestJars.out, TestJars.out.contains("foo/Hello.class was removed"));
    assertTrue(TestJars.out.contains("foo/Added.class was added"));
    assertFalse(TestJars.out.contains("foo/data.txt"));
    assertLoads(loader, "foo.Added");
    TestJars.assertNotFound(loader, "foo.Hello");
    assertEquals("some data", TestJars.read(loader.getResourceAsStream("foo/data.txt")));

    // The next start must accept the index written by the incremental update, leaving its
    // timestamp as it was.
    long rewritten = index.lastModified();
    loader = TestJars.start(index, dir);

    assertFalse(TestJars.out, TestJars.out.contains("invalid or outdated index"));
    assertEquals(rewritten, index.lastModified());
    assertLoads(loader, "foo.Added");
    assertEquals("some data", TestJars.read(loader.getResourceAsStream("foo/data.txt")));
  }
}
