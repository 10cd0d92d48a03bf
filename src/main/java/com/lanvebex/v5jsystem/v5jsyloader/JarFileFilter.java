package com.lanvebex.v5jsystem.v5jsyloader;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Selects all files that end with ".jar"
 */
public final class JarFileFilter implements FilenameFilter {

  /**
   * Matches by suffix and is case-sensitive, so ".JAR" is rejected.
   */
  public boolean accept(File dir, String name)
  { return name.endsWith(".jar");
  }

}
