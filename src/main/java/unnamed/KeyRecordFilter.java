/*
 * Picks record-store entries that, once parsed into a BookRecord, equal the key given to the
 * constructor; a parse failure is printed and the partly filled record is still compared.
 */
package unnamed;

import javax.microedition.rms.RecordFilter;

public final class KeyRecordFilter implements RecordFilter
{
	private BookRecord m_key = new BookRecord(); 
	
	public KeyRecordFilter(BookRecord key)
	{
		m_key = key;
	}
	
	public boolean matches(byte[] candidate)
	{ 
		BookRecord compare = new BookRecord();
		try
		{
			compare.fromBytes(candidate);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		if (compare.equals(m_key))
		{			 
			return true;
		}
		
		return false;
	}
}
