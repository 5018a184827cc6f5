package unnamed;

/**
 * 数据源
 */
public final class ByteSource implements DataSource {
	public byte[] data;
	public DataSource source;

	public ByteSource(DataSource source, byte[] data) {
		this(source, data, 0, data.length);
	}

	private ByteSource(DataSource source, byte[] data, int offset, int len) {
		// The bytes are copied, so later changes to the caller's array do not reach this source.
		this.data = new byte[len];
		this.source = source;
		System.arraycopy(data, offset, this.data, 0, len);
	}
}
