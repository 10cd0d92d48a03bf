/*
 * Rebuilds the jar index on a separate thread named IndexUpdateThread. The constructor snapshots
 * the class table under its lock and keeps the other arguments as given; run passes them all to
 * V5JarClassLoader.rebuildIndex.
 */
package com.lanvebex.v5jsystem.v5jsyloader;

import java.util.Hashtable;
import java.util.Vector;

final class V5JarIndexUpdate extends Thread 
{
    //
    // public class method
    //
	
	
    public V5JarIndexUpdate (
						  Hashtable m_classList,
						  String[]  m_classpath,
						  String    m_fileSep,
						  String[ ] m_exclusionPath,
						  Vector    m_excludedJars,
						  Hashtable m_loadedJars,
						  Hashtable m_mapJars,
						  String _IndexPath,
						  String[] _ScanDirs
    )
    {
        super("IndexUpdateThread");

	// cloning list to avoid concurrency
	synchronized (m_classList) {
	    // Hashtable.clone is shallow: the snapshot's keys and values are shared, but later puts or
	    // removes on the caller's table do not reach it.
	    this.classList = (Hashtable) m_classList.clone();
	}
        this.classpath      = m_classpath;   
        this.fileSep        = m_fileSep;    
        this.exclusionPath  = m_exclusionPath;  
        this.excludedJars   = m_excludedJars;   
        // These tables are stored by reference, so the rebuild sees whatever the caller does to
        // them meanwhile.
        this.loadedJars     = m_loadedJars;
        this.mapJars        = m_mapJars;
        this._IndexPath     = _IndexPath;
        this._ScanDirs      = _ScanDirs;
	
    }
     
    //
    // private member
    //

    private Hashtable 	classList;
    private String[]  	classpath;
    private String    	fileSep;
    private String[ ] 	exclusionPath;
    private Vector    	excludedJars;
    private Hashtable 	loadedJars;
    private  Hashtable 	mapJars;
    final private String _IndexPath;
    final private String[] _ScanDirs;

    //
    // final public method 
    //
    public final void run ()
    {
 		
        V5JarClassLoader.rebuildIndex(classList, classpath,  
								  fileSep,  
								  exclusionPath,
								  excludedJars ,
								  loadedJars ,  
								  mapJars , 
                                  _IndexPath, 
                                  _ScanDirs
		);
	
    }   
} // V5JarIndexUpdate
