package com.lanvebex.v5jsystem.v5jsyloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Vector;

/**
 * Utility class for jar files exclusion: it contains the combined list of exclusions
 * read from the exclude files found in the scan directories.
 * The static method to use is 'getExcludedJars' (scan directories for exclusions, parse them, and
 * fills all the data)
 * <p>
 * Its members are:
 * <p>
 * <p> V5ExcludedJarInfo.path the list of exclude files (with full path)
 * <p> V5ExcludedJarInfo.jars the list of excluded jar names (one per line of the exclude files)
 */
public final class V5ExcludedJarInfo {
	/**
	 * Full paths of the exclude files actually read, in scan order.
	 */
	public String[] path;
	/**
	 * One trimmed entry per line, in file order. Blank lines become empty strings, and duplicates
	 * are kept.
	 */
	public Vector jars;

	public V5ExcludedJarInfo (String[] p, Vector v) {
		this.path = p;
		this.jars = v;
	}

	public static final V5ExcludedJarInfo getExcludedJars (String[] dir_list) {

         Vector vjar = new Vector (10);
         int i;
         String infile = null;
	 String separator = System.getProperty("file.separator");
         FileReader rfr;
         LineNumberReader lr;
// 	 processed holds the naked names of the exclude files already read
	 Vector processed = new Vector (3);

// 	 v_path will gather in sequence the full paths of the exclude files
	 Vector v_path = new Vector (10);
	 for (int iter = 0; iter < dir_list.length; iter ++) {
	     File fscan = new File(dir_list[iter]);
	     if (fscan.isDirectory()) {
		 String exclude_list[] = fscan.list(new ExcludeFileFilter());
		 if (exclude_list != null) {
		     for (i = 0; i < exclude_list.length; i++) {
			 try {
			     boolean is_exploitable = true;
			     // An exclude file whose name was already read in an earlier directory is skipped,
			     // so the first directory wins.
			     if (processed.contains(exclude_list[i])) 
				 is_exploitable = false;
			     if (is_exploitable) {
				 infile = new StringBuffer().append(dir_list[iter]).append(separator).append(exclude_list[i]).toString();
				 File fexcl = new File (infile);
				 if (fexcl.exists()) {
				     rfr = new FileReader (infile);
				     v_path.addElement(infile);
				     lr = new LineNumberReader (rfr);
				     String ln = lr.readLine();
				     while (ln != null) {
					 vjar.addElement(ln.trim());
					 ln = lr.readLine();
				     }
				     // The reader is not closed if readLine throws; that error is printed and the
				     // next file is tried.
				     lr.close();
				     // Marked only after a full read, so a file that failed to read can still be
				     // read from a later directory.
				     processed.addElement(exclude_list[i]);
				 }
			     }
			 }
			 catch (FileNotFoundException  e) {
			     e.printStackTrace();
			 }
			 catch (IOException e) {
			     e.printStackTrace();
			 }
		     }
		 }
	     }
	 }

	 String[] path = new String [v_path.size()];
	 for (i = 0; i < path.length; i++) {
	     path[i] = (String) v_path.elementAt (i);
	     if (V5JarClassLoader.debug)
		 System.out.println ("excluded:" + path[i] + "=" + new File(path[i]).getAbsolutePath());
	 }
	 return new V5ExcludedJarInfo (path, vjar);
    }
}
