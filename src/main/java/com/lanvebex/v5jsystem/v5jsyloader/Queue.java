/*
 * Runs a FIFO queue of string items served by worker threads that the constructor creates and
 * starts in a new thread group. A producer adds items with append_to_queue. Each worker's run loop
 * takes items with remove_from_queue and passes them to thread_local_phase. remove_from_queue sets
 * workers_should_shutdown once the queue is empty and main_thread_done is set. Every worker then
 * runs worker_shutdown_phase and calls lower(), pairing the raise() made in its constructor.
 */
package com.lanvebex.v5jsystem.v5jsyloader;

import java.util.Vector;

// abstract work queue served by a pool of worker threads
public abstract class Queue extends Barrier
{

    ////////////////////////////////////////////////////////////////////////////////
    public static abstract class Worker extends Thread
        {
            // abstract 
            public  abstract void thread_local_phase     (Object ob);
            /**
             * Called from run's finally block, so it also runs when thread_local_phase throws.
             */
            public  abstract void worker_shutdown_phase  ();

            protected Queue owner;
 
            public Worker  (Queue owner, ThreadGroup  group, String name)
		    {
                    super (group, name);
                    this.owner 					= owner;
                    // Raised in the constructor, before the thread starts, and matched by lower()
                    // when run ends.
                    owner.raise();
            } // Worker

            final public void run ()
		    {
               
                try {
                while (false == owner.workers_should_shutdown) {

                    // A null item means no work arrived, so the loop only rechecks the shutdown
                    // flag.
                    String item = owner.remove_from_queue();
			        if (item == null) {
				        continue;
			        }
			
                    thread_local_phase(item);
                    
                } // while not done		

                } finally {
                worker_shutdown_phase();
			    owner.lower();
                }
                
            }// run
 
        }  // Worker

    ////////////////////////////////////////////////////////////////////////////////
    public static abstract class WorkerFactory
        {
            public abstract Worker makeWorker(Queue owner, ThreadGroup  group, String name);

        } // workerFactory
    ////////////////////////////////////////////////////////////////////////////////


    private Vector				queue					= new Vector();

    /**
     * Any Object is accepted, but remove_from_queue casts to String, so only Strings may be
     * queued.
     */
    public final void append_to_queue (Object item )
    {
        synchronized (queue) {
            queue.addElement(item); 
            // Wakes one waiting worker per item added.
            queue.notify();
        }
    }
		

    
    // protected method 
    protected final  String remove_from_queue ( )
	{
        
	    synchronized (queue) { 
                    
	        String item 		= null;
	        int qSize 			= queue.size();
	        // An empty queue alone does not end the workers; main_thread_done must also be set.
	        if (0 == qSize   && true == main_thread_done) {
		        workers_should_shutdown = true;
		        return null;
            }
	        try {
                while (qSize <= 0 && false == workers_should_shutdown ) {
                  
	    		    // wait releases the queue lock so producers can append meanwhile.
	    		    queue.wait ();
		    	    qSize = queue.size();
                }
            }
	        catch (InterruptedException x) { 
					
            }
	        if (qSize > 0) {
      	            try {
			        // Taking the first element gives first-in, first-out order.
			        item = (String) queue.firstElement();
			        queue.removeElementAt(0);
                    } catch (ArrayIndexOutOfBoundsException ex) { 
			        System.exit(1);                            
				    }
			    return item;
            }
        }
        return null;
    }

    
    public  Queue (	WorkerFactory   factory, 
    			    int    		 	number_of_workers,
		    	      String  		group_name,
			      String             worker_name
		    )
    {
        int i;	  
        m_group = new ThreadGroup(group_name);
	
                    
        for (i = 0; i < number_of_workers; i ++) {
		    // create worker
            Worker wm = factory.makeWorker(this, m_group, worker_name + "-" + Integer.toString(i+1));
             wm.start();
        }

    }

} // Queue
