/*
 * Adds cursors over the list inherited from ObjectList, reading its size and backing items array
 * directly. elements walks every slot forward. elementsWithId and reverseElementsWithId first scan
 * once for the lowest and highest positions whose DrawableItem page equals an id, then walk that
 * span forward or backward. Each nextItem locks the collection while it reads a slot and advances,
 * but hasMore reads without the lock. A filtered cursor keeps the span found at creation, so later
 * additions or removals change what that span covers.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class  ElementCollection extends ObjectList
{
    public final Cursor elements()
    {
        return new Cursor()
        {
            private final ElementCollection owner;
            // Next slot to read; it starts at 0 and only increases.
            public int index;

            {
                owner = ElementCollection.this;
                index = 0;
            }

            public final boolean hasMore() throws Exception
            {
                if (index < owner.size)
                {
                    return true;
                }
                return false;
            }

            public final DrawableItem nextItem() throws Exception
            {
                synchronized (owner)
                {
                    if (index < owner.size)
                    {
                        Object obj;
                        // A slot that is not a DrawableItem ends iteration with
                        // NoSuchElementException instead of being skipped, as does reading past
                        // size.
                        if ((obj = ElementCollection.getItems(owner)[index++])
                                instanceof DrawableItem)
                        {
                            return (DrawableItem) obj;
                        }
                        else
                        {
                            throw new NoSuchElementException(
                                    "Element Enumeration Erro");
                        }
                    }
                    else
                    {
                        throw new NoSuchElementException(
                                "Element Enumeration Erro");
                    }
                }
            }

            public final int count()
            {
                // Reports one less than the number of slots read, once more than one has been
                // read. After three nextItem calls index is 3 and this returns 2; after zero or
                // one calls it returns 0.
                if (index > 1)
                {
                    return index - 1;
                }
                return 0;
            }
        };
    }

    public final Cursor elementsWithId(final int id)
    {
        return new Cursor()
        {
            public int index;
            public int last;
            private final int targetId;
            private final ElementCollection owner;

            {
                owner = ElementCollection.this;
                targetId = id;
                // Sentinels chosen so any match replaces them. If no item carries the id, index
                // stays MAX_VALUE and last MIN_VALUE, and hasMore is false from the start.
                index = Integer.MAX_VALUE;
                last = Integer.MIN_VALUE;
                // find the first and last positions of items carrying the id
                for (int i = 0; i < owner.size; i++)
                {
                    Object obj;
                    if ((obj = ElementCollection.getItemsForFilter(owner)[i]) instanceof DrawableItem)
                    {
                        DrawableItem di = (DrawableItem) obj;
                        if (targetId == di.page)
                        {
                            if (index > i)
                            {
                                index = i;
                            }
                            if (last < i)
                            {
                                last = i;
                            }
                        }
                    }
                }
            }

            public final boolean hasMore() throws Exception
            {
                // Every slot from the first to the last match is returned, including items in
                // between whose page differs. With pages 2, 3, 2 in slots 0 to 2 and id 2, all
                // three are returned. The size check stops the walk if the list shrank after the
                // scan.
                if (index <= last && index < owner.size)
                {
                    return true;
                }
                return false;
            }

            public final DrawableItem nextItem() throws Exception
            {
                synchronized (owner)
                {
                    if (index <= last && index < owner.size)
                    {
                        Object obj;
                        if ((obj = ElementCollection.getItemsForRange(owner)[index++]) instanceof DrawableItem)
                        {
                            return (DrawableItem) obj;
                        }
                        else
                        {
                            throw new NoSuchElementException(
                                    "Element Enumeration Erro");
                        }
                    }
                    else
                    {
                        throw new NoSuchElementException(
                                "Element Enumeration Erro");
                    }
                }
            }

            // Uses the same formula as the forward cursor, but index begins at the first match
            // rather than 0. With the first match at slot 5, one nextItem call leaves index 6 and
            // this returns 5.
            public final int count()
            {
                if (index > 1)
                {
                    return index - 1;
                }
                return 0;
            }
        };
    }

    public final Cursor reverseElementsWithId(final int id)
    {
        return new Cursor()
        {
            private final int targetId;
            public int index;
            public int first;
            private final ElementCollection owner;

            {
                owner = ElementCollection.this;
                targetId = id;
                // These are the mirror-image sentinels: with no match, index stays MIN_VALUE and
                // both hasMore tests fail.
                index = Integer.MIN_VALUE;
                first = Integer.MAX_VALUE;
                // find the last and first positions of items carrying the id
                for (int i = owner.size - 1; i >= 0; i--)
                {
                    Object obj;
                    if ((obj = ElementCollection.getItemsReverse(owner)[i]) instanceof DrawableItem)
                    {
                        DrawableItem di = (DrawableItem) obj;
                        if (targetId == di.page)
                        {
                            // Scanning downward, the first match seen already sets index to the
                            // highest matching slot; later matches only lower first.
                            if (i > index)
                            {
                                index = i;
                            }
                            if (i < first)
                            {
                                first = i;
                            }
                        }
                    }
                }
            }

            public final boolean hasMore() throws Exception
            {
                if (index >= first && index >= 0)
                {
                    return true;
                }
                return false;
            }

            public final DrawableItem nextItem() throws Exception
            {
                synchronized (owner)
                {
                    if (index >= first && index >= 0)
                    {
                        Object obj;
                        // Reads the current slot, then steps down, so the span comes back from the
                        // highest match to the lowest, both included.
                        if ((obj = ElementCollection.getItemsReverseRange(owner)[index--]) instanceof DrawableItem)
                        {
                            return (DrawableItem) obj;
                        }
                        else
                        {
                            throw new NoSuchElementException(
                                    "Element Enumeration Erro");
                        }
                    }
                    else
                    {
                        throw new NoSuchElementException(
                                "Element Enumeration Erro");
                    }
                }
            }

            public final int count()
            {
                // Returns index + 1 while index is below size - 1, otherwise size - 1. With 10
                // items and index 4 it returns 5; with index 9 it returns 9.
                if (index < owner.size - 1)
                {
                    return index + 1;
                }
                return owner.size - 1;
            }
        };
    }

    /**
     * All five accessors return the same backing array reference, so the cursors see the
     * collection's current contents.
     */
    public static Object[] getItems(ElementCollection o)
    {
        return o.items;
    }

    public static Object[] getItemsForFilter(ElementCollection o)
    {
        return o.items;
    }

    public static Object[] getItemsForRange(ElementCollection o)
    {
        return o.items;
    }

    public static Object[] getItemsReverse(ElementCollection o)
    {
        return o.items;
    }

    public static Object[] getItemsReverseRange(ElementCollection o)
    {
        return o.items;
    }
}
