/*
 * A growable array of distinct, non-null object references. The add and insert methods drop nulls
 * and any reference already present, found by the identity scan in indexOf, and they enlarge the
 * backing array through ensureCapacity when it is full. The removeAt method closes gaps by
 * shifting later elements left, so live elements always occupy items[0..size-1] and clear and
 * removeAt leave the freed slots null.
 */
package unnamed;

public class ObjectList {
    public Object[] items;
    public int size = 0;
    /**
     * ensureCapacity adds this percentage of the current length, so a full 10-slot array grows to
     * 15.
     */
    private int growthPercent = 50;
    public ObjectList() {
        items = new Object[10];
    }
    public ObjectList(int capacity) {
        if (capacity < 1) capacity = 1;
        items = new Object[capacity];
    }
    public final void add(Object o) {
        // Duplicates are judged by reference, so two equal but distinct objects are both stored,
        // and each add costs a linear scan.
        if (o == null || contains(o))
            return;
        if (size == items.length) {
            ensureCapacity();
        }
        items[size++] = o;
    }
    public final void insert(int index,Object o) {
        if (o == null || contains(o)) return;

        // enforce element boundaries
        if (index < 0) {
            // Clamping keeps index within 0..size, so a negative index inserts at the front and a
            // too-large one appends.
            index = 0;
        }
        if (index > size) {
            index = size;
        }

        // auto-grow
        if (size == items.length) {
            ensureCapacity();
        }

        // shift existing elements
        if (index < size) {
            // The tail moves right by one slot, for example items 1..2 move to 2..3 when size is 3
            // and index is 1, which is why growth must happen first.
            System.arraycopy(items, index,
                             items, index + 1,
                             size - index);
        }

        // set element
        items[index] = o;
        size++;
    }
    public final void clear() {
        for (int i = 0; i < size; i++) {
            items[i] = null;
        }
        size = 0;
    }
    public final boolean contains(Object o) {
        if (indexOf(o) > -1) {
            return true;
        }
        return false;
    }
    public final int indexOf(Object o) {
        if ((o == null) || (size < 1)) {
            return -1;
        }

        for (int i = 0; i < size; i++) {
            if (items[i] == o) {
                return i;
            }
        }
        return -1;
    }
    public final boolean isEmpty() {
        if (size == 0) {
            return true;
        }
        return false;
    }
    public final Object removeAt(int i) {
        if ((size < 1) || (i < 0) || ((i >= size))) {
            return null;
        }
        Object removed = items[i];
        items[i] = null;
        size--;
        // size now counts the remaining elements, so a non-last removal shifts the tail left and
        // clears the duplicated last slot.
        if (i < size) {
            System.arraycopy(items, i + 1, items, i, size - i);
            items[size] = null;
        }
        return removed;
    }
    public final Object get(int i) {
        if ((size < 1) || (i < 0) || ((i >= size))) {
            return null;
        }
       return items[i];
    }
    public final Object peekLast(){
        // On an empty list this asks for index -1, so get returns null.
        return get(size-1);
    }
    public final void set(int i, Object o) {
        if ((size < 1) || (i < 0) || ((i >= size))) return;

        // A null value removes the element instead, shifting later ones left and shrinking size.
        if (o == null) {
            removeAt(i);
        } else {
            items[i] = o;
        }
    }
    private void grow(int increment) {
        Object [] newItems = new Object[items.length + increment];
        System.arraycopy(items, 0, newItems, 0, size);
        items = newItems;
    }
    private void ensureCapacity() {
        // Integer division makes this 0 for a 1-slot array, hence the minimum of 1.
        int grow = (items.length * growthPercent)/100;
        if (grow < 1)
            grow = 1;
        grow(grow);
    }
    public final Object[] toArray(){
        Object[] copy = new Object[size];
        System.arraycopy(items, 0,copy, 0, size);
        return copy;
    }
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("ArrayList:[ ");
        buffer.append(" ]");
         return buffer.toString();
    }
}
