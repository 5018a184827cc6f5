/*
 * Pull-style walk over DrawableItem values; hasMore and nextItem may throw any Exception.
 */
package unnamed;

/**
 * 条目迭代器
 */
public interface Cursor {
    public boolean hasMore() throws Exception;

    public DrawableItem nextItem() throws Exception;

    public int count();
}
