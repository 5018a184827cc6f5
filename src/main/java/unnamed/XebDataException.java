/*
 * Checked exception with an optional message, so callers must catch or declare it.
 */
package unnamed;

public final class XebDataException extends Exception {
    public XebDataException() {
    }

    public XebDataException(String message) {
        super(message);
    }
}
