/*
 * Extends the running class path at startup by calling addURL through reflection on the first
 * URLClassLoader in this class's loader chain. initialize gathers readable directories from
 * java.class.path, plus docs/javaserver, docs/javacommon and docs/java under each entry of the
 * optional install path. It builds an exclusion set from four fixed jar names, the jar and zip
 * names already on the class path, and the lines of any *_excludedJars.txt in those directories.
 * It then adds the install directories that hold more than archives, followed by each jar or zip
 * whose bare file name is neither excluded nor already added, and returns false only when no
 * usable loader or addURL is found.
 */
package com.lanvebex.v5jsystem.v5jsyloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class V5UrlClassLoader
{
    /**
     * Read once at class load; only the exact word true, in any letter case, in the debugLoader
     * system property turns on the console trace.
     */
    private
    final static
    boolean
    _debug =
      "true".equalsIgnoreCase( System.getProperty("debugLoader") );

    public
    static
    boolean
    initialize()
    {
      // With no install path only the directories already on the class path are scanned for
      // archives.
      return initialize(null);
    }

    public
    static
    boolean
    initialize(String V5JS_CAT_INSTALLATIONS_PATH)
    {
      // Stays true unless the loader or its addURL method cannot be found; failures while adding
      // single URLs do not change it.
      boolean
      ok =
      true;

      if (_debug)
        System.out.println("V5UrlClassLoader: Debug mode actived");

      List
      dirList =
      new ArrayList();
      
      List
      catList =
      new ArrayList();

      // Keyed by bare file name, so an archive is skipped wherever it lives; for example a.jar on
      // the class path also blocks /other/dir/a.jar.
      Map
      xJarMap =
      new HashMap();

      // Archive names already handed to addURL, so the first directory in dirList that holds a
      // given name wins.
      Map
      addJarMap =
      new HashMap();

      xJarMap.put("GW0Start.jar",Boolean.TRUE);
      xJarMap.put("PLBcorbaProxy.jar",Boolean.TRUE);
      xJarMap.put("PLBinitProxy.jar",Boolean.TRUE);
      xJarMap.put("PLNallnative.jar",Boolean.TRUE);

      // Examine the directories in the classpath
      //
      if (_debug)
        System.out.println("V5UrlClassLoader: examine CLASSPATH");
      String
      classpath =
      System.getProperty("java.class.path");

      StringTokenizer
      tokenizer =
      new StringTokenizer(classpath, File.pathSeparator);
      while (tokenizer.hasMoreTokens())
      {
        String
        path =
        tokenizer.nextToken();
        // On Windows, slashes become backslashes so the same directory written two ways still
        // matches in the dirList.contains checks.
        if (File.separatorChar == '\\')
          path = path.replace('/','\\');

        if (_debug)
          System.out.println("V5UrlClassLoader: current path " + path);

        File
        file =
        new File(path);
        if (!file.exists())
        {
          if (_debug)
            System.out.println("V5UrlClassLoader: " + path + " does not exist");
        }
        else if (!file.canRead())
        {
          if (_debug)
            System.out.println("V5UrlClassLoader: " + path + " not readable");
        }
        else if (file.isDirectory())
        {
          // gather directories
          if ( !dirList.contains(path) )
            dirList.add(path);
        }
        else
        {
          // check if jar which should be excluded
          String
          fileName =
          path.replace('\\','/');

          int
          lastSlash =
          fileName.lastIndexOf('/');

          if (lastSlash != -1)
            fileName = fileName.substring(lastSlash+1);

          // An archive already on the class path is marked excluded so the directory scan below
          // does not add it a second time.
          if (   ( fileName.endsWith(".zip") || fileName.endsWith(".jar") )
              && xJarMap.get(fileName) == null
             )
            xJarMap.put(fileName,Boolean.TRUE);
        }
      }

      // Examine the directories of CATInstallPath
      //
      if (V5JS_CAT_INSTALLATIONS_PATH!=null)
      {
        if (_debug)
          System.out.println("V5UrlClassLoader: examine CATInstallPath");
        tokenizer =
        new StringTokenizer(V5JS_CAT_INSTALLATIONS_PATH, File.pathSeparator);
        while ( tokenizer.hasMoreTokens() )
        {
          String
          path =
          tokenizer.nextToken();
          if (File.separatorChar == '\\')
            path = path.replace('/','\\');

          if (_debug)
            System.out.println("V5UrlClassLoader: current concatenation path " + path);

          // For an install entry /opt/cat this yields /opt/cat/docs/javaserver; the javacommon and
          // java forms follow in the same way.
          String
          newPath =
          path + File.separatorChar + "docs" + File.separatorChar + "javaserver";
          // A directory already gathered, e.g. one also on the class path, is neither added again
          // nor put in catList, so it gets no second directory URL.
          if ( ! dirList.contains(newPath) )
          {
            File
            file =
            new File(newPath);
            if ( file.exists() && file.canRead() && file.isDirectory() )
            {
              if (_debug)
                System.out.println("V5UrlClassLoader: add path " + newPath);
              dirList.add(newPath);
              catList.add(newPath);
            }
          }
          newPath =
          path + File.separatorChar + "docs" + File.separatorChar + "javacommon";
          if ( ! dirList.contains(newPath) )
          {
            File
            file =
            new File(newPath);
            if ( file.exists() && file.canRead() && file.isDirectory() )
            {
              if (_debug)
                System.out.println("V5UrlClassLoader: add path " + newPath);
              dirList.add(newPath);
              catList.add(newPath);
            }
          }
          newPath =
          path + File.separatorChar + "docs" + File.separatorChar + "java";
          if ( ! dirList.contains(newPath) )
          {
            File
            file =
            new File(newPath);
            if ( file.exists() && file.canRead() && file.isDirectory() )
            {
              if (_debug)
                System.out.println("V5UrlClassLoader: add path " + newPath);
              dirList.add(newPath);
              catList.add(newPath);
            }
          }
        }
      }

      // Examine the directories for jar to exclude files (explicit)
      //
      if (_debug)
        System.out.println("V5UrlClassLoader: look for *_excludedJars.txt");
      // Covers class path directories and install directories alike, so an exclude list in either
      // kind applies to the archives of every directory.
      for (int i=0; i<dirList.size(); i++)
      {
        String
        dirPath =
        (String) dirList.get(i);

        String[]
        files =
        (new File(dirPath)).list();

        // select those that could be in the classpath
        boolean bHasOtherEntry=false;
        // bHasOtherEntry becomes true only for a name that is neither an exclude list nor a jar or
        // zip.
        for (int j=0; j<files.length; j++)
        {
          if (files[j].endsWith("_excludedJars.txt"))
          {
            FileReader
            fileReader =
            null;
            try
            {
              fileReader =
              new FileReader( new File(dirPath,files[j]) );
              LineNumberReader
              lineReader =
              new LineNumberReader(fileReader);
              String
              entry =
              null;
              // Each line is trimmed and taken as a bare archive name to skip; read errors are
              // ignored, and lines read before the error still count.
              while ( ( entry = lineReader.readLine() ) != null )
                xJarMap.put( entry.trim(), Boolean.TRUE );
            }
            catch (FileNotFoundException e)
            {
              ;
            }
            catch (IOException e)
            {
              ;
            }
            finally
            {
              try
              {
                if ( fileReader != null )
                  fileReader.close();
              }
              catch (IOException e)
              {
                ;
              }
            }
          }
          else if ( !files[j].endsWith(".jar") && !files[j].endsWith(".zip") )
            bHasOtherEntry=true;
        }
        // Only the directory URL is dropped; the directory stays in dirList, so its archives are
        // still added below. Class path directories are never in catList, so for them this has no
        // effect.
        if ( ! bHasOtherEntry )
        {
          // Processing is useless
          catList.remove(dirPath);
        }
      }

      if (_debug)
      {
        Iterator
        it =
        xJarMap.keySet().iterator();
        while ( it.hasNext() )
          System.out.println("V5UrlClassLoader: exclude " + it.next() );
      }

      // Get the first URLClassLoader in the loader chain
      //
      ClassLoader
      loader =
      V5UrlClassLoader.class.getClassLoader();
      // Climbs parent loaders until one is a URLClassLoader; null means the chain ran out without
      // one.
      while ( loader != null  && ! ( loader instanceof URLClassLoader ) )
        loader = loader.getParent();

      // check if addURL visible in loader class
      //
      Method
      addURL =
      null;
      if (loader!=null)
      {
        Class
        loaderClass =
        loader.getClass();
        // getDeclaredMethod sees only methods declared by that exact class, so the search climbs
        // superclasses; if none declares addURL it ends at null and addURL stays null.
        while ( loaderClass != null )
        {
          try
          {
            addURL =
            loaderClass.getDeclaredMethod("addURL",new Class[] { URL.class } );
            break;  // success
          }
          catch (NoSuchMethodException e)
          {
            loaderClass = loaderClass.getSuperclass();
          }
        }
      }

      if (loader!=null && addURL!=null)
      {
        // setAccessible(true) if necessary
        //
        boolean
        isAccessible =
        addURL.isAccessible();
        // URLClassLoader declares addURL as protected, so invoking it from this class needs access
        // turned on; the earlier state is restored after both loops.
        if (!isAccessible)
          addURL.setAccessible(true);

        // Add the CATInstallPath directories
        //
        for (int i=0; i< catList.size(); i++)
        {
          String
          fullDirName =
          (String) catList.get(i);
          // A URL ending in / is treated by URLClassLoader as a directory, otherwise as an
          // archive, hence the slash handling: C:\cat\docs\java becomes /C:/cat/docs/java/ and
          // then file:/C:/cat/docs/java/.
          if ( File.separatorChar != '/' )
            fullDirName = fullDirName.replace(File.separatorChar,'/');
          if ( !fullDirName.startsWith("/") )
            fullDirName = new StringBuffer("/").append(fullDirName).toString();
          if ( !fullDirName.endsWith("/") )
            fullDirName = new StringBuffer(fullDirName).append('/').toString();
          if (_debug)
            System.out.println("V5UrlClassLoader: add " + fullDirName + " to classpath");
          try
          {
            // Any failure for one directory is ignored and the loop goes on to the next.
            addURL.invoke(loader,new Object[] { new URL("file","",fullDirName) } );
          }
          catch (IllegalArgumentException e)
          {
            ;
          }
          catch (MalformedURLException e)
          {
            ;
          }
          catch (IllegalAccessException e)
          {
            ;
          }
          catch (InvocationTargetException e)
          {
            ;
          }
        }

        // Add the jars and zips of all directories, skipping excluded and already added ones
        //
        for (int i=0; i< dirList.size(); i++)
        {
          String
          dirName =
          (String) dirList.get(i);
          String[]
          jarList =
          (new File(dirName)).list();
          for (int j=0; j<jarList.length; j++)
          {
            // Both maps are checked by bare name, so an archive is added at most once even when
            // several directories hold the same name.
            if ( (jarList[j].endsWith(".jar") || jarList[j].endsWith(".zip"))
                 && addJarMap.get(jarList[j]) == null
                 && xJarMap.get(jarList[j]) == null
               )
            {
              String
              fullJarName =
              new StringBuffer(dirName).append(File.separatorChar).append(jarList[j]).toString();
              if ( File.separatorChar != '/' )
                fullJarName = fullJarName.replace(File.separatorChar,'/');
              // No trailing slash is added here, so the loader opens the URL as an archive; e.g.
              // /opt/cat/docs/java/x.jar gives file:/opt/cat/docs/java/x.jar.
              if (!fullJarName.startsWith("/"))
                fullJarName = new StringBuffer("/").append(fullJarName).toString();
              if (_debug)
                System.out.println("V5UrlClassLoader: add " + fullJarName + " to classpath");
              try
              {
                addURL.invoke(loader, new Object[] { new URL("file","",fullJarName) } );
              }
              catch (IllegalArgumentException e)
              {
                ;
              }
              catch (MalformedURLException e)
              {
                ;
              }
              catch (IllegalAccessException e)
              {
                ;
              }
              catch (InvocationTargetException e)
              {
                ;
              }
              // Recorded even when the invoke above failed, so a same-named archive in a later
              // directory is not tried.
              addJarMap.put(jarList[j], Boolean.TRUE);
            }
          }
        }
        // set Accessible(false) if necessary
        //
        if (!isAccessible)
          addURL.setAccessible(false);
      }
      else
        ok = false;

      // ok is false here only if the loader or addURL search failed; nothing was added in that
      // case.
      if (_debug)
        System.out.println("V5UrlClassLoader: finished");
      return ok;
    }
}
