package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class TxtReaderTest {
	static String sample() {
		StringBuffer text = new StringBuffer();
		for (int i = 1; i <= 400; i++)
			text.append("第").append(i).append("行：这是测试文本，用来检查分页。\r\n");
		return text.toString();
	}

	/** Adds books/name holding data from the file browser and opens it from the shelf. */
	static Displayable open(String name, byte[] data) throws Exception {
		Phone.toShelf("en");
		Phone.write("books/" + name, data);
		BookshelfTest.addBook(name);
		Phone.key(Phone.FIRE);
		Displayable reader = Phone.waitFor("BookScreen");
		Phone.paint();
		return reader;
	}

	static Object pages(Displayable reader) throws Exception {
		return Phone.get(reader, "m_pageIndex");
	}

	/** The index of the character at the top of the page. */
	static int top(Displayable reader) throws Exception {
		return (Integer) Phone.call(pages(reader), "indexAt", new Object[] {0, Phone.get(reader, "m_curSize")});
	}

	/** length characters from the top of the page. */
	static String shown(Displayable reader, int length) throws Exception {
		return (String) Phone.call(pages(reader), "textBetween", new Object[] {top(reader), length});
	}

	@Test
	public void gbkBookShowsItsTextTitleAndProgressAndTurnsPages() throws Exception {
		Displayable reader = open("Story.txt", sample().getBytes("GBK"));
		assertEquals("Story", Phone.get(reader, "m_curTitle"));
		assertEquals("第1行：这是测试文本", shown(reader, 10));
		int progress = (Integer) Phone.call(pages(reader), "getProgress", new Object[0]);
		Phone.key(Phone.DOWN);
		int page = (Integer) Phone.get(reader, "m_pageLength");
		assertEquals(page, Phone.get(reader, "m_curSize"));
		assertTrue(top(reader) > 0);
		Phone.paint();
		Phone.key(Phone.UP);
		assertEquals(0, Phone.get(reader, "m_curSize"));
		Phone.display().pointerPressed(88, 180);
		Thread.sleep(100);
		assertEquals(page, Phone.get(reader, "m_curSize"));
		Phone.display().pointerPressed(88, 40);
		Thread.sleep(100);
		assertEquals(0, Phone.get(reader, "m_curSize"));
		for (int i = 0; i < 10; i++)
			Phone.key(Phone.DOWN);
		assertTrue((Integer) Phone.call(pages(reader), "getProgress", new Object[0]) > progress);
		assertTrue(shown(reader, 3).startsWith("第"));
	}

	@Test
	public void upperCaseTxtNameInUtf16OpensWithItsCharacters() throws Exception {
		Displayable reader = open("WIDE.TXT", ("\uFEFF" + sample()).getBytes("UTF-16BE"));
		assertEquals("WIDE", Phone.get(reader, "m_curTitle"));
		assertEquals("第1行：这是测试文本", shown(reader, 11).substring(1));
	}
}
