/*
 * Records one class or resource entry of a jar and adds its size to that jar's totals on creation.
 */
package com.lanvebex.v5jsystem.v5jsyloader;

class DataInfo
{
  String name;
  int size;
  int type;
  boolean used;
  JarInfo jarInfo;
  
  public static int CLASS    = 0;
  public static int RESOURCE = 1;
   
  public DataInfo(String str, int s, int t, JarInfo p)
  {
    name = str;
    size = s;
    type = t;
    used = false;
    jarInfo = p;
    jarInfo.addData(this);
  }
  
  public void setIsUsed(boolean v5jsyPreloadLog)
  {
  	// Later calls return here, so the JarInfo counts each entry as used only once.
  	if(used) return;
  	used = true;
  	jarInfo.setDataIsUsed(this, v5jsyPreloadLog);
  }

}
