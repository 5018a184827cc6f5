package unnamed;

import javax.microedition.rms.RecordFilter;

public final class NameRecordFilter implements RecordFilter
{
	private String m_szBookName; 
	
	public NameRecordFilter(String name)
	{
		this.m_szBookName = name;
	}
	
	/**
	 * Matches records whose path equals the given name; a record that fails to parse is
	 * compared with whatever fromBytes left set.
	 */
	public boolean matches(byte[] candidate)
	{ 
		TxtReadPosition compare = new TxtReadPosition();
		try
		{
			compare.readFrom(candidate);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		if (m_szBookName.equals(compare.path))
		{			 
			return true;
		}
		
		return false;
	}
}
