package unnamed;

/**
 * Thrown by RmsStorage when a record store cannot be read or written.
 */
public final class StorageException extends Exception {
    public StorageException() {
    }

    public StorageException(String message) {
        super(message);
    }
}
