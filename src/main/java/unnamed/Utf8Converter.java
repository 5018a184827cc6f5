package unnamed;

/**
 * UTF-8 decoder. A sequence cut off at the end of the input is left unconsumed with status 1; a
 * malformed one is status 3 at end of input, and otherwise U+FFFD with only its first byte
 * skipped. Four-byte sequences give a surrogate pair. A null output only counts.
 */
public final class Utf8Converter extends CharsetConverter {
    public final int decode(byte[] input, int inputOffset, int inputLength,
            char[] output, int outputOffset, int outputLength,
            boolean endOfInput) {
        int inputEnd = inputOffset + inputLength;
        int outputEnd = outputOffset + outputLength;
        int n = inputOffset;
        int charIndex = outputOffset;
        int status = 0;
        while (n < inputEnd) {
            int length = sequenceLength(input, n, inputEnd - n);
            if (length == 0) {
                status = 1;
                break;
            }
            if (length < 0 && endOfInput) {
                status = 3;
                break;
            }
            int chars = length == 4 ? 2 : 1;
            if (charIndex + chars > outputEnd) {
                status = 2;
                break;
            }
            if (length < 0) {
                if (output != null)
                    output[charIndex] = '\uFFFD';
                n++;
                charIndex++;
                continue;
            }
            int b0 = input[n] & 0xff;
            int code;
            if (length == 1)
                code = b0;
            else if (length == 2)
                code = (b0 & 0x1f) << 6 | input[n + 1] & 0x3f;
            else if (length == 3)
                code = (b0 & 0x0f) << 12 | (input[n + 1] & 0x3f) << 6 | input[n + 2] & 0x3f;
            else
                code = (b0 & 0x07) << 18 | (input[n + 1] & 0x3f) << 12 | (input[n + 2] & 0x3f) << 6
                        | input[n + 3] & 0x3f;
            if (output != null) {
                if (chars == 2) {
                    code -= 0x10000;
                    output[charIndex] = (char) (0xD800 + (code >> 10));
                    output[charIndex + 1] = (char) (0xDC00 + (code & 0x3ff));
                } else {
                    output[charIndex] = (char) code;
                }
            }
            n += length;
            charIndex += chars;
        }
        bytesConsumed = n - inputOffset;
        charsProduced = charIndex - outputOffset;
        return status;
    }

    /**
     * Returns 1 to 4 for a well-formed sequence, 0 when the bytes left are a valid but unfinished
     * start, and -1 when malformed.
     */
    private static int sequenceLength(byte[] input, int position, int remaining) {
        int b0 = input[position] & 0xff;
        int length;
        // Bounds of the second byte, narrower after E0, ED, F0 and F4 to refuse overlong forms,
        // surrogates and values past U+10FFFF.
        int low = 0x80;
        int high = 0xbf;
        if (b0 < 0x80)
            return 1;
        if (b0 >= 0xc2 && b0 <= 0xdf) {
            length = 2;
        } else if (b0 >= 0xe0 && b0 <= 0xef) {
            length = 3;
            if (b0 == 0xe0)
                low = 0xa0;
            else if (b0 == 0xed)
                high = 0x9f;
        } else if (b0 >= 0xf0 && b0 <= 0xf4) {
            length = 4;
            if (b0 == 0xf0)
                low = 0x90;
            else if (b0 == 0xf4)
                high = 0x8f;
        } else {
            return -1;
        }
        for (int i = 1; i < length; i++) {
            if (i >= remaining)
                return 0;
            int b = input[position + i] & 0xff;
            if (b < (i == 1 ? low : 0x80) || b > (i == 1 ? high : 0xbf))
                return -1;
        }
        return length;
    }

    public final String getCharsetName() {
        return "UTF-8";
    }
}
