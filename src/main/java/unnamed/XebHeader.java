/*
 * Parses a header byte array into fields in one pass. parse walks the fields in order and moves
 * offset by each width from XebFile.blockSizes. It reads integers through IoUtils, strings through
 * IoUtils.bytesToString, and dates through parseCreated and parseModified. Only the first byte of
 * the flags field is kept.
 */
package unnamed;

import java.util.Calendar;

/**
 * A fixed-layout header whose field widths come, in order, from XebFile.blockSizes.
 */
public final class XebHeader {
    public int version;
    public String title;
    public String author;

    public Calendar createdDate;

    public Calendar modifiedDate;

    public byte flags;
    public int sequence;
    private int recordCount;
    public int size;
    private int checksum;

    /**
     * A date field of any width other than 4, or one running past data, leaves createdDate
     * unchanged. The bytes are year low, year high, month, day. Example: 0x10, 0x02, 0x03, 0x0F
     * give year 0x0210 = 528, month 3 and day 15.
     */
    private void parseCreated(byte[] data, int offset, int len) {
        if (len != 4
                || offset + len > data.length)

            return;
        Calendar gc = Calendar.getInstance();
        int year = 0;
        year |= data[offset++] & 0xFF;
        // The shift promotes a signed byte, so the mask keeps just its 8 bits.
        year |= data[offset++] << 8 & 0xFF00;

        int month = 0;
        month |= data[offset++];
        month &= 0xFF;

        int date = 0;
        date |= data[offset];
        date &= 0xFF;
        // Fields 1, 2 and 5 are Calendar.YEAR, MONTH and DATE. MONTH counts from 0, so a stored 3
        // means April. The time of day stays at the moment getInstance was called.
        gc.set(1, year);
        gc.set(2, month);
        gc.set(5, date);
        this.createdDate = gc;
    }

    /**
     * Same layout and rules as parseCreated, but fills modifiedDate.
     */
    private void parseModified(byte[] data, int offset, int len) {
        if (len != 4
                || offset + len > data.length)

            return;
        Calendar gc = Calendar.getInstance();
        int year = 0;
        year |= data[offset++] & 0xFF;
        year |= data[offset++] << 8 & 0xFF00;

        int month = 0;
        month |= data[offset++];
        month &= 0xFF;

        int date = 0;
        date |= data[offset];
        date &= 0xFF;
        gc.set(1, year);
        gc.set(2, month);
        gc.set(5, date);
        this.modifiedDate = gc;
    }

    public final void parse(byte[] xebData) throws Exception {
        int offset = 0;
        this.version = IoUtils.readInt32(xebData, offset);
        offset += XebFile.blockSizes[0];

        this.title = IoUtils.bytesToString(xebData, offset, XebFile.blockSizes[1]);

        offset += XebFile.blockSizes[1];

        this.author = IoUtils.bytesToString(xebData, offset, XebFile.blockSizes[2]);

        offset += XebFile.blockSizes[2];


        parseCreated(xebData, offset, XebFile.blockSizes[3]);

        offset += XebFile.blockSizes[3];


        parseModified(xebData, offset, XebFile.blockSizes[4]);

        offset += XebFile.blockSizes[4];

        // One byte is read here, yet offset moves by the full width of the flags field.
        this.flags = xebData[offset];
        offset += XebFile.blockSizes[5];

        this.sequence = IoUtils.readUInt16(xebData, offset);


        offset += XebFile.blockSizes[6];

        this.recordCount = IoUtils.readInt32(xebData, offset);
        offset += XebFile.blockSizes[7];

        this.size = IoUtils.readInt32(xebData, offset);

        offset += XebFile.blockSizes[8];

        this.checksum = IoUtils.readInt32(xebData, offset);
    }

    public final String toString() {
        return "XebHead[" + this.version + "," + this.title + "," + this.author + "," + this.createdDate + "," + this.modifiedDate + "," + this.flags + "," + this.sequence + "," + this.recordCount + "," + this.size + "," + this.checksum + "]";
    }
}
