package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Text entry for an input dialog. OK writes the text into the dialog's action item and returns to
 * the owner; Back returns without writing.
 */
public final class DetailScreen extends TextBox implements CommandListener {
	private Display display;
	private OptionDialog dialog;
	private Displayable owner;
	private Command okCommand = new Command(Labels.okLabel, Command.OK, 0);
	private Command backCommand = new Command(Labels.back, Command.BACK, 0);

	public DetailScreen(Display display, OptionDialog dialog, Displayable owner) {
		super(null, dialog.actionItem.label, 64, TextField.ANY);
		this.display = display;
		this.dialog = dialog;
		this.owner = owner;
		this.addCommand(okCommand);
		this.addCommand(backCommand);
		this.setCommandListener(this);
	}

	public final void commandAction(Command cmd, Displayable disp) {
		if (cmd == okCommand)
			dialog.actionItem.label = getString();
		display.setCurrent(owner);
	}
}
