package unnamed;

/**
 * 初始向量参数
 */
public final class IvParameters implements CipherParameters {
	public byte[] iv;
	public CipherParameters parameters;

	public IvParameters(CipherParameters parameters, byte[] iv) {
		this(parameters, iv, 0, iv.length);
	}

	private IvParameters(CipherParameters parameters, byte[] iv, int offset, int len) {
		// The bytes are copied, so later changes to the caller's array do not reach this iv.
		this.iv = new byte[len];
		this.parameters = parameters;
		System.arraycopy(iv, offset, this.iv, 0, len);
	}
}
