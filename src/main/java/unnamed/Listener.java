package unnamed;

/**
 * Callback invoked with a TextRecord.
 */
public interface Listener {
    void handle(TextRecord record);
}
