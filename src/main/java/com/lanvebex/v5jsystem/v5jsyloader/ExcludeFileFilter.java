/*
 * Accepts files whose names end with excludedJars.txt, and also those ending with
 * excludedserverJars.txt when the RunningInServerEnvironment system property is true.
 */
package com.lanvebex.v5jsystem.v5jsyloader;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Selects all files that are excluded jar lists
 */
public final class ExcludeFileFilter implements FilenameFilter
{
  /**
   * Read once when the class loads, so later changes to the property have no effect.
   */
  private static final boolean server = Boolean.getBoolean("RunningInServerEnvironment");
  
  public boolean accept(File dir, String name)
  {
    if( name.endsWith( "excludedJars.txt" ) || ( server && name.endsWith( "excludedserverJars.txt" ) ) )
      return( true );
    else return( false );
  }
}
