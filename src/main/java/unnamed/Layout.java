package unnamed;

/**
 * Lays out a page: its elements, how many pages they fill and the remote images it links, if any.
 */
public interface Layout {
    void prepare();

    ElementCollection getElements();

    int getPageCount();

    ObjectList getRemoteImages();
}
