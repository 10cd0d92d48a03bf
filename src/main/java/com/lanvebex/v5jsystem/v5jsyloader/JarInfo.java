/*
 * Keeps per-jar counts and byte sizes of classes and resources, for all entries and for used ones.
 * DataInfo calls addData() when an entry is created and setDataIsUsed() on its first use. Any type
 * other than CLASS counts as a resource.
 */
package com.lanvebex.v5jsystem.v5jsyloader;

class JarInfo
{
  String name;
  int nbClasses;
  int sizeClasses;
  int nbUsedClasses;
  int sizeUsedClasses;
  int nbResources;
  int sizeResources;
  int nbUsedResources;
  int sizeUsedResources;
  
  public JarInfo(String n)
  {
    name = n;
  }
  
  public void addData(DataInfo d) 
  { 
  	if (d.type==DataInfo.CLASS) 
  		{
  			nbClasses++;
  			sizeClasses+=d.size;
  		}
  	else  	
  		{ 
  			nbResources++;
  			sizeResources+=d.size;
  		}
  }  
  
  public void setDataIsUsed(DataInfo d, boolean v5jsyPreloadLog) 
  { 
  	if (d.type==DataInfo.CLASS) 
  		{
  			nbUsedClasses++;
  			sizeUsedClasses+=d.size;
  		}
  	else  	
  		{
  			nbUsedResources++;
  			sizeUsedResources+=d.size;  	
  		}		
		
		if(v5jsyPreloadLog)
		{
			// Each call raises the used totals by one, so their sum is one only on the jar's first
			// recorded use, and the banner prints once per jar.
			if(nbUsedClasses + nbUsedResources == 1)
			{
  			System.out.println("");
  			System.out.println("#========== JarStatistics ===========================");
  			System.out.println("# First access to [" + name + "]");
  			System.out.println("# with data [" + d.name + "]");				  		
  			System.out.println("#=====================================================");
  			System.out.println("");
  		}
  	}
  }
}
