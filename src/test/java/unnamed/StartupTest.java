/*
 * Drives the MIDlet's first and later starts through Phone. Each test gets a fresh MIDlet with
 * empty memory record stores and an empty root, then steps through the language picker, the
 * license screen and the shelf with key codes. Checks read app state by reflection: selectedIndex
 * on the picker, AppState.config, Labels and the record stores, so they rely on those names as
 * they stand. The locale given to start decides which picker entry is preselected, and the stored
 * language is the picked index plus one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartupTest {
	@Test
	public void firstStartPicksLanguageAcceptsDisclaimerAndLoadsTheShelf() throws Exception {
		Phone.start("zh-CN");
		Displayable pick = Phone.waitFor("LanguageSelectScreen");
		// With zh-CN the picker preselects index 0. UP from 0 lands on 1, and DOWN returns to 0.
		assertEquals(0, Phone.get(pick, "selectedIndex"));
		Phone.key(Phone.UP);
		assertEquals(1, Phone.get(pick, "selectedIndex"));
		Phone.key(Phone.DOWN);
		assertEquals(0, Phone.get(pick, "selectedIndex"));
		Phone.key(Phone.FIRE);
		Displayable notice = Phone.waitFor("LicenseScreen");
		// Picking index 0 stores language 1 and writes RmsSystemConfig before the license screen
		// shows. The labels switch to the Chinese texts at that point.
		assertEquals(1, Phone.get(Phone.get("AppState", "config"), "language"));
		assertTrue(Phone.hasStore("RmsSystemConfig"));
		assertEquals("接受", Phone.get("Labels", "acceptLabel"));
		// pageLines is a list on the license screen. A positive size means the notice was laid out
		// into lines.
		assertTrue((Integer) Phone.get(Phone.get(notice, "pageLines"), "size") > 0);

		Phone.key(Phone.SOFT_LEFT);
		// The splash hands over to the shelf only once its loader reached 100.
		Phone.waitFor("BookshelfCanvas");
		// loadFileClasses is static, so call is given the class's simple name. The first shelf
		// load leaves three file classes in the store.
		Object classes = Phone.call("RmsStorage", "loadFileClasses", new Object[0]);
		assertEquals(3, Phone.get(classes, "size"));
		// The store enumerates in no set order.
		StringBuffer names = new StringBuffer();
		for (int i = 0; i < 3; i++)
			names.append(Phone.get(Phone.call(classes, "get", new Object[] {i}), "name"));
		for (String name : new String[] {"图书", "报刊", "漫画"})
			assertTrue(names.indexOf(name) >= 0);
		assertTrue(Phone.hasStore("RmsFavorList"));
		// The favourites store exists after the first load but holds no entries.
		assertEquals(0, Phone.get(Phone.call("RmsStorage", "loadFavors", new Object[0]), "size"));
	}

	@Test
	public void declinedDisclaimerDeletesTheConfigAndEndsTheMidlet() throws Exception {
		Phone.start("en");
		Displayable pick = Phone.waitFor("LanguageSelectScreen");
		// With en the picker preselects index 1, which is stored as language 2.
		assertEquals(1, Phone.get(pick, "selectedIndex"));
		Phone.key(Phone.DOWN);
		assertEquals(0, Phone.get(pick, "selectedIndex"));
		Phone.key(Phone.UP);
		Phone.key(Phone.FIRE);
		Phone.waitFor("LicenseScreen");
		assertEquals(2, Phone.get(Phone.get("AppState", "config"), "language"));
		assertEquals("Accept", Phone.get("Labels", "acceptLabel"));
		// SOFT_RIGHT declines. The MIDlet ends, and the RmsSystemConfig store written when the
		// language was picked is gone again.
		Phone.key(Phone.SOFT_RIGHT);
		// waitForEnd gives up after 200 polls of 50 ms without failing, so the test asserts
		// running separately.
		Phone.waitForEnd();
		assertFalse(Phone.running());
		assertFalse(Phone.hasStore("RmsSystemConfig"));
	}

	@Test
	public void laterStartGoesThroughTheSplashToTheShelfInTheStoredLanguage() throws Exception {
		Phone.start("zh-CN");
		Phone.waitFor("LanguageSelectScreen");
		// DOWN from the preselected index 0 reaches index 1, stored as language 2.
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.waitFor("LicenseScreen");
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor("BookshelfCanvas");

		// restart keeps the record stores and files, so the stored config lets the app skip the
		// picker.
		Phone.restart();
		assertFalse(Phone.current().getClass().getSimpleName().equals("LanguageSelectScreen"));
		Phone.waitFor("BookshelfCanvas");
		assertEquals(2, Phone.get(Phone.get("AppState", "config"), "language"));
		// menuFile reads in English: the labels follow the stored language, not the zh-CN locale.
		assertEquals("Operate", Phone.get("Labels", "menuFile"));
	}

	@Test
	public void anUnreadableStoredConfigIsReplacedByTheDefaultsTheLoaderSaves() throws Exception {
		Phone.start("en");
		Phone.waitFor("LanguageSelectScreen");
		// While the picker shows, the config store gets one record of a single byte, which is all
		// the next start finds.
		RecordStore store = RecordStore.openRecordStore("RmsSystemConfig", true);
		store.addRecord(new byte[] {1}, 0, 1);
		store.closeRecordStore();
		Phone.restart();
		Phone.waitFor("BookshelfCanvas");
		// After the restart the shelf appears and loadSystemConfig returns language 2. The
		// one-byte record was replaced by saved defaults.
		assertEquals(2, Phone.get(Phone.call("RmsStorage", "loadSystemConfig", new Object[0]), "language"));
		// Starting up to the shelf also creates the BookShelf folder under the file-system root.
		assertTrue(new File(Phone.root, "BookShelf").isDirectory());
	}
}
