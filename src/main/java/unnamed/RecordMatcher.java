/*
 * RecordFilter that accepts record-store records whose stored TxtReadPosition has the same path
 * and offset as the one given to the constructor.
 */
package unnamed;

import javax.microedition.rms.RecordFilter;

public final class RecordMatcher
        implements RecordFilter {
    private String name;
    private int offset;

    public RecordMatcher(TxtReadPosition readPosition) {
        name = readPosition.path;
        offset = readPosition.offset;
    }

    public final boolean matches(byte[] candidate) {
        TxtReadPosition location = new TxtReadPosition();
        try {
            location.readFrom(candidate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (name.equals(location.path) && offset == location.offset);
    }
}
