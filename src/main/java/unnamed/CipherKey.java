package unnamed;

public final class CipherKey implements CipherParameters {
    public byte[] key;

    /**
     * Keeps its own copy, so later changes to source do not reach key.
     */
    public CipherKey(byte[] source) {
        this(source, 0, source.length);
    }

    private CipherKey(byte[] source, int offset, int length) {
        this.key = new byte[length];
        System.arraycopy(source, offset, this.key, 0, length);
    }
}
