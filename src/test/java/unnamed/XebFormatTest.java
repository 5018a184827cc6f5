/*
 * Tests pieces of the XEB book format by calling them directly, without keys or screens: the LZO
 * decompressor's return codes, the RC4 cipher against the platform's ARCFOUR, skipping past the
 * end of a stream, and the markup parser's tree. dump walks an HtmlNode tree, writing each element
 * as its opening tag and each TextNode as a slice of HtmlNode.defaultName. End tags and attributes
 * therefore never show in it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.EOFException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class XebFormatTest {
	static byte[] bytes(int... values) {
		byte[] out = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			out[i] = (byte) values[i];
		return out;
	}

	static int unpack(byte[] in, int room) {
		// The output array is exactly room bytes long, and Defaults gets the same size.
		return LzoDecompressor.decompress(in, 0, in.length, new byte[room], 0, new Defaults(room));
	}

	@Test
	public void lzoReportsEachErrorCode() throws Exception {
		byte[] plain = new byte[300];
		for (int i = 0; i < plain.length; i++)
			plain[i] = (byte) ('a' + i % 26);
		byte[] stream = XebWriter.lzo(plain);
		byte[] out = new byte[300];
		assertEquals(0, LzoDecompressor.decompress(stream, 0, stream.length, out, 0, new Defaults(300)));
		assertEquals(new String(plain, "US-ASCII"), new String(out, "US-ASCII"));
		assertEquals(0, unpack(XebWriter.lzo(bytes('a', 'b', 'c')), 3));
		// A first byte above 17 copies that value minus 17 literals: 20 gives 3, 21 gives 4 and 19
		// gives 2. Here the end marker 0x11 0 0 is cut short, giving -4.
		assertEquals(-4, unpack(bytes(20, 'a', 'b', 'c', 0x11, 0), 3));
		// Room 2 is below the 3 bytes the stream produces, giving -5.
		assertEquals(-5, unpack(XebWriter.lzo(bytes('a', 'b', 'c')), 2));
		// Code 0x40 with 0xFF is a match whose distance, (0xFF << 3) + 1 = 2041, reaches far
		// before the 3 bytes written, giving -6.
		assertEquals(-6, unpack(bytes(20, 'a', 'b', 'c', 0x40, 0xff), 10));
		// A byte left after the end marker gives -8.
		assertEquals(-8, unpack(bytes(20, 'a', 'b', 'c', 0x11, 0, 0, 0), 3));
		assertEquals(-1, unpack(bytes(21, 'a', 'b', 'c', 'd', 0x05, 0), 4));
		// One to three leading literals and then a code below 16: a 2-byte match.
		assertEquals(0, LzoDecompressor.decompress(bytes(19, 'a', 'b', 0x04, 0, 0x11, 0, 0), 0, 8, out, 0, new Defaults(4)));
		// After literals "ab", code 0x04 with 0 gives distance 1 + (4 >> 2) = 2, so 2 bytes "ab"
		// are copied again.
		assertEquals("abab", new String(out, 0, 4, "US-ASCII"));
	}

	@Test
	public void rc4StreamIsTheArcfourStreamOfTheWidenedKey() throws Exception {
		byte[] key = bytes(3, 1, 4, 1, 5, 9, 2, 6, 5, 3, 5, 8, 9, 7, 9, 3);
		byte[] widened = new byte[16];
		for (int i = 0; i < 16; i++)
			widened[i] = (byte) (key[i] | 0xaa);
		Cipher arcfour = Cipher.getInstance("ARCFOUR");
		arcfour.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(widened, "ARCFOUR"));
		byte[] plain = "Two calls continue one keystream.".getBytes("US-ASCII");
		byte[] out = new byte[plain.length];
		Rc4Cipher rc4 = new Rc4Cipher();
		rc4.setKey(key);
		rc4.process(plain, 0, out, 0, 10);
		// Cipher state carries across calls, so 10 bytes and then the other 23 equal one doFinal
		// over all 33.
		rc4.process(plain, 10, out, 10, plain.length - 10);
		assertArrayEquals(arcfour.doFinal(plain), out);
	}

	@Test(timeout = 5000, expected = EOFException.class)
	public void skippingPastTheEndOfAByteArrayStops() throws Exception {
		// Asking for 10 of 3 bytes must throw EOFException. The timeout fails the test if skipping
		// never returns.
		IoUtils.skipBytes(10, new ByteArrayInputStream(new byte[3]));
	}

	static String dump(HtmlNode node) {
		if (node instanceof TextNode)
			return HtmlNode.defaultName.substring(((TextNode) node).start, ((TextNode) node).end);
		StringBuffer out = new StringBuffer("<" + node.tagName + ">");
		Provider children = node.children.nodes();
		while (children.hasMore())
			out.append(dump(children.getData()));
		return out.toString();
	}

	@Test(timeout = 5000)
	public void markupParserClosesBrAndEndsAtTextAfterTheLastTag() throws Exception {
		// Both spellings of a self-closing br give the same tree, and a newline after the last end
		// tag adds nothing.
		assertEquals("<html><body><p>a<br>b",
				dump(MarkupParser.getInstance("<html><body><p>a<br/>b</p></body></html>\n").parse()));
		assertEquals("<html><body><p>a<br>b",
				dump(MarkupParser.getInstance("<html><body><p>a<br />b</p></body></html>").parse()));
	}

	@Test
	public void markupParserKeepsOuterTextAndAttributesAndStartsAfreshAfterAFailure() throws Exception {
		try {
			// Parsing empty input is expected to throw NullPointerException.
			MarkupParser.getInstance("").parse();
			fail();
		} catch (NullPointerException expected) {
			// no input to read
		}
		// getInstance after the failed parse still yields a working parser. A root other than html
		// keeps its text, and a quote inside a double-quoted value stays in it.
		HtmlNode bold = MarkupParser.getInstance("<b title=\"it's\">plain words</b>").parse();
		assertEquals("<b>plain words", dump(bold));
		assertEquals("it's", bold.getAttribute("title"));
		HtmlNode p = (HtmlNode) MarkupParser.getInstance(
				"<html><p style=\"font-weight:bold;\" title=\"it's\" align=\"center\">x</p></html>").parse().childAt(0);
		// The declarations in a style attribute become attributes of their own, next to title and
		// align.
		assertEquals("bold", p.getAttribute("font-weight"));
		assertEquals("it's", p.getAttribute("title"));
		assertEquals("center", p.getAttribute("align"));
	}
}
