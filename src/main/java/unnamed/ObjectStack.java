/*
 * Vector-based LIFO stack that pushes and pops at the end of the vector.
 */
package unnamed;

import java.util.Vector;

public final class ObjectStack extends Vector {
   public final Object push(Object item) {
      this.addElement(item);
      return item;
   }

   /**
    * peek gives null on an empty stack, but pop then calls removeElementAt(-1), which throws, so
    * callers check empty first.
    */
   public final synchronized Object pop() {
      int size = this.size();
      Object top = this.peek();
      this.removeElementAt(size - 1);
      return top;
   }

   public final synchronized Object peek() {
      int size;
      return (size = this.size()) == 0 ? null : this.elementAt(size - 1);
   }

   public final boolean empty() {
      if (this.size() == 0) {
         return true;
      } else {
         return false;
      }
   }
}
