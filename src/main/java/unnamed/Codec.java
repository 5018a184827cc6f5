package unnamed;

/**
 * 编码解码
 */

public interface Codec {
	/**
	 * params is a DataSource. ByteSource implements it with a byte array and another DataSource.
	 */
	public void init(boolean forEncryption, DataSource params)
			throws IllegalArgumentException;

	public int getBlockSize();

	public int process(byte[] in, int inOff, byte[] out, int outOff)
			throws DataException, IllegalStateException;

	public void reset();
}
