/*
 * Runs a block codec in cipher feedback mode, turning it into a stream of blockSize-byte segments.
 * init stores the IV, loads it into the shift register through reset and keys the wrapped codec.
 * After that, each process call encrypts the register to get key stream, XORs the first blockSize
 * bytes with the input and shifts the ciphertext segment into the register's right end. Encryption
 * and decryption differ only in where the fed-back ciphertext comes from, and both need init
 * before the first process call.
 */
package unnamed;

public final class CfbBlockCipher implements Codec
{
    private byte[] iv;
    private byte[] register;
    private byte[] keyStream;
    private int blockSize;
    private Codec cipher = null;
    private boolean encrypting;

    public CfbBlockCipher(Codec cipher, int bitBlockSize)
    {
        this.cipher = cipher;
        // Segment size in bytes. For example, a 64-bit segment over a 16-byte codec gives 8, so
        // each process call handles 8 bytes and the register shifts by 8.
        this.blockSize = (bitBlockSize / 8);
        this.iv = new byte[this.cipher.getBlockSize()];
        this.register = new byte[this.cipher.getBlockSize()];
        this.keyStream = new byte[this.cipher.getBlockSize()];
    }


    public final void init(boolean encrypting, CipherParameters params)
            throws IllegalArgumentException
    {
        this.encrypting = encrypting;
        if ((params instanceof IvParameters))
        {
            IvParameters ivParams = (IvParameters) params;
            byte[] ivData;
            if ((ivData = ivParams.iv).length
                    < this.iv.length)
            {
                // right-align a short iv and zero-pad the front
                System.arraycopy(ivData, 0, this.iv,
                        this.iv.length - ivData.length,
                        ivData.length);
                for (int i = 0; i < this.iv.length
                        - ivData.length; i++)
                {
                    this.iv[i] = 0;
                }
            }
            else
            {
                // An IV at least as long as the codec block contributes only its first block-size
                // bytes.
                System.arraycopy(ivData, 0, this.iv, 0, this.iv.length);
            }
            reset();
            // The wrapped codec is always keyed for encryption, because CFB decrypts by
            // regenerating the same key stream.
            this.cipher.init(true, ivParams.parameters);
        }
        else
        {
            // Without an IV the register is refilled from whatever IV an earlier init stored.
            reset();
            this.cipher.init(true, params);
        }
    }

    public final int getBlockSize()
    {
        return this.blockSize;
    }

    public final int process(byte[] in, int inOff,
            byte[] out, int outOff)
            throws DataException, IllegalStateException
    {
        if (this.encrypting)
        {
            return encryptBlock(in, inOff, out, outOff);
        }
        return decryptBlock(in, inOff, out, outOff);
    }

    private int encryptBlock(byte[] in, int inOff,
            byte[] out, int outOff)
            throws DataException, IllegalStateException
    {
        if (inOff + this.blockSize > in.length)
        {
            throw new DataException("input buffer too short");
        }
        if (outOff + this.blockSize > out.length)
        {
            throw new DataException("output buffer too short");
        }
        this.cipher.process(this.register, 0, this.keyStream, 0);
        for (int i = 0; i < this.blockSize; i++)
        {
            out[(outOff + i)] = ((byte) (this.keyStream[i]
                    ^ in[(inOff + i)]));
        }
        // Shifts the register left by one segment and appends the ciphertext just written, so the
        // next segment's key stream depends on it.
        System.arraycopy(this.register, this.blockSize, this.register, 0,
                this.register.length - this.blockSize);
        System.arraycopy(out, outOff, this.register,
                this.register.length - this.blockSize, this.blockSize);
        return this.blockSize;
    }

    private int decryptBlock(byte[] in, int inOff,
            byte[] out, int outOff)
            throws DataException, IllegalStateException
    {
        if (inOff + this.blockSize > in.length)
        {
            throw new DataException("input buffer too short");
        }
        if (outOff + this.blockSize > out.length)
        {
            throw new DataException("output buffer too short");
        }
        this.cipher.process(this.register, 0, this.keyStream, 0);

        // Copying the ciphertext input into the register before the loop writes out keeps this
        // correct when in and out are the same buffer. keyStream was already computed from the old
        // register.
        System.arraycopy(this.register, this.blockSize, this.register, 0,
                this.register.length - this.blockSize);
        System.arraycopy(in, inOff, this.register,
                this.register.length - this.blockSize, this.blockSize);
        for (int i = 0; i < this.blockSize; i++)
        {
            out[(outOff + i)] = ((byte) (this.keyStream[i]
                    ^ in[(inOff + i)]));
        }
        return this.blockSize;
    }

    public final void reset()
    {
        // Only the register is restored; keyStream is recomputed on every process call.
        System.arraycopy(this.iv, 0, this.register, 0, this.iv.length);

        this.cipher.reset();
    }
}
