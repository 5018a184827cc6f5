/*
 * A plain holder for a typed tag carrying either text or two int values.
 */
package unnamed;

/**
 * 标签
 */
public final class Tag {
	public byte type;
	public String text;
	public int intValue;
	public int extraValue;

	public Tag() {
	}

	public Tag(byte type, String text) {
		this.type = type;
		this.text = text;
	}

	/**
	 * Only type 4 stores anything; any other type leaves every field zero or null.
	 */
	public Tag(byte type, int value, int extra) {
		if (type == 4) {
			this.type = type;
			this.intValue = value;
			this.extraValue = extra;
		}
	}
}
