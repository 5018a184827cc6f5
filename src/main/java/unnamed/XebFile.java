/*
 * Reads a single XEB book file on the device through one shared instance per path, opening the
 * file on first use and keeping one forward-reading InputStream. The 37-byte header is parsed
 * first; fields from it seed a key that decrypts a 16-byte key block, which then decrypts each
 * 20-byte entry of the block table. Navigation methods search that table by id (magic), by flags
 * or by version and remember the chosen index in currentIndex. Loaders read a block's bytes,
 * decrypt them with CipherEngine, Rc4Cipher and XorCipher, decompress them with LZO, and return
 * markup parsed from GBK or GB2312 text, raw OPF bytes or an Image.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public final class XebFile {
    /**
     * Identifies the instance: getInstance compares it with the requested path and replaces the
     * instance when they differ.
     */
    private String filePath;
    private InputStream inputStream = null;
    /**
     * Bytes already consumed from inputStream, so readAt can skip forward to a later position or
     * reopen the file to go back.
     */
    private int streamPosition;
    /**
     * Set from fileSize each time the stream opens; checkRange tests every block range against it.
     */
    private long fileLength = 0;
    private XebHeader header = null;
    private ObjectList blockTable = null;
    /**
     * Table index of the block last chosen by a navigation method; nextBlock and previousBlock
     * search onward from it.
     */
    private int currentIndex = 0;
    /**
     * Built in parseBlockTable from the decrypted key block; every later block and image
     * decryption is keyed with it.
     */
    private XorKeyPair cipherKey;
    private CipherEngine cipherEngine = new CipherEngine();
    private Rc4Cipher streamCipher = new Rc4Cipher();
    private XorCipher chainCipher = new XorCipher();
    public static final int[] blockSizes =
        new int[]{
            4, 5, 5, 4, 4, 1, 2, 4, 4, 4
        };
    /**
     * The only live XebFile, replaced by getInstance when another path is asked for and cleared by
     * close.
     */
    private static XebFile instance = null;

    /**
     * Reads length bytes at file offset position into buf at destOffset. A buffer shorter than
     * length returns silently and leaves buf as it was. When the stream is past position, the file
     * is reopened and position bytes are skipped from the start. At the same offset it reads
     * straight away, and further on it skips the gap: with the stream at 37 and a request at 100,
     * it skips 63 and then reads. streamPosition is advanced by the requested length whatever
     * count read returns.
     */
    private void readAt(byte[] buf, int position, int length, int destOffset)
    throws IOException {
        if (buf.length < length) {
            return;
        }
        if (streamPosition > position) {
            openStream();
            IoUtils.skipBytes(position, inputStream);
            inputStream.read(buf, destOffset, length);
            streamPosition = (position + length);
            return;
        }
        if (streamPosition == position) {
            inputStream.read(buf, destOffset, length);
            streamPosition += length;
            return;
        }
        IoUtils.skipBytes(position - streamPosition, inputStream);
        inputStream.read(buf, destOffset, length);
        streamPosition = (position + length);
    }
    private void readRange(byte[] buf, int position, int length) throws Exception {
        readAt(buf, position, length, 0);
    }
    /**
     * Longs keep offset + length from wrapping. With fileLength 1000, offset 990 and length 20
     * give 1010, which throws; offset 980 with length 20 gives exactly 1000 and passes.
     */
    private void checkRange(long offset, long length) throws XebDataException {
        if (offset < 0 || length < 0 || offset + length > fileLength) {
            throw new XebDataException("block data out of file range");
        }
    }
    /**
     * Decrypts one table entry in place: only its first 4 bytes go through the block engine keyed
     * with the pair, then all 20 bytes pass through the stream cipher. The stream cipher is keyed
     * afresh from keyBlock for each entry, so every entry is processed from the same starting key
     * rather than continuing from the entry before.
     */
    private void initCipher(byte[] entry, byte[] keyBlock,
                            XorKeyPair pair) throws Exception {
        cipherEngine.init(false,pair.getPrimary(), pair.getSecondary());
        cipherEngine.process(entry, 0, entry, 0, 4);
        streamCipher.setKey(keyBlock, 0, keyBlock.length);
        streamCipher.process(entry, 0, entry, 0, entry.length);
    }
    /**
     * Repeated calls with the same path return the same object, with its open stream and parsed
     * table. A different path closes the old object, which also clears the static field, and
     * builds a new one.
     */
    public static XebFile getInstance(String path) {
        if (instance == null) {
            instance = new XebFile(path);
        }
        if (!path.equals(instance.filePath)) {
            instance.close();
            instance = new XebFile(path);
        }
        return instance;
    }
    /**
     * Null before the first getInstance and after any close.
     */
    public static XebFile current() {
        return instance;
    }

    private XebFile(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Drops the header and table so the next access parses them again, and closes the stream with
     * its position reset. currentIndex and cipherKey are left as they are. The static instance is
     * cleared even when this object is not the one it refers to.
     */
    public final void close() {
        if (header != null) {
            header = null;
        }
        if (blockTable != null) {
            blockTable = null;
        }
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
                streamPosition = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (instance != null) {
            instance = null;
        }
    }
    /**
     * Any previous stream is closed before the new one replaces it, and the position is reset to 0
     * because the new stream starts at the beginning of the file. The connection is closed once
     * the stream and file size have been taken from it.
     */
    private void openStream()
    throws IOException {
        FileConnection connection = (FileConnection) Connector.open(filePath, Connector.READ);
        if (inputStream != null) {
            inputStream.close();
            inputStream = null;
        }
        inputStream = connection.openInputStream();
        fileLength = connection.fileSize();
        streamPosition = 0;
        connection.close();
    }
    private void readHeader() throws Exception {
        if (inputStream == null) {
            openStream();
        }
        // The header occupies the first 37 bytes of the file; XebHeader.parse reads its fields,
        // including size, sequence, the two dates, flags and author used below.
        byte[] headerBytes = new byte[37];
        readAt(headerBytes, 0, 37, 0);
        header = new XebHeader();
        header.parse(headerBytes);
    }
    /**
     * Cached after the first successful read; a failure is printed and rethrown as an
     * XebDataException with no message.
     */
    public final XebHeader getHeader() throws XebDataException {
        if (header == null) {
            try {
                readHeader();
            } catch (Exception e) {
                e.printStackTrace();
                throw new XebDataException();
            }
        }
        return header;
    }
    /**
     * Needs the table to be parsed already; an index outside the table gives 1 instead of an id.
     */
    public final int getCurrentBlockId() {
        if(currentIndex <0||currentIndex >= blockTable.size)
            return 1;
        XebBlockHeader block = null;
        block = (XebBlockHeader)blockTable.get(currentIndex);
        return block.magic;
    }

    /**
     * The table holds header.sequence entries of 20 bytes starting at header.size, and the 18
     * bytes just before it hold a 16-byte key block and 2 check bytes. With size 200 and sequence
     * 3, the key block is 182 to 197, the check bytes 198 and 199, and the entries 200, 220 and
     * 240, so the file must be at least 260 bytes long.
     */
    private void parseBlockTable() throws Exception {
        if (header == null) {
            readHeader();
        }
        checkRange(header.size - 18, 18);
        checkRange(header.size, 20L * header.sequence);
        blockTable = new ObjectList(header.sequence);
        byte[] keyBlock = new byte[16];
        byte[] checkBytes = new byte[2];
        readRange(keyBlock, header.size - 18, 16);
        readRange(checkBytes, header.size - 18 + 16, 2);
        // The 16-byte seed packs both dates as month (zero-based, as Calendar gives it), day and
        // year in low then high byte order, the second check byte, the entry count in two bytes,
        // the header flags, the constants 9 and 0, and the first two bytes of the author. The
        // author must encode to at least two bytes or this step throws.
        byte[] seed;
        (seed = new byte[16])[0] = (byte) header.createdDate.get(Calendar.MONTH);
        seed[1] = (byte) header.createdDate.get(Calendar.DAY_OF_MONTH);
        seed[2] = (byte) header.createdDate.get(Calendar.YEAR);
        seed[3] = (byte) (header.createdDate.get(Calendar.YEAR) >> 8);
        seed[4] = checkBytes[1];
        seed[5] = (byte) header.modifiedDate.get(Calendar.MONTH);
        seed[6] = (byte) header.modifiedDate.get(Calendar.DAY_OF_MONTH);
        seed[7] = (byte) header.modifiedDate.get(Calendar.YEAR);
        seed[8] = (byte) (header.modifiedDate.get(Calendar.YEAR) >> 8);
        seed[9] = (byte) header.sequence;
        seed[10] = (byte) (header.sequence >> 8);
        seed[11] = header.flags;
        seed[12] = 9;
        seed[13] = 0;
        seed[14] = header.author.getBytes()[0];
        seed[15] = header.author.getBytes()[1];
        // The same seed serves as both halves of the pair that decrypts the key block in place.
        XorKeyPair pair = new XorKeyPair(seed, seed,16,16);
        cipherEngine.init(false,pair.getPrimary(), pair.getSecondary());
        cipherEngine.process(keyBlock, 0, keyBlock, 0, 16);

        // The decrypted key block and a ByteReverser copy of it form cipherKey, while the stream
        // cipher is keyed with the key block itself.
        byte[] swapped = ByteReverser.reverseTail(keyBlock, 8);
        cipherKey = new XorKeyPair(keyBlock, swapped,16,16);
        // Entries are decrypted and added in file order, so a table index equals the entry's
        // position in the file.
        for (int i = 0; i < header.sequence; i++) {
            XebBlockHeader block = new XebBlockHeader();
            byte[] entry = new byte[20];
            readRange(entry, header.size + 20 * i, 20);
            initCipher(entry, keyBlock, cipherKey);
            block.parse(entry);
            blockTable.add(block);
        }
    }

    /**
     * Returns null when no block has magic equal to id, and also when the text decodes to an empty
     * string. Otherwise it reads storedSize bytes, decrypts them, decompresses them to dataSize
     * bytes and parses the resulting text as markup.
     */
    public final HtmlNode loadRecord(int id) throws XebDataException {
        if (blockTable == null) {
            try {
                parseBlockTable();
            } catch (Exception e) {
                e.printStackTrace();
                throw new XebDataException("Parser Block Table");
            }
        }
        XebBlockHeader block = null;
        if (!blockTable.isEmpty()) {
            for (int index = 0; index < blockTable.size; index++) {
                if ((block = (XebBlockHeader)blockTable.get(index)).magic == id)
                    break;
                // Reset on each miss, so after the loop block is non-null only for a match; the
                // first match wins.
                block = null;
            }
        }
        if (block == null)
            return null;
        checkRange(block.dataOffset, block.storedSize);
        if (block.dataSize < 0) {
            throw new XebDataException("block data size exception");
        }
        byte[] data = new byte[block.storedSize];
        try {
            readRange(data,block.dataOffset,block.storedSize);
            decryptBlock(block,data,data.length);
        } catch (Exception e) {
            e.printStackTrace();
            throw new XebDataException("load block data.decrypt it!");
        }
        byte[] out = new byte[block.dataSize];
        new LzoDecompressor();
        LzoDecompressor.decompress(data, 0, data.length, out, 0, new Defaults(out.length));
        System.gc();
        Thread.yield();
        String text = null;
        // With AppState.ready the platform's GBK decoding is used; otherwise the text goes through
        // the table-based GB2312 decoder in IoUtils.
        if (AppState.ready) {
            try {
                text = new String(out, "GBK");
            } catch (Exception e) {
                e.printStackTrace();
                throw new XebDataException("Construct the string with the gbk encode!");
            }
        } else {
            try {
                text = (IoUtils.decodeGb2312(out, 0, out.length));
            } catch (Exception e) {
                e.printStackTrace();
                throw new XebDataException("Construct the string by searching the gb2312 map");
            }
        }
        if (text.equals("")) {
            return null;
        }
        MarkupParser parser = null;
        parser = MarkupParser.getInstance(text);
        return parser.parse();
    }
    /**
     * Reads dataSize bytes, not storedSize: width and height are taken from bytes 0 to 3 before
     * decryptImage moves the data down over the 6-byte head. An id of 0 or below gives null only
     * when the table has entries. A failed createImage leaves image null instead of throwing, so
     * the caller still receives the size.
     */
    public final BitmapInfo loadImage(int id) throws XebDataException {
        if (blockTable == null) {
            try {
                parseBlockTable();
            } catch (Exception e) {
                e.printStackTrace();
                throw new XebDataException("Parser Block Table");
            }
        }
        XebBlockHeader block = null;
        if (!blockTable.isEmpty()) {
            if (id <= 0)
                return null;
            for (int index = 0; index < blockTable.size; index++) {
                block = (XebBlockHeader)blockTable.get(index);
                if (block.magic == id)
                    break;
                block = null;
            }
        }
        if (block == null)
            return null;
        BitmapInfo info = new BitmapInfo();
        checkRange(block.dataOffset, block.dataSize);
        byte[] raw = new byte[block.dataSize];
        try {
            readRange(raw, block.dataOffset, raw.length);
        } catch (Exception e) {
            e.printStackTrace();
            throw new XebDataException("load image block data");
        }
        int width = 0;
        int height = 0;
        try {
            width = IoUtils.readUInt16(raw, 0);
            height = IoUtils.readUInt16(raw, 2);
            info.width = width;
            info.height = height;
        } catch (Exception e) {
            e.printStackTrace();
            throw new XebDataException("load image block head width and height exception");
        }
        try {
            decryptImage(block, raw, 128);
        } catch (Exception e) {
            e.printStackTrace();
            throw new XebDataException("decrypt image data exception");
        }
        try {
            info.image = Image.createImage(raw,0, raw.length);
        } catch (Exception e) {
            e.printStackTrace();
            info.image = null;
        }
        return info;
    }
    /**
     * Bytes 4 and 5 hold the picture type: 0 or 1 is an encoded image decrypted as in loadImage,
     * and any other value is a packed one-bit bitmap. Unlike loadImage, failing to create the
     * image throws.
     */
    public final BitmapInfo loadPicture(int id) throws XebDataException {
        if (blockTable == null) {
            try {
                parseBlockTable();
            } catch (Exception e) {
                e.printStackTrace();
                throw new XebDataException("Parser Block Table Exception");
            }
        }
        XebBlockHeader block = null;
        if (!blockTable.isEmpty()) {
            for (int index = 0; index < blockTable.size; index++) {
                block = (XebBlockHeader)blockTable.get(index);
                if (block.magic == id)
                    break;
                block = null;
            }
        }
        if (block == null)
            return null;
        BitmapInfo info = new BitmapInfo();
        checkRange(block.dataOffset, block.storedSize);
        byte[] raw = new byte[block.storedSize];
        try {
            readRange(raw, block.dataOffset, raw.length);
        } catch (Exception e) {
            e.printStackTrace();
            throw new XebDataException("load jpg block data exception");
        }
        int width = 0;
        int height = 0;
        int picType = 0;
        try {
            width = IoUtils.readUInt16(raw, 0);
            height = IoUtils.readUInt16(raw, 2);
            info.width = width;
            info.height = height;
        } catch (Exception e1) {
            e1.printStackTrace();
            throw new XebDataException("load jpg block head width and height exception");
        }
        try {
            picType = IoUtils.readUInt16(raw, 4);
        } catch (Exception e1) {
            e1.printStackTrace();
            throw new XebDataException("load jpg block head picType exception");
        }
        if (picType == 0 || picType == 1) {
            try {
                decryptImage(block, raw, 128);
            } catch (Exception e) {
                e.printStackTrace();
                throw new XebDataException("decrypt jpg image data exception");
            }
            try {
                info.image = Image.createImage(raw, 0, raw.length);
            } catch (Exception e) {
                e.printStackTrace();
                throw new XebDataException("create jpg image exception");
            }
        } else {
            // 1-bit black/white bitmap, compressed, rows stored bottom-up
            try {
                decryptImage(block, raw, 128);
                // Rejects images whose one-byte-per-pixel buffer, with the width rounded up to
                // whole bytes, would pass the largest int.
                if ((long) ((width + 7) / 8 * 8) * height > Integer.MAX_VALUE) {
                    throw new XebDataException("black white image size exception");
                }
                int rowBytes = 0;
                if (width > 0 && height > 0) {
                    // Packed size: whole bytes per row times rows. Width 10 and height 3 give 2
                    // bytes per row, so 6 bytes.
                    rowBytes = (width + 7) / 8 * height;
                }
                byte[] pixelBytes = new byte[rowBytes];
                new LzoDecompressor();
                // The last 6 bytes are left out because decryptImage moved the data 6 bytes toward
                // the front.
                LzoDecompressor.decompress(raw, 0, raw.length - 6, pixelBytes, 0, new Defaults(pixelBytes.length));
                byte[] bitmap = new byte[(width + 7) / 8 * 8 * height];
                rowBytes = (width + 7) / 8;
                // Unused low bits in the last byte of each row; width 10 leaves 16 - 10 = 6, so
                // only the top 2 bits of that byte are pixels.
                byte pad = (byte) (rowBytes * 8 - width);
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < rowBytes; col++) {
                        byte b1 = pixelBytes[row * rowBytes + col];
                        for (int bit = 0; bit < 8; bit++) {
                            int mask = 0x80 >> bit;
                            if ((pad <= 0) || (col != rowBytes - 1) || (bit < 8 - pad)) {
                                if ((b1 & mask)==0) {
                                    // Packed row 0 goes to output row height - 1, so the stored
                                    // bottom-up order is turned top-down; a clear bit becomes 0
                                    // and a set bit becomes -1.
                                    bitmap[(height - 1 - row) * width + col * 8 + bit] = 0;
                                } else {
                                    bitmap[(height - 1 - row) * width + col * 8 + bit] = -1;
                                }
                            }
                        }
                    }
                }
                int[] is = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        // 0xFF000000 gives full alpha, and the byte is repeated into red, green
                        // and blue, so 0 becomes opaque black and -1 (0xFF) opaque white.
                        is[row * width + col] =
                                -16777216 + ((bitmap[row * width + col] & 0xff) << 16) +
                                ((bitmap[row * width + col] & 0xff) << 8) +
                                (bitmap[row * width + col] & 0xff);
                    }
                }
                info.image = Image.createRGBImage(is, width, height, true);
            } catch (Exception e) {
                e.printStackTrace();
                throw new XebDataException("create black white image exception");
            }

        }
        return info;
    }
    /**
     * Searches forward from currentIndex + 1 for a block with flags 1 and moves currentIndex to
     * it; at the end of the table it returns null without moving.
     */
    public final XebBlockHeader nextBlock() throws XebDataException {
        if (blockTable == null) {
            try {
                parseBlockTable();
            } catch (Exception e) {
                e.printStackTrace();
                throw new XebDataException("Parser Block Table Exception");
            }
        }
        XebBlockHeader block = null;
        for (int i = currentIndex+1; i < blockTable.size; i++) {
            if(i >= blockTable.size)
                return null;
            block = (XebBlockHeader)blockTable.get(i);
            if (block.flags == 1) {
                currentIndex = i;
                return block;
            }
        }
        return null;
    }
    /**
     * First block with flags 1 in table order, which becomes currentIndex.
     */
    public final XebBlockHeader firstBlock() throws XebDataException {
        if (blockTable == null) {
            try {
                parseBlockTable();
            } catch (Exception e) {
                e.printStackTrace();
                throw new XebDataException("Parser Block Table Exception");
            }
        }
        XebBlockHeader block = null;
        for (int i = 0; i < blockTable.size; i++) {
            if(i >= blockTable.size)
                return null;
            block = (XebBlockHeader)blockTable.get(i);
            if (block.flags == 1) {
                currentIndex = i;
                return block;
            }
        }
        return null;
    }
    /**
     * Last block with flags 1, found by scanning back from the end.
     */
    public final XebBlockHeader lastBlock() throws XebDataException {
        if (blockTable == null) {
            try {
                parseBlockTable();
            } catch (Exception e) {
                e.printStackTrace();
                throw new XebDataException("Parser block table exception");
            }
        }
        for (int i = blockTable.size-1; i >=0;i--) {
            if(i >= blockTable.size)
                return null;
            XebBlockHeader block = null;
            block = (XebBlockHeader)blockTable.get(i);
            if (block.flags == 1) {
                currentIndex = i;
                return block;
            }
        }
        return null;
    }
    /**
     * At index 0 there is nothing before the current block, so null comes back straight away;
     * otherwise the search runs backward for flags 1.
     */
    public final XebBlockHeader previousBlock() throws XebDataException {
        if (blockTable == null) {
            try {
                parseBlockTable();
            } catch (Exception e) {
                e.printStackTrace();
                throw new XebDataException("Parser block table exception");
            }
        }
        if(currentIndex == 0)
            return null;
        for (int i = currentIndex - 1; i >= 0;i--) {
            if(i < 0)
                return null;
            XebBlockHeader block = null;
            block = (XebBlockHeader)blockTable.get(i);
            if (block.flags == 1) {
                currentIndex = i;
                return block;
            }
        }
        return null;
    }
    /**
     * First block with version 6, whatever its flags; it also becomes currentIndex.
     */
    public final XebBlockHeader findCoverBlock() throws XebDataException {
        if (blockTable == null) {
            try {
                parseBlockTable();
            } catch (Exception e) {
                e.printStackTrace();
                throw new XebDataException("Parser block table exception");
            }
        }
        XebBlockHeader block = null;
        for (int i = 0; i < blockTable.size; i++) {
            block = (XebBlockHeader)blockTable.get(i);
            if (block.version == 6) {
                currentIndex = i;
                return block;
            }
        }
        return null;
    }
    /**
     * An id at or beyond the entry count gives null before any search: with 5 entries, id 5
     * returns null even if some block has magic 5. A match also needs flags 1 and moves
     * currentIndex.
     */
    public final XebBlockHeader findBlockById(int id) throws XebDataException {
        if (id < 0)
            return null;
        if (blockTable == null) {
            try {
                parseBlockTable();
            } catch (Exception e) {
                e.printStackTrace();
                throw new XebDataException("Parser block table exception");
            }
        }
        if(id >= blockTable.size)
            return null;
        for (int i = 0; i < blockTable.size; i++) {
            XebBlockHeader block = null;
            block = (XebBlockHeader)blockTable.get(i);
            if (block.magic == id && block.flags == 1) {
                currentIndex = i;
                return block;
            }
        }
        return null;
    }
    /**
     * The same id limit as findBlockById, but any flags match and currentIndex is left unchanged.
     */
    public final XebBlockHeader findAnyBlockById(int id) throws XebDataException {
        if (id < 0)
            return null;
        if (blockTable == null) {
            try {
                parseBlockTable();
            } catch (Exception e) {
                e.printStackTrace();
                throw new XebDataException("Parser block table exception");
            }
        }
        if(id >= blockTable.size)
            return null;
        for (int i = 0; i < blockTable.size; i++) {
            XebBlockHeader block = null;
            block = (XebBlockHeader)blockTable.get(i);
            if (block.magic == id) {
                return block;
            }
        }
        return null;
    }

    /**
     * Uses the first block with version 4. If none exists, the loop leaves the last block in
     * place, and the version check below turns that into null; an empty table gives null as well.
     * The decompressed bytes are returned without decoding.
     */
    public final byte[] loadOpfData() throws XebDataException {
        if (blockTable == null) {
            try {
                parseBlockTable();
            } catch (Exception e) {
                e.printStackTrace();
                throw new XebDataException("Parser block table exception");
            }
        }
        XebBlockHeader block = null;
        for (int i = 0; i < blockTable.size; i++) {
            block = (XebBlockHeader)blockTable.get(i);
            if (block.version == 4)
                break;
        }
        if (block == null)
            return null;
        if (block.version != 4)
            return null;
        checkRange(block.dataOffset, block.storedSize);
        if (block.dataSize < 0) {
            throw new XebDataException("opf block data size exception");
        }
        byte[] data = new byte[block.storedSize];
        try {
            readRange(data, block.dataOffset, block.storedSize);
        } catch (Exception e) {
            e.printStackTrace();
            throw new XebDataException("load the opf block data exception");
        }
        try {
            decryptBlock(block,data,data.length);
        } catch (Exception e) {
            e.printStackTrace();
            throw new XebDataException("decrypt opf block data exception");
        }
        byte[] out = new byte[block.dataSize];
        new LzoDecompressor();
        LzoDecompressor.decompress(data, 0, data.length, out, 0, new Defaults(out.length));
        System.gc();
        Thread.yield();
        return out;
    }
    /**
     * Type 0 blocks of 110 bytes or more, and blocks of negative type, start with a 16-byte key,
     * so their payload is storedSize - 16; all other blocks are payload only. Type 0 with 200
     * bytes gives 184, type 0 with 100 gives 100, and type 2 always gives storedSize.
     */
    private static int getPayloadSize(XebBlockHeader block) {
        if((block.type == 0 && block.storedSize < 110)||block.type >0){
            return block.storedSize;
        }
        return block.storedSize -16;
    }

    /**
     * Blocks without a key prefix are decrypted whole with cipherKey. The rest are layered: the
     * decrypted prefix keys the stream cipher and the first 2 bytes key the chain cipher, the
     * block engine covers a short head, the stream cipher covers the body and the chain cipher
     * covers its first bytes. Type 0 with 200 stored bytes gives payload 184, headLength 28,
     * headRemaining 12 and chainLength 94, with bodyLength 184.
     */
    private void decryptBlock(XebBlockHeader block, byte[] buf, int length) throws Exception{
        if((block.type == 0 && block.storedSize < 110)||block.type >0){
                cipherEngine.init(false,cipherKey.getPrimary(), cipherKey.getSecondary());
                cipherEngine.process(buf, 0, buf, 0, length);
                return;
        }
        // first 16 bytes hold the key for the stream and chain ciphers
        int headLimit = 0;
        if(block.type == 0)
            headLimit = 28;
        else
            headLimit = 110;
        int headLength = Math.min(headLimit, getPayloadSize(block));
        int chainLength = Math.min(94, getPayloadSize(block));
        int bodyLength = length - 16;
        byte[] first16 = new byte[16];
        System.arraycopy(buf,0,first16,0,first16.length);
        cipherEngine.init(false,cipherKey.getPrimary(), cipherKey.getSecondary());
        cipherEngine.process(first16,0,first16,0,first16.length);
        int headRemaining = headLength - first16.length;
        streamCipher.setKey(first16);
        chainCipher.setKey(first16, 0, 2);

        // The body moves 16 bytes to the front, and the last 16 bytes of buf keep their earlier
        // contents.
        System.arraycopy(buf,16,buf,0,buf.length - 16);

        if (bodyLength < 0) {
            bodyLength = 0;
        }
        if (headRemaining > 0) {
            headLength = Math.min(bodyLength,headRemaining);
            // The engine is not initialised again here, so it carries on from the state left by
            // decrypting the key prefix.
            cipherEngine.process(buf,0,buf,0,headLength);
        }
        streamCipher.process(buf,0,buf,0,bodyLength);
        if (chainLength<= 0) {
            chainCipher = null;
            return;
        }
        chainLength = Math.min(bodyLength, chainLength);
        chainCipher.process(buf,0,buf,0,chainLength);
    }

    /**
     * At most maxLength bytes after the 6-byte head are decrypted. storedSize 100 gives dataLength
     * 94, so all 94 bytes; storedSize 156 gives 150, capped at 128; storedSize 300 gives 294, with
     * the fixed 128.
     */
    private void decryptImage(XebBlockHeader block, byte[] buf, int maxLength) throws Exception {
        int encryptedLength = 128;
        int dataLength = block.storedSize - 6;
        if (dataLength < 168)
        {
            encryptedLength = dataLength;
        }

        cipherEngine.init(false,cipherKey.getPrimary(), cipherKey.getSecondary());

        // drop the 6-byte image head
        System.arraycopy(buf,6,buf,0,dataLength);

        // A block of exactly 6 stored bytes has no data after the head, so nothing is decrypted.
        if (encryptedLength <= 0) {
            return;
        }
        int count = (encryptedLength > maxLength)?maxLength:encryptedLength;
        cipherEngine.process(buf,0,buf,0,count);
    }
}
