/*
 * Tests V5JarClassLoader directly: getInstance with scan directories and an index path, loading
 * classes and resources from the jars, the layout of the index file, the URLs given by
 * getResource, the no-argument constructor with initialize, the exclusion list and diff between
 * two loaders. Jars and classes are made in temporary folders by TestJars, and most tests start
 * the loader through TestJars.start so that its output can be checked.
 * diffComparesDirectoriesAndJars starts six loaders, each with its own index file, so that no
 * start reuses the index of another.
 */
package com.lanvebex.v5jsystem.v5jsyloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class V5JarClassLoaderTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void firstStartBuildsTheIndexAndLoadsFromTheJars() throws Exception
  {
    File dir = tmp.newFolder("jars");
    TestJars.jar(dir, "a.jar", "foo/Hello.class", TestJars.compile(tmp.newFolder(), "foo.Hello"),
                 "foo/data.txt", "some data");
    File index = new File(tmp.getRoot(), "loader.idx");

    // Called directly rather than through TestJars.start, so what the first start prints is not
    // captured.
    V5JarClassLoader loader = V5JarClassLoader.getInstance(new String[] { dir.getPath() }, index.getPath());

    Class hello = loader.loadClass("foo.Hello");
    // The class must be defined by this loader, not by a parent that could also see it.
    assertSame(loader, hello.getClassLoader());
    assertEquals("foo.Hello", hello.newInstance().toString());
    assertEquals("some data", TestJars.read(loader.getResourceAsStream("foo/data.txt")));

    String text = new String(Files.readAllBytes(index.toPath()), "UTF-8");
    // The index starts with marker0 and marker1; marker7 is followed by the scanned directories,
    // marker5, marker2, the jar list and marker3, and the file ends with marker6.
    assertTrue(text.startsWith(V5JarClassLoader.marker0 + "\n" + V5JarClassLoader.marker1 + "\n"));
    assertTrue(text.contains(V5JarClassLoader.marker7 + "\n" + dir.getPath() + "\n" + V5JarClassLoader.marker5 + "\n"
                             + V5JarClassLoader.marker2 + "\na.jar (" + dir.getPath() + "/a.jar)\n"
                             + V5JarClassLoader.marker3 + "\n"));
    assertTrue(text.contains(V5JarClassLoader.marker4 + "\n"));
    assertTrue(text.endsWith(V5JarClassLoader.marker6 + "\n"));

    TestJars.assertNotFound(loader, "foo.Missing");
  }

  @Test
  public void getResourceGivesUrlsThatOpen() throws Exception
  {
    File dir = tmp.newFolder("jars");
    TestJars.jar(dir, "a.jar", "foo/data.txt", "jar data");
    TestJars.jar(dir, "b.jar", "bar/gone.txt", "gone");
    Files.write(new File(dir, "plain.txt").toPath(), "file data".getBytes("UTF-8"));
    V5JarClassLoader loader = TestJars.start(new File(tmp.getRoot(), "loader.idx"), dir);

    URL inJar = loader.getResource("foo/data.txt");
    // An entry of a jar gets a URL of the loader's own scheme that still opens, while a plain file
    // in a scanned directory gets a file URL.
    assertEquals("portalsystemresource://JAR/foo/data.txt", inJar.toString());
    assertEquals("jar data", TestJars.read(inJar.openStream()));

    URL plain = loader.getResource("plain.txt");
    assertEquals("file", plain.getProtocol());
    assertEquals("file data", TestJars.read(plain.openStream()));

    assertNull(loader.getResource("foo/nowhere.txt"));

    // The index still lists b.jar after it is deleted, so both lookups of its entry must return
    // null and print the problem.
    new File(dir, "b.jar").delete();
    String out = TestJars.printed(() -> {
        assertNull(loader.getResource("bar/gone.txt"));
        assertNull(loader.getResourceAsStream("bar/gone.txt"));
      });
    assertTrue(out, out.contains("Problem with resource [bar/gone.txt]"));
  }

  @Test
  public void defaultLoaderWithoutIndexPropertyScansTheClassPath() throws Exception
  {
    File dir = tmp.newFolder("jars");
    TestJars.jar(dir, "a.jar", "foo/data.txt", "some data");
    String classpath = System.getProperty("java.class.path");
    System.setProperty("java.class.path", dir.getPath());
    try
    {
      // The no-argument loader takes its directories from java.class.path, set just above and
      // restored in the finally block.
      V5JarClassLoader loader = new V5JarClassLoader();

      // initialize returns null when it succeeds here.
      assertNull(loader.initialize());
      assertEquals("some data", TestJars.read(loader.getResourceAsStream("foo/data.txt")));
    }
    finally
    {
      System.setProperty("java.class.path", classpath);
    }
  }

  @Test
  public void excludedJarListKeepsItsJarsOut() throws Exception
  {
    File dir = tmp.newFolder("jars");
    File work = tmp.newFolder();
    TestJars.jar(dir, "a.jar", "foo/Hello.class", TestJars.compile(work, "foo.Hello"));
    TestJars.jar(dir, "b.jar", "bar/World.class", TestJars.compile(work, "bar.World"));
    // The spaces around the name show that exclusion list lines are trimmed before matching.
    Files.write(new File(dir, "app_excludedJars.txt").toPath(), " b.jar \n".getBytes("UTF-8"));

    V5JarClassLoader loader = TestJars.start(new File(tmp.getRoot(), "loader.idx"), dir);

    assertSame(loader, loader.loadClass("foo.Hello").getClassLoader());
    TestJars.assertNotFound(loader, "bar.World");
  }

  @Test
  public void diffComparesDirectoriesAndJars() throws Exception
  {
    File dir = tmp.newFolder("jars"), other = tmp.newFolder("other");
    TestJars.jar(dir, "a.jar", "foo/data.txt", "a");
    TestJars.jar(other, "a.jar", "foo/data.txt", "a");
    // An empty exclusion list for diff.
    String[] none = new String[0];

    V5JarClassLoader first = TestJars.start(new File(tmp.getRoot(), "1.idx"), dir);
    // diff holds for two loaders over the same directory and jars, and fails for another directory
    // even when the jar content is the same.
    assertTrue(first.diff(TestJars.start(new File(tmp.getRoot(), "2.idx"), dir), none));
    assertFalse(first.diff(TestJars.start(new File(tmp.getRoot(), "3.idx"), other), none));

    TestJars.jar(dir, "b.jar", "bar/data.txt", "b");
    // Adding b.jar to the directory makes the new loader differ from the first.
    assertFalse(first.diff(TestJars.start(new File(tmp.getRoot(), "4.idx"), dir), none));

    File changed = tmp.newFolder("changed");
    TestJars.jar(changed, "a.jar", "foo/x.txt", "x", "foo/same.txt", "s");
    V5JarClassLoader before = TestJars.start(new File(tmp.getRoot(), "5.idx"), changed);
    TestJars.jar(changed, "a.jar", "foo/y.txt", "y", "foo/same.txt", "s");
    V5JarClassLoader after = TestJars.start(new File(tmp.getRoot(), "6.idx"), changed);
    String[] excl = { "foo/x.txt" };
    // The rewritten jar swaps foo/x.txt for foo/y.txt; excluding foo/x.txt still leaves foo/y.txt,
    // so diff fails in both directions.
    assertFalse(before.diff(after, excl));
    assertFalse(after.diff(before, excl));
  }
}
