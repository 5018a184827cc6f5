package unnamed;

import javax.microedition.rms.RecordFilter;

public final class RecordNameFilter2 implements RecordFilter {
    private String recordName;

    public RecordNameFilter2(String recordName) {
        this.recordName = recordName;
    }

    /**
     * Accepts a record whose parsed path equals recordName. A record that fails to parse is still
     * compared, using whatever path readFrom left.
     */
    public final boolean matches(byte[] candidate) {
        TxtRecord record = new TxtRecord();

        try {
            record.readFrom(candidate);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (this.recordName.equals(record.path)) {
            return true;
        } else {
            return false;
        }
    }
}
