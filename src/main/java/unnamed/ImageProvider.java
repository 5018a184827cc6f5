package unnamed;

/**
 * Supplies an element collection along with a mode and an optional info list.
 */
public interface ImageProvider {
    void prepare();

    ElementCollection getImage();

    int getMode();

    ObjectList getInfo();
}
