/*
 * Reader that decodes an InputStream through a CharsetConverter and keeps undecoded bytes in a
 * 256-byte buffer. readChars decodes the buffered bytes and calls fillBuffer whenever nothing
 * could be decoded; fillBuffer first moves leftover bytes to the front. bytePosition counts every
 * byte pulled from the stream, so bytePosition - bufferLength is the stream offset of the next
 * undecoded byte, which getConfig records and setConfig seeks to. These methods synchronize on the
 * inherited lock.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class ConvertingReader extends DecodingReader {
    private InputStream input;
    /**
     * Chars decoded so far, or the count restored from a mark; readChar returns it.
     */
    public int charCount;
    private CharsetConverter converter;
    private byte[] byteBuffer = new byte[256];
    private int bufferOffset;
    private int bufferLength;
    private int bytePosition;
    private char[] charBuf = new char[1];
    private boolean closed;

    public ConvertingReader(InputStream inputStream, String encoding, ConversionMark position) throws UnsupportedEncodingException, IOException {
        input = inputStream;
        if (encoding == null)
            encoding = System.getProperty("file.encoding");
        converter = CharsetConverter.forName(encoding);
        if (position != null)
            setConfig(position);
    }

    public final int readChar() {
        return charCount;
    }

    private int readChars(char[] output, int offset, int length) throws IOException {
        synchronized (lock) {
            ensureOpen();
            if (length == 0)
                return 0;
            int result = 0;
            // An empty buffer is refilled first, and end of stream returns -1 before any decoding.
            if (bufferLength < 1) {
                result = fillBuffer();
                if (result < 0)
                    return result;
            }
            int byteCount = 0;
            while (byteCount == 0) {
                result = converter.decode(byteBuffer, bufferOffset, bufferLength, output, offset, length, false);
                // Status 3 drops one byte and decodes again from the next one.
                if (result == 3) {
                    bufferOffset++;
                    bufferLength--;
                    continue;
                }
                byteCount = converter.bytesConsumed;
                // When nothing was consumed, for example a multi-byte sequence cut off by the
                // buffer end, more bytes are read and decoding is retried. End of stream here
                // returns -1, and the partial bytes stay unread.
                if (byteCount == 0) {
                    result = fillBuffer();
                    if (result < 0)
                        return result;
                }
            }
            result = converter.charsProduced;
            charCount += result;
            bufferOffset += byteCount;
            bufferLength -= byteCount;
            return result;
        }
    }

    public final int read() throws IOException {
        synchronized (lock) {
            int result;
            if ((result = read(charBuf, 0, 1)) < 0)
                return result;
            return charBuf[0];
        }
    }

    public final long skip(long n) throws IOException {
        if (n <= 0L)
            return 0L;
        int skipCount = (n > 2147483647L) ? Integer.MAX_VALUE : (int) n;
        // A null array makes the shown converters count chars without storing them. One pass may
        // skip fewer than n.
        return readChars(null, 0, skipCount);
    }

    public final void setConfig(ConversionMark position) throws IOException {
        synchronized (lock) {
            ensureOpen();
            // Bytes still in the buffer start at stream offset minPosition, and anything earlier
            // is gone. Example: bytePosition 1000 and bufferLength 40 give 960. A target of 970
            // then advances bufferOffset by 10 and leaves 30 bytes, while a target of 1200 clears
            // the buffer and skips 200 bytes of the stream.
            int minPosition = bytePosition - bufferLength;
            int target = position.bytePosition;
            if (target < minPosition)
                throw new IOException("Reverse seek not supported.");
            if (target <= bytePosition) {
                int offset = target - minPosition;
                bufferOffset += offset;
                bufferLength -= offset;
            } else {
                bufferLength = 0;
                IoUtils.skipBytes(target - bytePosition, input);
                bytePosition = target;
            }
            // Skipping through this reader raises charCount, so the mark's count is assigned only
            // after the skip.
            IoUtils.skipChars(position.charPosition, this);
            charCount = position.charCount;
        }
    }

    public final void close() throws IOException {
        synchronized (lock) {
            input.close();
            closed = true;
        }
    }

    private void ensureOpen() throws IOException {
        if (closed)
            throw new IOException("closed.");
    }

    public final ConversionMark getConfig() {
        synchronized (lock) {
            // charPosition is 0 because the byte offset already marks where decoding resumes.
            return new ConversionMark(bytePosition - bufferLength, 0, charCount);
        }
    }

    private int fillBuffer() throws IOException {
        int bytesRead;
        synchronized (lock) {
            // Moves leftover bytes to index 0, so the read below fills the rest of the array after
            // them.
            if (bufferLength > 0 && bufferOffset != 0)
                System.arraycopy(byteBuffer, bufferOffset, byteBuffer, 0, bufferLength);
            bufferOffset = 0;
            bytesRead = bufferOffset + bufferLength;
            if ((bytesRead = input.read(byteBuffer, bytesRead, byteBuffer.length - bytesRead - bufferOffset)) > 0) {
                bufferLength += bytesRead;
                bytePosition += bytesRead;
            }
        }
        return bytesRead;
    }

    public final int read(char[] charArray, int offset, int length) throws IOException {
        IoUtils.checkCharRange(charArray, offset, length);
        return readChars(charArray, offset, length);
    }

    public final String getEncoding() {
        return converter.getCharsetName();
    }
}
