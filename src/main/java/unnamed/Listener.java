package unnamed;

/**
 * Callback invoked with a MenuCommand.
 */
public interface Listener {
    void handle(MenuCommand command);
}
