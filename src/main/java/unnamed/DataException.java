package unnamed;

/**
 * Unchecked: a codec was handed buffers too short for a block.
 */
public final class DataException extends RuntimeException {
    public DataException(String message) {
        super(message);
    }
}
