/*
 * Exercises JarScanner, Barrier and V5JarIndexBuilder, which take their directories from
 * java.class.path; each test points that property at its own temporary folder and restoreClasspath
 * puts it back afterwards. A JarScanner is built from a WorkerFactory, a worker count and two
 * names; scan runs the workers over the jars, and extractClassList returns a table from KeyString
 * entry names to jar paths, handing it out once. The failure test overrides a worker so that one
 * jar throws, and the builder test captures what V5JarIndexBuilder prints.
 */
package com.lanvebex.v5jsystem.v5jsyloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 * JarScanner and V5JarIndexBuilder scan the directories of java.class.path:
 * the tests point it at their own folder.
 */
public class JarScannerTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Read when the test object is created, before any test changes the property.
   */
  private final String classpath = System.getProperty("java.class.path");

  @After
  public void restoreClasspath()
  {
    System.setProperty("java.class.path", classpath);
  }

  @Test
  public void scanMapsEveryEntryToItsJar() throws Exception
  {
    File dir = tmp.newFolder("jars");
    String a = TestJars.jar(dir, "a.jar", "foo/A.class", "A", "foo/data.txt", "data").getPath();
    String c = TestJars.jar(dir, "c.jar", "baz/C.class", "C").getPath();
    TestJars.jar(dir, "b.jar", "bar/B.class", "B");
    // The exclusion list names b.jar, so its entry is missing and the table holds three entries:
    // two from a.jar and one from c.jar.
    Files.write(new File(dir, "app_excludedJars.txt").toPath(), "b.jar\n".getBytes("UTF-8"));
    System.setProperty("java.class.path", dir.getPath());

    JarScanner scanner = new JarScanner(new Queue.WorkerFactory() {
        public Queue.Worker makeWorker(Queue owner, ThreadGroup group, String name)
        {
          return new JarScanner.JarScanWorker(owner, group, name);
        }
      }, 3, "JarScannerTestGroup", "JarScannerTest");
    scanner.scan();

    Hashtable classList = scanner.extractClassList();
    assertEquals(3, classList.size());
    assertEquals(a, classList.get(new KeyString("foo/A.class")));
    assertEquals(a, classList.get(new KeyString("foo/data.txt")));
    assertEquals(c, classList.get(new KeyString("baz/C.class")));
    // A second extraction returns null, so the table is handed out only once.
    assertNull(scanner.extractClassList());
  }

  /**
   * The timeout turns a scan that hangs after a worker failure into a test failure instead of a
   * stuck build.
   */
  @Test(timeout = 20000)
  public void scanEndsWhenAWorkerFails() throws Exception
  {
    File dir = tmp.newFolder("jars");
    String a = TestJars.jar(dir, "a.jar", "foo/A.class", "A").getPath();
    TestJars.jar(dir, "bad.jar", "bar/B.class", "B");
    System.setProperty("java.class.path", dir.getPath());
    final JarScanner scanner = new JarScanner(new Queue.WorkerFactory() {
        public Queue.Worker makeWorker(Queue owner, ThreadGroup group, String name)
        {
          // thread_local_phase receives the jar path, so throwing for bad.jar fails that one jar
          // while a.jar is still scanned.
          return new JarScanner.JarScanWorker(owner, group, name) {
              public void thread_local_phase(Object o)
              {
                if ( ((String) o).endsWith("bad.jar") )
                  throw new IllegalStateException("cannot scan " + o);
                super.thread_local_phase(o);
              }
            };
        }
      }, 2, "JarScannerTestGroup", "JarScannerTest");

    String out = TestJars.printed(() -> scanner.scan());

    // The exception message is printed, and the scan still ends with the entry of a.jar only.
    assertTrue(out, out.contains("cannot scan " + dir.getPath() + "/bad.jar"));
    Hashtable classList = scanner.extractClassList();
    assertEquals(1, classList.size());
    assertEquals(a, classList.get(new KeyString("foo/A.class")));
  }

  @Test(timeout = 20000)
  public void stopWorkersReturnsWhenTheWorkersAreAlreadyDone()
  {
    // No worker thread runs in this group, so after raise and lower stop_workers must return; the
    // timeout catches a hang.
    Barrier barrier = new Barrier();
    barrier.m_group = new ThreadGroup("BarrierTestGroup");
    barrier.raise();
    barrier.lower();

    barrier.stop_workers();
  }

  @Test
  public void indexBuilderPrintsClassesOutsideTheirJarsPackage() throws Exception
  {
    File dir = tmp.newFolder("jars");
    // Foo.jar holds one class in package Bar and one in Foo; only the Bar one differs from the jar
    // name and is reported.
    String foo = TestJars.jar(dir, "Foo.jar", "com/lanvebex/x/Bar/A.class", "A", "com/lanvebex/x/Foo/B.class", "B").getPath();
    TestJars.jar(dir, "Other.jar", "com/lanvebex/x/Bar/C.class", "C");
    System.setProperty("java.class.path", dir.getPath());
    // Only Foo.jar is passed to the builder, so Other.jar is not checked and the output is exactly
    // one line.
    final Hashtable jars = new Hashtable();
    jars.put("Foo.jar", foo);

    String out = TestJars.printed(() -> new V5JarIndexBuilder(jars).scan());

    assertEquals("class com/lanvebex/x/Bar/A.class in " + foo
                 + " does not respect CAA naming rules ('Bar'!='Foo')" + System.lineSeparator(), out);
  }
}
