package unnamed;

/**
 * Adds no behaviour. Each constructor only passes its arguments to MenuItem.
 */
public final class TextRecord extends MenuItem {
	public TextRecord(String label) {
		super(label);
	}

	public TextRecord(String label, String hint, int flags) {
		super(label, hint, flags);
	}
}
