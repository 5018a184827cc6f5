/*
 * Record store filter that keeps records whose decoded BookRecord type equals the given value. A
 * record that fails to decode is still compared in whatever state fromBytes left it.
 */
package unnamed;

import javax.microedition.rms.RecordFilter;

public final class TypeRecordFilter implements RecordFilter
{
    private int expectedType;

    public TypeRecordFilter(int expectedType)
    {
        this.expectedType = expectedType;
    }


    public final boolean matches(byte[] data)
    {
        BookRecord record = new BookRecord();
        try
        {
            record.fromBytes(data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (record.type == this.expectedType)
        {
            return true;
        }
        return false;
    }

}
