/*
 * Decodes the header at the start of a byte array into public fields; toString lists all eight
 * fields in parse order.
 */
package unnamed;

/**
 * Fixed 18-byte little-endian header: a 2-byte magic, four single bytes, then the data offset,
 * the unpacked size and the stored size as 32-bit ints.
 */
public final class XebBlockHeader {
   public int magic;
   public byte version;
   public byte flags;
   public byte type;
   private byte reserved;
   public int dataOffset;
   public int dataSize;
   public int storedSize;

   // Little-endian 16-bit value.
   private static int readShort(byte[] data, int offset) {
      // Masking the low byte with 255 stops its sign from spreading: bytes 0x34, 0x12 give 0x1234.
      return 0 | data[offset++] & 255 | data[offset] << 8 & '\uff00';
   }

   // Little-endian 32-bit value.
   private static int readInt(byte[] data, int offset) {
      // The top byte keeps its sign, so a set high bit yields a negative int; bytes FF 00 00 00
      // give 255, not -1.
      return 0 | data[offset++] & 255 | data[offset++] << 8 & '\uff00' | data[offset++] << 16 & 16711680 | data[offset] << 24 & -16777216;
   }

   /**
    * data must hold at least 18 bytes, or an ArrayIndexOutOfBoundsException is thrown; the fields
    * sit at offsets 0, 2, 3, 4, 5, 6, 10 and 14.
    */
   public final void parse(byte[] data) {
      short offset = 0;
      this.magic = readShort(data, 0);
      offset = 2;
      this.version = data[offset];
      ++offset;
      this.flags = data[offset];
      ++offset;
      this.type = data[offset];
      ++offset;
      this.reserved = data[offset];
      ++offset;
      this.dataOffset = readInt(data, offset);
      offset += 4;
      this.dataSize = readInt(data, offset);
      offset += 4;
      this.storedSize = readInt(data, offset);
   }

   public final String toString() {
      return (new StringBuffer()).append("XebBlock[").append(this.magic).append(",").append(this.version).append(",").append(this.flags).append(",").append(this.type).append(",").append(this.reserved).append(",").append(this.dataOffset).append(",").append(this.dataSize).append(",").append(this.storedSize).append("]").toString();
   }
}
