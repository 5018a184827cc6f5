package unnamed;

/**
 * windows-1252 decoder: one char per byte, 0x80-0x9F through the table below. The five bytes that
 * charset leaves undefined are malformed: status 3 at end of input, otherwise U+FFFD. A null
 * output only counts.
 */
public final class Windows1252Converter extends CharsetConverter {
    private static final String HIGH_CONTROLS =
            "\u20AC\uFFFF\u201A\u0192\u201E\u2026\u2020\u2021\u02C6\u2030\u0160\u2039\u0152\uFFFF\u017D\uFFFF"
            + "\uFFFF\u2018\u2019\u201C\u201D\u2022\u2013\u2014\u02DC\u2122\u0161\u203A\u0153\uFFFF\u017E\u0178";

    public final int decode(byte[] input, int inputOffset, int inputLength,
            char[] output, int outputOffset, int outputLength,
            boolean endOfInput) {
        int inputEnd = inputOffset + inputLength;
        int outputEnd = outputOffset + outputLength;
        int n = inputOffset;
        int charIndex = outputOffset;
        int status = 0;
        while (n < inputEnd) {
            int b = input[n] & 0xff;
            char c = b >= 0x80 && b <= 0x9f ? HIGH_CONTROLS.charAt(b - 0x80) : (char) b;
            if (c == '\uFFFF') {
                if (endOfInput) {
                    status = 3;
                    break;
                }
                c = '\uFFFD';
            }
            if (charIndex >= outputEnd) {
                status = 2;
                break;
            }
            if (output != null)
                output[charIndex] = c;
            n++;
            charIndex++;
        }
        bytesConsumed = n - inputOffset;
        charsProduced = charIndex - outputOffset;
        return status;
    }

    public final String getCharsetName() {
        return "windows-1252";
    }
}
