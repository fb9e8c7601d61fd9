/*
 * Min-priority queue of PathStep items keyed by a double, backed by PriorityQueue with each item's
 * handle kept in its heapEntry so it can be removed or rekeyed in place. A null heapEntry marks an
 * item as not queued; poll(), remove() and clear() reset it.
 */
package y.layout.router.polyline;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * A priority queue of path steps ordered by key.
 */
class EventQueue2 {
   private static final double EPSILON = 1.0E-6;
   private static final int CAPACITY = 4096;
   private PriorityQueue queue = new PriorityQueue(CAPACITY, new Comparator() {

      public int compare(Object obj1, Object obj2) {
         Event2 a = (Event2)obj1;
         Event2 b = (Event2)obj2;
         // Keys closer than EPSILON count as equal and are broken by sequence number, with the
         // arguments swapped so the tie order runs opposite to the key order.
         if (Math.abs(a.key - b.key) < EPSILON) {
            // equal keys are ordered by insertion sequence
            return app.cursor.ArraySorter2.compare(b.sequence, a.sequence);
         } else {
            return app.cursor.ArraySorter2.compare(a.key, b.key);
         }
      }
   });

   /**
    * enqueue() and update() each take a fresh number, so a rekeyed item ties like a newly added
    * one.
    */
   private int counter;

   public EventQueue2() {
   }

   public void enqueue(PathStep item, double key) {
      item.heapEntry = queue.insert(new Event2(key, counter++), item);
   }

   public boolean isEmpty() {
      return queue.isEmpty();
   }

   public boolean isQueued(PathStep item) {
      return item.heapEntry != null;
   }

   public void remove(PathStep item) {
      this.queue.remove(item.heapEntry);
      item.heapEntry = null;
   }

   /**
    * The queue must be non-empty.
    */
   public PathStep poll() {
      PriorityQueue.HeapEntry entry = queue.peek();
      queue.remove(entry);
      PathStep result = (PathStep)entry.value;
      result.heapEntry = null;
      return result;
   }

   public PathStep peek() {
      return (PathStep)queue.peek().value;
   }

   public void update(PathStep item, double key) {
      queue.updateKey(item.heapEntry, new Event2(key, counter++));
   }

   public void clear() {

      final boolean abortRequested = RouterBase.abortRequested;

      List items = getElements();
      for (Iterator it = items.iterator(); it.hasNext();) {
         final PathStep item = (PathStep)it.next();

         item.heapEntry = null;
         item.setInQueue(false);

         if (abortRequested) {
            return;
         }

         if (abortRequested) {
            break;
         }

      }
      queue.clear();
   }

   /**
    * Valid only for queued items, since heapEntry is null otherwise.
    */
   public double getKey(PathStep item) {
      return ((Event2)item.heapEntry.key).key;
   }

   public void reset() {
      clear();
   }

   public List getElements() {
      return queue.toList();
   }

   private static class Event2 {

      double key;
      int sequence;

      private Event2(double key, int sequence) {
         this.key = key;
         this.sequence = sequence;
      }
   }
}
