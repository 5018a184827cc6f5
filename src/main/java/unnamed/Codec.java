package unnamed;

/**
 * 编码解码
 */

public interface Codec {
	/**
	 * params is a CipherKey, or IvParameters holding an iv and the CipherKey.
	 */
	public void init(boolean forEncryption, CipherParameters params)
			throws IllegalArgumentException;

	public int getBlockSize();

	public int process(byte[] in, int inOff, byte[] out, int outOff)
			throws DataException, IllegalStateException;

	public void reset();
}
