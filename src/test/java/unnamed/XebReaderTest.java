/*
 * Exercises the book reader end to end on the emulated phone. Each test builds an XEB book in
 * memory with XebWriter and puts it on the shelf through BookshelfTest. It then drives keys and
 * menus with Phone and reads the reader's private fields by name. Every key or menu step goes
 * through settle(), so assertions run only after the layout thread has finished a page. page() and
 * rowsWith() turn the element list and the painted pixel buffer into strings and row counts that
 * the assertions compare. Most tests reuse the same books/novel.xeb path and the stored settings.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class XebReaderTest {
	/**
	 * Block ids are table positions as XebWriter assigns them in book(): 0 is the opf, then cover
	 * 1, chapters 2 and 3, picture 4, inline image 5 and bitmap 6.
	 */
	static final int COVER = 1, CHAPTER1 = 2, CHAPTER2 = 3, PICTURE = 4, IMAGE = 5, BITMAP = 6;

	/**
	 * Fills every pixel with one colour, so rowsWith() can find the picture by that colour after
	 * painting.
	 */
	static byte[] png(int width, int height, int rgb) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static String chapter(String name, int paragraphs) {
		// The first paragraph is a centred bold heading, and each later paragraph splits at its
		// br. For "One", page() reads "One|One paragraph 1 of plain text.|Second line.|…".
		StringBuffer body = new StringBuffer("<html><head></head><body><p align=\"center\" style=\"font-weight:bold\">" + name + "</p>");
		for (int i = 1; i <= paragraphs; i++)
			body.append("<p>" + name + " paragraph " + i + " of plain text.<br/>Second line.</p>");
		return body.append("</body></html>\n").toString();
	}

	/** A book: opf, cover with a link, two chapters, a picture page, an inline image, a bitmap page. */
	static byte[] book() throws Exception {
		XebWriter book = new XebWriter("Novel");
		// The opf's title becomes the bookTitle the first test expects.
		book.text(4, 0, 0, BookshelfTest.OPF.replace("newspaper", "book").replace("每日新闻", "小说"));
		book.text(6, 0, 0, "<html><body><p>Cover</p><p><a block_id=\"3\">To chapter two</a></p></body></html>");
		// The red paragraph and the image pointing at block 5 are appended to chapter one, so they
		// land on its last page, where the second test looks for them.
		book.text(0, 1, 0, chapter("One", 12).replace("</body>",
				"<p><font color=\"#ff0000\">red</font></p><p><img width=\"20\" height=\"10\" block_id=\"5\" align=\"center\" /></p></body>"));
		book.text(0, 1, 1, chapter("Two", 12));
		book.picture(2, 1, 30, 20, 0, png(30, 20, 0x00ff00));
		book.picture(3, 0, 20, 10, 0, png(20, 10, 0x0000ff));
		// Eight rows of two bytes each for a 16-pixel-wide bitmap; only the first byte of each row
		// is set before the rows are LZO-packed as picture type 2.
		byte[] rows = new byte[2 * 8];
		for (int i = 0; i < rows.length; i += 2)
			rows[i] = (byte) 0xf0;
		book.picture(5, 1, 16, 8, 2, XebWriter.lzo(rows));
		return book.toBytes();
	}

	/** Adds books/name from the browser, opens it from the shelf and waits for its first page. */
	static Displayable open(String name, byte[] data) throws Exception {
		Displayable reader = BookshelfTest.openBook(name, data, "BookReader");
		settle(reader);
		return reader;
	}

	/** Waits for the layout thread, then paints. */
	static void settle(Displayable reader) throws Exception {
		Thread.sleep(100);
		// Polls at most 200 times, 50 ms apart (about 10 s), while the reader is busy or has no
		// element list yet. The final paint makes Phone's pixel buffer match the page.
		for (int i = 0; i < 200 && ((Boolean) Phone.get(reader, "busy") || Phone.get(reader, "elements") == null); i++)
			Thread.sleep(50);
		Phone.paint();
	}

	static void key(Displayable reader, int code) throws Exception {
		Phone.key(code);
		settle(reader);
	}

	static void menu(Displayable reader, int[] path) throws Exception {
		Phone.menu(path);
		settle(reader);
	}

	/** The text of the page's items, with [image] for pictures. */
	static String page(Displayable reader) throws Exception {
		// elementsWithId with the current page number gives a cursor over that page's items only.
		// Each StyledTextItem adds its text and any other item adds "[image]", each followed by
		// '|'.
		Object cursor = Phone.call(Phone.get(reader, "elements"), "elementsWithId", new Object[] {Phone.get(reader, "currentPage")});
		StringBuffer text = new StringBuffer();
		while ((Boolean) Phone.call(cursor, "hasMore", new Object[0])) {
			Object item = Phone.call(cursor, "nextItem", new Object[0]);
			text.append(item.getClass().getSimpleName().equals("StyledTextItem") ? Phone.get(item, "text") : "[image]").append('|');
		}
		return text.toString();
	}

	/** Colours as a 16-bit display keeps them. */
	static boolean near(int pixel, int rgb) {
		// Checks the blue, green and red bytes separately and allows 16 steps of difference per
		// channel. For example, 0x00ff00 painted as 0x00fc00 still matches (differences 0, 3, 0).
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs((pixel >> shift & 0xff) - (rgb >> shift & 0xff)) > 16)
				return false;
		return true;
	}

	/** How many pixel rows between the bars hold a pixel of the colour, as the page paints. */
	static int rowsWith(int rgb) throws Exception {
		// The buffer is 176 pixels wide. Rows 20 to 199 and columns 0 to 169 are scanned, and a
		// row counts once, at its first matching pixel.
		int[] pixels = Phone.paint();
		int rows = 0;
		for (int y = 20; y < 200; y++)
			for (int x = 0; x < 170; x++)
				if (near(pixels[y * 176 + x], rgb)) {
					rows++;
					break;
				}
		return rows;
	}

	static Object at(Displayable reader, String name) throws Exception {
		return Phone.get(reader, name);
	}

	@Test
	public void openingShowsTheFirstChapterLaidOut() throws Exception {
		Displayable reader = open("novel.xeb", book());
		assertEquals("小说", at(reader, "bookTitle"));
		assertEquals(CHAPTER1, at(reader, "blockIndex"));
		assertEquals(1, at(reader, "currentPage"));
		assertTrue((Integer) at(reader, "pageCount") > 1);
		// The heading's text comes first, then the first paragraph split at its line break into
		// two items.
		assertTrue(page(reader).startsWith("One|One paragraph 1 of plain text.|Second line.|"));
		Object heading = Phone.call(Phone.get(reader, "elements"), "get", new Object[] {0});
		// An x past 50 shows that the centre alignment moved the heading off the left edge.
		assertTrue((Integer) Phone.get(heading, "x") > 50);
		assertTrue(((javax.microedition.lcdui.Font) Phone.get(heading, "font")).isBold());
		// Lines are drawn one under another, not over each other.
		assertTrue(rowsWith(0) > 60);
	}

	@Test
	public void pagesCrossChaptersAndJumpsAndLinksMove() throws Exception {
		Displayable reader = open("novel.xeb", book());
		int pages = (Integer) at(reader, "pageCount");
		key(reader, Phone.DOWN);
		assertEquals(2, at(reader, "currentPage"));
		key(reader, Phone.UP);
		assertEquals(1, at(reader, "currentPage"));
		// Steps from page 1 to the last page of chapter one, where the red text and the inline
		// image were placed.
		for (int i = 1; i < pages; i++)
			key(reader, Phone.DOWN);
		assertEquals(pages, at(reader, "currentPage"));
		assertTrue(page(reader).indexOf("[image]") >= 0);
		assertTrue(rowsWith(0xff0000) > 0);
		// Down on a chapter's last page moves to the next chapter's first page, and up from there
		// returns to the previous chapter's last page, not its first.
		key(reader, Phone.DOWN);
		assertEquals(CHAPTER2, at(reader, "blockIndex"));
		assertEquals("Two|", page(reader).substring(0, 4));
		key(reader, Phone.UP);
		assertEquals(CHAPTER1, at(reader, "blockIndex"));
		assertEquals(pages, at(reader, "currentPage"));

		key(reader, Phone.RIGHT);
		assertEquals(CHAPTER2, at(reader, "blockIndex"));
		// Left jumps a chapter back and lands on page 1.
		key(reader, Phone.LEFT);
		assertEquals(CHAPTER1, at(reader, "blockIndex"));
		assertEquals(1, at(reader, "currentPage"));
		// The second menu level lists chapter one, the picture, chapter two and the bitmap as
		// entries 0 to 3; neither the cover nor the inline image is in it.
		menu(reader, new int[] {1, 2});
		assertEquals(CHAPTER2, at(reader, "blockIndex"));
		menu(reader, new int[] {1, 3});
		assertEquals(BITMAP, at(reader, "blockIndex"));
		menu(reader, new int[] {1, 1});
		assertEquals(PICTURE, at(reader, "blockIndex"));
		menu(reader, new int[] {1, 0});
		assertEquals(CHAPTER1, at(reader, "blockIndex"));
		assertEquals(1, at(reader, "currentPage"));

		menu(reader, new int[] {0});
		assertEquals(COVER, at(reader, "blockIndex"));
		assertEquals("Cover|To chapter two|", page(reader));
		// Down selects the cover's link and fire follows its block_id 3 into chapter two.
		key(reader, Phone.DOWN);
		key(reader, Phone.FIRE);
		assertEquals(CHAPTER2, at(reader, "blockIndex"));
		// Up on a page with one link selects it and stays.
		menu(reader, new int[] {0});
		key(reader, Phone.UP);
		assertNull(at(reader, "popup"));
		key(reader, Phone.FIRE);
		assertEquals(CHAPTER2, at(reader, "blockIndex"));
	}

	@Test
	public void sideBandsLongWordsAndCentredImagesKeepTheirPlace() throws Exception {
		// A 60-character word with no break point, too long for one line.
		String word = "";
		for (int i = 0; i < 60; i++)
			word += "x";
		XebWriter book = new XebWriter("Bands");
		book.text(4, 0, 0, BookshelfTest.OPF);
		book.picture(3, 0, 10, 10, 0, png(10, 10, 0x0000ff));
		// Both appendix links point at block 1, the 10×10 blue picture (ids run opf 0, picture 1,
		// chapter 2, green picture 3).
		String band = "<link rel=\"xebappendix\" type=\"%s\" block_id=\"1\" />";
		book.text(0, 1, 0, "<html><head>" + String.format(band, "adPageLeft") + String.format(band, "adPageRight")
				+ "</head><body><p>" + word + "</p><p><img width=\"20\" height=\"10\" align=\"center\" /></p></body></html>");
		book.picture(2, 1, 30, 20, 0, png(30, 20, 0x00ff00));
		Displayable reader = open("bands.xeb", book.toBytes());
		int width = (Integer) at(reader, "contentWidth"), height = (Integer) at(reader, "contentHeight");
		Object bands = at(reader, "itemList");
		Object left = Phone.call(bands, "get", new Object[] {0}), right = Phone.call(bands, "get", new Object[] {1});
		assertEquals(0, Phone.get(left, "x"));
		// The bands sit against the left and right edges and are centred vertically: with a
		// content height of 200, both get y = 95.
		assertEquals(width - 10, Phone.get(right, "x"));
		assertEquals((height - 10) / 2, Phone.get(left, "y"));
		assertEquals((height - 10) / 2, Phone.get(right, "y"));
		String shown = page(reader);
		assertTrue(shown.startsWith("xxxx"));
		// The word may be split over several items, but joined together they give back all 60
		// characters.
		assertEquals(word, shown.substring(0, shown.indexOf("[image]")).replace("|", ""));
		Object image = null;
		// Walks the page's elements until the first ImageItem.
		for (int i = 0; image == null || !image.getClass().getSimpleName().equals("ImageItem"); i++)
			image = Phone.call(Phone.get(reader, "elements"), "get", new Object[] {i});
		// A 20-pixel image centred in the width less 20 pixels on each side, shifted by 10. With a
		// content width of 176, that gives 10 + 68 = 78.
		assertEquals(10 + (width - 40) / 2, Phone.get(image, "x"));
		// Moving on to the picture block clears itemList, so the bands do not carry over to the
		// next page.
		key(reader, Phone.RIGHT);
		assertNotNull(picture(reader));
		assertNull(at(reader, "itemList"));
	}

	static Object picture(Displayable reader) throws Exception {
		// The first element of a picture page holds the image; its image field is read twice to
		// reach the object whose getRGB the bitmap test calls.
		Object item = Phone.call(Phone.get(reader, "elements"), "get", new Object[] {0});
		return Phone.get(Phone.get(item, "image"), "image");
	}

	@Test
	public void picturePagesShowAPngAndAPackedBitmap() throws Exception {
		Displayable reader = open("novel.xeb", book());
		menu(reader, new int[] {1, 3});
		assertEquals(BITMAP, at(reader, "blockIndex"));
		Object bitmap = picture(reader);
		assertTrue(rowsWith(0) >= 8);
		int[] argb = new int[16 * 8];
		// Reads the whole 16×8 bitmap as ARGB so each row's last column can be checked.
		Phone.call(bitmap, "getRGB", new Object[] {argb, 0, 16, 0, 0, 16, 8});
		for (int row = 0; row < 8; row++)
			assertEquals(0xff000000, argb[row * 16 + 15]);
		// Up from the bitmap skips the inline image block and lands on the picture page.
		key(reader, Phone.UP);
		assertEquals(PICTURE, at(reader, "blockIndex"));
		assertNotNull(picture(reader));
		// The green picture is 20 pixels high, so at least 20 painted rows must contain green.
		assertTrue(rowsWith(0x00ff00) >= 20);
	}

	@Test
	public void fontAndSkinAreKeptAndThePageLaidOutAgain() throws Exception {
		Displayable reader = open("novel.xeb", book());
		int pages = (Integer) at(reader, "pageCount");
		// Menu 3 picks the font size; entry 2 is both stored in the system config and applied as
		// the large font, which makes the chapter take more pages.
		menu(reader, new int[] {3, 2});
		assertEquals(2, Phone.get(Phone.call("RmsStorage", "loadSystemConfig", new Object[0]), "fontSize"));
		assertEquals(Phone.get("FontUtil", "largeFont"), at(reader, "font"));
		int large = (Integer) at(reader, "pageCount");
		assertTrue(large > pages);
		assertEquals(CHAPTER1, at(reader, "blockIndex"));
		// Back to the small font from the last large page: the page stays within the chapter.
		for (int i = 1; i < large; i++)
			key(reader, Phone.DOWN);
		menu(reader, new int[] {3, 0});
		assertEquals(pages, at(reader, "pageCount"));
		assertEquals(pages, at(reader, "currentPage"));
		// Menu 4 picks the colour scheme; the pixel at (1, 100) shows the background of scheme 2
		// and then scheme 0.
		menu(reader, new int[] {4, 2});
		assertEquals(2, Phone.get(Phone.get("AppState", "config"), "colorScheme"));
		assertTrue(near(Phone.paint()[100 * 176 + 1], 0xd0d0d0));
		menu(reader, new int[] {4, 0});
		assertEquals(0, Phone.get(Phone.get("AppState", "config"), "colorScheme"));
		assertTrue(near(Phone.paint()[100 * 176 + 1], 0xffffff));
	}

	@Test
	public void backSavesTheChapterAndPageAndReopeningStartsThere() throws Exception {
		Displayable reader = open("novel.xeb", book());
		key(reader, Phone.RIGHT);
		key(reader, Phone.DOWN);
		int page = (Integer) at(reader, "currentPage");
		assertTrue(page > 1);
		// The right soft key leaves for the shelf and saves the position, with the block in start
		// and the page in end.
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("BookshelfCanvas");
		Object saved = Phone.call("RmsStorage", "loadXebPosition", new Object[] {"file:///root1/books/novel.xeb"});
		assertEquals(CHAPTER2, Phone.get(saved, "start"));
		assertEquals(page, Phone.get(saved, "end"));
		Phone.key(Phone.FIRE);
		Displayable again = Phone.waitFor("BookReader");
		// Tries up to 100 more times until a new BookReader instance replaces the one that was
		// closed.
		for (int i = 0; i < 100 && again == reader; i++)
			again = Phone.waitFor("BookReader");
		settle(again);
		assertEquals(CHAPTER2, at(again, "blockIndex"));
		assertEquals(page, at(again, "currentPage"));
	}

	@Test
	public void bookmarksAddListOpenDeleteAndDeleteAll() throws Exception {
		Displayable reader = open("novel.xeb", book());
		// A second bookmark on the same page is refused with bookmarkNotSaved, so after moving to
		// chapter two the list holds exactly two entries.
		menu(reader, new int[] {2, 0});
		assertEquals(Phone.get("Labels", "bookmarkSaved"), BookshelfTest.dialogText(reader, "popup", null));
		Object first = Phone.get(reader, "popup");
		Phone.key(Phone.SOFT_LEFT);
		menu(reader, new int[] {2, 0});
		assertEquals(Phone.get("Labels", "bookmarkNotSaved"), BookshelfTest.dialogText(reader, "popup", first));
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitUntil(reader, "popup", null);
		key(reader, Phone.RIGHT);
		menu(reader, new int[] {2, 0});
		BookshelfTest.dialogText(reader, "popup", null);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitUntil(reader, "popup", null);

		Phone.menu(new int[] {2, 1});
		Displayable list = Phone.waitFor("ItemListScreen");
		Phone.paint();
		Object items = Phone.get(list, "items");
		assertEquals(2, Phone.get(items, "size"));
		// Opening the first entry returns to the same reader instance at that bookmark's block.
		int block = (Integer) Phone.get(Phone.call(items, "get", new Object[] {0}), "start");
		Phone.key(Phone.FIRE);
		assertEquals(reader, Phone.waitFor("BookReader"));
		settle(reader);
		assertEquals(block, at(reader, "blockIndex"));

		Phone.menu(new int[] {2, 1});
		list = Phone.waitFor("ItemListScreen");
		// Entry 1 of the list's menu deletes one bookmark and entry 2 deletes all of them, which
		// also clears the stored record; entry 3 goes back to the reader.
		Phone.menu(new int[] {1});
		assertEquals(1, Phone.get(Phone.get(list, "items"), "size"));
		Phone.menu(new int[] {2});
		assertNull(Phone.get(list, "items"));
		assertNull(Phone.call("RmsStorage", "loadXebBookmarks", new Object[] {"file:///root1/books/novel.xeb"}));
		Phone.menu(new int[] {3});
		assertEquals(reader, Phone.waitFor("BookReader"));
	}

	@Test
	public void aDamagedBookShowsTheErrorAndTheShelfGoesOn() throws Exception {
		Phone.toShelf("en");
		byte[] data = book();
		Phone.write("books/novel.xeb", data);
		BookshelfTest.addBook("novel.xeb");
		// The book is damaged only after it is added, so the shelf still lists it. Byte 31 is bits
		// 16 to 23 of the little-endian table offset at 29, so the offset becomes at least
		// 0x7f0000, past the end of the file.
		data[31] = 0x7f;
		Phone.write("books/novel.xeb", data);
		Displayable shelf = Phone.current();
		Phone.key(Phone.FIRE);
		assertEquals(Phone.get("Labels", "errorMessage"), BookshelfTest.dialogText(shelf, "popupDialog", null));
		Phone.paint();
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitUntil(shelf, "popupDialog", null);
		assertEquals(shelf, Phone.current());
		// Opening help shows that the shelf still takes commands after the error.
		Phone.menu(new int[] {5});
		Phone.waitFor("HelpScreen");
	}

	@Test
	public void eachDecryptModeGivesBackTheMarkup() throws Exception {
		Phone.toShelf("en");
		String small = "<html><body><p>short</p></body></html>";
		String large = chapter("Same", 4);
		XebWriter book = new XebWriter("Modes");
		// Three type-0 or type-2 text blocks: a short one that is enciphered whole, a long type-0
		// one that takes the per-block key mode, and a long type-2 one that is enciphered whole
		// again.
		book.text(0, 1, 0, small);
		book.text(0, 1, 0, large);
		book.text(0, 1, 2, large);
		Phone.write("modes.xeb", book.toBytes());
		Object file = Phone.call("XebFile", "getInstance", new Object[] {"file:///root1/modes.xeb"});
		String[] expected = {small, large, large};
		for (int id = 0; id < 3; id++) {
			Object block = Phone.call(file, "findAnyBlockById", new Object[] {id});
			// Only block 1 has a stored size of 110 or more together with type 0, which is the
			// case that selects the per-block key mode.
			assertEquals(id == 1, (Integer) Phone.get(block, "storedSize") >= 110 && (Byte) Phone.get(block, "type") == 0);
			assertNotNull(Phone.call(file, "loadRecord", new Object[] {id}));
			// loadRecord leaves the decoded markup in HtmlNode's defaultName, which must equal the
			// source text for each mode.
			assertEquals(expected[id], Phone.get("HtmlNode", "defaultName"));
		}
		// Id 7 is not in the table, so each loader returns null.
		for (String load : new String[] {"loadRecord", "loadImage", "loadPicture"})
			assertNull(Phone.call(file, load, new Object[] {7}));
	}
}
