package unnamed;

/**
 * A menu entry that runs a command. Adds no behaviour: each constructor only passes its arguments
 * to MenuItem.
 */
public final class MenuCommand extends MenuItem {
	public MenuCommand(String label) {
		super(label);
	}

	public MenuCommand(String label, String hint, int flags) {
		super(label, hint, flags);
	}
}
