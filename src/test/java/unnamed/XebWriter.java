/*
 * Builds an XEB file in memory. text() and picture() each append their stored bytes to data and a
 * 20-byte enciphered entry to table, with block ids counted from 0. toBytes() then joins a 37-byte
 * header, the data, an enciphered 16-byte key block, two more bytes and the table. Data offsets
 * are written as 37 plus the data size so far, so they match because the header is exactly 37
 * bytes. Call toBytes() only after all blocks are added, since the header's counts and table
 * offset are read from the state at that moment.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Writes XEB files as XebFile reads them (shared/XEB-FORMAT.md), through the project's own
 * CipherEngine (encrypt direction), Rc4Cipher and XorCipher, with literal-only LZO streams.
 * Block ids are the table positions, starting at 0.
 */
final class XebWriter {
	private static final byte[] KEY = {86, 94, 123, 96, 43, 101, 100, 30, 33, 112, 120, 70, 15, 79, 39, 123};
	private final String title;
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();
	private final ByteArrayOutputStream table = new ByteArrayOutputStream();
	/**
	 * One key pair, used for every whole-block and table-entry encryption.
	 */
	private final XorKeyPair cipherKey = new XorKeyPair(KEY, ByteReverser.reverseTail(KEY, 8), 16, 16);
	/**
	 * The next block id, and in the end the block count written to the header.
	 */
	private int blocks;

	XebWriter(String title) {
		this.title = title;
	}

	/** A literal-only LZO1X stream that unpacks to plain. */
	static byte[] lzo(byte[] plain) {
		// For 16 plain bytes the first byte is 33. For 300 bytes, rest starts at 282, so the
		// stream starts 0, 0, 27. The closing 0x11, 0, 0 is the LZO1X end-of-stream marker.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n = plain.length;
		if (n <= 238) {
			out.write(n + 17);
		} else {
			out.write(0);
			int rest = n - 18;
			for (; rest > 255; rest -= 255)
				out.write(0);
			out.write(rest);
		}
		out.write(plain, 0, n);
		out.write(0x11);
		out.write(0);
		out.write(0);
		return out.toByteArray();
	}

	private static byte[] encrypt(XorKeyPair key, byte[] buf, int offset, int length, CipherEngine engine) {
		// With no engine, one is made in the encrypt direction from the key; a given engine is
		// used as it is and the key is ignored. Either way the bytes are changed in place and the
		// same array is returned.
		if (engine == null) {
			engine = new CipherEngine();
			engine.init(true, key.getPrimary(), key.getSecondary());
		}
		engine.process(buf, offset, buf, offset, length);
		return buf;
	}

	/**
	 * A text, markup or opf block of GBK text. Type 0 with 94 or more packed bytes takes the
	 * per-block key mode; anything else is enciphered whole.
	 */
	int text(int version, int flags, int type, String markup) throws Exception {
		byte[] packed = lzo(markup.getBytes("GBK"));
		byte[] stored;
		if (type > 0 || packed.length + 16 < 110) {
			stored = encrypt(cipherKey, packed, 0, packed.length, null);
		} else {
			// The order is XOR chain over at most the first 94 bytes, then RC4 over the whole
			// payload, then the block key is put in front. The engine enciphers the key and at
			// most 12 payload bytes, 28 bytes in all.
			byte[] blockKey = {7, 7, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
			XorCipher chain = new XorCipher();
			chain.setKey(blockKey, 0, 2);
			chain.process(packed, 0, packed, 0, Math.min(94, packed.length));
			Rc4Cipher stream = new Rc4Cipher();
			stream.setKey(blockKey);
			stream.process(packed, 0, packed, 0, packed.length);
			CipherEngine engine = new CipherEngine();
			engine.init(true, cipherKey.getPrimary(), cipherKey.getSecondary());
			stored = new byte[16 + packed.length];
			System.arraycopy(blockKey, 0, stored, 0, 16);
			System.arraycopy(packed, 0, stored, 16, packed.length);
			encrypt(null, stored, 0, 16 + Math.min(12, packed.length), engine);
		}
		// The size field holds the unpacked GBK length, while the entry's last field holds the
		// stored length.
		return block(version, flags, type, markup.getBytes("GBK").length, stored);
	}

	/** A picture or inline image block: its size and type, then the image, its head enciphered. */
	int picture(int version, int flags, int width, int height, int picType, byte[] image) throws Exception {
		byte[] stored = new byte[6 + image.length];
		// Width, height and picture type are each kept as two little-endian bytes; anything above
		// 16 bits is dropped. These six bytes stay plain, and only at most the first 128 image
		// bytes are enciphered.
		int[] head = {width, height, picType};
		for (int i = 0; i < 3; i++) {
			stored[2 * i] = (byte) head[i];
			stored[2 * i + 1] = (byte) (head[i] >> 8);
		}
		System.arraycopy(image, 0, stored, 6, image.length);
		encrypt(cipherKey, stored, 6, Math.min(128, image.length), null);
		return block(version, flags, 0, stored.length, stored);
	}

	private int block(int version, int flags, int type, int size, byte[] stored) throws Exception {
		// Entry layout: id (2 bytes), version, flags, type, byte 5 left at 0, data offset at 6,
		// size at 10, stored length at 14, and the last two bytes 0. The first block's offset is
		// 37.
		byte[] entry = new byte[20];
		put(entry, 0, blocks, 2);
		entry[2] = (byte) version;
		entry[3] = (byte) flags;
		entry[4] = (byte) type;
		put(entry, 6, 37 + data.size(), 4);
		put(entry, 10, size, 4);
		put(entry, 14, stored.length, 4);
		data.write(stored);
		// The whole entry is RC4-enciphered with KEY, then its first 4 bytes are enciphered again
		// with the key pair.
		Rc4Cipher stream = new Rc4Cipher();
		stream.setKey(KEY);
		stream.process(entry, 0, entry, 0, 20);
		encrypt(cipherKey, entry, 0, 4, null);
		table.write(entry);
		return blocks++;
	}

	/**
	 * Little-endian: put(buf, 0, 0x1234, 2) writes 0x34 then 0x12.
	 */
	private static void put(byte[] buf, int offset, int value, int width) {
		for (int i = 0; i < width; i++)
			buf[offset + i] = (byte) (value >> (8 * i));
	}

	byte[] toBytes() throws Exception {
		// 18 covers the 16-byte key block plus the zero byte and the check byte written before the
		// table.
		int tableOffset = 37 + data.size() + 18;
		byte[] header = new byte[37];
		put(header, 0, 1, 4);
		// Takes the first five ASCII bytes of the title, so a title must be at least five
		// characters long.
		System.arraycopy(title.getBytes("US-ASCII"), 0, header, 4, 5);
		System.arraycopy("Tests".getBytes("US-ASCII"), 0, header, 9, 5);
		byte[] created = {(byte) 0xe4, 0x07, 4, 9};
		byte[] modified = {(byte) 0xe5, 0x07, 1, 2};
		System.arraycopy(created, 0, header, 14, 4);
		System.arraycopy(modified, 0, header, 18, 4);
		// The block count appears twice, as two bytes at 23 and four bytes at 25.
		put(header, 23, blocks, 2);
		put(header, 25, blocks, 4);
		put(header, 29, tableOffset, 4);
		byte check = 42;
		// The seed repeats header bytes (the fields at 14 and 18, the check byte and the block
		// count) plus two bytes of the second name. It serves as both halves of the key pair for a
		// copy of KEY, so KEY itself stays unchanged for later blocks and files.
		byte[] seed = {4, 9, (byte) 0xe4, 0x07, check, 1, 2, (byte) 0xe5, 0x07, (byte) blocks, (byte) (blocks >> 8), 0, 9, 0,
				'T', 'e'};
		byte[] keyBlock = encrypt(new XorKeyPair(seed, seed, 16, 16), (byte[]) KEY.clone(), 0, 16, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(header);
		data.writeTo(out);
		out.write(keyBlock);
		out.write(0);
		out.write(check);
		table.writeTo(out);
		return out.toByteArray();
	}
}
