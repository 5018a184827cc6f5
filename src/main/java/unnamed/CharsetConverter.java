/*
 * Base class for byte-to-char decoders. forName maps an encoding name to a concrete converter, and
 * detectBom names an encoding from a leading byte-order mark. Each decode call reports its
 * progress through bytesConsumed and charsProduced, which callers read right after the call.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public abstract class CharsetConverter {
    /**
     * Set by decode to the number of input bytes it used and chars it wrote; read them before the
     * next call.
     */
    public int bytesConsumed;
    public int charsProduced;

    public static CharsetConverter forName(String s) throws UnsupportedEncodingException {
        // Trimming and upper-casing let a name such as " utf-8 " match "UTF-8".
        s = s.trim().toUpperCase();
        if (s.equals("UTF8") || s.equals("UTF-8"))
            return new Utf8Converter();
        if (s.equals("GB") || s.equals("GB18030") || s.equals("GB2312") || s.equals("GBK")) {
            // Probing the table here makes a missing resource fail at lookup with
            // UnsupportedEncodingException, rather than with a RuntimeException during decode.
            Gb2312Decoder.checkTable();
            return new Gb2312Decoder();
        }
        if (s.equals("UTF16BE") || s.equals("UTF-16BE"))
            return new Utf16BeConverter();
        if (s.equals("UTF16LE") || s.equals("UTF-16LE"))
            return new Utf16LeConverter();
        if (s.equals("WINDOWS1252") || s.equals("WINDOWS-1252") || s.equals("ANSI") || s
                .equals("LATIN-1") || s.equals("ISO-8859-1"))
            return new Windows1252Converter();
        throw new UnsupportedEncodingException();
    }

    public static String detectBom(byte[] data, int offset, int count) {
        if (count < 2)
            return "UNKNOWN";
        int b1 = offset;
        // Bytes are signed, so -2, -1, -17, -69 and -65 are 0xFE, 0xFF, 0xEF, 0xBB and 0xBF. Only
        // the name is returned, and the mark stays in data for the caller to skip.
        if (data[b1] == -2) {
            if (data[b1 + 1] == -1) {
                return "UTF-16BE";
            }
        } else if (data[b1] == -1) {
            if (data[b1 + 1] == -2) {
                return "UTF-16LE";
            }
        } else if (data[b1] == -17 && count > 2 && data[b1 + 1] == -69 && data[b1 + 2] == -65) {
            return "UTF-8";
        }
        return "UNKNOWN";
    }

    // Status: 0 input used up, 1 incomplete sequence, 2 output full, 3 malformed sequence.
    public abstract int decode(byte[] input, int inputOffset, int inputLength, char[] output, int outputOffset, int outputLength, boolean endOfInput);

    public abstract String getCharsetName();
}
