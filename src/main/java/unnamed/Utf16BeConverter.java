/*
 * Decodes big-endian UTF-16 by joining each byte pair, high byte first, into one char. Surrogate
 * pairs pass through as two chars, and endOfInput is unused. Example: 0x00, 0x41 gives 'A'.
 */
package unnamed;

public final class Utf16BeConverter extends CharsetConverter {
    public final int decode(byte[] input, int inputOffset, int inputLength,
            char[] output, int outputOffset, int outputLength,
            boolean endOfInput) {
        int inputEnd = inputOffset + inputLength;
        int outputEnd = outputOffset + outputLength;
        int n = inputOffset;
        int charIndex = outputOffset;
        int status = 0;
        while (n < inputEnd) {
            // A lone final byte is left unconsumed with status 1, so the next call can pair it
            // with later bytes.
            if (n >= inputEnd - 1) {
                status = 1;
                break;
            }
            if (charIndex >= outputEnd) {
                status = 2;
                break;
            }
            if (output != null) {
                int hiByte = input[n] & 0xff;
                int shifted = hiByte << 8;
                int loByte = input[n + 1] & 0xff;
                output[charIndex] = (char) (shifted + loByte);
            }
            n += 2;
            charIndex++;
        }
        bytesConsumed = n - inputOffset;
        charsProduced = charIndex - outputOffset;
        return status;
    }

    public final String getCharsetName() {
        return "UTF-16BE";
    }
}
