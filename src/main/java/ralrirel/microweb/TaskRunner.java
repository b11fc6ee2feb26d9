package ralrirel.microweb;

import java.util.Vector;

/**
 * A conveniance class for running a queue of subtasks in the background. 
 */ 
 
 class TaskRunner extends Thread{
	
	Vector queue = new Vector();
	
	public void run(){
	
		while(true){
			
			try{
				ImageItem next = null;
			
				synchronized(this){
				
					while(queue.size() == 0){
						// Timed wait; enqueue and stopLoading notify to wake the thread sooner.
						try{ wait(500); } catch(Exception e){}
					}
					
					next = (ImageItem)queue.elementAt(0);
					queue.removeElementAt(0);
				}
				
				MicroWeb.canvas.statusBar.setBusy(true);
				// Loads outside the lock so enqueue and stopLoading are not blocked while an image loads.
				next.loadImage();
				MicroWeb.canvas.statusBar.setBusy(queue.size() != 0);
			}
			catch(Throwable e){
				MicroWeb.canvas.statusBar.setBusy(queue.size() != 0);
			}
		}
	}
	
	public synchronized void enqueue(ImageItem next){
	
		queue.addElement(next);
		next.cancelled = false;
		notify();
	}
	
	public void stopLoading(){
	
		synchronized(this){
		
			// Only queued items are cancelled. An image already being loaded is not in the queue.
			for(int i = queue.size() - 1; i >= 0; i--)
				((ImageItem)queue.elementAt(i)).cancel();
			
			queue.removeAllElements();
			notify();
		}
			
		MicroWeb.canvas.statusBar.setBusy(false);
	}
}
