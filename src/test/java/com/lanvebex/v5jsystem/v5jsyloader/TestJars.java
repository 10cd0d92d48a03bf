package com.lanvebex.v5jsystem.v5jsyloader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.Assert;

/*
 * Test helper: compiles small classes that are not on the test class path,
 * writes jars and captures what the library prints.
 */
final class TestJars
{
  /*
   * Compiles "package <pkg>; public class <Name> {}" and returns its bytes.
   */
  static byte[] compile(File work, String className) throws Exception
  {
    // Splits at the last dot: "foo.Hello" gives package foo and class Hello; a name without a dot
    // throws.
    int dot = className.lastIndexOf('.');
    String source = "package " + className.substring(0, dot) + "; public class "
      + className.substring(dot + 1) + " { public String toString() { return \"" + className + "\"; } }";
    File src = new File(work, "src/" + className.replace('.', '/') + ".java");
    src.getParentFile().mkdirs();
    Files.write(src.toPath(), source.getBytes("UTF-8"));
    File out = new File(work, "classes");
    out.mkdirs();
    // Null on a runtime without a compiler, so these tests need a JDK.
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    StringWriter err = new StringWriter();
    // javac's messages are thrown when compiling fails; --release 8 emits Java 8 class files.
    if ( !javac.getTask(err, null, null, Arrays.asList("--release", "8", "-d", out.getPath()),
                        null, javac.getStandardFileManager(null, null, null).getJavaFileObjects(src)).call() )
      throw new IllegalStateException(err.toString());
    return Files.readAllBytes(new File(out, className.replace('.', '/') + ".class").toPath());
  }

  /*
   * Writes a jar holding the given entries: name, then content (a String or bytes).
   */
  static File jar(File dir, String name, Object... entries) throws Exception
  {
    dir.mkdirs();
    File jar = new File(dir, name);
    JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
    // Entries alternate name and content; an odd count throws.
    for ( int i = 0; i < entries.length; i += 2 )
    {
      out.putNextEntry(new ZipEntry((String) entries[i]));
      Object data = entries[i + 1];
      out.write(data instanceof String ? ((String) data).getBytes("UTF-8") : (byte[]) data);
      out.closeEntry();
    }
    out.close();
    return jar;
  }

  static void assertNotFound(ClassLoader loader, String className)
  {
    try
    {
      loader.loadClass(className);
      Assert.fail(className + " was loaded");
    }
    catch (ClassNotFoundException expected)
    {
    }
  }

  static String read(InputStream in) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[512];
    int n;
    while ( (n = in.read(buffer)) != -1 )
      out.write(buffer, 0, n);
    in.close();
    return out.toString("UTF-8");
  }

  interface Job
  {
    void run() throws Exception;
  }

  /* what the last start printed */
  static String out;

  /*
   * Creates a loader as a program does, keeping what it prints in out.
   */
  static V5JarClassLoader start(final File index, File... dirs) throws Exception
  {
    final String[] paths = new String[dirs.length];
    for ( int i = 0; i < dirs.length; i++ )
      paths[i] = dirs[i].getPath();
    // A one-element array, since the lambda cannot assign a local.
    final V5JarClassLoader[] loader = new V5JarClassLoader[1];
    // Each start replaces out, so a test must read it before the next start.
    out = printed(() -> loader[0] = V5JarClassLoader.getInstance(paths, index.getPath()));
    return loader[0];
  }

  /*
   * Runs the job and returns what it printed on System.out and System.err.
   */
  static String printed(Job job) throws Exception
  {
    PrintStream out = System.out, err = System.err;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Both streams go to one autoflush buffer, keeping their lines in print order.
    PrintStream capture = new PrintStream(bytes, true);
    System.setOut(capture);
    System.setErr(capture);
    try
    {
      job.run();
    }
    finally
    {
      // Restored even when the job throws.
      System.setOut(out);
      System.setErr(err);
    }
    // Decoded with the platform default charset.
    return bytes.toString();
  }
}
