/*
 * A record-store filter that keeps records whose bytes decode to the same path, start and end as
 * the given TxtRecord; label and version are ignored.
 */
package unnamed;

import javax.microedition.rms.RecordFilter;

public final class TxtRecordFilter implements RecordFilter {

	private String path;
	private int start, end;
	
	public TxtRecordFilter(TxtRecord txtRecord) {
		path = txtRecord.path;
		start = txtRecord.start;
		end = txtRecord.end;
	}
	
	public final boolean matches(byte[] candidateBytes) {
		TxtRecord newRecord = new TxtRecord();
		try {
			// On a decoding failure, the fields read so far are compared.
			newRecord.readFrom(candidateBytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (path.equals(newRecord.path) && start == newRecord.start && end == newRecord.end)
			return true;
		return false;
	}
}
