/*
 * Records a reading position as a byte offset, a char offset past it and a running char count; the
 * readers produce these marks and resume from them.
 */
package unnamed;

public final class ConversionMark {
    public int bytePosition;
    public int charPosition;
    public int charCount;

    public ConversionMark(int bytePosition, int charPosition, int charCount) {
        this.bytePosition = bytePosition;
        this.charPosition = charPosition;
        this.charCount = charCount;
    }

    /**
     * Equality and hash use only charCount, so marks that differ only in byte or char position are
     * equal.
     */
    public final int hashCode() {
        return 511 + this.charCount;
    }

    public final boolean equals(Object obj) {
        return (obj != null && obj instanceof ConversionMark &&
                this.charCount == ((ConversionMark) obj).charCount);
    }

    public final String toString() {
        return "[ charCount=" + this.charCount +
                ", bytePosition=" + this.bytePosition +
                ", charPosition=" + this.charPosition + "]";
    }
}
