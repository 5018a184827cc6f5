/*
 * A stored text range made of a version byte, start and end offsets, a path and a label. toBytes
 * writes these as one byte, two ints and two modified-UTF strings in that order, and readFrom
 * reads them back the same way. The no-argument constructor uses version 1, and every constructor
 * starts with empty strings, so a new record serializes at once.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class TxtRecord {

	 public String path; 
	 public int start, end; 
	 private byte version;
	 public String label = ""; 
	
	 public TxtRecord() {
		 this((byte) 1, 0, 0, "", "");
	 }
	
	 public TxtRecord(byte version) {
		 this(version, 0, 0, "", "");
	 }
	 
	 private TxtRecord(byte version, int start, int end, String path, String label) {
		 this.version = version;
		 this.start = start;
		 this.end = end;
		 this.path = path;
		 this.label = label;
	 }
	 
	 public final void readFrom(byte[] bytes) throws Exception {
		 ByteArrayInputStream bytestream = new ByteArrayInputStream(bytes);
		 DataInputStream stream = new DataInputStream(bytestream);
		 this.readFields(stream);
	 }

	 /**
	  * Must mirror the order in writeFields, or every later field is misread.
	  */
	 private void readFields(DataInputStream stream) throws Exception {
		 version = stream.readByte();
		 start = stream.readInt();
		 end = stream.readInt();
		 path = stream.readUTF();
		 label = stream.readUTF();
	 }
	 
	 /**
	  * A default record takes 1 + 4 + 4 + 2 + 2 = 13 bytes, since each empty string still writes a
	  * two-byte length.
	  */
	 private void writeFields(DataOutputStream stream) throws Exception {
		 stream.writeByte(version);
		 stream.writeInt(start);
		 stream.writeInt(end);
		 stream.writeUTF(path);
		 stream.writeUTF(label);
	 }
	 
	 public final byte[] toBytes() throws Exception {
		 ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		 DataOutputStream stream = new DataOutputStream(bytestream);
		 writeFields(stream);
		 return bytestream.toByteArray();
	 }

	 /**
	  * Prints version, start, end, path and label in serialization order.
	  */
	 public final String toString() {
         StringBuffer buf = new StringBuffer();
         buf.append("[");
         buf.append(version).append(",");
         buf.append(start).append(",");
         buf.append(end).append(",");
         buf.append(path).append(",");
         buf.append(label).append("]");
         return buf.toString();
	 }
}
