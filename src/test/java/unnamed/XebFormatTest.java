package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XebFormatTest {
	static byte[] bytes(int... values) {
		byte[] out = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			out[i] = (byte) values[i];
		return out;
	}

	static int unpack(byte[] in, int room) {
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
		assertEquals(-4, unpack(bytes(20, 'a', 'b', 'c', 0x11, 0), 3));
		assertEquals(-5, unpack(XebWriter.lzo(bytes('a', 'b', 'c')), 2));
		assertEquals(-6, unpack(bytes(20, 'a', 'b', 'c', 0x40, 0xff), 10));
		assertEquals(-8, unpack(bytes(20, 'a', 'b', 'c', 0x11, 0, 0, 0), 3));
		assertEquals(-1, unpack(bytes(20, 'a', 'b', 'c', 0x05, 0), 3));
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
		assertEquals("<html><body><p>a<br>b",
				dump(MarkupParser.getInstance("<html><body><p>a<br/>b</p></body></html>\n").parse()));
		assertEquals("<html><body><p>a<br>b",
				dump(MarkupParser.getInstance("<html><body><p>a<br />b</p></body></html>").parse()));
	}
}
