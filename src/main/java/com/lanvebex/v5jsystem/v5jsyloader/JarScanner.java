/*
 * Builds a table that maps each jar entry name to the full path of the jar that holds it. It scans
 * the default scan directories for jar files, skipping excluded jars and duplicate jar names, and
 * queues each jar path to a pool of worker threads. Each worker reads its jars' entries into its
 * own table and merges that table into the shared classList when it shuts down. Call scan() first,
 * which queues every jar and then stops the workers. Then call extractClassList() once to take the
 * result.
 */
package com.lanvebex.v5jsystem.v5jsyloader;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

//
// JarScanner
// scan jars instead of directory 
public class JarScanner extends  Queue
{
	/**
	 * Pool size that V5JarIndexBuilder passes to this constructor.
	 */
	public static final int NumberOfWorkers = 6;
    /**
     * Shared result, keyed by KeyString with the jar path as value; the low 0.25 load factor with
     * capacity 10000 lets about 2500 entries in before the first rehash.
     */
    protected Hashtable classList			= new Hashtable(10000, 0.25f);

	public static class JarScanWorker extends Queue.Worker
	{
		
		/**
		 * Per-worker table from entry name to jar path, filled without touching classList so
		 * workers contend only at shutdown.
		 */
		protected	Hashtable classes					= new Hashtable();

		public JarScanWorker (Queue owner, ThreadGroup  group, String name)
		{
			super(owner, group, name);
			
		}

		/**
		 * Receives one full jar path from the queue; a jar that fails to open or read is printed
		 * and skipped, and the worker goes on with the next item.
		 */
		public void thread_local_phase(Object o) 
		{
			try {
            
				String jarname = (String) o;
				ZipFile zf = new ZipFile(jarname);
				Enumeration e = zf.entries();
				
				while (e.hasMoreElements()) 
				{
					ZipEntry entry = (ZipEntry) e.nextElement();
					// Only directory entries are dropped, so resources are recorded along with
					// class files.
					if (entry.isDirectory())
						continue;
					String classname = entry.getName();
					synchronized (classes) {
						// Within one worker the first jar containing a name wins; across workers
						// the merge into classList lets whichever worker merges last overwrite.
						if (classes.containsKey(classname) == false) {
							classes.put(classname, jarname);
						}
					}
				}
				zf.close();
			} catch (ZipException ex) {
                        System.out.println(ex.toString());
                        ex.printStackTrace();
			} catch (Exception ex) {
                        System.out.println(ex.toString());
                        ex.printStackTrace();
        }
			
		} // thread_local_phase 
        
	        /**
	         * Locks its own table and then classList, always in that order, so concurrent merges
	         * from several workers serialize on classList.
	         */
	        public void worker_shutdown_phase() 
	        {
	        	
	        	int missed = 0;
	        	synchronized (classes) {
					
					Enumeration ec = classes.keys();
					// The cast requires that the owning queue is a JarScanner.
					Hashtable CL = ((JarScanner) owner).classList;
					
					synchronized (CL) {
						
						while (ec.hasMoreElements()) 
						{
								Object key 	= ec.nextElement();
								Object val	= classes.get(key);
								
								if (val == null) {
									missed ++;
									continue;
								}
								else
									CL.put (new KeyString((String) key), val);	
								
								
						}
					}
				}
				
				return;
	        				
	        } // worker_shutdown_phase
					
        
	        
	}// JarScanWorker
    	
	// Scan callbacks class
    private final class Callback extends PathScanner.ScannerCallback
    {
    
    	private final String separator = System.getProperty("file.separator");
    	/**
    	 * Keyed by bare jar name, so a same-named jar in a later scan directory is ignored.
    	 */
    	private Hashtable	loadedJars;
    	private V5ExcludedJarInfo excludedJars;
    	
    	public Callback (	Hashtable loadedJars, 
    						V5ExcludedJarInfo ej)
		{
			super();
			this.loadedJars = loadedJars;
			this.excludedJars= ej;
		}

	    public void found(String path, String name)  {
			
			// Skip jars already queued or excluded

			if ((	loadedJars.containsKey(name) || 
					excludedJars.jars.contains(name))
			) {
				return;
			}

	 		// For example, path "/opt/lib" and name "a.jar" give "/opt/lib/a.jar" where the
	 		// separator is "/".
	 		String fullname = new StringBuffer().append(path).append(separator).append(name).toString();
			// add to list 
			loadedJars.put(name,fullname );
			// Recording the name before queueing keeps a second directory from queueing the same
			// jar name again.
			append_to_queue(fullname);
	    	
	    }

    }
    	
    // public class methods
    public void scan() 
	{
    
    	Hashtable loadedJars 			= new Hashtable();
    	String[] dir_list     			= V5JarClassLoader.getDefaultScanDirs();
    	V5ExcludedJarInfo excludedJars  = V5ExcludedJarInfo.getExcludedJars(dir_list);
    	
    	scan(dir_list, new Callback(loadedJars,excludedJars));
    	// Called only after the directory walk, so every jar is queued before the workers are told
    	// to finish.
    	stop_workers();
	}
    
    // private method

	private void scan (String[] dirs, PathScanner.ScannerCallback callback) {
        	PathScanner ps = new PathScanner();
        	ps.scan (dirs, new JarFileFilter(), callback);
    }
    
    public final Hashtable extractClassList ()
    {
        Hashtable cl = classList;
        // Hands ownership to the caller; a second call returns null.
        classList = null;
        return cl;
    }

    // class public constructor

	public JarScanner (WorkerFactory factory,
			  			int    		 number_of_workers,
			  			String  	 group_name,
			  			String       worker_name)
	{

		super(factory, number_of_workers, group_name, worker_name );
       
    }

} // JarScanner
