package unnamed;

/**
 * Adds no behaviour. Each constructor only passes its arguments to Button2.
 */
public final class TextRecord extends Button2 {
	public TextRecord(String label) {
		super(label);
	}

	public TextRecord(String label, String hint, int flags) {
		super(label, hint, flags);
	}
}
