/*
 * End-to-end JUnit tests that drive the reader through the Phone harness, which sends key presses
 * and menu paths and reads or writes the app's fields by name. The helpers build on each other:
 * openBrowser opens the file browser, waitForListing polls until a folder's names appear, pick
 * moves the selection to a name and presses a key, and confirmAdd answers the add dialogs; addBook
 * and openBook chain these. Each test starts from toShelf, and tests that store records directly
 * call restart so the shelf reloads them. Waits poll with 50 ms sleeps and fail with an
 * AssertionError after a fixed number of tries.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class BookshelfTest {
	/** Shelf menu File ▸ Local files. */
	static Displayable openBrowser() throws Exception {
		Phone.menu(new int[] {0, 1});
		Displayable browser = Phone.waitFor("FileBrowser");
		Phone.paint();
		return browser;
	}

	/**
	 * The browser's entries field is an array of lists indexed by kind; listing reads index 1
	 * before index 0 and the browser test expects ".. inner/" first, so index 1 holds folders and
	 * index 0 holds files.
	 */
	static Object entries(Displayable browser, int kind) throws Exception {
		return ((Object[]) Phone.get(browser, "entries"))[kind];
	}

	/** Names listed in the browser, folders first. */
	static String listing(Displayable browser) throws Exception {
		StringBuffer names = new StringBuffer();
		// Counting down puts folders, including "..", ahead of files, which matches the row order
		// that selectedIndex uses.
		for (int kind = 1; kind >= 0; kind--) {
			Object list = entries(browser, kind);
			for (int i = 0; i < (Integer) Phone.get(list, "size"); i++)
				names.append(Phone.call(list, "get", new Object[] {i})).append(' ');
		}
		return names.toString();
	}

	/** Waits for the listing of path and returns the row of name in it. */
	static int waitForListing(Displayable browser, String path, String name) throws Exception {
		// 200 tries of 50 ms give the listing about ten seconds to appear.
		for (int i = 0; i < 200; i++) {
			// The added leading space, plus the trailing space listing puts after every name, lets
			// indexOf match whole names only, so "a.txt" does not match inside " ba.txt ".
			String names = " " + listing(browser);
			// The path must match too, because a stale listing of another folder may still contain
			// the same name.
			if (Phone.get(browser, "currentPath").toString().equals(path) && names.indexOf(" " + name + " ") >= 0) {
				// Trimming drops the added space so row 0 is the first name; for " .. inner/ a.txt
				// ", "a.txt" is row 2.
				String[] rows = names.trim().split(" ");
				for (int row = 0; row < rows.length; row++)
					if (rows[row].equals(name))
						return row;
			}
			Thread.sleep(50);
		}
		throw new AssertionError(name + " not listed in " + path + ": " + listing(browser));
	}

	/** Moves the selection to name in the listing of path and presses key. */
	static void pick(Displayable browser, String path, String name, int key) throws Exception {
		int row = waitForListing(browser, path, name);
		// Each key moves the selection one row, so selectedIndex is read again after every press
		// until it equals the row.
		while ((Integer) Phone.get(browser, "selectedIndex") < row)
			Phone.key(Phone.DOWN);
		while ((Integer) Phone.get(browser, "selectedIndex") > row)
			Phone.key(Phone.UP);
		Phone.key(key);
	}

	/** The message of the dialog the screen shows, once it shows one other than before. */
	static String dialogText(Displayable screen, String field, Object before) throws Exception {
		// Up to 300 polls of 50 ms, about fifteen seconds.
		for (int i = 0; i < 300; i++) {
			Object dialog = Phone.get(screen, field);
			// A dialog counts only once it differs from before and reports busy; passing the
			// previous dialog lets a caller wait for the next one.
			if (dialog != null && dialog != before && (Boolean) Phone.get(dialog, "busy"))
				return (String) Phone.get(dialog, "body");
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog");
	}

	/** Answers the browser's confirm dialog with yes and returns the message that follows. */
	static String confirmAdd(Displayable browser) throws Exception {
		// The first dialog is the confirm question, and its body starts with the addConfirmPrefix
		// label.
		assertTrue(dialogText(browser, "dialog", null).startsWith(Phone.get("Labels", "addConfirmPrefix").toString()));
		Object confirm = Phone.get(browser, "dialog");
		// SOFT_LEFT answers yes; the result dialog is a new object, so the confirm is passed as
		// before.
		Phone.key(Phone.SOFT_LEFT);
		String message = dialogText(browser, "dialog", confirm);
		// SOFT_LEFT dismisses the result, and the wait for a null dialog keeps the next key from
		// landing on a closing dialog.
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitUntil(browser, "dialog", null);
		return message;
	}

	/** Adds books/name from the shelf through the browser and returns to the shelf. */
	static void addBook(String name) throws Exception {
		Displayable browser = openBrowser();
		// FIRE on a folder opens it and FIRE on a file starts adding it.
		pick(browser, "file:///", "root1/", Phone.FIRE);
		pick(browser, "file:///root1/", "books/", Phone.FIRE);
		pick(browser, "file:///root1/books/", name, Phone.FIRE);
		assertEquals(Phone.get("Labels", "addSucceeded"), confirmAdd(browser));
		// SOFT_RIGHT leaves the browser for the shelf.
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("BookshelfCanvas");
	}

	/** First start, books/name added from the browser, then opened from the shelf in screen. */
	static Displayable openBook(String name, byte[] data, String screen) throws Exception {
		Phone.toShelf("en");
		Phone.write("books/" + name, data);
		addBook(name);
		// The shelf holds only the book just added, so FIRE opens it.
		Phone.key(Phone.FIRE);
		return Phone.waitFor(screen);
	}

	static Object shelfEntries(Displayable shelf) throws Exception {
		return Phone.get(shelf, "entries");
	}

	@Test
	public void browserWalksRootsAndFoldersAndListsOnlyBooks() throws Exception {
		Displayable shelf = Phone.toShelf("en");
		Phone.write("books/a.txt", "hello".getBytes("US-ASCII"));
		// The upper-case extension must still be listed, while notes.doc must be filtered out.
		Phone.write("books/B.XEB", new byte[10]);
		Phone.write("books/notes.doc", new byte[10]);
		Phone.write("books/inner/c.txt", new byte[10]);
		// Eight more files make the listing longer than the visible rows so that scrolling can be
		// checked.
		for (int i = 0; i < 8; i++)
			Phone.write("books/p" + i + ".txt", new byte[10]);
		Displayable browser = openBrowser();
		pick(browser, "file:///", "root1/", Phone.FIRE);
		// RIGHT also enters a folder, like FIRE.
		pick(browser, "file:///root1/", "books/", Phone.RIGHT);
		waitForListing(browser, "file:///root1/books/", "a.txt");
		String names = listing(browser);
		assertTrue(names.startsWith(".. inner/ "));
		assertTrue(names.indexOf("B.XEB") > 0);
		assertFalse(names.indexOf("notes.doc") >= 0);
		Phone.paint();
		// Rows are as tall as the folder icon: the list scrolls once the rows above the footer are
		// full.
		int rows = (Integer) Phone.get(browser, "visibleRows");
		assertTrue(rows * (Integer) Phone.get(browser, "rowHeight") <= 220 - 2 * 20 - 4 - 5);
		// Starting on row 0, rows presses of DOWN land one row below the last visible one, so the
		// list scrolls by exactly one and topIndex becomes 1.
		for (int i = 0; i < rows; i++)
			Phone.key(Phone.DOWN);
		assertEquals(1, Phone.get(browser, "topIndex"));

		pick(browser, "file:///root1/books/", "inner/", Phone.FIRE);
		pick(browser, "file:///root1/books/inner/", "..", Phone.FIRE);
		waitForListing(browser, "file:///root1/books/", "a.txt");
		// LEFT goes up one level, from books to root1.
		Phone.key(Phone.LEFT);
		waitForListing(browser, "file:///root1/", "books/");
		Phone.key(Phone.SOFT_RIGHT);
		// Leaving returns to the same shelf instance, not a new one.
		assertEquals(shelf, Phone.waitFor("BookshelfCanvas"));
	}

	@Test
	public void addingATxtBookStoresItOnceAndShowsItOnTheShelf() throws Exception {
		Displayable shelf = Phone.toShelf("en");
		// After GBK decoding the text has 22 characters: 7 in the first line counting the space, 2
		// for CR LF, 11 in "Second line" and 2 more for CR LF; charCount counts them all.
		Phone.write("books/Tale.txt", "第一章 你好。\r\nSecond line\r\n".getBytes("GBK"));
		Displayable browser = openBrowser();
		pick(browser, "file:///", "root1/", Phone.FIRE);
		pick(browser, "file:///root1/", "books/", Phone.FIRE);
		pick(browser, "file:///root1/books/", "Tale.txt", Phone.FIRE);
		assertEquals(Phone.get("Labels", "addSucceeded"), confirmAdd(browser));

		Object entries = shelfEntries(shelf);
		assertEquals(1, Phone.get(entries, "size"));
		Object book = Phone.call(entries, "get", new Object[] {0});
		assertEquals((byte) 3, Phone.get(book, "type"));
		assertEquals("Tale", Phone.get(book, "title"));
		assertEquals(22, Phone.get(book, "charCount"));
		// loadFavors reads the stored records, so size 1 shows the book was stored exactly once.
		assertEquals(1, Phone.get(Phone.call("RmsStorage", "loadFavors", new Object[0]), "size"));

		// The browser is still open, so FIRE adds the same file again; for this book the refusal
		// shows without a confirm, and the record count stays 1.
		Phone.key(Phone.FIRE);
		assertEquals(Phone.get("Labels", "alreadyAdded"), dialogText(browser, "dialog", null));
		Phone.key(Phone.SOFT_LEFT);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("BookshelfCanvas");
		Phone.paint();
		assertEquals(1, Phone.get(Phone.call("RmsStorage", "loadFavors", new Object[0]), "size"));
	}

	/**
	 * The header declares GBK, and the title and creator read from this OPF are asserted as the
	 * stored entry's title and creator.
	 */
	static final String OPF = "<?xml version=\"1.0\" encoding=\"GBK\"?>\n<!--XebType type=\"newspaper\"-->\n"
			+ "<package><metadata><dc:Title>每日新闻</dc:Title>\n<dc:Creator>Ann</dc:Creator></metadata></package>";

	@Test
	public void addingAnXebBookReadsItsOpfAndRefusesXebjTitles() throws Exception {
		Displayable shelf = Phone.toShelf("en");
		XebWriter book = new XebWriter("Daily");
		book.text(4, 0, 0, OPF);
		book.text(0, 1, 0, "<html><body><p>Hello</p></body></html>");
		Phone.write("books/daily.xeb", book.toBytes());
		// A book built with "XEBJ1" passes the confirm but is refused with unsupportedBook and
		// never stored.
		XebWriter refused = new XebWriter("XEBJ1");
		refused.text(4, 0, 0, OPF);
		Phone.write("books/j.xeb", refused.toBytes());

		Displayable browser = openBrowser();
		pick(browser, "file:///", "root1/", Phone.FIRE);
		pick(browser, "file:///root1/", "books/", Phone.FIRE);
		pick(browser, "file:///root1/books/", "j.xeb", Phone.FIRE);
		assertEquals(Phone.get("Labels", "unsupportedBook"), confirmAdd(browser));
		pick(browser, "file:///root1/books/", "daily.xeb", Phone.FIRE);
		assertEquals(Phone.get("Labels", "addSucceeded"), confirmAdd(browser));
		// A second add of daily.xeb is confirmed first and then refused as alreadyAdded, so the
		// shelf keeps one entry.
		pick(browser, "file:///root1/books/", "daily.xeb", Phone.FIRE);
		assertEquals(Phone.get("Labels", "alreadyAdded"), confirmAdd(browser));

		Object entries = shelfEntries(shelf);
		assertEquals(1, Phone.get(entries, "size"));
		Object stored = Phone.call(entries, "get", new Object[] {0});
		assertEquals((byte) 2, Phone.get(stored, "type"));
		assertEquals(2, Phone.get(stored, "classId"));
		assertEquals("每日新闻", Phone.get(stored, "title"));
		assertEquals("Ann", Phone.get(stored, "creator"));
	}

	/** Stores a shelf entry through RmsStorage, as the browser does. */
	static void addRecord(int type, String title, long size, long time) throws Exception {
		Object record = Phone.appClass("BookRecord").newInstance();
		Phone.set(record, "type", (byte) type);
		Phone.set(record, "title", title);
		Phone.set(record, "filePath", "file:///root1/" + title);
		Phone.set(record, "fileSize", size);
		Phone.set(record, "addTime", time);
		Phone.call("RmsStorage", "addFavor", new Object[] {record});
	}

	/**
	 * Follows path as child indexes from panel down the menu tree and returns that item's text.
	 */
	static String menuText(Object panel, int[] path) throws Exception {
		for (int i = 0; i < path.length; i++)
			panel = Phone.call(Phone.get(panel, "children"), "get", new Object[] {path[i]});
		return (String) Phone.get(panel, "text");
	}

	static String titles(Displayable shelf) throws Exception {
		Object entries = shelfEntries(shelf);
		StringBuffer titles = new StringBuffer();
		for (int i = 0; i < (Integer) Phone.get(entries, "size"); i++)
			titles.append(Phone.get(Phone.call(entries, "get", new Object[] {i}), "title")).append(' ');
		// Titles are space separated and trimmed, so an empty shelf gives "".
		return titles.toString().trim();
	}

	/**
	 * Sorts titles for the filter checks, where the shelf's own order is not asserted.
	 */
	static String sorted(String titles) {
		String[] names = titles.split(" ");
		java.util.Arrays.sort(names);
		return String.join(" ", names);
	}

	@Test
	public void shelfPagesFiltersAndSorts() throws Exception {
		Phone.toShelf("en");
		for (int i = 0; i < 8; i++)
			addRecord(i % 2 == 0 ? 2 : 3, "b" + i, 1000 * ((i * 5) % 8), 1000L * i);
		Phone.restart();
		Displayable shelf = Phone.waitFor("BookshelfCanvas");
		Phone.paint();
		int rows = (Integer) Phone.get(shelf, "rowCount");
		assertEquals(6, rows);
		// Eight entries at six rows a page make two pages.
		assertEquals(2, Phone.get(shelf, "totalPages"));
		for (int i = 0; i < rows - 1; i++)
			Phone.key(Phone.DOWN);
		assertEquals(rows - 1, Phone.get(shelf, "selectedIndex"));
		// selectedIndex counts across all entries, so one more DOWN from row 5 goes to entry 6 on
		// page 2.
		Phone.key(Phone.DOWN);
		assertEquals(2, Phone.get(shelf, "currentPage"));
		assertEquals(rows, Phone.get(shelf, "selectedIndex"));
		Phone.paint();
		Phone.key(Phone.UP);
		assertEquals(1, Phone.get(shelf, "currentPage"));
		assertEquals(rows - 1, Phone.get(shelf, "selectedIndex"));
		Phone.key(Phone.RIGHT);
		assertEquals(2, Phone.get(shelf, "currentPage"));
		Phone.key(Phone.LEFT);
		assertEquals(1, Phone.get(shelf, "currentPage"));

		// Menu 1 filters by type: item 1 keeps type 2, item 2 keeps type 3, item 0 shows all.
		Phone.menu(new int[] {1, 1});
		assertEquals("b0 b2 b4 b6", sorted(titles(shelf)));
		Phone.menu(new int[] {1, 2});
		assertEquals("b1 b3 b5 b7", sorted(titles(shelf)));
		Phone.menu(new int[] {1, 0});
		assertEquals(8, Phone.get(shelfEntries(shelf), "size"));

		// Item 0 orders by addTime newest first; item 1 orders by the sizes above, smallest first.
		Phone.menu(new int[] {2, 0});
		assertEquals("b7 b6 b5 b4 b3 b2 b1 b0", titles(shelf));
		Phone.menu(new int[] {2, 1});
		assertEquals("b0 b5 b2 b7 b4 b1 b6 b3", titles(shelf));
		Phone.paint();
	}

	@Test
	public void removingAnEntryKeepsTheFileAndDeletingAsksThenRemovesBoth() throws Exception {
		Displayable shelf = Phone.toShelf("en");
		java.io.File kept = Phone.write("keep.txt", new byte[5]);
		java.io.File gone = Phone.write("gone.txt", new byte[5]);
		addRecord(3, "keep.txt", 5, 1);
		addRecord(3, "gone.txt", 5, 2);
		Phone.restart();
		shelf = Phone.waitFor("BookshelfCanvas");
		// Newest first puts gone.txt (time 2) above keep.txt (time 1), so row 0 is gone.txt.
		Phone.menu(new int[] {2, 0});
		assertEquals("gone.txt keep.txt", titles(shelf));

		// Item 2 removes only the shelf entry of the selected row.
		Phone.menu(new int[] {0, 2});
		assertEquals("keep.txt", titles(shelf));
		// Removing the first row selects the row that took its place.
		assertEquals(0, Phone.get(shelf, "selectedIndex"));
		addRecord(3, "gone.txt", 5, 2);
		Phone.restart();
		shelf = Phone.waitFor("BookshelfCanvas");
		Phone.menu(new int[] {2, 0});
		// DOWN selects keep.txt, whose entry is removed while the file stays on disk.
		Phone.key(Phone.DOWN);
		Phone.menu(new int[] {0, 2});
		assertEquals("gone.txt", titles(shelf));
		assertEquals(1, Phone.get(Phone.call("RmsStorage", "loadFavors", new Object[0]), "size"));
		assertTrue(kept.exists());

		// Item 0 deletes the file as well, but only after the deleteMessage dialog.
		Phone.menu(new int[] {0, 0});
		assertEquals(Phone.get("Labels", "deleteMessage"), dialogText(shelf, "popupDialog", null));
		// SOFT_RIGHT cancels, so both the file and the entry stay.
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitUntil(shelf, "popupDialog", null);
		assertTrue(gone.exists());
		assertEquals("gone.txt", titles(shelf));
		Phone.menu(new int[] {0, 0});
		dialogText(shelf, "popupDialog", null);
		// SOFT_LEFT confirms; the file is then polled for up to five seconds before its removal is
		// asserted.
		Phone.key(Phone.SOFT_LEFT);
		for (int i = 0; i < 100 && gone.exists(); i++)
			Thread.sleep(50);
		assertFalse(gone.exists());
		assertEquals("", titles(shelf));
		assertEquals(0, Phone.get(Phone.call("RmsStorage", "loadFavors", new Object[0]), "size"));
		Phone.paint();
	}

	@Test
	public void emptyShelfIgnoresFireAndLanguageItemsRelabelAtOnce() throws Exception {
		Displayable shelf = Phone.toShelf("en");
		// With no entries FIRE opens nothing and the shelf stays current.
		Phone.key(Phone.FIRE);
		Phone.paint();
		assertEquals(shelf, Phone.current());
		// Menu 3 item 0 sets language 1 and relabels at once, without a restart.
		Phone.menu(new int[] {3, 0});
		assertEquals(1, Phone.get(Phone.get("AppState", "config"), "language"));
		assertEquals("操作", Phone.get("Labels", "menuFile"));
		// The rebuilt menu: each language item says the language it sets.
		assertEquals("1.中文", menuText(Phone.get(shelf, "menu"), new int[] {3, 0}));
		assertEquals("2.英文", menuText(Phone.get(shelf, "menu"), new int[] {3, 1}));
		Phone.paint();
		Phone.menu(new int[] {3, 1});
		assertEquals(2, Phone.get(Phone.get("AppState", "config"), "language"));
		assertEquals("Operate", Phone.get("Labels", "menuFile"));
	}

	static String helpLines(Displayable help) throws Exception {
		Object lines = Phone.get(help, "lines");
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < (Integer) Phone.get(lines, "size"); i++)
			text.append(Phone.call(lines, "get", new Object[] {i}));
		return text.toString();
	}

	@Test
	public void introAndHelpScrollAndReturnToTheShelf() throws Exception {
		Displayable shelf = Phone.toShelf("en");
		Phone.menu(new int[] {4});
		Displayable intro = Phone.waitFor("HelpScreen");
		Phone.paint();
		// Menu 4 shows the intro text, which carries a version string.
		assertTrue(helpLines(intro).indexOf("1.0.10") > 0);
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(shelf, Phone.waitFor("BookshelfCanvas"));

		Phone.menu(new int[] {5});
		Displayable help = Phone.waitFor("HelpScreen");
		assertTrue(helpLines(help).startsWith("Help for SampleReader"));
		// Each DOWN scrolls the help one step and UP scrolls back one.
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		assertEquals(2, Phone.get(help, "scrollOffset"));
		Phone.paint();
		Phone.key(Phone.UP);
		assertEquals(1, Phone.get(help, "scrollOffset"));
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(shelf, Phone.waitFor("BookshelfCanvas"));
	}

	@Test
	public void exitAsksThenSavesTheConfigAndEnds() throws Exception {
		Displayable shelf = Phone.toShelf("en");
		// Switching to language 1 before exiting lets the restart below show whether the config
		// was saved.
		Phone.menu(new int[] {3, 0});
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(Phone.get("Labels", "exitConfirm"), dialogText(shelf, "popupDialog", null));
		Phone.paint();
		// SOFT_RIGHT on the exit dialog cancels, and the app keeps running on the shelf.
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitUntil(shelf, "popupDialog", null);
		assertTrue(Phone.running());
		assertEquals(shelf, Phone.current());

		Phone.key(Phone.SOFT_RIGHT);
		dialogText(shelf, "popupDialog", null);
		// SOFT_LEFT confirms the exit and ends the app.
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitForEnd();
		assertFalse(Phone.running());
		Phone.restart();
		Phone.waitFor("BookshelfCanvas");
		// After restart the labels are still in language 1, so exiting saved the config.
		assertEquals("操作", Phone.get("Labels", "menuFile"));
	}
}
