package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs RBRMidlet in MicroEmulator without a window, with memory record stores and JSR-75 on a
 * temporary root, and drives its screens by key codes as the default device sends them. The app's
 * classes live in the emulator's MIDlet class loader, so tests reach them by name.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	/** The file-system root the MIDlet lists, as file:///root1/. */
	static File root;
	private static Common emulator;

	/** A fresh MIDlet with no record stores and an empty root. */
	static void start(String locale) throws Exception {
		MIDletSystemProperties.setProperty("microedition.locale", locale);
		if (emulator == null) {
			File home = File.createTempFile("phone", "");
			home.delete();
			root = new File(home, ".microemulator/filesystem/root1");
			root.mkdirs();
			System.setProperty("user.home", home.getPath());
			Headless.main(new String[] {"--quiet", "--impl", "org.microemu.cldc.file.FileSystem", "com.galratix.reader.RBRMidlet"});
			emulator = (Common) MIDletBridge.getMicroEmulator();
			waitForMidlet(null);
			return;
		}
		clear(root);
		MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
		stores.init(emulator);
		emulator.setRecordStoreManager(stores);
		restart();
	}

	/** Starts the MIDlet again, as a phone does, keeping the record stores and files. */
	static void restart() throws Exception {
		Object before = MIDletBridge.getCurrentMIDlet();
		emulator.initMIDlet(true);
		waitForMidlet(before);
	}

	private static void waitForMidlet(Object before) throws Exception {
		for (int i = 0; i < 200; i++) {
			Object midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != null && midlet != before && midlet.getClass().getName().equals("com.galratix.reader.RBRMidlet")
					&& display().getCurrent() != null)
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("the MIDlet did not start");
	}

	private static void clear(File dir) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			clear(files[i]);
			files[i].delete();
		}
	}

	static boolean running() {
		Object midlet = MIDletBridge.getCurrentMIDlet();
		return midlet != null && midlet.getClass().getName().equals("com.galratix.reader.RBRMidlet");
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	static void key(int code) throws Exception {
		// Held, since the key may end the MIDlet.
		DisplayAccess display = display();
		display.keyPressed(code);
		display.keyReleased(code);
		// callSerially runs after the events already queued, so the key has been handled.
		final Object done = new Object();
		synchronized (done) {
			display.getDisplay().callSerially(new Runnable() {
				public void run() {
					synchronized (done) {
						done.notify();
					}
				}
			});
			done.wait(2000);
		}
		Thread.sleep(50);
	}

	static void keys(int[] codes) throws Exception {
		for (int i = 0; i < codes.length; i++)
			key(codes[i]);
	}

	/** Waits until the current screen is of the class named, and returns it. */
	static Displayable waitFor(String simpleName) throws Exception {
		for (int i = 0; i < 300; i++) {
			Displayable d = current();
			if (d != null && d.getClass().getName().equals("unnamed." + simpleName))
				return d;
			Thread.sleep(50);
		}
		throw new AssertionError("expected " + simpleName + " but showing " + current());
	}

	/** Waits until the field of o reads as expected. */
	static void waitUntil(Object o, String name, Object expected) throws Exception {
		for (int i = 0; i < 300 && !String.valueOf(expected).equals(String.valueOf(get(o, name))); i++)
			Thread.sleep(50);
	}

	/** Waits until the MIDlet has ended. */
	static void waitForEnd() throws Exception {
		for (int i = 0; i < 200 && running(); i++)
			Thread.sleep(50);
	}

	static Class appClass(String name) throws Exception {
		return Class.forName("unnamed." + name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
	}

	/** A field of an object, or of a class in the app when o is the class's simple name. */
	static Object get(Object o, String name) throws Exception {
		Class c = o instanceof String ? appClass((String) o) : o.getClass();
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o instanceof String ? null : o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	static void set(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getField(name);
		f.set(o, value);
	}

	/** Calls a static method of the app, or a method of an app object, with no arguments or one. */
	static Object call(Object o, String name, Object[] args) throws Exception {
		Class c = o instanceof String ? appClass((String) o) : o.getClass();
		for (; c != null; c = c.getSuperclass()) {
			Method[] methods = c.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
					methods[i].setAccessible(true);
					return methods[i].invoke(o instanceof String ? null : o, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** First start in the given locale, language picked as preselected, disclaimer accepted. */
	static Displayable toShelf(String locale) throws Exception {
		start(locale);
		waitFor("LanguageSelectScreen");
		key(FIRE);
		waitFor("LicenseScreen");
		key(SOFT_LEFT);
		return waitFor("BookshelfCanvas");
	}

	/** Opens the menu with the left soft key and picks each level's entry by its position. */
	static void menu(int[] path) throws Exception {
		key(SOFT_LEFT);
		for (int level = 0; level < path.length; level++) {
			for (int i = 0; i < path[level]; i++)
				key(DOWN);
			key(FIRE);
		}
	}

	/** Paints the current screen into a 176x220 image and returns its pixels. */
	static int[] paint() throws Exception {
		J2SEMutableImage image = new J2SEMutableImage(176, 220);
		display().paint(image.getGraphics());
		return image.getData();
	}

	/** Writes a file under the root, making its folders. */
	static File write(String path, byte[] data) throws Exception {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}

	static boolean hasStore(String name) {
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++)
			if (names[i].equals(name))
				return true;
		return false;
	}
}
