/*
 * XORs data with a repeating key, so the same call encrypts and decrypts. keyPos carries over
 * between process calls: with a 3-byte key, a 4-byte call uses key bytes 0, 1, 2, 0 and the next
 * call starts at byte 1. setKey restarts at byte 0.
 */
package unnamed;

public final class XorCipher
{
    private byte[] key;
    private int keyPos = 0;

    public final void setKey(byte[] source, int offset, int length)
    {
        this.key = new byte[length];
        System.arraycopy(source, offset, this.key, 0, length);

        this.keyPos = 0;
    }

    public final int process(byte[] in, int inOff
            , byte[] out, int outOff, int length)
    {
        for (int i = 0; i < length; i++)
        {
            out[(outOff++)] = ((byte) (in[(
                    inOff++)] ^ this.key[(this.keyPos % this.key.length)]));
            this.keyPos += 1;
        }
        return length;
    }

}
