/*
 * Tests the static V5UrlClassLoader.initialize, which adds the jars of java.class.path and of
 * <install>/docs/java to the URLClassLoader that loaded it, leaving out listed and already added
 * jars. The first test loads the library through a new URLClassLoader and calls initialize by
 * reflection, then checks the URL list and that classes from both jars load.
 */
package com.lanvebex.v5jsystem.v5jsyloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 * V5UrlClassLoader adds to the first URLClassLoader above it; since Java 9
 * the application class loader is none, so the test loads the library by one
 * (surefire gives the JVM --add-opens java.base/java.net=ALL-UNNAMED).
 */
public class V5UrlClassLoaderTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final String classpath = System.getProperty("java.class.path");

  @After
  public void restoreClasspath()
  {
    System.setProperty("java.class.path", classpath);
  }

  @Test
  public void initializeAddsTheJarsOfTheClasspathAndInstallDirectories() throws Exception
  {
    File work = tmp.newFolder();
    File dir = tmp.newFolder("lib");
    File install = tmp.newFolder("install");
    File docsJava = new File(install, "docs/java");
    String x = TestJars.jar(dir, "x.jar", "cp/X.class", TestJars.compile(work, "cp.X")).toURI().getPath();
    TestJars.jar(dir, "skip.jar", "cp/Skip.class", "S");
    Files.write(new File(dir, "app_excludedJars.txt").toPath(), "skip.jar\n".getBytes("UTF-8"));
    String y = TestJars.jar(docsJava, "y.jar", "inst/Y.class", TestJars.compile(work, "inst.Y")).toURI().getPath();
    // Same name as the classpath x.jar; the expected URL list holds only the classpath one, so a
    // jar name already added is skipped.
    TestJars.jar(docsJava, "x.jar", "cp/Other.class", "O");

    URL library = V5UrlClassLoader.class.getProtectionDomain().getCodeSource().getLocation();
    // With a null parent, classes are found only in the library and in the URLs that initialize
    // adds.
    URLClassLoader loader = new URLClassLoader(new URL[] { library }, null);
    System.setProperty("java.class.path", dir.getPath());

    Object ok = loader.loadClass(V5UrlClassLoader.class.getName()).getMethod("initialize", String.class)
                      .invoke(null, install.getPath());

    assertEquals(Boolean.TRUE, ok);
    List urls = Arrays.asList(loader.getURLs());
    // The library comes first, then the classpath jar, then the install jar; skip.jar is left out
    // by the exclusion list.
    assertEquals(Arrays.asList(library, new URL("file", "", x), new URL("file", "", y)), urls);
    assertSame(loader, loader.loadClass("cp.X").getClassLoader());
    assertSame(loader, loader.loadClass("inst.Y").getClassLoader());
  }

  @Test
  public void initializeFailsWithoutUrlClassLoader()
  {
    // Called on the class loaded by the test's own loader, which on Java 9 and later is not a
    // URLClassLoader, so initialize returns false.
    assertFalse(V5UrlClassLoader.initialize());
  }
}
