/*
 * Wraps the platform InputStreamReader and counts the chars it delivers in position, so a
 * ConversionMark can record and restore a char offset. Resuming skips the mark's bytes on the raw
 * stream, then its chars through the inner reader. Later seeks only move forward, by skipping
 * chars.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public final class PositionTrackingReader extends DecodingReader {
    private InputStreamReader reader;
    private int position;

    public PositionTrackingReader(InputStream in, String encoding, ConversionMark loc) throws UnsupportedEncodingException, IOException {
        if (encoding != null) {
            reader = new InputStreamReader(in, encoding);
        } else {
            reader = new InputStreamReader(in);
        }
        if (loc != null) {
            IoUtils.skipBytes(loc.bytePosition, in);
            IoUtils.skipChars(loc.charPosition, reader);
            // Only the counter is restored here; the skipping above went to the stream and the
            // inner reader, not through this counter.
            position = loc.charCount;
        }
    }

    public final int readChar() {
        return position;
    }

    public final int read(char[] buffer, int offset, int length) throws IOException {
        int nread;
        synchronized (lock) {
            nread = reader.read(buffer, offset, length);
            if (nread > 0)
                position += nread;
        }
        return nread;
    }

    public final int read() throws IOException {
        int ch;
        synchronized (lock) {
            ch = reader.read();
            if (ch >= 0)
                position++;
        }
        return ch;
    }

    public final long skip(long n) throws IOException {
        long skipped;
        synchronized (lock) {
            skipped = reader.skip(n);
            if (skipped > 0L)
                position += (int) skipped;
        }
        return skipped;
    }

    public final void setConfig(ConversionMark loc) throws IOException {
        synchronized (lock) {
            if (loc.charCount < position)
                throw new IOException("Reverse seek not supported.");
            // Skipping through this reader advances position. Example: position 100 and a mark
            // count of 150 skip 50 chars.
            IoUtils.skipChars(loc.charCount - position, this);
        }
    }

    public final void close() throws IOException {
        synchronized (lock) {
            reader.close();
        }
    }

    public final boolean ready() throws IOException {
        synchronized (lock) {
            return reader.ready();
        }
    }

    public final ConversionMark getConfig() {
        synchronized (lock) {
            // The byte offset is 0 and both char fields hold position, so restoring from this mark
            // skips position chars from the start of the stream.
            return new ConversionMark(0, position, position);
        }
    }

    public final String getEncoding() {
        return "";
    }
}
