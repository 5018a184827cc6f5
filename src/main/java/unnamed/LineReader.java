/*
 * Splits a decoded character stream into lines and returns each as a TextRange. Each range starts
 * at the previous line's end mark, so consecutive ranges chain across the input. readLine collects
 * characters in sb, and takeLine closes a line and counts it in lineNumber.
 */
package unnamed;

import java.io.IOException;

public final class LineReader {
   public StringBuffer sb;
   public DecodingReader reader;
   public int lineNumber;
   /**
    * End mark of the previous line, used as the start of the next range.
    */
   public ConversionMark markFrom;
   // Set when a second CR ends a line: the empty line it closes is returned by the next call.
   private ConversionMark carriageReturnEnd;

   public LineReader(DecodingReader reader) {
      this(reader, 4096);
   }

   private LineReader(DecodingReader reader, int capacity) {
      this.sb = new StringBuffer(capacity);
      this.markFrom = reader.getConfig();
      this.reader = reader;
   }

   // Returns the next line ending in LF, CR or CR LF; a character after a lone CR starts the following line.
   public final TextRange readLine() throws IOException {
      // Every line closed by a terminator comes back with a single '\n', whatever the terminator
      // was; only a last unterminated line has none. Example: "ab\r\ncd" gives "ab\n", then "cd",
      // then null.
      String line = null;
      ConversionMark endMark = this.carriageReturnEnd;
      TextRange range = null;
      boolean sawCarriageReturn = endMark != null;
      this.carriageReturnEnd = null;

      while(true) {
         int ch;
         if ((ch = this.reader.read()) == 10) {
            endMark = this.reader.getConfig();
            line = this.takeLine();
            break;
         }

         if (ch == 13) {
            if (!sawCarriageReturn) {
               endMark = this.reader.getConfig();
               sawCarriageReturn = true;
               continue;
            }

            this.carriageReturnEnd = this.reader.getConfig();
            line = this.takeLine();
         } else if (ch != -1) {
            if (!sawCarriageReturn) {
               this.sb.append((char)ch);
               continue;
            }

            // After a lone CR, the line ends at the mark taken after the CR, and the character
            // just read starts the next line.
            line = this.takeLine();
            this.sb.append((char)ch);
         } else if (this.sb.length() != 0 || sawCarriageReturn) {
            if (sawCarriageReturn) {
               line = this.takeLine();
            } else {
               line = this.sb.toString();
               this.sb.delete(0, this.sb.length());
               ++this.lineNumber;
               endMark = this.reader.getConfig();
            }
         }

         break;
      }

      if (line != null) {
         range = new TextRange();
         range.start = this.markFrom;
         range.text = line;
         range.end = endMark;
      }

      this.markFrom = endMark;
      return range;
   }

   private String takeLine() {
      this.sb.append('\n');
      String line = this.sb.toString();
      line = line.substring(0, this.sb.length());
      this.sb.delete(0, this.sb.length());
      ++this.lineNumber;
      return line;
   }
}
