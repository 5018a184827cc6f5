/*
 * Exception for XML parsing errors. Its message joins the given text, the parser position and the
 * nested cause, leaving out any part that is null. For example, message "bad tag" with no parser
 * or cause gives "bad tag" followed by a space.
 */
package unnamed;

import org.xmlpull.v1.XmlPullParser;

public final class ParseException extends Exception
{
    public Throwable cause;

    public ParseException(String message, XmlPullParser parser, Throwable nested)
    {
        super(new StringBuffer().append(message == null ? ""
                : new StringBuffer().append(message).append(" ")
                .toString()).append(parser == null ? ""
                : new StringBuffer().append("(position:")
                        .append(parser.getPositionDescription()).append(") ")
                        .toString()).append(nested == null ? ""
                : new StringBuffer().append("caused by: ")
                        .append(nested).toString())
                        .toString() );
        this.cause = nested;
    }

    public final void printStackTrace()
    {
        if (this.cause == null)
        {
            super.printStackTrace();
        }
        else
        {
            // Locking System.err keeps the header line and the nested trace together when other
            // code also locks the stream. This exception's own trace is not printed in this
            // branch.
            synchronized (System.err)
            {
                System.err.println(new StringBuffer()
                        .append(super.getMessage()).append(
                                "; nested exception is:").toString());
                this.cause.printStackTrace();
            }
        }
    }

}
