/*
 * Blocking FIFO queue: enqueue appends and wakes waiting threads, while dequeue blocks until an
 * item exists and removes the front one, all under the queue's own monitor.
 */
package wyvern.common.util;

import java.util.Vector;

public class VectorQueue {
  Vector items_ = new Vector();
    
  public synchronized void enqueue(Object obj) {
    items_.addElement(obj);
    notifyAll();
  }

  public synchronized Object dequeue() {
    while (isEmpty()) {
      // Interrupts are ignored and the wait resumes.
      try { wait(); }
      catch (InterruptedException ix) { }
    }
    Object obj = items_.elementAt(0);
    items_.removeElementAt(0);
    return obj;
  }

  public synchronized boolean isEmpty() {
    return items_.isEmpty();
  }

  public synchronized int size() {
    return items_.size();
  }
  
  public Vector getItems() { return items_; }
  
  public synchronized boolean remove(Object obj) { 
    return items_.removeElement(obj);
  }
}
