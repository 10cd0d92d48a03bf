package com.lanvebex.v5jsystem.v5jsyloader;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Utility class used to get the list of candidate items in scan directories,
 * using the caller's filter for search.
 * For instance, it can get the list of candidate jar files within the "scan directories".
 * To use it, define a PathScanner, and call its scan method. Its parameters are:
 * <ul>
 * <li> dirList: the list of directories to scan </li>
 * <li> filter: the filename filter used to filter the files to consider</li>
 * <li> callback: the callback to be called for each file that passed the filter test</li>
 * </ul>
 */
public final class PathScanner {
	public PathScanner() {
	}
	/**
	 *
	 *  Used as a callback to notify the scan was successful.
	 *   Called when we find a matching file.
	 */
	public static abstract class ScannerCallback {
		/**
		 * This method is called every time a file which satisfies the filter is found,
		 * or for each entry of the list which is not a directory.
		 * If you implement a ScannerCallback, you will have to implement this method.
		 * @param rootpath the directory in which the file was found
		 * @param item the name of the file
		 */
		public abstract void  found (String rootpath, String item);
	};

    /**
     * Scan 'dirList', looking in every directory for 'filter' matching files, and call 'callback' for each of them.
     * @param dirList the list of input directories to scan
     * @param filter the filter to use to filter the files which could be considered
     * @param callback the callback to be called for each found file
     */
    public void scan (String[] dirList, FilenameFilter filter, ScannerCallback callback) {
        int idir;
        for (idir = 0; idir < dirList.length; idir++) {
	    File dir = new File(dirList[idir]);
	    if (dir.exists()) {
                if (dir.isDirectory()) {
                    // list is null when the directory cannot be read; that directory is then
                    // skipped.
                    String list[] = dir.list(filter);
                    if (list != null) {
                        for (int i = 0; i < list.length; i++) {
			    callback.found (dirList[idir], list[i]);
                        }
                    }
                } else {
 		    // A path that exists but is not a directory is reported with itself as both rootpath
 		    // and item.
 		    callback.found (dirList[idir], dirList[idir]);
		}
      	    }
        }
    }

}
