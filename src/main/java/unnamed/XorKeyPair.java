/*
 * Builds two byte arrays by XOR-ing key bytes with their index. When vbKey is null, a single key
 * is masked to encLen1 + encLen2 bytes and split; otherwise each key is masked to its own length.
 */
package unnamed;

public final class XorKeyPair
{
	public byte[] primary;
	public byte[] secondary;

	public XorKeyPair(byte[] inKey, byte[] vbKey, int encLen1, int encLen2)
	{
		if(inKey == null)
		{
			throw new NullPointerException("First parameter inKey must not be null");
		}

		if(vbKey == null)
		{
			byte[] tmp = xorMask(inKey, encLen1 + encLen2);
			this.primary = new byte[encLen1];
			this.secondary = new byte[encLen2];

			System.arraycopy(tmp, 0, this.primary, 0, encLen1);
			System.arraycopy(tmp, encLen1, this.secondary, 0, encLen2);
		}
		else
		{
			this.primary = xorMask(inKey, encLen1);
			this.secondary = xorMask(vbKey, encLen2);
		}
	}

	private static byte[] xorMask(byte[] key, int len)
	{
		// -1 returns the key itself and 0 returns null. Past key.length the result stays
		// zero-filled: a 2-byte key with len 4 gives [k0, k1^1, 0, 0].
		if(len == -1)
			return key;

		if(len == 0)
			return null;

		byte[] result = new byte[len];

		for(int i = 0; i < len && i < key.length; i++)
		{
			result[i] = (byte) (key[i] ^ i);
		}

		return result;
	}

	public final byte[] getPrimary()
	{
		if(this.primary == null)
			return null;
		return this.primary;
	}

	public final byte[] getSecondary()
	{
		if(this.secondary == null)
			return null;
		return this.secondary;
	}
}
