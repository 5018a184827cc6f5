/*
 * Holds an integer code and a string name. toBytes writes them as an int followed by a
 * modified-UTF string, and readFrom reads them back in the same order, so bytes from one restore
 * the other. Equality and hashing use both fields.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class KeyName {

	private int code;
	private String name;
	
	public KeyName() {

	}
	
	public KeyName(int code, String name, byte pad) {
		this.code = code;
		this.name = name;
	}

	private void writeFields(DataOutputStream stream) throws Exception {
		stream.writeInt(code);
		stream.writeUTF(name);
	}
	
	public final byte[] toBytes() throws Exception {
		ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(bytestream);
		writeFields(stream);
		return bytestream.toByteArray();
	}
	
	private void readFields(DataInputStream stream) throws Exception {
		code = stream.readInt();
		name = stream.readUTF();
	}
	
	public final void readFrom(byte[] bytes) throws Exception {
		ByteArrayInputStream bytestream = new ByteArrayInputStream(bytes);
		DataInputStream stream = new DataInputStream(bytestream);
		this.readFields(stream);
	}
	
	/**
	 * Agrees with equals by mixing the same two fields, and a null name adds 0. For example, code
	 * 1 with a null name gives 41 * (41 * 7 + 1) = 41 * 288 = 11808.
	 */
	public final int hashCode() {
		int hash = 7;
		hash = 41 * hash + this.code;
		hash = 41 * hash + (this.name != null ? this.name.hashCode() : 0);
		return hash;
	}
	
	public final boolean equals(Object obj) {
		// Names are compared null-safely, so two keys with equal codes and null names are equal.
		if (!(obj instanceof KeyName)) return false;
		KeyName another = (KeyName)obj;
		if (another.code == this.code && (another.name == null ? this.name == null : another.name.equals(this.name)))
			return true;
		return false;
	}
}
