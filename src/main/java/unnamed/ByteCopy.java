package unnamed;

public final class ByteCopy implements DataSource {
    public byte[] data;

    /**
     * Keeps its own copy, so later changes to source do not reach data.
     */
    public ByteCopy(byte[] source) {
        this(source, 0, source.length);
    }

    private ByteCopy(byte[] source, int offset, int length) {
        this.data = new byte[length];
        System.arraycopy(source, offset, this.data, 0, length);
    }
}
