package unnamed;

import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The 64-bit block cipher under CfbBlockCipher, keyed with the 16-byte key of a CipherKey. The
 * block transform is BouncyCastle's lightweight Blowfish engine.
 */
public final class BlockCipher implements Codec {
	private BlowfishEngine engine = new BlowfishEngine();

	public final void init(boolean forEncryption, CipherParameters params) throws IllegalArgumentException {
		if (!(params instanceof CipherKey)) {
			throw new IllegalArgumentException("key expected");
		}
		engine.init(forEncryption, new KeyParameter(((CipherKey) params).key));
	}

	public final int getBlockSize() {
		return engine.getBlockSize();
	}

	public final int process(byte[] in, int inOff, byte[] out, int outOff) throws DataException, IllegalStateException {
		return engine.processBlock(in, inOff, out, outOff);
	}

	public final void reset() {
		engine.reset();
	}
}
