/*
 * Opens plain-text books from the shelf and checks the reader screen: title, the text at the top
 * of the page, paging by keys and taps, menu jumps, font sizes, colour schemes, saved positions,
 * bookmarks and exit. open uses BookshelfTest to place the file and reach BookScreen, then paints
 * once. top turns the reader's m_scrollY into a character index through the paged text's indexAt,
 * and shown reads characters from there. This lets most checks compare text rather than pixels.
 * Menu paths count entry positions from zero at each level.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class TxtReaderTest {
	/**
	 * 400 numbered lines ending in CRLF, encodable in GBK and UTF-16. TextDecodingTest reuses it
	 * for detection.
	 */
	static String sample() {
		StringBuffer text = new StringBuffer();
		for (int i = 1; i <= 400; i++)
			text.append("第").append(i).append("行：这是测试文本，用来检查分页。\r\n");
		return text.toString();
	}

	/** Adds books/name holding data from the file browser and opens it from the shelf. */
	static Displayable open(String name, byte[] data) throws Exception {
		Displayable reader = BookshelfTest.openBook(name, data, "BookScreen");
		Phone.paint();
		return reader;
	}

	static Object pages(Displayable reader) throws Exception {
		return Phone.get(reader, "m_pagedText");
	}

	/** The index of the character at the top of the page. */
	static int top(Displayable reader) throws Exception {
		// indexAt takes x and y. x 0 at y m_scrollY gives the first character on the page.
		return (Integer) Phone.call(pages(reader), "indexAt", new Object[] {0, Phone.get(reader, "m_scrollY")});
	}

	/** length characters from the top of the page. */
	static String shown(Displayable reader, int length) throws Exception {
		return (String) Phone.call(pages(reader), "textBetween", new Object[] {top(reader), length});
	}

	@Test
	public void gbkBookShowsItsTextTitleAndProgressAndTurnsPages() throws Exception {
		Displayable reader = open("Story.txt", sample().getBytes("GBK"));
		// The title is the file name without its .txt extension.
		assertEquals("Story", Phone.get(reader, "m_curTitle"));
		assertEquals("第1行：这是测试文本", shown(reader, 10));
		int progress = (Integer) Phone.call(pages(reader), "getProgress", new Object[0]);
		Phone.key(Phone.DOWN);
		int page = (Integer) Phone.get(reader, "m_pageLength");
		// One DOWN scrolls by exactly m_pageLength.
		assertEquals(page, Phone.get(reader, "m_scrollY"));
		assertTrue(top(reader) > 0);
		Phone.paint();
		Phone.key(Phone.UP);
		assertEquals(0, Phone.get(reader, "m_scrollY"));
		// A tap at y 180 on the 176x220 screen pages forward, and one at y 40 pages back. Pointer
		// events are not synchronised the way key is, so the test sleeps 100 ms.
		Phone.display().pointerPressed(88, 180);
		Thread.sleep(100);
		assertEquals(page, Phone.get(reader, "m_scrollY"));
		Phone.display().pointerPressed(88, 40);
		Thread.sleep(100);
		assertEquals(0, Phone.get(reader, "m_scrollY"));
		for (int i = 0; i < 10; i++)
			Phone.key(Phone.DOWN);
		// After ten more pages the progress has grown, and the top of the page here starts a
		// numbered line.
		assertTrue((Integer) Phone.call(pages(reader), "getProgress", new Object[0]) > progress);
		assertTrue(shown(reader, 3).startsWith("第"));
	}

	@Test
	public void upperCaseTxtNameInUtf16OpensWithItsCharacters() throws Exception {
		Displayable reader = open("WIDE.TXT", ("\uFEFF" + sample()).getBytes("UTF-16BE"));
		// An upper-case .TXT extension is dropped from the title too.
		assertEquals("WIDE", Phone.get(reader, "m_curTitle"));
		// The first char shown is the byte-order mark, so substring(1) skips it.
		assertEquals("第1行：这是测试文本", shown(reader, 11).substring(1));
	}

	@Test
	public void crOnlyLinesKeepTheirBlankLinesAndPageOnPastTheLoadedText() throws Exception {
		StringBuffer text = new StringBuffer();
		for (int i = 1; i <= 400; i++)
			text.append("Line ").append(i).append(i % 10 == 1 ? " opens a part.\r\r" : " of the story.\r");
		Displayable reader = open("Mac.txt", text.toString().getBytes("US-ASCII"));
		assertEquals("Line 1 opens a part.\n\nLine 2", shown(reader, 28));
		for (int i = 0; i < 15; i++)
			Phone.key(Phone.DOWN);
		int top = top(reader);
		// After 15 pages the top lies past character 2000. It still matches the source text with
		// CRs turned into newlines.
		assertTrue(top > 2000);
		assertEquals(text.substring(top, top + 30).replace('\r', '\n'), shown(reader, 30));
	}

	/** Pixel of the painted screen at x, y, without alpha. */
	static int pixel(int x, int y) throws Exception {
		// paint returns rows of 176 pixels, so (x, y) is at y*176+x. The mask drops the alpha
		// byte.
		return Phone.paint()[y * 176 + x] & 0xffffff;
	}

	@Test
	public void jumpsFontsAndSkins() throws Exception {
		Displayable reader = open("Story.txt", sample().getBytes("GBK"));
		Phone.keys(new int[] {Phone.DOWN, Phone.DOWN, Phone.DOWN});
		// Entry 0,0 goes back to the start of the book, whatever page is showing.
		Phone.menu(new int[] {0, 0});
		assertEquals(0, Phone.get(reader, "m_scrollY"));
		Phone.menu(new int[] {0, 1});
		// As coded, the second item jumps to the offset the book was opened with: the shelf hands
		// over the character count, so the page shows the last line.
		assertTrue(top(reader) > (Integer) Phone.get(reader, "m_startOffset") - 25);

		Phone.menu(new int[] {0, 0});
		Phone.keys(new int[] {Phone.DOWN, Phone.DOWN});
		// The character at mid-width (x 88) on the top line is kept to check that a font change
		// keeps the reading place.
		int middle = (Integer) Phone.call(pages(reader), "indexAt", new Object[] {88, Phone.get(reader, "m_scrollY")});
		// Entry 2,2 sets font size 2. It is saved to the config store at once, and the reader
		// switches to FontUtil.largeFont.
		Phone.menu(new int[] {2, 2});
		assertEquals(2, Phone.get(Phone.get("AppState", "config"), "fontSize"));
		assertEquals(2, Phone.get(Phone.call("RmsStorage", "loadSystemConfig", new Object[0]), "fontSize"));
		assertEquals(Phone.get("FontUtil", "largeFont"), Phone.get(reader, "font"));
		// After the new layout, the top is at or at most 19 chars before the kept character.
		assertTrue(top(reader) <= middle && middle - top(reader) < 20);

		// Under scheme 0 the pixel at (170, 100) is white. Scheme 1 changes it, and choosing
		// scheme 0 again restores white.
		assertEquals(0xffffff, pixel(170, 100));
		Phone.menu(new int[] {3, 1});
		assertEquals(1, Phone.get(Phone.get("AppState", "config"), "colorScheme"));
		assertFalse(pixel(170, 100) == 0xffffff);
		Phone.menu(new int[] {3, 0});
		assertEquals(0, Phone.get(Phone.get("AppState", "config"), "colorScheme"));
		assertEquals(0xffffff, pixel(170, 100));
	}

	@Test
	public void backSavesThePositionAndReopeningStartsThere() throws Exception {
		Displayable reader = open("Story.txt", sample().getBytes("GBK"));
		Phone.keys(new int[] {Phone.DOWN, Phone.DOWN});
		String page = shown(reader, 20);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("BookshelfCanvas");
		Object saved = Phone.call("RmsStorage", "loadTxtPosition", new Object[] {"file:///root1/books/Story.txt"});
		assertTrue((Integer) Phone.get(saved, "offset") > 0);
		// FIRE on the shelf reopens the book. The loop waits for a BookScreen other than the old
		// reader before comparing pages.
		Phone.key(Phone.FIRE);
		Displayable again = Phone.waitFor("BookScreen");
		for (int i = 0; i < 100 && again == reader; i++)
			again = Phone.waitFor("BookScreen");
		assertEquals(page, shown(again, 20));
	}

	@Test
	public void bookmarksAddListOpenDeleteAndDeleteAll() throws Exception {
		Displayable reader = open("Story.txt", sample().getBytes("GBK"));
		// Entry 1,0 adds a bookmark at the current page, and the popup shows bookmarkSaved.
		Phone.menu(new int[] {1, 0});
		assertEquals(Phone.get("Labels", "bookmarkSaved"), BookshelfTest.dialogText(reader, "popup", null));
		Object first = Phone.get(reader, "popup");
		Phone.key(Phone.SOFT_LEFT);
		Phone.menu(new int[] {1, 0});
		// Adding again at the same place shows bookmarkNotSaved. The earlier popup is passed so
		// that the new popup's text is read.
		assertEquals(Phone.get("Labels", "bookmarkNotSaved"), BookshelfTest.dialogText(reader, "popup", first));
		Phone.key(Phone.SOFT_LEFT);
		// waitUntil gives up after 300 polls of 50 ms without failing.
		Phone.waitUntil(reader, "popup", null);
		Phone.keys(new int[] {Phone.DOWN, Phone.DOWN});
		// Two pages on, a second bookmark is saved. Entry 0,0 then returns to the start, so
		// opening a bookmark must move the page.
		Phone.menu(new int[] {1, 0});
		BookshelfTest.dialogText(reader, "popup", null);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitUntil(reader, "popup", null);
		Phone.menu(new int[] {0, 0});

		Phone.menu(new int[] {1, 1});
		Displayable list = Phone.waitFor("ItemListScreen");
		Phone.paint();
		Object items = Phone.get(list, "items");
		// The list holds both bookmarks. FIRE opens the selected first one, returns to the same
		// reader, and puts the top at its offset.
		assertEquals(2, Phone.get(items, "size"));
		int offset = (Integer) Phone.get(Phone.call(items, "get", new Object[] {0}), "offset");
		Phone.key(Phone.FIRE);
		assertEquals(reader, Phone.waitFor("BookScreen"));
		assertEquals(offset, top(reader));

		Phone.menu(new int[] {1, 1});
		list = Phone.waitFor("ItemListScreen");
		// In the list, menu entry 1 deletes the selected bookmark, leaving one in the list and in
		// the store.
		Phone.menu(new int[] {1});
		items = Phone.get(list, "items");
		assertEquals(1, Phone.get(items, "size"));
		assertEquals(1, Phone.get(Phone.call("RmsStorage", "loadTxtBookmarks", new Object[] {"file:///root1/books/Story.txt"}), "size"));
		// Entry 2 deletes all, leaving both the list's items and the stored bookmarks null. Entry
		// 3 then goes back to the reader.
		Phone.menu(new int[] {2});
		assertEquals(null, Phone.get(list, "items"));
		assertEquals(null, Phone.call("RmsStorage", "loadTxtBookmarks", new Object[] {"file:///root1/books/Story.txt"}));
		Phone.paint();
		Phone.menu(new int[] {3});
		assertEquals(reader, Phone.waitFor("BookScreen"));
	}

	@Test
	public void exitFromTheReaderSavesPositionAndConfigAndEnds() throws Exception {
		Displayable reader = open("Story.txt", sample().getBytes("GBK"));
		// Entry 2,1 sets font size 1 before paging. Entry 4 asks to exit with an exitConfirm
		// popup, which SOFT_LEFT confirms.
		Phone.menu(new int[] {2, 1});
		Phone.keys(new int[] {Phone.DOWN, Phone.DOWN});
		Phone.menu(new int[] {4});
		assertEquals(Phone.get("Labels", "exitConfirm"), BookshelfTest.dialogText(reader, "popup", null));
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitForEnd();
		assertFalse(Phone.running());
		// Once the MIDlet has ended, both the reading position and the font size 1 are found in
		// the stores.
		Object saved = Phone.call("RmsStorage", "loadTxtPosition", new Object[] {"file:///root1/books/Story.txt"});
		assertTrue((Integer) Phone.get(saved, "offset") > 0);
		assertEquals(1, Phone.get(Phone.call("RmsStorage", "loadSystemConfig", new Object[0]), "fontSize"));
	}
}
