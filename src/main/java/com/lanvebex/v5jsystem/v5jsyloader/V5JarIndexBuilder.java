package com.lanvebex.v5jsystem.v5jsyloader;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Scans jars and reports classes which do not respect the CAA naming rules.
 *  hash is the list of jars to check, keyed by jar base name.
 */

public final class V5JarIndexBuilder extends JarScanner
{

    protected Hashtable hash ;
    
    /**
     * Returns the last token, or null when fname is empty or holds only delimiters.
     */
    private static final String basename( String fname , String delimiter) 
	{

	StringTokenizer st = new StringTokenizer(fname,delimiter);
	String current = null;
	while  (st.hasMoreTokens())  {
	    current = st.nextToken();
	}
	return current;
    }

    /**
     * Method returns the basename (file name) of a jar file.
     */
    public static final String jarbasename (String fname) 
	{
	    // Strips both '/' and '\\' separators. For example, "a/b\\x.jar" gives "x.jar".
	    return basename(basename(fname,"/"),"\\");
	    
	}

     /**
     * Method returns the name of a jar file.
     */
    public static final String jarname (String fname) 
	{
	// Text before the first dot, for example "x.jar" gives "x". Throws NoSuchElementException if
	// the name is empty or all dots.
	return (new StringTokenizer(fname,".")).nextToken();
	        
	}

    public static final class WorkerFactory extends Queue.WorkerFactory
    
    {
	public Queue.Worker makeWorker  (Queue owner, ThreadGroup  group, String name)
        {
            return new Worker ( owner, group, name);
        }
    } // WorkerFactory

 
    public static final class Worker extends JarScanWorker
    {
	    public Worker  (Queue owner, ThreadGroup  group, String name)
	    {
            super (owner , group, name);
        }

	/**
	 * Replaces the parent's merge, so this scanner never fills classList. It only prints entries
	 * of com/ds or com/lanvebex whose fourth path segment differs from the jar name,
	 * ignoring case.
	 */
	public void worker_shutdown_phase () 
	{
	
	    synchronized (classes) 
		{
		Enumeration ec = classes.keys();
		while (ec.hasMoreElements()) 
		    {
				
			Object key 			= ec.nextElement();                        
			Object jarfilename 	= classes.get(key);
			StringTokenizer  tok= new StringTokenizer(key.toString(), "/");
			String jarname 		= jarbasename( jarfilename.toString()  );
	
			// Only jars whose base name is a key in hash are checked.
			if (!((V5JarIndexBuilder)owner).hash.containsKey(jarname)
			    ) continue;
	
			if (!tok.hasMoreTokens() || !tok.nextToken().equals("com")) continue;
			if (tok.hasMoreTokens() ) {
				String vendor = tok.nextToken();
				if (!vendor.equals("ds") && !vendor.equals("lanvebex")) continue;
			} else {
				continue;
			}
			if (!tok.hasMoreTokens()) continue;
			// skip the component after the vendor, check the next one
			tok.nextToken();
			if (!tok.hasMoreTokens()) continue;
			// For "com/ds/x/Foo/A.class" this gives "Foo", which is compared against jar
			// "foo.jar".
			String check= tok.nextToken();
			if (!check.equalsIgnoreCase(jarname(jarname))) {
				System.out.println("class "+ key + " in " + jarfilename + " does not respect CAA naming rules ('"+ check + "'!='" + jarname(jarname) + "')");
		    }
		    }					
		}
	    
    }	
    
	  
	
    }

    public V5JarIndexBuilder (Hashtable vjarlist) 
        {
			// first param is specific factory 
            super(new WorkerFactory(), JarScanner.NumberOfWorkers, "V5JarIndexBuilderGroup", "V5JarIndexBuilder");
	    hash = vjarlist;
        }

}
