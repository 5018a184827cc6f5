/*
 * Stacks TextItem lines into one paragraph and converts between absolute character offsets and
 * screen positions. append adds lines and grows the size, and range gives the offset of the first
 * character. getCharBounds maps an offset to a caret rectangle, getOffsetAt maps a point back to
 * an offset, and paint draws only the lines that meet the clip.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextParagraph extends DrawableItem
{
    private ObjectList lines;
    public TextRange range;
    public Font font;

    public TextParagraph()
    {
        lines = new ObjectList();
    }

    public final ValueHolder getCharBounds(int offset,
            ValueHolder bounds)
    {
        int start = this.range.start.charCount;
        int end = this.range.end.charCount;
        if ((offset < start) || (offset > end))
        {
            return null;
        }
        int lineEnd = start;
        TextItem item = null;
        for (int k = 0; k < this.lines.size; k++)
        {
            item = (TextItem) this.lines.get(k);
            // Stops at the first line whose cumulative end reaches offset, so an offset on a line
            // boundary lands at the end of the earlier line. With start 100, line lengths 10 and 8
            // and offset 113, it stops on line two with lineEnd 118, giving n = 8 - 5 = 3.
            if ((lineEnd += item.text.length()) >= offset)
            {
                break;
            }
        }
        String str;
        int n = Math.min((str = item.text).length() - (lineEnd - offset)
                        , str.length());
        int left = font.substringWidth(str, 0, n);
        left = this.x + item.x + left;
        if (bounds == null)
        {
            bounds = new ValueHolder();
        }
        // The result has zero width and the line's height, the shape of a caret.
        bounds.set(left, this.y + item.y, 0,
                item.height);
        return bounds;
    }

     public final int getOffsetAt(int px, int py)
     {
         if ((py < this.y) || (py >= this.y + this.height))
         {
             return -1;
         }
         TextItem item = null;
         int offset = this.range.start.charCount;
         int i = 0;
         // Lines are located by summing their heights from the paragraph top, not from each item's
         // y.
         int top = this.y;
         while (i < this.lines.size)
         {
             item = (TextItem) this.lines.get(i);
             if (top + item.height > py)
             {
                 break;
             }
             offset += item.text.length();
             i++;
             top += item.height;
         }

         String str = item.text;
         int left;
         int right = (left = item.x + this.x) + this.font.stringWidth(str);
         // Points left of the line map to its start, and points at or beyond its right edge map to
         // its end.
         if (px < left)
         {
             return offset;
         }
         if (px >= right)
         {
             return offset + str.length();
         }
         // binary search for the character under px
         int low = 0;
         int high = str.length();
         while (low != high)
         {
             int mid = (low + high) / 2;

             int midLeft = left + this.font.substringWidth(str, 0, mid);
             int midRight = left + this.font.substringWidth(str, 0, mid + 1);
             if (px < midLeft)
             {
                 high = mid;
             }
             else
             {
                 if (px >= midRight)
                 {
                     low = mid;
                 }
                 else
                 {
                     // px lies within character mid, and the offset before or after it is
                     // returned, whichever edge is nearer. With 10-pixel characters, left 0 and px
                     // 23, mid is 2 and the result is offset + 2.
                     int result = offset + mid;
                     if (px - midLeft < midRight - px)
                     {
                         return result;
                     }
                     return result + 1;
                 }
             }
         }
         return -1;

     }


    public final void paint(Graphics graphics, int dx, int dy)
    {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // top is the paragraph's top in view coordinates. The whole-paragraph test skips every line
        // when the paragraph is off the clip.
        int top = this.y - dy;
        if (!IoUtils.rectsIntersect(clipX, clipY, clipWidth, clipHeight, this.x, top, getWidth(), getHeight()))
        {
            return;
        }
        for (int i = 0; i < this.lines.size; i++)
        {
            TextItem item = (TextItem) this.lines.get(i);
            if (IoUtils.rectsIntersect(clipX, clipY, clipWidth, clipHeight, item.x, item.y
                            + top, item.getWidth(),
                    item.getHeight()))
            {
                item.paint(graphics, dx, -top);
            }
        }
    }

    public final void append(TextItem item)
    {
        this.lines.add(item);
        // Height is the sum of the line heights and width the widest line; paint's whole-paragraph
        // test and getOffsetAt's range check rely on both.
        this.height += item.getHeight();
        this.width = Math
                .max(this.width, item.getWidth());
    }
}
