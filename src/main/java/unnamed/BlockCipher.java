package unnamed;

import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The 64-bit block cipher under CfbBlockCipher, keyed with the 16-byte key of a ByteCopy. The
 * block transform is BouncyCastle's lightweight Blowfish engine.
 */
public final class BlockCipher implements Codec {
	private BlowfishEngine engine = new BlowfishEngine();

	public final void init(boolean forEncryption, DataSource params) throws IllegalArgumentException {
		if (!(params instanceof ByteCopy)) {
			throw new IllegalArgumentException("key expected");
		}
		engine.init(forEncryption, new KeyParameter(((ByteCopy) params).data));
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
