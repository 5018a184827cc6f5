/*
 * Decodes GB-family bytes into chars. charLength sizes each sequence, decode writes one char per
 * sequence, and toChar maps one-byte values directly and two-byte codes through a little-endian
 * table. The table is read from a resource on the first decode and shared by all instances.
 * Four-byte sequences are consumed whole but come out as U+FFFD, since toChar maps only lengths 1
 * and 2.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class Gb2312Decoder extends CharsetConverter {
    private static byte[] table;
    public boolean useRawMapping;

    private static void loadTable() {
        try {
            if (table != null)
                return;
            // readFully needs all 15228 bytes, so a missing or shorter resource ends in a
            // RuntimeException.
            DataInputStream dIn = new DataInputStream("".getClass().getResourceAsStream("/maps/gb2312.map"));
            table = new byte[15228];
            dIn.readFully(table);
            dIn.close();
        } catch (Exception e) {
            throw new RuntimeException("Error loading conversion table: /maps/gb2312.map");
        }
    }

    /**
     * Only checks that the resource opens and gives one read; a null stream fails on read() and
     * turns into UnsupportedEncodingException. Does nothing once the table is loaded.
     */
    public static void checkTable() throws UnsupportedEncodingException {
        if (table == null)
            try {
                InputStream in = "".getClass().getResourceAsStream("/maps/gb2312.map");
                in.read();
                in.close();
            } catch (Exception e) {
                throw new UnsupportedEncodingException("Conversion table not available: /maps/gb2312.map");
            }
    }

    public final int decode(byte[] input, int inputOffset, int inputLength,
            char[] output, int outputOffset, int outputLength,
            boolean endOfInput) {
        IoUtils.checkByteRange(input, inputOffset, inputLength);
        IoUtils.checkNonNegative(outputOffset, outputLength);
        loadTable();
        int byteIndex = inputOffset;
        int charIndex = outputOffset;
        int inputEnd = inputLength + inputOffset;
        int outputEnd = outputOffset + outputLength;
        int status = 0;
        while (byteIndex < inputEnd) {
            // A result of 0 means the sequence runs past inputEnd, so its bytes are left for the
            // next call and the status is 1.
            int n = charLength(input, byteIndex, inputEnd - byteIndex);
            if (n == 0) {
                status = 1;
                break;
            }
            // A bad lead byte becomes U+FFFD and one byte is skipped. When endOfInput is set,
            // decoding stops at that byte with status 3 instead.
            if (n == -1) {
                if (endOfInput) {
                    status = 3;
                    break;
                }
                if (charIndex >= outputEnd) {
                    status = 2;
                    break;
                }
                byteIndex++;
                if (output != null)
                    output[charIndex] = '\uFFFD';
                charIndex++;
                continue;
            }
            if (charIndex >= outputEnd) {
                status = 2;
                break;
            }
            // With a null output array, chars are only counted, which lets skip work without a
            // buffer.
            if (output != null)
                output[charIndex] = toChar(input, byteIndex, n);
            charIndex++;
            byteIndex += n;
        }
        bytesConsumed = byteIndex - inputOffset;
        charsProduced = charIndex - outputOffset;
        return status;
    }

    /**
     * Returns 1, 2 or 4 for a sequence, 0 when more bytes are needed and -1 when it is malformed.
     * Lead bytes 130-253 start multi-byte forms. A second byte of 64-126 or 128-254 gives 2; a
     * second byte of 48-57 gives 4 if the third is 129-254 and the fourth is 48-57. Example: 176,
     * 161 gives 2, while 129 or 254 as a lead byte gives -1.
     */
    private static int charLength(byte[] input, int position, int remaining) {
        if (remaining == 0)
            return 0;
        int firstByte = input[position] & 0xff;
        boolean malformedInput = false;
        int n = 1;
        if (firstByte <= 127) {
            n = 1;
        } else if (firstByte > 129 && firstByte < 254) {
            if (remaining < 2) {
                n = 0;
            } else {
                int secondByte = input[position + 1] & 0xff;
                if (secondByte >= 64 && secondByte <= 126 || secondByte >= 128 && secondByte <= 254) {
                    n = 2;
                } else if (secondByte >= 48 && secondByte <= 57) {
                    if (remaining < 4) {
                        n = 0;
                    } else {
                        int thirdByte = input[position + 2] & 0xff;
                        int fourthByte = input[position + 3] & 0xff;
                        if (thirdByte >= 129 && thirdByte <= 254 && fourthByte >= 48 && fourthByte <= 57) {
                            n = 4;
                        } else {
                            malformedInput = true;
                        }
                    }
                } else {
                    malformedInput = true;
                }
            }
        } else {
            malformedInput = true;
        }
        if (malformedInput)
            return -1;
        return n;
    }

    public final String getCharsetName() {
        return "GB";
    }

    private char toChar(byte[] input, int position, int length) {
        int result = 65533;
        if (length == 2) {
            int byte1 = input[position] & 0xff;
            int byte2 = input[position + 1] & 0xff;
            // Lead bytes 170-175 have no row in the table and stay U+FFFD.
            if (byte1 >= 161 && byte2 >= 161 && (byte1 < 170 || byte1 > 175))
                if (!useRawMapping) {
                    // Lead bytes above 175 move down 6 to close the gap; each row holds 94 entries
                    // of 2 bytes. Example: 176, 161 becomes row 170, so index = ((170 - 161) * 94
                    // + 0) * 2 = 1692 and the char is table[1692] | table[1693] << 8.
                    if (byte1 > 175)
                        byte1 -= 6;
                    int index = ((byte1 - 161) * 94 + (byte2 - 161)) * 2;
                    if (index >= 0 && index + 1 < table.length)
                        result = table[index] & 0xff | (table[index + 1] & 0xff) << 8;
                } else {
                    // Example: 176, 161 gives (0 * 94 + 0) + 256 = 256.
                    result = ((byte1 - 176) * 94 + byte2 - 161) + 256;
                }
        } else if (length == 1) {
            // One-byte values 0-127 map to the same char.
            result = input[position] & 0xff;
        }
        return (char) result;
    }
}
