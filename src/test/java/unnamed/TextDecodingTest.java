/*
 * Tests the app's character converters and encoding detector inside the emulator's MIDlet class
 * loader, which is booted once to the shelf before the tests run. decode builds a fresh converter
 * for each call and runs its decode method over the whole input. It flattens the result into
 * "status bytesConsumed charsProduced chars", so each expectation pins all four. In these
 * expectations, status 0 follows complete input, 1 a truncated tail, 2 a full output buffer, and 3
 * a bad byte when endOfInput is true. With endOfInput false, a bad byte becomes U+FFFD and
 * decoding goes on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The converters run in the emulator's MIDlet class loader, where the GB2312 table resolves as on
 * a phone.
 */
public class TextDecodingTest {
	@BeforeClass
	public static void boot() throws Exception {
		Phone.toShelf("en");
	}

	static Object converter(String name) throws Exception {
		// newInstance needs a public no-argument constructor on each converter class.
		return Phone.appClass(name).newInstance();
	}

	/** Decodes data whole and returns status, counts and the chars. */
	static String decode(String name, byte[] data, int room, boolean endOfInput) throws Exception {
		Object converter = converter(name);
		// A negative room passes a null output array with a limit of 100. The counts are still
		// reported, and the chars part stays empty.
		char[] out = room < 0 ? null : new char[room];
		Object status = Phone.call(converter, "decode",
				new Object[] {data, 0, data.length, out, 0, room < 0 ? 100 : room, endOfInput});
		// Only the produced prefix of out is turned into the string. The counts are read from the
		// converter after the call.
		int produced = (Integer) Phone.get(converter, "charsProduced");
		String chars = out == null ? "" : new String(out, 0, produced);
		return status + " " + Phone.get(converter, "bytesConsumed") + " " + produced + " " + chars;
	}

	static byte[] bytes(String text, String charset) throws Exception {
		return text.getBytes(charset);
	}

	static byte[] join(byte[] a, int... tail) {
		// Each int in tail is cut to its low byte, so 0xD6 or 0xFF goes in as one raw byte.
		byte[] out = new byte[a.length + tail.length];
		System.arraycopy(a, 0, out, 0, a.length);
		for (int i = 0; i < tail.length; i++)
			out[a.length + i] = (byte) tail[i];
		return out;
	}

	@Test
	public void gb2312DecoderFollowsTheConverterContract() throws Exception {
		byte[] text = bytes("A中文", "GB2312");
		// "A中文" is 5 GB2312 bytes, one for A and two for each Chinese character, so 5 are consumed
		// and 3 chars produced.
		assertEquals("0 5 3 A中文", decode("Gb2312Decoder", text, 10, true));
		// Room 2 fits "A中", so decoding stops with status 2 after 3 bytes.
		assertEquals("2 3 2 A中", decode("Gb2312Decoder", text, 2, true));
		assertEquals("0 5 3 ", decode("Gb2312Decoder", text, -1, true));
		// A lone lead byte 0xD6 at the end is left unconsumed: status 1, with the 5 complete bytes
		// decoded.
		assertEquals("1 5 3 A中文", decode("Gb2312Decoder", join(text, 0xD6), 10, true));
		// At end of input, 0xFF stops decoding with status 3 after 1 byte. With more input to
		// come, it becomes U+FFFD and the following A still decodes.
		assertEquals("3 1 1 A", decode("Gb2312Decoder", join(bytes("A", "GB2312"), 0xFF, 0x41), 10, true));
		assertEquals("0 3 3 A\uFFFDA", decode("Gb2312Decoder", join(bytes("A", "GB2312"), 0xFF, 0x41), 10, false));
	}

	@Test
	public void utf8DecoderFollowsTheConverterContract() throws Exception {
		byte[] text = bytes("aé中\uD83D\uDE00", "UTF-8");
		// The text is 1+2+3+4 = 10 UTF-8 bytes and 5 chars, since the emoji is a surrogate pair.
		assertEquals("0 10 5 aé中\uD83D\uDE00", decode("Utf8Converter", text, 10, true));
		// Room 4 holds "aé中" (3 chars) but not the 2-char pair, so decoding stops with status 2
		// after 6 bytes.
		assertEquals("2 6 3 aé中", decode("Utf8Converter", text, 4, true));
		assertEquals("0 10 5 ", decode("Utf8Converter", text, -1, true));
		// E4 B8 starts a 3-byte sequence that never finishes: status 1 after the 3 bytes of "aé".
		assertEquals("1 3 2 aé", decode("Utf8Converter", join(bytes("aé", "UTF-8"), 0xE4, 0xB8), 10, true));
		// The overlong C0 80 and the surrogate form ED A0 80 are both refused with status 3 right
		// after "a".
		assertEquals("3 1 1 a", decode("Utf8Converter", join(bytes("a", "UTF-8"), 0xC0, 0x80), 10, true));
		assertEquals("3 1 1 a", decode("Utf8Converter", join(bytes("a", "UTF-8"), 0xED, 0xA0, 0x80), 10, true));
		// A stray continuation byte 0x80 becomes U+FFFD when more input is expected.
		assertEquals("0 3 3 a\uFFFDb", decode("Utf8Converter", join(bytes("a", "UTF-8"), 0x80, 'b'), 10, false));
		// forName accepts the name with spaces and in lower case, and reports it as "UTF-8".
		assertEquals("UTF-8", Phone.call(Phone.call("CharsetConverter", "forName", new Object[] {" utf-8 "}), "getCharsetName", new Object[0]));
	}

	@Test
	public void windows1252DecoderMapsTheHighControlsAndRefusesUndefinedBytes() throws Exception {
		byte[] text = bytes("Café “€”", "windows-1252");
		// In windows-1252 the curly quotes and the euro sign are single bytes, so 8 chars take 8
		// bytes.
		assertEquals("0 8 8 Café “€”", decode("Windows1252Converter", text, 10, true));
		assertEquals("2 3 3 Caf", decode("Windows1252Converter", text, 3, true));
		assertEquals("0 8 8 ", decode("Windows1252Converter", text, -1, true));
		// 0x81 has no windows-1252 mapping. It gives status 3 at end of input and U+FFFD
		// otherwise.
		assertEquals("3 1 1 C", decode("Windows1252Converter", new byte[] {'C', (byte) 0x81}, 10, true));
		assertEquals("0 2 2 C\uFFFD", decode("Windows1252Converter", new byte[] {'C', (byte) 0x81}, 10, false));
	}

	@Test
	public void utf16DecodersLeaveAnOddTrailingByte() throws Exception {
		// "中A" is 4 UTF-16 bytes. A fifth, odd byte is left for more input with status 1, in both
		// byte orders.
		assertEquals("1 4 2 中A", decode("Utf16LeConverter", join(bytes("中A", "UTF-16LE"), 0x41), 10, true));
		assertEquals("1 4 2 中A", decode("Utf16BeConverter", join(bytes("中A", "UTF-16BE"), 0x41), 10, true));
		// Room 1 holds only 中, so decoding stops with status 2 after 2 bytes.
		assertEquals("2 2 1 中", decode("Utf16BeConverter", bytes("中A", "UTF-16BE"), 1, true));
		assertEquals("1 4 2 ", decode("Utf16LeConverter", join(bytes("中A", "UTF-16LE"), 0x41), -1, true));
	}

	/** The detected charset, and the text read back through ConvertingReader with it. */
	static String detectAndRead(byte[] data) throws Exception {
		// Detection and reading each get their own stream over the same bytes, so detection does
		// not use up the text read back.
		String charset = (String) Phone.call("EncodingDetector", "detectEncoding", new Object[] {new ByteArrayInputStream(data)});
		// The first public constructor is given the stream, the detected charset name and null.
		Object reader = Phone.appClass("ConvertingReader").getConstructors()[0].newInstance(new ByteArrayInputStream(data), charset, null);
		StringBuffer text = new StringBuffer();
		for (int c; (c = (Integer) Phone.call(reader, "read", new Object[0])) != -1;)
			text.append((char) c);
		return charset + ":" + text;
	}

	@Test
	public void detectorPicksTheCharsetThatReadsTheText() throws Exception {
		String chinese = TxtReaderTest.sample().substring(0, 400);
		String latin = "";
		for (int i = 0; i < 20; i++)
			latin += "Le café “crème” coûte 3 €. ";
		// For GBK bytes the detector reports "GB".
		assertEquals("GB:" + chinese, detectAndRead(bytes(chinese, "GBK")));
		assertEquals("UTF-8:" + chinese, detectAndRead(bytes(chinese, "UTF-8")));
		// A byte-order mark is kept in the text read back, so the expected string starts with
		// U+FEFF.
		assertEquals("UTF-8:\uFEFF" + chinese, detectAndRead(bytes("\uFEFF" + chinese, "UTF-8")));
		assertEquals("UTF-16LE:\uFEFF" + chinese, detectAndRead(bytes("\uFEFF" + chinese, "UTF-16LE")));
		assertEquals("UTF-16BE:\uFEFF" + chinese, detectAndRead(bytes("\uFEFF" + chinese, "UTF-16BE")));
		// The Latin sample, repeated 20 times, is detected as windows-1252 in that encoding and as
		// UTF-8 in UTF-8.
		assertEquals("windows-1252:" + latin, detectAndRead(bytes(latin, "windows-1252")));
		assertEquals("UTF-8:" + latin, detectAndRead(bytes(latin, "UTF-8")));
	}
}
