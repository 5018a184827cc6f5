/*
 * Breaks a moment into calendar fields in a fixed time zone and formats them for display. Both
 * public constructors use GMT+8 and go through the private Date constructor, which reads each
 * field once from a Calendar. The public fields are then plain snapshots, and the format methods
 * and sameDate only read them.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateTime
{
    /**
     * Both weekday tables are indexed by weekday - 1, since Calendar numbers days from 1 for
     * Sunday to 7 for Saturday.
     */
    private static String[] ENGLISH_WEEKDAYS =
        {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };
    private static String[] CHINESE_WEEKDAYS =
            {"周天", "周一", "周二", "周三", "周四", "周五", "周六"};
    public String timeZoneId;
    public int year;
    public int month;
    public int day;
    public int weekday;
    public int hour;
    public int minute;
    public int second;
    public int millisecond;

    private DateTime(Date date, String timeZoneId)
    {
        this.timeZoneId = timeZoneId;
        Calendar calendar = null;
        // A null zone id falls back to the device's default zone.
        if (this.timeZoneId == null)
        {
            calendar = Calendar.getInstance();
        }
        else
        {
            calendar = Calendar.getInstance(
                    TimeZone.getTimeZone(this.timeZoneId));
        }
        calendar.setTime(date);
        // The numeric constants are Calendar's YEAR, MONTH, DAY_OF_MONTH, DAY_OF_WEEK,
        // HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND. MONTH counts from 0, hence the + 1 below.
        this.year = calendar.get(1);
        this.month = (calendar.get(2) + 1);
        this.day = calendar.get(5);
        this.weekday = calendar.get(7);
        this.hour = calendar.get(11);
        this.minute = calendar.get(12);
        this.second = calendar.get(13);
        this.millisecond = calendar.get(14);
    }

    public DateTime(long millis)
    {
        this(millis, "GMT+8");
    }

    private DateTime(long millis, String timeZoneId)
    {
        this(new Date(millis), timeZoneId);
    }

    public DateTime()
    {
        this(System.currentTimeMillis(), "GMT+8");
    }

    /**
     * Compares year, month and day only, ignoring time and each object's zone id, so values built
     * in different zones are compared by their local dates.
     */
    public final boolean sameDate(DateTime other)
    {
        if ((other.year == this.year) && (other.month
                == this.month) && (other.day == this.day))
        {
            return true;
        }
        return false;
    }


    public final String formatTime()
    {
        StringBuffer buffer = new StringBuffer();
        // Pads single-digit values with a leading zero: hour 7 and minute 5 give 07:05. Hours run
        // 0 to 23.
        if (String.valueOf(this.hour).length() == 1)
        {
            buffer.append('0');
            buffer.append(this.hour);
        }
        else
        {
            buffer.append(this.hour);
        }
        buffer.append(":");
        if (String.valueOf(this.minute).length() == 1)
        {
            buffer.append('0');
            buffer.append(this.minute);
        }
        else
        {
            buffer.append(this.minute);
        }
        return buffer.toString();
    }

    public final String formatDate()
    {
        StringBuffer buffer = new StringBuffer();
        // Uses the same zero padding, so month 3 and day 9 give 03-09.
        if (String.valueOf(this.month).length() == 1)
        {
            buffer.append('0');
            buffer.append(this.month);
        }
        else
        {
            buffer.append(this.month);
        }
        buffer.append("-");
        if (String.valueOf(this.day).length() == 1)
        {
            buffer.append('0');
            buffer.append(this.day);
        }
        else
        {
            buffer.append(this.day);
        }
        return buffer.toString();
    }

    private String datePart()
    {
        // Only the id GMT-8 selects English labels; the public constructors store GMT+8, so their
        // objects take the Chinese branch.
        if (this.timeZoneId.equals("GMT-8"))
        {
            return new StringBuffer().append("[Date: ").append(month)
                    .append("Month").append(day).append("Day").append(" [").append(ENGLISH_WEEKDAYS[((weekday) - 1)]).append("] ").append("]")
                    .toString();
        }
        return new StringBuffer().append("[Date: ").append(month)
                .append("月").append(day).append("日").append(" [").append(CHINESE_WEEKDAYS[((weekday) - 1)]).append("] ").append("]")
                .toString();
    }

    private String timePart()
    {
        // Fields are written without padding, for example 7:5:3:42.
        return new StringBuffer()
                .append("[Time: ").append(hour).append(":")
                .append(minute).append(":").append(second).append(":")
                .append(millisecond).append("]").toString();
    }

    public final String toString()
    {
        return new StringBuffer()
                .append("[DateTime:").append(datePart())
                .append(" ").append(timePart()).append(" ]")
                .toString();
    }

}
