/*
 * A saved reading position made of a path, an offset and a label. toBytes writes it with Data
 * streams in the fixed order path, offset, label, and readFrom reads it back in the same order, so
 * it needs bytes that toBytes produced.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class TxtReadPosition {

	public String path; 
	public String label = ""; 
	public int offset; 
	
	/**
	 * Strings start empty rather than null, so toBytes can run on a fresh object: writeUTF rejects
	 * null.
	 */
	public TxtReadPosition() {
		offset = 0;
		path = "";
		label = ""; 
	}
	
	/**
	 * Fields are overwritten in place; if decoding fails partway, the fields already read keep
	 * their new values.
	 */
	public final void readFrom(byte[] bytes) throws Exception {
		ByteArrayInputStream bytestream = new ByteArrayInputStream(bytes);
		DataInputStream stream = new DataInputStream(bytestream);
		this.readFields(stream);
	}
	
	private void readFields(DataInputStream stream) throws Exception {
		this.path = stream.readUTF();
		this.offset = stream.readInt();
		this.label = stream.readUTF();
	}
	
	private void writeFields(DataOutputStream stream) throws Exception {
		stream.writeUTF(path);
		stream.writeInt(offset);
		stream.writeUTF(label);
	}
	
	public final byte[] toBytes() throws Exception {
		ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(bytestream);
		writeFields(stream);
		return bytestream.toByteArray();
	}
	
	public final String toString() {
		return new StringBuffer("TxtReadPositon[ ").append(path).append(
				", ").append(offset).append(", ").append(label)
				.append(" ]").toString();
	}
}
