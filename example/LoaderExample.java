import java.io.InputStream;

import com.lanvebex.v5jsystem.v5jsyloader.V5JarClassLoader;

/*
 * Example: creates a V5JarClassLoader over the given scan directories,
 * loads a class through it and prints a resource of its jars.
 *
 * usage: LoaderExample <index file> <class name> <resource name> <scan dir>...
 */
public class LoaderExample
{
  public static void main(String[] args) throws Exception
  {
    // Needs the index file, the class and resource names and at least one scan directory.
    if ( args.length < 4 )
    {
      System.err.println("usage: LoaderExample <index file> <class name> <resource name> <scan dir>...");
      System.exit(1);
    }
    // Every argument from the fourth on is a scan directory: six arguments give three.
    String[] scanDirs = new String[args.length - 3];
    System.arraycopy(args, 3, scanDirs, 0, scanDirs.length);

    V5JarClassLoader loader = V5JarClassLoader.getInstance(scanDirs, args[0]);

    Class klass = loader.loadClass(args[1]);
    System.out.println("class:  " + klass.getName());
    System.out.println("loader: " + klass.getClassLoader());

    InputStream in = loader.getResourceAsStream(args[2]);
    // Null when no scanned jar or directory holds the resource.
    if ( in == null )
    {
      System.out.println("resource " + args[2] + " not found");
      return;
    }
    System.out.println("resource " + args[2] + ":");
    byte[] buffer = new byte[4096];
    int read;
    while ( (read = in.read(buffer)) != -1 )
      System.out.write(buffer, 0, read);
    System.out.flush();
    in.close();
  }
}
