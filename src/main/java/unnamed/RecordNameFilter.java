/*
 * A record-store filter that parses each candidate as a TxtRecord and matches when its path equals
 * the given name; parse errors are printed and the comparison still runs.
 */
package unnamed;

import javax.microedition.rms.RecordFilter;

public final class RecordNameFilter implements RecordFilter {
	private String recordName;

	public RecordNameFilter(String recordName) {
		this.recordName = recordName;
	}

	public final boolean matches(byte[] candidate) {
		TxtRecord record = new TxtRecord();
		try {
			record.readFrom(candidate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (recordName.equals(record.path)) {
			return true;
		}
		return false;
	}
}
