/*
 * Adds two walks that hand out the list's HtmlNode entries one at a time. Each walk keeps its own
 * index into the shared items array and advances it inside getData while holding the list's lock.
 * hasMore reads size without locking.
 */
package unnamed;

import java.util.NoSuchElementException;

/**
 * HtmlNode列表，提供节点遍历器(nodes,nodesAfter)
 */
public final class NodeList extends ObjectList {
    // 获取所有节点
    public final Provider nodes() {
        return new Provider() {
            public int index;

            {
                index = 0;
            }

            // 获取是否有节点
            public final boolean hasMore() {
                return index < size;
            }

            // 获取节点
            public final HtmlNode getData() {
                synchronized (NodeList.this) {
                    if (index < size) {
                        // The index moves past the entry before the type check, so an entry that
                        // is not an HtmlNode is consumed and reported with NoSuchElementException.
                        Object object = items[index++];
                        if (object instanceof HtmlNode) {
                            return (HtmlNode) object;
                        } else {
                            throw new NoSuchElementException("Node Enumeration Erro");
                        }
                    } else {
                        throw new NoSuchElementException("Node Enumeration Erro");
                    }
                }
            }
        };
    }

    // 获取在某个节点之后的节点
    public final Provider nodesAfter(final HtmlNode parent) {
        return new Provider() {
            // 起始节点的下一个索引；找不到起始节点时为size+1
            public int index;
            private final HtmlNode start;

            {
                start = parent;
                // Example: start at index 2 in a five-item list gives index 3, so getData returns
                // items 3 and 4; the start node itself is never returned.
                int startItemIndex = indexOf(start);
                if (startItemIndex < 0) {
                    startItemIndex = size;
                }
                // (startItemIndex, size)的节点列表
                index = startItemIndex + 1;
            }

            public final boolean hasMore() {
                return index < size;
            }

            public final HtmlNode getData() {
                synchronized (NodeList.this) {
                    if (index < size) {
                        Object object = items[index++];
                        if (object instanceof HtmlNode) {
                            return (HtmlNode) object;
                        } else {
                            throw new NoSuchElementException("Node Enumeratio Error!");
                        }
                    } else {
                        throw new NoSuchElementException("Node Enumeration Error!");
                    }
                }
            }
        };
    }
}
