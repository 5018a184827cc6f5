/*
 * A single shared log screen. open records the Display and the screen to return to, log appends a
 * line, Back returns to that screen and the clear command removes the logged items. open has to
 * run before show or any command, because display is set only there.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class LogForm extends Form implements CommandListener {
	
	/**
	 * Built eagerly; the static block then attaches the commands and the listener, which the
	 * private constructor does not do.
	 */
	private static LogForm instance = new LogForm("测试日志");
	static {
		instance.addCommands();
	}
	
	private Display display;
	/**
	 * Counts the items log has appended, so clearLog knows how many to delete; both methods are
	 * synchronized to keep the count in step with the form.
	 */
	private int lines = 0;
	private Command backCommand = new Command("返回", Command.BACK,0);
	private Command clearCommand = new Command("清空日志", Command.OK,0);
	public Displayable returnTo;
	
	private LogForm(String heading) {
		super(heading);
	}
	
	public static synchronized LogForm open(Displayable displayable, Display display) {
		instance.returnTo = displayable;
		instance.display = display;
		return instance;
	}
	
	private void addCommands() {
		this.addCommand(backCommand);
		this.addCommand(clearCommand);
		this.setCommandListener(this);
	}
	
	public final synchronized void log(String str) {
		lines++;
		this.append(new StringBuffer().append(str).append("\r\n").toString());
	}
	
	private synchronized void clearLog() {
		// items shift down after each delete, so always remove the first one
		for (int i = 0;i < lines;i++)
			this.delete(0);
		lines = 0;
	}
	
	public final void show() {
		display.setCurrent(instance);
	}
	
	/**
	 * Both tests run, but the two commands are distinct objects, so at most one of them acts.
	 */
	public final void commandAction(Command cmd, Displayable disp) {
		if (cmd == backCommand) 
			display.setCurrent(returnTo);
		if (cmd == clearCommand)
			clearLog();
	}
}
