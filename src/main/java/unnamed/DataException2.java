package unnamed;

/**
 * Checked exception that can optionally carry a message.
 */
public final class DataException2 extends Exception {
    public DataException2() {
    }

    public DataException2(String message) {
        super(message);
    }
}
