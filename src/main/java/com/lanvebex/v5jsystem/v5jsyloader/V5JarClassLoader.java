package com.lanvebex.v5jsystem.v5jsyloader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/*
 * Simple class loader. It will open each jar file, builds an index
 * and will load on demand the necessary classes from the given jars.
 * This index file is writted and read from disk (location is possibly given
 * as property 'ClassLoaderIndex'). Upon each invocation it is checked (for outdated
 * files).
 */


public class V5JarClassLoader extends ClassLoader
{
  private boolean initDone = false;

  /*
   * Handle NLS messages
   */
  static final class NlsStrings
  {
    public String classNotFoundMsg, blobNotFoundMsg, defFailedMsg, resourcePbMsg,
	loadingJarMsg, doneLoadingMsg,
	noIndexMsg, invalidIndexMsg, doesNotExistMsg, outdatedIndexMsg,
	scanningMsg, classpathLengthMsg, classpathNullMsg, classpathDifferMsg,
	invalidMarkerMsg, oldFormatMsg, willDeleteMsg, invalidLineMsg,
	classpathChangedMsg, v1FormatMsg, scanDirChangedMsg, exclChangedMsg,
	newJarMsg, truncatedIndexMsg, truncatedSectionMsg, manualDeleteMsg,
	tooLateMsg, doneMsg, incrMsg, notFileMsg;

    public NlsStrings()
    {
	ResourceBundle bundle;
	String lang = Locale.getDefault().getLanguage();
	String propertyFile = "ClassLoader_" + lang + ".properties";
	
	InputStream in = V5JarClassLoader.class.getResourceAsStream("/"+propertyFile);
	// property file not found? force it to use english
	// and warn on stderr
	if (in == null)
	{
	    in = V5JarClassLoader.class.getResourceAsStream("ClassLoader_en.properties");
	    lang = "en";
	    System.err.println("cannot find localized ClassLoader properties, defaulting to english");
	}
	    if ( in != null || !lang.equals("en") )
	    {
		try
		{
		    bundle  = new PropertyResourceBundle(in);
		    in.close();
		    this.classNotFoundMsg = bundle.getString("classNotFoundMsg");
		    this.blobNotFoundMsg = bundle.getString("blobNotFoundMsg");
		    this.defFailedMsg = bundle.getString("defFailedMsg");
		    this.resourcePbMsg = bundle.getString("resourcePbMsg");
		    this.loadingJarMsg = bundle.getString("loadingJarMsg");
		    this.doneLoadingMsg = bundle.getString("doneLoadingMsg");
		    this.noIndexMsg = bundle.getString("noIndexMsg");
		    this.invalidIndexMsg = bundle.getString("invalidIndexMsg");
		    this.doesNotExistMsg = bundle.getString("doesNotExistMsg");
		    this.outdatedIndexMsg = bundle.getString("outdatedIndexMsg");
		    this.scanningMsg = bundle.getString("scanningMsg");
		    
		    // strings for validity check of index
		    this.classpathLengthMsg = bundle.getString("classpathLengthMsg");
		    this.classpathNullMsg = bundle.getString("classpathNullMsg");
		    this.classpathDifferMsg = bundle.getString("classpathDifferMsg");
		    this.invalidMarkerMsg = bundle.getString("invalidMarkerMsg");
		    this.oldFormatMsg = bundle.getString("oldFormatMsg");
		    this.willDeleteMsg = bundle.getString("willDeleteMsg");
		    this.invalidLineMsg = bundle.getString("invalidLineMsg");
		    this.classpathChangedMsg = bundle.getString("classpathChangedMsg");
		    this.v1FormatMsg = bundle.getString("v1FormatMsg");
		    this.scanDirChangedMsg = bundle.getString("scanDirChangedMsg");
		    this.exclChangedMsg = bundle.getString("exclChangedMsg");
		    this.newJarMsg = bundle.getString("newJarMsg");
		    
		    // strings for truncated index detection
		    this.truncatedIndexMsg = bundle.getString("truncatedIndexMsg");
		    this.truncatedSectionMsg = bundle.getString("truncatedSectionMsg");
		    this.manualDeleteMsg = bundle.getString("manualDeleteMsg");
		    
		    // strings for sanity checks
		    this.tooLateMsg = bundle.getString("tooLateMsg");
		    
		    // strings for info & debugging messages
		    this.doneMsg = bundle.getString("doneMsg");
		    this.incrMsg = bundle.getString("incrMsg");
		    this.notFileMsg = bundle.getString("notFileMsg");
		}
		catch(IOException e)
		{
		    e.printStackTrace();
		    System.exit(3);
		    return;
		}
	    }
        
	if (this.classNotFoundMsg == null)
	        this.classNotFoundMsg = "class {0} not found";
	if (this.blobNotFoundMsg == null)
                this.blobNotFoundMsg = "Class {0} not found - blob not read from jar";

	if (this.defFailedMsg == null)
                this.defFailedMsg = "Class {0} not found - definition failed";

	if (this.resourcePbMsg == null)
	        this.resourcePbMsg = "Problem with resource [{0}]";
	if (this.loadingJarMsg == null)
	        this.loadingJarMsg = "Loading jar {0}";
	if (this.doneLoadingMsg== null)
	        this.doneLoadingMsg = "done";
	if (this.noIndexMsg == null)
	        this.noIndexMsg = "no index found, will create one";
        if (this.invalidIndexMsg == null)
                this.invalidIndexMsg = 
		"invalid or outdated index file, attempting to regenerate it";
	if (this.doesNotExistMsg == null)
	        this.doesNotExistMsg = "the following element {0} in the classpath does not exist!";
	if (this.outdatedIndexMsg == null)
                this.outdatedIndexMsg = "index is outdated, file {0} is more recent";
        if (this.scanningMsg == null)
	        this.scanningMsg = "Scanning {0} for jars";
                
                
	if (this.classpathLengthMsg == null)
                this.classpathLengthMsg="classpaths lengths differ ({0}!={1})";
        if (this.classpathNullMsg == null)
                this.classpathNullMsg="old classpath has null in it";
        if (this.classpathDifferMsg == null)
                this.classpathDifferMsg="classpaths differ at index {0} : {1}!={2}";
        if (this.invalidMarkerMsg == null)
                this.invalidMarkerMsg="invalid marker in class index file at line {0}";
        if (this.oldFormatMsg == null)
                this.oldFormatMsg=  "class index file uses an older, unsupported format, will delete it and recreate it";
        if (this.willDeleteMsg == null)
                this.willDeleteMsg = "invalid class index file, will delete it and recreate it";
        if (this.invalidLineMsg == null)
                this.invalidLineMsg  = "invalid class index file at line {0}";
        if (this.classpathChangedMsg == null)
                this.classpathChangedMsg = "classpath has changed";
        if (this.v1FormatMsg == null)
                this.v1FormatMsg  = "invalid class index file at line {0} : this looks like a v1.0 file";
        if (this.scanDirChangedMsg == null)
                this.scanDirChangedMsg = "scanned directories info has changed";
        if (this.exclChangedMsg == null)
                this.exclChangedMsg = "excluded JARs info has changed";
        if (this.newJarMsg == null)
                this.newJarMsg = "new JAR file {0} was added in classpath";


	if (this.truncatedIndexMsg == null)
                this.truncatedIndexMsg = "truncated class index file, will delete it and recreate it";
        if (this.truncatedSectionMsg == null)
                this.truncatedSectionMsg = "truncated class index file ({0} section empty), will delete it and recreate it";
        if (this.manualDeleteMsg == null)
                this.manualDeleteMsg="cannot delete file {0}. Please delete it manually or use the {1} option.";
        
        if (this.tooLateMsg == null)
                this.tooLateMsg = "code called way too late, some classes have already been loaded!";
        
        
        if (this.doneMsg == null)
                this.doneMsg = " done";
        if (this.incrMsg == null)
                this.incrMsg = "performed incremental update of index";
        if (this.notFileMsg == null)
                this.notFileMsg="'{0} is not a file";
    }
  }

  public static NlsStrings nls_strings = null;

  /*
   * Maps the entry names -> jar file name, or to the LoadedClass / ResolvedClass
   * once the entry has been read.
   */
  protected Hashtable classList;

  /*
   * Opened ZipFiles, keyed by jar file name
   */
  protected Hashtable jarFileList;	

  /*
   * Debugging facilities
   */
  static boolean debug = false;
  static boolean deepDebug = false;		// print names of all the classes we scan for

  /*
   * Directories scanned for jars and searched for plain resources.
   */
  private String[] classpath;


  /*
   *  Handles all pathname stuff
   */
  public final static String fileSep = System.getProperty("file.separator"); // separator in pathnames (eg '/')
  public final static String pathSep = System.getProperty("path.separator"); // used to separate components in classpath

  /*
   * Set when java.version starts with "1.1": classes are then resolved on load.
   */
  private boolean resolveClassFlag = false;

  // In order to get statistics
  private JarStatistics jarStats;

  private String[] _ScanDirs = null ;

  // shared placeholder value of the jar tables
  private static final String placeholder = new String();

  /*
   * Basic structures
   */
  private String _IndexFile = null;


  /*
   * The index file starts with a version marker, this allows distinguishing
   * the different formats.
   * Versions can be:
   * v1.0:	no marker
   * v1.01:	marker "%PortalBase JAR INDEX (v1.01)"
   * Doing `head -1 <filename>` should echo the marker, this is to be used in scripts.
   */

  static final String marker0 = "%PortalBase JAR INDEX (v1.01) Do not edit this file! it is automatically generated!" ;


  /*
   * In the index file each section is marked.
   * Each section starts with a '%' immediatly followed by its name (debugging & readability)
   * The file ends with a line containing a '%End'
   */
  static final char markerC = '%';

  static final String marker1 = "%Classpath" ;
  static final String marker2 = "%List Of JAR files" ;
  static final String marker3 = "%Canonical strings" ;
  static final String marker4 = "%Index" ;
  static final String marker5 = "%ExcludedFiles" ;
  static final String marker6 = "%End"  ;
  static final String marker7 = "%ScanDirs" ;

  private static int  serial = 0;	// necessary for canonical strings

  /*
   **********************************************************************
   ************** ASYNCHRONOUS THREADPOOL SCANNING OF JARS **************
   **********************************************************************
   */

  protected static final boolean  threaded = !isRunningWithJDK11(); 
  protected  ThreadGroup  m_group;
  private                  static final int NB_WORKERS = 5; 
  protected boolean                        main_thread_done = false; 
  protected boolean                        workers_should_shutdown = false;
  private Vector queue = new Vector();

  /**
   * Creates a loader for the given scan directories and index file, and waits
   * for its initialization thread if one was started.
   */
  public static V5JarClassLoader getInstance(String[] pScanDirs, String pIndexFile)
  {
      V5JarClassLoader loader = new V5JarClassLoader(pScanDirs, pIndexFile);
      Thread initThread = loader.initialize();
      
      // If a thread was created they wait for it
      if (initThread != null) {
	  
	  	try {
	  		// waiting till have finished
	  		initThread.join();
	  	}
	  	catch (InterruptedException ex) {
	  		ex.printStackTrace();
	  	}
      }
      return loader;

  }




  private final static String format(String msg)
  {
    return format(msg,null);
  }

  private final static String format(String msg,Object[] param)
  {
    return MessageFormat.format(msg,param);
  }

  final static void format(PrintStream out, String msg)
  {
    out.println(format(msg));
  }

  final static void format(PrintStream out, String msg, Object[] param)
  {
    out.println(format(msg,param));
  }

  /*
   * Reset the internal hashtables.
   */
  private final void reset()
  {
    this.classList  = new Hashtable( 10000 , 0.25f );
    this.jarFileList = new Hashtable( 500 );
  }

  public V5JarClassLoader()
  {
    this._ScanDirs = V5JarClassLoader.getDefaultScanDirs();
    this._IndexFile= V5JarClassLoader.getDefaultIndexFile();
    this.initLoader();
  }

  protected V5JarClassLoader(String[] pScanDirs, String pIndexFile)
  {
    this._ScanDirs = pScanDirs;
    this._IndexFile= pIndexFile;
    this.initLoader();
  }



  private void initLoader ()
  {
    /*
     * Check if we are running with "-DdebugLoader=true"
     */
    String debugloader = System.getProperty("debugLoader");
    if ( debugloader != null && debugloader.toUpperCase().compareTo("TRUE") == 0 ){
      System.out.println("Debug mode actived for V5 class loader");
      this.debug = true;
    }

    /*
     * If you really want debug mode, turn on "deepDebugLoader"
     */

    String deepdebugloader = System.getProperty("deepDebugLoader");
    if ( deepdebugloader != null && deepdebugloader.toUpperCase().compareTo("TRUE") == 0 ){
      System.out.println("Deep debug mode actived for V5 class loader");
      this.deepDebug = true;
      this.debug = true;
    }

    synchronized(V5JarClassLoader.class){
      if ( V5JarClassLoader.nls_strings == null )
	V5JarClassLoader.nls_strings = new NlsStrings();
    }

    if ( this.debug ){
      try{
	Thread.sleep(5000);
      }
      catch (InterruptedException ie) {}
    }

    this.classList  = new Hashtable( 10000 , 0.25f );
    this.jarFileList = new Hashtable( 500 );

    String jarStatsFile= System.getProperty("jar.stats");
    if (jarStatsFile!=null)
      this.jarStats = new JarStatistics(jarStatsFile);

    this.classpath = this.getClasspath();
    String javaVersion= System.getProperty("java.version");
    if (javaVersion!=null && javaVersion.startsWith("1.1"))
      this.resolveClassFlag = true;
  }


  /**
   * Returns the entries of java.class.path, leaving out zip and jar files
   * and symbolic entries (%...%).
   **/
  public static final String[] getDefaultScanDirs()
  {
    String str = System.getProperty("java.class.path");
    StringTokenizer st = new StringTokenizer(str,pathSep);
    Vector v = new Vector();

    while(st.hasMoreTokens())
      {
	// we want to ignore symbolic entries.
	String val = st.nextToken();
	if ( !val.endsWith(".zip") &&
	     !val.endsWith(".jar") &&
	     !(val.startsWith("%") && val.endsWith("%")) ){
	  v.addElement(val);
	}
      }
    String[] temp = new String[v.size()];
    v.copyInto(temp);
    return temp;
  }

  public final String[] getClasspath()
  {
    return _ScanDirs;
  }

  /**
   * For each jar file found in classpath, maps which class
   * is located in which jar file.
   * A negative side is that this jar file *must* be scanned.
   * On the upside, later we can avoid scanning them
   *
   * In threaded mode the jar is only queued for the worker threads.
   * Always returns true.
   */
  private final boolean loadJar(String jarfile)
  {
    if (V5JarClassLoader.threaded)
      {
	// the worker threads will start extracting it. Too bad we can't tell
	// synchronously that they have been successful.
	append_to_queue(jarfile);
	return true;
      }
    
    try {
      ZipFile zf = new ZipFile(jarfile);

      // let's get a list of all the classes in this file.
      Enumeration entries = zf.entries();
      while (entries.hasMoreElements()) { // zipentries
	ZipEntry zipEntry = (ZipEntry)entries.nextElement();
	// let's ignore directories
	if (!zipEntry.isDirectory()) {
	  // add current entry to map of classes
	  String cname = zipEntry.getName();
	  if ( V5JarClassLoader.deepDebug )
	    System.out.println(jarfile+" -> "+cname);

	  if ( cname.endsWith(".class") ){
	    KeyString key = new KeyString(cname);
	    // Only the first jar is concerned.
	    if (this.classList.get(key)==null)
	      this.classList.put(key ,jarfile);
	  }
	}
      } // zipentries
      zf.close();
    } // try
    catch (Exception e) {
      System.out.println(e.toString());
      e.printStackTrace();
      return true;
    }

    return true;
  }

  /*
   * Reads a blob from a jar.
   * Returns a LoadedClass (holds the jarfile from where the blob was found and 
   * the bytes themselves).
   * Returns null if something went wrong.
   */
  private final LoadedClass readBlobFromJar(String zipname,String name,KeyString key)
  {
    if ( this.debug ) {
      System.out.println("Loading class "+name+" from jar "+zipname);
      System.out.println("Hashtable key "+key.getDataAsString());
    }

    byte[] classbytes = null;
    LoadedClass toReturn = null;
    InputStream instream = null;

    try{
      
      ZipFile zipfile = (ZipFile)this.jarFileList.get(zipname);
      if (zipfile==null)
	{
	  zipfile = new ZipFile(zipname);
	  this.jarFileList.put(zipname,zipfile);
	}
      // stream used to store the temporary bytes
      ByteArrayOutputStream output = new ByteArrayOutputStream(512);
      ZipEntry ze = zipfile.getEntry(name);
      instream = zipfile.getInputStream(ze);
      int filesize = (int)ze.getSize();
      if (this.debug)
        System.out.println( "size of ZipEntry = " + filesize );
      if ( filesize == -1 ){
        // size unknown: read however many we can
        // then copy into the main array
        output.reset();
        byte[] input = new byte[512];
        int bytesRead = 0;
        while ( (bytesRead = instream.read(input)) != -1 ) {
          output.write(input, 0, bytesRead);
        }
        classbytes = output.toByteArray();
      }
      else {
        // We know how many bytes the file is, so read them all
        classbytes =  new byte[filesize];

        // read may return fewer bytes than asked, so call it in a loop,
        // reducing the remaining by the # bytes actually read.
        int remaining = filesize;
        int bytesRead = 0;
        while ( remaining > 0 && (bytesRead = instream.read(classbytes, filesize - remaining, remaining)) != -1 ) {
          remaining -= bytesRead;
        }
      }
      toReturn = new LoadedClass(zipname,classbytes);
      this.classList.put(key, toReturn );
    }
    catch (IOException e)
      {
        System.out.println(e.toString());
        e.printStackTrace();
      }
    catch (Exception e)
      {
        System.out.println(e.toString());
      }
    finally
      {
        try {
          if ( instream != null )
            instream.close();
        }
        catch (IOException e) {}
      }

    if ( this.debug )
      System.out.println(" done");
    

    return toReturn;
  }


  /*
   * Holds the jar a blob was read from and the bytes of the blob.
   */
  protected final static class LoadedClass
  {
    public LoadedClass(String name,byte[] contents)
    {
      this.jarfile 	 = name;
      this.classbytes = contents;
    }

    public String jarfile;
    public byte[] classbytes;

    public String toString(){
      return "LoadedClass@" + this.jarfile;  
    }
    
  }


  /*
   * Class that is used to store a resolved class.
   * Holds the jarile as well as the class object
   */
  protected final static class ResolvedClass {

    public ResolvedClass(String name,Class clazz) 
    {
      this.jarfile = name;
      this.klass = clazz;
    }
    public String jarfile;
    public Class klass;

    public String toString(){
      return "ResolvedClass@" + this.jarfile;  
    }
  }


  /*
   * Handler of the "portalsystemresource://JAR/<name>" URLs given by getResource:
   * the entry is read through this loader.
   */
  protected final class ResourceHandler extends URLStreamHandler {

    protected URLConnection openConnection(URL u)
    {
      return new URLConnection(u) {
	public void connect() {}

	public InputStream getInputStream() throws IOException {
	  InputStream in = V5JarClassLoader.this.getResourceAsStream(this.url.getFile().substring(1));
	  if ( in == null )
	    throw new FileNotFoundException(this.url.toString());
	  return in;
	}
      };
    }
  }


  /***********************************************
   *  Debugging functions
   ***********************************************/

  /**
   * Dumps the keys of the given table
   */
  protected final static  void dump(Hashtable v)
  {
    Enumeration e = v.keys();
    Object key;
    while ( e.hasMoreElements() ){
      key = e.nextElement();
      System.out.println(key);
    }
  }

  /**
   * Dumps the key -> value mapping of the given table
   */
  protected final  static  void dumpMap(Hashtable v)
  {
    Enumeration e = v.keys();
    Object key;
    while ( e.hasMoreElements() ){
      key = e.nextElement();
      System.out.println(key+"->"+(String)v.get(key));
    }
  }

  /***********************************************
   *  End Debugging functions
   ***********************************************/


  /**
   * Finds a resource as a stream:
   * 1. in the jar index
   * 2. as a plain file in the scanned directories
   * 3. through the parent implementation
   */
  public InputStream getResourceAsStream(String name)
  {

    KeyString key =  new KeyString(name);
    InputStream toreturn;

    Object look = this.classList.get(key);
    byte[] classbytes = null;
    if ( look == null ) {
      toreturn = null;
      // try to search on abs path as well
      if ( this.classpath == null )
	this.classpath = this.getClasspath();

      for ( int i = 0; i < this.classpath.length; i++ ) {

        String fullname;
        if ( !this.classpath[i].endsWith(V5JarClassLoader.fileSep)
              && name.indexOf(V5JarClassLoader.fileSep) != 0 )
	  fullname = this.classpath[i] + V5JarClassLoader.fileSep + name;
	else
	  fullname = this.classpath[i] + name;
	

	  File realFile = new File(fullname);
        if ( realFile.exists() ) {
	  try {
	    toreturn = new FileInputStream(realFile);
	  }
	  catch ( FileNotFoundException fnfe ) {
	    toreturn = null;
	    fnfe.printStackTrace();
	  }
	  if ( this.jarStats != null )
	    this.jarStats.setDataIsUsed(name);
	  return toreturn;
        }
      }

      // returns null if not found
      return super.getResourceAsStream(name);
    } 

    if ( look instanceof String )
    {
	if ( this.debug )
	{
	  System.out.println("**************************************");
	  System.out.println("Loading jar "+look);
	  System.out.println("For resource "+name);
	  System.out.println("**************************************");
	}

	look = readBlobFromJar((String)look,name, key);
	if ( look != null )
	  look = ((LoadedClass)look).classbytes;
    }
    else if ( look instanceof LoadedClass )
    {
	// already read from the jar on a previous call
	look = ((LoadedClass)look).classbytes;
    }
    /*
     * Whenever a name is found in index but its bytes are not available,
     * the resource cannot be served.
     */
    if ( ! (look instanceof byte[]) )
    {
		V5JarClassLoader.format(System.out,V5JarClassLoader.nls_strings.resourcePbMsg, new Object[] {name});
		return null;
    }


    if ( this.jarStats != null )
      this.jarStats.setDataIsUsed(name);

    classbytes = (byte[])look;
    return new ByteArrayInputStream(classbytes, 0, classbytes.length);
  }

  /*
   * Returns the URL link of a named resource. Search in path first.
   */
  public java.net.URL getResource(String name)
  {
    URL toreturn;

    if ( this.jarStats != null )
      this.jarStats.setDataIsUsed(name);

    // search first in path
    if ( this.classpath == null )
      this.classpath = this.getClasspath();

    for ( int i = 0; i < this.classpath.length; i++ ) {
      String fullname = null;
      if ( !this.classpath[i].endsWith(V5JarClassLoader.fileSep)
            && name.indexOf(V5JarClassLoader.fileSep) != 0 )
	fullname = this.classpath[i] + V5JarClassLoader.fileSep + name;
      else
	fullname = this.classpath[i] + name;

      File realFile =  new File(fullname);
      if ( realFile.exists() ) {
	toreturn = null;
	try {
	  toreturn = new URL("file:///"+fullname);
	}
	catch (Exception e) {
	  e.printStackTrace();
	}

	if ( this.jarStats != null )
	  this.jarStats.setDataIsUsed(name);

	return toreturn;
      }
    }

    // search finally in Jars
    KeyString key =  new KeyString(name);
    Object look = this.classList.get(key);

    if ( look != null ) {
      if ( look instanceof String ) {
	if ( this.debug ) {
	  System.out.println("**************************************");
	  System.out.println("Loading jar "+look);
	  System.out.println("For resource "+name);
	  System.out.println("**************************************");
	}
	look = readBlobFromJar((String)look,name, key);
	if ( look != null )
	  look = ((LoadedClass)look).classbytes;
      }
      else if ( look instanceof LoadedClass ) {
	// already read from the jar on a previous call
	look = ((LoadedClass)look).classbytes;
      }

      if ( ! (look instanceof byte[]) ) {
	V5JarClassLoader.format(System.out,V5JarClassLoader.nls_strings.resourcePbMsg, new Object[] {name});
	return null;
      }

      toreturn = null;
      try{
	toreturn=new URL(null, "portalsystemresource://JAR/"+name, new ResourceHandler());
      }
      catch(Exception e){
	e.printStackTrace();
      }

      if ( this.jarStats != null )
	this.jarStats.setDataIsUsed(name);
      return toreturn;
    }
    
    return super.getResource(name);
  }


  public Class loadClass(String name)
    throws ClassNotFoundException
    {
      return loadClass(name, this.resolveClassFlag);
    }

  /**
   * Returns the entry of a class in the class list; if the class file name is
   * not found, retries with a key that keeps the last dot of the name.
   */
  private final  Object getClassFromHash(String name)
  {
    String fullname = name.replace('.','/')+".class";
    KeyString key =  new KeyString(fullname);

    if ( this.debug )
      System.out.println("loadClass("+fullname+")" );

    Object look = this.classList.get(key);
    if ( look == null ){
      char chars[] = name.toCharArray();
      int len = chars.length;
      int posOfLastDot = len - 1;
      for ( ;  posOfLastDot > 0 && chars[posOfLastDot] != '.' ; posOfLastDot-- );

      // prefix of base name with all dots switched into slashes
      String newName = name.substring(0,posOfLastDot).replace('.','/');
      String entryName = newName + name.substring(posOfLastDot);

      key =  new KeyString(entryName);

      if ( this.debug )
	System.out.println("loadClass("+entryName+")" );

      return this.classList.get(key);
    }

    return look;
  }


  /**
   * Loads the class, first from the system, then from the indexed jars.
   */
  public synchronized Class loadClass(String name, boolean resolve)
    throws ClassNotFoundException
    {

      byte[] classbytes = null;
      Class theReturned = null;

      try{
	if ( ( theReturned = findSystemClass(name)) != null)
	  return theReturned;
      }
      catch(ClassNotFoundException cnfe){}

      String fullname = name.replace('.','/')+".class";
      KeyString key =  new KeyString(fullname);

      if ( this.debug )
	System.out.println("loadClass("+fullname+")" );

      Object look = this.classList.get(key);
      
      if ( look == null ) {
	throw new ClassNotFoundException ("Class " + name + " not found");
      }

      if ( look instanceof ResolvedClass )
	return ((ResolvedClass)look).klass;

      LoadedClass readBlob = null;

      if ( look instanceof LoadedClass ) {
	readBlob = (LoadedClass)look;
      }
      else {
	if ( look instanceof String ) {
	  if ( this.debug ) {
	    System.out.println("**************************************");
	    System.out.println("Loading jar "+look);
	    System.out.println("For class "+name);
	    System.out.println("**************************************");
	  }

	  readBlob = readBlobFromJar((String)look,fullname, key);
	}
      }

      if ( readBlob == null ){
	throw new ClassNotFoundException("Class " + name + " not found - blob not read from jar");
      }

      /*
       * defineClass is called with the bytes read from the jar.
       * If succes then resolveClass is called if necessary on the class.
       */
      classbytes = readBlob.classbytes;
      theReturned = defineClass(name, classbytes, 0, classbytes.length);
      if (theReturned == null )
	throw new ClassNotFoundException("Class " + name + " not found - definition failed");

      if (resolve)
	resolveClass(theReturned);

      // replace the entry by the class itself in the hashtable
      this.classList.put(key, new ResolvedClass(readBlob.jarfile, theReturned) );

      if ( this.jarStats != null )
	this.jarStats.setDataIsUsed(fullname);
      return theReturned;
    }


  private static final String basename(String path,String separator)
  {
    StringTokenizer st = new StringTokenizer (path,separator);
    String toReturn = null;
    while (st.hasMoreTokens())
      {
	toReturn=st.nextToken();
      }
    return toReturn;
  }

  private static final String basenameUnix(String path)
  {
    return basename(path, "/");
  }

  /**
   * Scans the classpath entries for jars.
   *
   * In validate mode, checks that the index is not older than any jar and
   * returns false if it is outdated (recent jars are collected in newJars when given).
   * Otherwise the jars that were not loaded yet are loaded.
   * Jar ids and jar paths are collected in collectedJars and jarNames.
   */
  private final boolean validateIndexTS(String[] classpath, String[] exclfiles,Vector excludedJars, Hashtable collectedJars, Hashtable jarNames, FilenameFilter filter, File indexFile, boolean validate_index_mode, RecentJars newJars)
  {
    int jarid = 0;
    long TS = 0;
    boolean index_exists = indexFile != null && indexFile.exists();
    boolean index_pb = false;


    if ( index_exists ) {
      TS = indexFile.lastModified();
      if ( this.debug )
	System.out.println("index last modification date = "+(new Long(TS)).toString());
    }


    boolean checkSuccess = true;
    boolean recentJarsModeON = newJars != null;

    boolean implIndexTS = false;
    boolean jarDirChecked = false;

    for(int cp=0;cp<classpath.length;cp++)	// loop on all dirs of the classpath
    {
	File directory = new File(classpath[cp]);

	if (classpath[cp].startsWith("%") && classpath[cp].endsWith("%"))
		continue;

	// if an element in the classpath does not exist,
	// simply ignore it, but spit a warning
	if ( ! directory.exists() ) {
		V5JarClassLoader.format(System.out,V5JarClassLoader.nls_strings.doesNotExistMsg, new Object[] {classpath[cp]});
		continue;
	}

      if ( this.debug )
	System.out.println("CLASSPATH+="+classpath[cp]);

      if ( directory.isDirectory() ) {
	if ( !jarDirChecked ) {
	  implIndexTS = true;
	  jarDirChecked = true;
	}

	V5JarClassLoader.format(System.out,V5JarClassLoader.nls_strings.scanningMsg, new Object[] {classpath[cp]});
	
	// ok listing all the file names
	String[] files = directory.list(filter);

	if ( files != null )
	  for(int p=0;p<files.length;p++)	// files
	  {
	    // skip the exclusion file and the excluded jars
	    if ( (files[p].endsWith("excludedJars.txt") || excludedJars.contains(files[p]))
	       )
	    {
	      continue;
	    }

	      String someJar = classpath[cp] + V5JarClassLoader.fileSep + files[p];
	      File jarfile = new File (someJar);
	      long JarTS = jarfile.lastModified();
	      if ( this.debug )
	      {
		System.out.println("file '"+someJar+"' last modification date = "+(new Long(JarTS)).toString());
	      }

	      if ( validate_index_mode && JarTS > 0 )
	      {
		if ( newJars == null )
		  checkSuccess = checkSuccess && JarTS <= TS;
		else if ( implIndexTS && ( JarTS > TS ) )
		{
		  newJars.update(someJar, JarTS);
		}
	      }

	      // Compare Jar Timestamps with Index Timestamp
	      if ( validate_index_mode && JarTS > TS )
	      {
		if ( index_exists && index_pb == false ) {
		  V5JarClassLoader.format(System.out,V5JarClassLoader.nls_strings.outdatedIndexMsg, new Object[] {someJar});
		  index_pb = true;	// avoid repetitions
		}
		if ( this.debug )
		{
		  System.out.println("index -> "+(new Date(TS)).toString()+"("+(new Long(TS)).toString()+")");
		  System.out.println(files[p]+" -> "+(new Date(JarTS)).toString()+"("+(new Long(JarTS)).toString()+")");
		}
		if ( implIndexTS && !recentJarsModeON )
		  return false;
	      }

	    if ( !collectedJars.containsKey(files[p]) ) {
	      if ( !validate_index_mode  ) {
		if ( !classpath[cp].endsWith( V5JarClassLoader.fileSep ) && !( files[p].indexOf(V5JarClassLoader.fileSep) == 0 ) ) {
		  loadJar(classpath[cp]+V5JarClassLoader.fileSep+files[p]);
		} else {
		  loadJar(classpath[cp]+files[p]);
		}
	      }
	      collectedJars.put(files[p],new Integer(jarid));
	      if ( !jarNames.containsKey(files[p]) )
	      {
		jarNames.put(files[p],classpath[cp]+V5JarClassLoader.fileSep+files[p]);
	      }
	      jarid++;
	    }
	    else if ( !jarNames.containsKey(files[p]) )
	    {
	      jarNames.put(files[p],classpath[cp]+V5JarClassLoader.fileSep+files[p]);
	    }
	  }

      }
      else { // this file is a direct jar
	long fileTS = directory.lastModified();
	
	if ( this.debug )
	  System.out.println("JARfile '"+classpath[cp]+"' last modification date = "+(new Long(fileTS)).toString());

	// the listed startup jars are not tracked as recent jars
	if ( validate_index_mode && fileTS > 0 )
	{
	  if ( newJars == null )
	    checkSuccess = checkSuccess && fileTS <= TS;
	  else if (  !classpath[cp].endsWith("GW0Start.jar") && 
		     !classpath[cp].endsWith("PLBcorbaProxy.jar") && 
		     !classpath[cp].endsWith("PLBinitProxy.jar") && 
		     !classpath[cp].endsWith("PLNallnative.jar") &&
		     fileTS > TS  )
	  {
	    newJars.update(classpath[cp], fileTS);
	  }
	}

	
	if ( validate_index_mode && fileTS > TS && !recentJarsModeON )
	{
	  if ( index_exists && index_pb == false ) {
	    V5JarClassLoader.format(System.out,V5JarClassLoader.nls_strings.outdatedIndexMsg, new Object[] {classpath[cp]});
	    index_pb = true;	// avoid repetitions
	  }
	  if ( this.debug )
	  {
	    System.out.println("index -> "+(new Date(TS)).toString()+"("+(new Long(TS)).toString()+")");
	    System.out.println(classpath[cp]+" -> "+(new Date(fileTS)).toString()+"("+(new Long(fileTS)).toString()+")");
	  }
	  return false;
	}
	
	if ( !collectedJars.containsKey(classpath[cp]) && !validate_index_mode )
	{
	  loadJar(classpath[cp]);
	}

      }
    }
    
    
    return checkSuccess;
  }




  /*
   * Parses the existing index file.
   * Returns true if the index could be used, false otherwise.
   */
  private final boolean reloadIndex(String[] classpath, String filesep, File indexFile,  Hashtable collectedJars, String[] exclfiles, Vector excludedJars, RecentJars newJars, ThreadHolder alt_thread_holder, Hashtable jarNames){

    IndexParser parser = null;
    try {
      parser = new IndexParser(this,
	    classpath,
	    filesep,
	    indexFile,
	    newJars,
	    alt_thread_holder,
	    exclfiles,
	    excludedJars,
	    collectedJars,
	    jarNames,
	    this._IndexFile,
	    this._ScanDirs);
      return parser.parse(jarNames, exclfiles, excludedJars);
    }
    catch (FileNotFoundException fnfe) {
      fnfe.printStackTrace();
      return false;
    }
    finally {
      if ( parser != null )
	parser.close();
    }
  }


  protected final boolean indexPropertyDefined(){
    return this._IndexFile != null;
  }


  private String getIndexFile(){
    return this._IndexFile;
  }


  private final static String getDefaultIndexFile()
  {
    return System.getProperties().getProperty("ClassLoaderIndex");
  }


  final static class KeyInfo {
    public int count;
    public int _serial;
    public String cached;

    public KeyInfo(int _count) {
      this.count = _count;
      this._serial = Serial() ;
      this.cached = null;
    }

    // serial as string
    public final String serialAsString(){
      String str = String.valueOf(_serial);
      if ( this.count > 2 )
	this.cached = str;
      return str;
    }

  }

  /*
   * Counts the path segments of a key in the dictionary
   */
  private final static void intern_string(Hashtable h, KeyString key) {

    String str = key.getDataAsString();

    if ( str.endsWith(".class") )
      str = str.substring(0, str.length() - 6 );

    StringTokenizer st = new StringTokenizer(str, "/");

    while ( st.hasMoreTokens() ){

      String val = st.nextToken();
      KeyInfo info = (KeyInfo)h.get( val );
      if ( info == null ){
	h.put(val , new KeyInfo( 1 ) );
      }
      else {
	info.count++;
      }
    }
  }


  /*
   * Print the dictionnary to a file
   */
  private final static void print_dico(PrintWriter buffile, Hashtable h) {
    for ( Enumeration e = h.keys() ; e.hasMoreElements() ; ){
      String key = (String)e.nextElement();
      buffile.print(key);
      buffile.print(" ");
      buffile.println(((KeyInfo)h.get(key)).serialAsString());
    }
  }


  /**
   * Print one index entry: the serials of its path segments and the jar serial
   */
  private final  static void print_dico_info(PrintWriter buffile,
      Hashtable h,
      String key,
      String jarserial) {
    if ( key.endsWith(".class") )
      key = key.substring(0, key.length() - 6 );


    StringTokenizer st = new StringTokenizer(key, "/");
    for ( ; st.hasMoreTokens() ; ){
      buffile.print( ((KeyInfo)h.get(st.nextToken())).serialAsString() );
      if ( st.hasMoreTokens() )
	buffile.print(".");
    }
    buffile.print(" ");
    buffile.println(jarserial);
  }


  /*
   * Write path always in unix style
   */
  private final static void writeNormalizedPath(PrintWriter buffile,
      Object path){
    if ( File.separatorChar == '\\' )
      buffile.print(((String)(path)).replace('\\','/'));
    else
      buffile.print(path);
  }

  static final String normalizePath(String path){
    if ( File.separatorChar == '\\' )
      return path.replace('\\','/');
    return path;
  }


  private final  Thread rebuildIndexInSeparateThread(String[] classpath, String filesep, String[] exclfiles, Vector excludedJars, Hashtable collectedJars, Hashtable jarNames) {

    Thread new_thread = new V5JarIndexUpdate(
	this.classList,
	classpath,
	filesep,
	exclfiles,
	excludedJars,
	collectedJars,
	jarNames,
	this._IndexFile,
	this._ScanDirs);
    new_thread.start();
    return new_thread;

  }

  /**
   * Writes the index file.
   * The path segments of the class names are written once as canonical strings,
   * each with a serial number; every class entry is then written as the serials of
   * its segments followed by the id of the jar that contains it.
   *
   * jarNames maps the jar names to their paths; indexEntries receives the jar ids
   * while writing and holds placeholders afterwards.
   */
  final static void rebuildIndex(Hashtable classList,
      String[] classpath,
      String filesep,
      String[] exclfiles,
      Vector excludedJars,
      Hashtable indexEntries,
      Hashtable jarNames,
      String indexFile, 
      String[] scandirs)
  {
    // delete previous index file if applicable
    File builtIndexFile = new File(indexFile);
    if (builtIndexFile.exists()){
      builtIndexFile.delete();
    }

    PrintWriter buffile = null;
    try {
      buffile = new PrintWriter(new FileWriter(indexFile, false));

      // the index has version marker hardcoded in it.
      buffile.println( V5JarClassLoader.marker0 );

      // let's write the title of section (normally there should be no collision)
      buffile.println( V5JarClassLoader.marker1 );
      String defaultPath = null;
      String str = System.getProperty("java.class.path");
      StringTokenizer st2 = new StringTokenizer(str,V5JarClassLoader.pathSep);
      while(st2.hasMoreTokens()){
	defaultPath=st2.nextToken();
	if (!(defaultPath.startsWith("%") && defaultPath.endsWith("%")))
	  buffile.println(defaultPath);
      }

      buffile.println( V5JarClassLoader.marker7 );
      for(int i=0;i<scandirs.length;i++){
	buffile.println(scandirs[i]);
      }
      buffile.println( V5JarClassLoader.marker5 );
      // writting the excluded jars
      for(int i=0;i<exclfiles.length;i++){
	buffile.println(exclfiles[i]);
      }

      buffile.println( V5JarClassLoader.marker2 );



      int jarid = 0;
      for(Enumeration e2 = jarNames.keys();e2.hasMoreElements();)
      {
	String jarName = (String)e2.nextElement();
	// put the jar index and the jar name
	buffile.print(jarName+" (");
	writeNormalizedPath(buffile,jarNames.get(jarName));
	buffile.println(")");
	indexEntries.put(jarName, new Integer(jarid));

	jarid++;
      }

      buffile.println( V5JarClassLoader.marker3 );

      /*
       * Hashtable which associates a key to its number of occurrences
       */
      Hashtable dico = new Hashtable( 10000 , 0.25f );
      Object key;

      /*
       * It's a little bit more tricky, because we need to group the strings
       * on "/" and only keep the different strings (e.g. "java/lang" => {java,lang})
       */
      for ( Enumeration e = classList.keys() ; e.hasMoreElements() ; ){

 	key = e.nextElement();

	if ( !( key instanceof KeyString ) ){
	  format(System.err,V5JarClassLoader.nls_strings.tooLateMsg);
	  System.exit(12);
	}

	intern_string( dico, (KeyString)key);
      }

      print_dico(buffile, dico);

      buffile.println( V5JarClassLoader.marker4 );


      /*
       * associate class names with file indexes
       */
      for ( Enumeration e = classList.keys() ; e.hasMoreElements() ; ){

	key = e.nextElement();

	if ( key == null )
	  continue;

	if ( !( key instanceof KeyString ) ){
	  format(System.err,V5JarClassLoader.nls_strings.tooLateMsg);
	  System.exit(12);
	}

	print_dico_info( buffile, dico, ((KeyString)key).getDataAsString(),
	    ((Integer)indexEntries.get(basenameUnix(basename(classList.get(key).toString(),filesep)))).toString()
	    );

      }

      buffile.println( V5JarClassLoader.marker6 );

    }
    catch (Exception e){
      System.out.println(e.toString());
      e.printStackTrace();
    }
    finally {
      if ( buffile != null )
	buffile.close();
    }
    // drop the jar ids, keep the names
    for ( Enumeration e = indexEntries.keys() ; e.hasMoreElements() ; ){
      indexEntries.put(e.nextElement() , V5JarClassLoader.placeholder);
    }

  }


  /*
   * Returns the next serial number for canonical strings.
   */
  public final static  synchronized int Serial(){

    return V5JarClassLoader.serial++;
  }


  /*
   * Is running with JDK 1.1?
   * Based on the java.version string; a missing version counts as 1.1.
   */
  private final static boolean isRunningWithJDK11 ()
  {
    String version = System.getProperty("java.version");
    if ( version == null ){
      return true;
    }
    return version.startsWith("1.1");
  }

  public static final class JarAndExclFileFilter implements java.io.FilenameFilter
  {
    public boolean accept(File dir,String name)
    {
      return name.endsWith(".jar") || name.endsWith("excludedJars.txt");
    }
  }

  final static class RecentJars {
    private File index;
    private long ts;
    public Hashtable list;

    public RecentJars(File index){
      this.index = index;
      this.list = new Hashtable();
      this.ts = 0;
    }

    public void update(String path, long ts){
      this.list.put(normalizePath(path),  new Vector());
      if ( ts > this.ts )
	this.ts = ts;
    }

    public int size(){
      return this.list.size();
    }

    public void updateIndexTS(){
      try {
	RandomAccessFile raf = new RandomAccessFile(this.index, "rw" );
	raf.seek(0);
	raf.writeBytes( marker0 );
	raf.close();
      }
      catch( IOException ioe ) {
	ioe.printStackTrace();
      }
    }

    public void add(String jarfile,KeyString klassname){
      if ( this.list.containsKey(jarfile) ){
	Object vec = this.list.get(jarfile);
	if ( vec instanceof Vector ){
	  Vector cast_vec = (Vector)vec;
	  cast_vec.insertElementAt(klassname, cast_vec.size() );
	}
	else {
	  Vector classes = new Vector();
	  classes.insertElementAt(klassname, classes.size());
	  this.list.put(jarfile, classes);
	}
      }
    }

    public Vector get(String key){
      return (Vector)this.list.get(key);
    }

    public Enumeration keys(){
      return this.list.keys();
    }
  }


  private final Barrier start_workers(){
    if ( ! V5JarClassLoader.threaded )
      return null;
    Barrier the_barrier = new Barrier();
    m_group = new ThreadGroup("V5JarClassLoaderGroup");
    for ( int i = 0 ; i < NB_WORKERS ; i++ ) {
      Thread thread = new JarClassLoaderWorkerThread(this, m_group, "V5JarClassLoader-"+Integer.toString(i+1), the_barrier);
      thread.start();
    }
    return the_barrier;
  }

  /*
   * append jar name to threading queue
   */
  private final  void append_to_queue(String jarfile){
    synchronized(this.queue){
      this.queue.addElement(jarfile);
      this.queue.notify();
    }
  }

  /*
   * returns null if we should no longer work
   */
  protected final  String remove_from_queue(){

    synchronized(this.queue){

      String jarfile = null;
      int queue_size = this.queue.size();

      if ( ( queue_size == 0 ) && ( true == this.main_thread_done ) ) {
	this.workers_should_shutdown = true;
	return null;
      }

      try {
	while ( ( queue_size == 0 ) && ( !this.main_thread_done ) ){
	  this.queue.wait();
	  queue_size = this.queue.size();
	}
      }
      catch (InterruptedException ie){
      }

      if ( queue_size > 0 ) {
	try {
	  jarfile = (String)this.queue.firstElement();
	  this.queue.removeElementAt(0);
	}
	catch (ArrayIndexOutOfBoundsException aoobe){
	  System.exit(1);

	}

	return jarfile;
      }
    }
    return null;
  }


  /*
   **********************************************************************
   ************* END ASYNCHRONOUS THREADPOOL SCANNING OF JARS ***********
   **********************************************************************
   */
 
  public static final class StringHolder
  {
    public String s;
  }


  public final static void print_date()
  {
    Calendar gc = Calendar.getInstance();
    System.out.print("PERF:");
    System.out.print(gc.get(Calendar.HOUR_OF_DAY));
    System.out.print(":");
    System.out.print(gc.get(Calendar.MINUTE));
    System.out.print(":");
    System.out.print(gc.get(Calendar.SECOND));
    System.out.print(":");
    System.out.println(gc.get(Calendar.MILLISECOND));
  }

  public final boolean diff(V5JarClassLoader oldCL, String[] excl) {
    return diff(oldCL,excl,true);
  }


  public final boolean diff(V5JarClassLoader oldCL, String[] excl, boolean crossCheck)
  {
    if ( this.classpath.length != oldCL.classpath.length )
    {
	return false;
    }
    for(int i=0;i<this.classpath.length;i++)
    {
      if (!this.classpath[i].equals(oldCL.classpath[i]))
      {
        return false;
      }
    }


    if ( this.classList.size() != oldCL.classList.size() )
    {
      return false;
    }

    for ( Enumeration e = this.classList.keys() ; e.hasMoreElements() ; )
    {
      Object k = e.nextElement();
      Object c = this.classList.get(k);

      boolean excluded = false;
      // excluded names are not compared
      String name =  ((KeyString)k).getDataAsString();

      for ( int i=0; i<excl.length; i++ ) {
	if ( excl[i].equals( name ) ) {
	  excluded = true;
	}
      }

      if (!excluded)
      {
        if (!c.equals(oldCL.classList.get(k)))
        {
          return false;
        }
      }
      
    }
    if (crossCheck)
    {
      return oldCL.diff(this,excl,false);
    }


    return true;
  }


  public final Thread initialize()
  {
      if (this.initDone)
      {
	  return null;
      }
      this.initDone = true;
      
      String[] directoriesToScan = getClasspath();
      V5ExcludedJarInfo infoExcludedJars = V5ExcludedJarInfo.getExcludedJars(directoriesToScan);
      Hashtable loadedJars = new Hashtable();

      V5JarClassLoader.build_loaded_table(loadedJars, fileSep);

      Thread thread = this.loadIndex(directoriesToScan, fileSep, infoExcludedJars.path, infoExcludedJars.jars, loadedJars, new V5JarClassLoader.JarAndExclFileFilter());

      if ( this.jarStats != null )
	  this.addJarsToStats();

      return thread;
  }


  /*
   * Gives each jar of the class list once to the statistics, with the
   * size of each of its entries.
   */
  private final void addJarsToStats()
  {
    Hashtable done = new Hashtable();
    for ( Enumeration e = this.classList.elements() ; e.hasMoreElements() ; ) {
      Object jar = e.nextElement();
      if ( !(jar instanceof String) || done.put(jar, V5JarClassLoader.placeholder) != null )
	continue;
      try {
	Hashtable entries = new Hashtable();
	ZipFile zf = new ZipFile((String)jar);
	for ( Enumeration z = zf.entries() ; z.hasMoreElements() ; ) {
	  ZipEntry ze = (ZipEntry)z.nextElement();
	  if ( !ze.isDirectory() )
	    entries.put(ze.getName(), new Integer((int)ze.getSize()));
	}
	zf.close();
	this.jarStats.addJar((String)jar, entries);
      }
      catch (IOException ioe) {
	ioe.printStackTrace();
      }
    }
  }






  private static final class JarClassLoaderWorkerThread extends Thread
  {

    private Hashtable classes;
    private Barrier barrier;
    private final V5JarClassLoader loader;

    public JarClassLoaderWorkerThread(V5JarClassLoader cl, ThreadGroup parent, String name, Barrier the_barrier)
    {
      super(parent, name);
      loader = cl;
      this.classes = new Hashtable();
      this.barrier = the_barrier;
      this.barrier.raise();
    }

    public final void run()
    {
      for ( ; false == this.loader.workers_should_shutdown ; )
      {
	String jarfile = loader.remove_from_queue();
	if ( jarfile == null ){
	  continue;
	}
	extract(jarfile);
      }

      /*
       * Merge the collected entries into the loader's class list
       */
      int missed = 0;
      synchronized(this.classes){
	Enumeration keys = this.classes.keys();
	synchronized (this.loader.classList) {
	  for ( ; keys.hasMoreElements() ; ) {

	    Object name = keys.nextElement();
	    Object val = this.classes.get(name);
	    if ( val == null )
	      missed++;
	    else
	    {
	      this.loader.classList.put(new KeyString(
		    (String)name),
		  val);
	    }
	  }
	}
      }
      // we're out
      this.barrier.lower();
    }


    private final void extract(String jarfile)
    {
      try {
	ZipFile zf = new ZipFile(jarfile);

	// let's get a list of all the entries in this file.
	Enumeration entries = zf.entries();
	while (entries.hasMoreElements()) { // zipentries
	  ZipEntry zipEntry = (ZipEntry)entries.nextElement();
	  // let's ignore directories
	  if (!zipEntry.isDirectory()) {
	    // add current entry to map of classes
	    String cname = zipEntry.getName();
	    if ( V5JarClassLoader.deepDebug )
	      System.out.println(jarfile+" -> "+cname);
	    synchronized(this.classes){
	      if ( !this.classes.containsKey(cname) ){
		this.classes.put(cname, jarfile);
	      }
	    }
	  }
	} // zipentries
	zf.close();
      }
      catch (Exception e) {
	System.out.println(jarfile+"->"+e.toString());
	e.printStackTrace();
	return;
      }
    }
  }

  /*
   * Counts the running workers; stop_workers waits until all of them are done.
   */
  private final class Barrier {
    private int count;

    public Barrier() {
      this.count = 0;
    }

    public synchronized void raise(){
      this.count++;
    }

    public synchronized void lower(){
      this.count--;
      if ( this.count == 0 )
	this.notify();
    }

    public final void stop_workers(){
      if ( ! V5JarClassLoader.threaded )
	return;

      V5JarClassLoader.this.main_thread_done = true;

      synchronized(this){
	Thread[] threads = new Thread[V5JarClassLoader.this.m_group.activeCount()];
	V5JarClassLoader.this.m_group.enumerate( threads );
	synchronized(V5JarClassLoader.this.queue){
	  V5JarClassLoader.this.queue.notifyAll();
	}
	try {

	  while ( this.count > 0 )
	    this.wait();
	}
	catch (InterruptedException ie)
	{
	}
      }
      int size = V5JarClassLoader.this.m_group.activeCount();
      Thread[] threads = new Thread[size];
      V5JarClassLoader.this.m_group.enumerate( threads );
      for ( int p = 0 ; p < threads.length ; p++ ){
	try {
	  Thread thread;
	  if ((thread = threads[p])!=null)
	  {
          thread.join();
	  }
	}
	catch(InterruptedException ie){
          ie.printStackTrace();
	}
      }
      V5JarClassLoader.this.workers_should_shutdown = false;
    }
  }


  public static final  class ThreadHolder {
    public Thread val;
    public ThreadHolder(){
      this.val = null;
    }
  }


  public static final void build_loaded_table(Hashtable loaded,
                                                String delimiter
					   ){
    build_loaded_table(loaded, getLoadedJars(), delimiter);
  }


  private final static void build_loaded_table(Hashtable loaded,
      String[] jars, String delimiter){
    for(int i=0;i< jars.length; i++){
      loaded.put(jars[i].substring(jars[i].lastIndexOf(delimiter) + 1),
                 V5JarClassLoader.placeholder);
    }
  }

  public static final String[] getLoadedJars(){
    String str = System.getProperty("java.class.path");
    StringTokenizer st = new StringTokenizer(str, V5JarClassLoader.pathSep);
    Vector v = new Vector();

    while (st.hasMoreTokens()) {
      String entry = st.nextToken();
      if (entry.endsWith(".jar"))
        v.addElement(entry);
    }
    String[] temp = new String[v.size()];
    v.copyInto(temp);
    return temp;
  }


  public final Thread loadIndex(String[] classpath,
				String delimiter,
				String[] exclfiles,
				Vector excludedJars,
				Hashtable loaded,
				FilenameFilter fnf)
  {

      
    if (V5JarClassLoader.debug) {
      print_date();
    }
    
    // jar name -> jar path
    Hashtable indexEntries = new Hashtable( 10000 , 0.25f );
    
    File indexFile = this.indexPropertyDefined() ? new File(this.getIndexFile()) : null;
    
    if ( indexFile == null ) {
      // no index file named: the jars are scanned on every start
    } else if ( !indexFile.exists() ) {
      V5JarClassLoader.format(System.out, V5JarClassLoader.nls_strings.noIndexMsg);
    } else {      
      if ( !indexFile.isFile() ) {
	V5JarClassLoader.format(System.out,
				V5JarClassLoader.nls_strings.notFileMsg,
				new Object[] {getIndexFile()});
      }

      Hashtable savedLoaded = (Hashtable) loaded.clone();

      RecentJars recentJarsDetected = new RecentJars(indexFile);
      boolean validateSuccess = this.validateIndexTS(classpath,
						  exclfiles,
						  excludedJars,
						  loaded,
						  indexEntries,
						  fnf,
						  indexFile,
						  true,
						  recentJarsDetected);
      boolean doRestore = false;
      if ( validateSuccess || recentJarsDetected.size() > 0 ) {	
	ThreadHolder holder = new ThreadHolder();
	if ( reloadIndex(classpath,
			 delimiter,
			 indexFile,
			 loaded,
			 exclfiles,
			 excludedJars,
			 recentJarsDetected,
			 holder,
			 indexEntries)
		  )
	{
	  return holder.val;
	}
	doRestore = true;
      }
	    
      V5JarClassLoader.format(System.out,V5JarClassLoader.nls_strings.invalidIndexMsg);
      
      if ( doRestore ) {
	loaded = savedLoaded;
	build_loaded_table(loaded, delimiter);
	indexEntries = new Hashtable( 10000 , 0.25f );
      }
      reset();
    }
    // full scan of the jars, then the index is rebuilt in the background
    
    Barrier barrier = start_workers();	// if not threaded, returns null.
    this.validateIndexTS(classpath,
			 exclfiles,
			 excludedJars,						
			 loaded,
			 indexEntries,
			 fnf,
			 indexFile,
			 false,
			 null);
    
    if ( barrier != null )
      barrier.stop_workers();
    
    Thread thread = !this.indexPropertyDefined() ? null : rebuildIndexInSeparateThread(classpath,
						 delimiter,
						 exclfiles,
						 excludedJars,
						 loaded,
						 indexEntries);
    if ( debug ) {
      print_date();
    }
    
    return thread;
  }
}
