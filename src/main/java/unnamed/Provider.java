/*
 * Interface with a boolean hasMore query and a getData call that returns an HtmlNode.
 */
package unnamed;

public interface Provider {
    boolean hasMore();

    HtmlNode getData();
}
