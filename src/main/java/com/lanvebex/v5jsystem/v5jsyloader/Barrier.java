/*
 * Tracks how many workers are running so a coordinator can stop them: raise() counts one up,
 * lower() counts one down and wakes a waiter at zero. stop_workers() interrupts every thread in
 * m_group, waits for the count to reach zero, then joins each thread.
 */
package com.lanvebex.v5jsystem.v5jsyloader;

public class Barrier
{
  protected ThreadGroup m_group;
  protected boolean main_thread_done = false;
  protected boolean workers_should_shutdown = false;
  
  private int count = 0;

  public Barrier()
  {
    // m_group must be assigned before stop_workers() runs, because that method enumerates it.
    this.m_group = null;
  }

  public synchronized void raise( )
  {
    this.count++;

  }

  public synchronized void lower( )
  {
    this.count--;
    if (this.count==0)
    {
      this.notify();
    }
  }


  public final void stop_workers()
  { main_thread_done = true;

    synchronized (this)
    { 
      // Waits only while workers are left: those that called lower() before the monitor was taken
      // sent their notify to nobody.
      Thread g[] = new Thread[this.m_group.activeCount()];
      this.m_group.enumerate(g);
      for (int i=0; i<g.length; ++i)
      { Thread t = g[i];
        if (t!=null) t.interrupt();
      }
      // An interrupt of the calling thread ends the wait and is ignored, so the joins below still
      // run.
      try { while (this.count>0) this.wait(); } catch (InterruptedException e) {}
    }

    Thread g[] = new Thread[this.m_group.activeCount()];
    this.m_group.enumerate(g);
    for (int i=0; i<g.length; ++i)
    { try { 
          Thread t = g[i];
          if (t!=null) t.join();
      } 
      catch (InterruptedException e) 
      {  
          e.printStackTrace(); 
      }
    }
     
    workers_should_shutdown = false;  
  }
}
