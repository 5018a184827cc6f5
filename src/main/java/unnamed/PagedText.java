/*
 * Lays out a long text stream as wrapped paragraphs and keeps only those near a scrolling window
 * in memory. The constructor opens a DecodingReader on the source and loads the first screen;
 * scrollBy then sends downward moves to loadForward and upward moves to loadBackward, which either
 * shift offset within the loaded paragraphs or resume reading from a saved Anchor. Anchors,
 * recorded while reading forward, pair a y position with a reader mark so a far position can be
 * reached without rereading from the start. The public queries answer only from the paragraphs
 * currently in pageList.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Uses the inherited first as the wrap width and second as the greatest y reached by any forward
 * load.
 */
public final class PagedText extends IntPair {
  /**
   * Loaded paragraphs in increasing y, each carrying its document y and its TextRange; every load
   * trims it to the paragraphs touching the view.
   */
  private ObjectList pageList;
  /**
   * Anchors in increasing y and character order, seeded with one at y 0 whose mark has a char
   * count of 0.
   */
  private ObjectList anchors;
  private String source;
  private String encoding;
  private DecodingReader reader;
  /**
   * Document y of the top of the view, in the same coordinates as paragraph y and anchor offsets.
   */
  private int offset = 0;
  public int viewHeight;
  private Font font;
  private int lineHeight;

  public PagedText(int width, int viewHeight, Font font, String source, String encoding, int lineSpacing)
      throws IOException {
    this.source = source;
    this.pageList = new ObjectList();
    this.anchors = new ObjectList();
    this.anchors.add(new Anchor(0, new ConversionMark(0, 0, 0)));
    this.viewHeight = viewHeight;
    // Starting one view height above 0 lets loadForward(viewHeight) target offset 0 through the
    // normal load path.
    this.offset -= viewHeight;
    super.first = width;
    this.font = font;
    this.lineHeight = font.getHeight() + lineSpacing;
    this.reader =
        DecodingReader.open(Connector.openInputStream(source), encoding, (ConversionMark) null);
    // Later reopens pass the encoding the reader reports rather than the constructor argument.
    this.encoding = this.reader.getEncoding();
    this.loadForward(viewHeight);
    // Example: viewHeight 300 and a text laying out to 120 give moved 120 and offset -180, which
    // is clamped to 0.
    if (this.offset < 0) {
      this.offset = 0;
    }
  }

  /**
   * Scrolls down by delta and returns how far the view actually moved, which is less near the end
   * of the text.
   */
  private int loadForward(int delta) throws IOException {
    int newOffset = this.offset + delta;
    int newBottom = newOffset + this.viewHeight;
    int top = this.topOffset();
    int loadedBottom = top + this.contentHeight();
    // The new bottom is still inside loaded paragraphs, so only offset changes.
    if (newBottom < loadedBottom) {
      this.offset += delta;
      return delta;
    } else {
      int moved = 0;
      Anchor anchor = this.findAnchor(newOffset);
      // Layout continues from the loaded bottom, or from the anchor when a jump skips past
      // everything loaded.
      int start = Math.max(anchor.offset, loadedBottom);
      // If the anchor lies inside the loaded content, reading resumes after the last loaded
      // paragraph. Otherwise it restarts at the anchor's mark. A mark behind the reader, as after a
      // line ended by CR, is reached by reopening; a mark ahead by skipping.
      ConversionMark mark = anchor.offset < loadedBottom ? ((TextParagraph)this.pageList.peekLast()).range.end : anchor.span;
      if (this.reader == null) {
        this.reader = DecodingReader.open(Connector.openInputStream(this.source), this.encoding, mark);
      } else if (mark.charCount < this.reader.readChar()) {
        this.reader.close();
        this.reader = DecodingReader.open(Connector.openInputStream(this.source), this.encoding, mark);
      } else {
        this.reader.setConfig(mark);
      }

      LineReader lineReader = new LineReader(this.reader);
      TextLayout layout = null;
      TextRange line = null;
      int y = start;

      // Reads until the laid-out bottom passes the new view bottom or the text ends.
      while (y <= newBottom && (line = lineReader.readLine()) != null) {
        String text = line.text;
        layout = new TextLayout(this.font, text, this.lineHeight, 0);
        layout.setWidth(super.first, Integer.MAX_VALUE);
        TextParagraph paragraph = (TextParagraph)layout.getElements().get(0);
        paragraph.range = line;
        paragraph.y = y;
        y += paragraph.getHeight();
        // Paragraphs ending above the new top only advance y and record anchors; they are not
        // kept.
        if (y >= newOffset) {
          this.pageList.add(paragraph);
        }

        this.recordAnchor(paragraph);
      }

      // Keeps the furthest y any forward load has reached.
      if (y > super.second) {
        super.second = y;
      }

      // Example: offset 0, viewHeight 300, delta 100 and text ending at y 350 give moved min(50,
      // 100) = 50.
      moved = Math.min(y - (this.offset + this.viewHeight), delta);
      this.offset += moved;

      TextParagraph first;
      // Drops leading paragraphs whose bottom lies above the new top.
      while (!this.pageList.isEmpty()) {
        first = (TextParagraph)this.pageList.get(0);
        if (first.y + first.getHeight() >= this.offset) {
          break;
        }

        this.pageList.removeAt(0);
      }

      return moved;
    }
  }

  // Adds an anchor when the paragraph starts more than 2048 characters before the first
  // or after the last known anchor.
  private void recordAnchor(TextParagraph paragraph) {
    int index = -1;
    if (this.anchors.isEmpty()) {
      index = 0;
    } else {
      Anchor first = null;
      Anchor last = null;
      int chars = paragraph.range.start.charCount;
      first = (Anchor)this.anchors.get(0);
      last = (Anchor)this.anchors.peekLast();
      if (chars < first.span.charCount - 2048) {
        index = 0;
      } else if (chars > last.span.charCount + 2048) {
        index = this.anchors.size;
      }
    }

    if (index >= 0) {
      Anchor anchor = new Anchor(paragraph.y, paragraph.range.start);
      this.anchors.insert(index, anchor);
    }
  }

  /**
   * Returns the anchor with the greatest offset not past y, or the first anchor when y lies above
   * all of them; anchors at 0, 900 and 1800 give 900 for y 1000 and 1800 for y 2000.
   */
  private Anchor findAnchor(int y) {
    if (this.anchors.isEmpty()) {
      return null;
    } else {
      Anchor last = (Anchor)this.anchors.peekLast();
      if (y >= last.offset) {
        return last;
      } else {
        for (int i = 0; i < this.anchors.size; ++i) {
          Anchor anchor = (Anchor)this.anchors.get(i);
          if (anchor.offset == y) {
            return anchor;
          }

          if (anchor.offset > y) {
            return i > 0 ? (Anchor)this.anchors.get(i - 1) : anchor;
          }
        }

        return null;
      }
    }
  }

  /**
   * Scrolls up by a positive delta and returns the distance moved as a positive number, which is
   * smaller when the top of the text is reached.
   */
  private int loadBackward(int delta) throws IOException {
    if (delta == 0) {
      return 0;
    } else if (delta < 0) {
      throw new IllegalArgumentException("negtive.");
    } else {
      delta = -delta;
      int newOffset = this.offset + delta;
      int newBottom = newOffset + this.viewHeight;
      int top = this.topOffset();
      int bottom = top + this.contentHeight();
      if (newOffset >= top) {
        this.offset += delta;
        return -delta;
      } else {
        int unused = 0;
        Anchor anchor = this.findAnchor(newOffset);
        int start = anchor == null ? 0 : anchor.offset;
        // Reading stops at the old top so loaded paragraphs are not laid out twice, or at the new
        // bottom when that is higher.
        int limit = Math.min(top, newBottom);
        int anchorChars = anchor == null ? 0 : anchor.span.charCount;
        // The reader is reopened when the anchor is behind it, moved forward when the anchor is
        // ahead, and left as is when they match.
        if (anchorChars < this.reader.readChar()) {
          this.reader.close();
          this.reader =
              DecodingReader.open(
                  Connector.openInputStream(this.source),
                  this.encoding,
                  anchor == null ? null : anchor.span);
        } else if (anchorChars > this.reader.readChar()) {
          this.reader.setConfig(anchor.span);
        }

        LineReader lineReader = new LineReader(this.reader);
        TextLayout layout = null;
        TextRange line = null;
        int insertAt = 0;
        int y = start;

        while (y < limit && (line = lineReader.readLine()) != null) {
          String text = line.text;
          layout = new TextLayout(this.font, text, this.lineHeight, 0);
          layout.setWidth(super.first, Integer.MAX_VALUE);
          TextParagraph paragraph = (TextParagraph)layout.getElements().get(0);
          paragraph.range = line;
          paragraph.y = y;
          y += paragraph.getHeight();
          if (y >= newOffset) {
            // New paragraphs go in front of the existing ones in reading order, insertAt tracking
            // the next slot.
            this.pageList.insert(insertAt++, paragraph);
          }
        }

        top = this.topOffset();
        // Offset becomes max(top, newOffset); example: offset 100 and delta 300 give newOffset
        // -200, reading from the anchor at 0 makes top 0, so offset ends at 0 and 100 is returned.
        delta = -(this.offset - Math.max(top, newOffset));
        this.offset += delta;

        TextParagraph last;
        // Drops trailing paragraphs that start below the new view bottom.
        for (bottom = this.offset + this.viewHeight;
            !this.pageList.isEmpty();
            this.pageList.removeAt(this.pageList.size - 1)) {
          last = (TextParagraph)this.pageList.peekLast();
          if (last.y <= bottom) {
            break;
          }
        }

        return -delta;
      }
    }
  }

  /**
   * Returns the signed distance actually moved; 0 means no movement.
   */
  private int scrollBy(int delta) throws IOException {
    if (delta < 0) {
      return -this.loadBackward(-delta);
    } else {
      return delta > 0 ? this.loadForward(delta) : 0;
    }
  }

  private int topOffset() {
    return this.pageList.size > 0 ? ((TextParagraph)this.pageList.get(0)).y : 0;
  }

  /**
   * Height from the first paragraph's top to the last paragraph's bottom; 0 when nothing is
   * loaded.
   */
  private int contentHeight() {
    if (this.pageList.size > 0) {
      TextParagraph last = (TextParagraph)this.pageList.get(this.pageList.size - 1);
      return last.y + last.getHeight() - this.topOffset();
    } else {
      return 0;
    }
  }

  /**
   * Every loaded paragraph gets the same x and y 0, and offset is not used here.
   */
  public final void paintLines(Graphics graphics, int x) {
    for (int i = 0; i < this.pageList.size; ++i) {
      TextParagraph paragraph = (TextParagraph)this.pageList.get(i);
      paragraph.paint(graphics, x, 0);
    }
  }

  /**
   * start and length are char counts; returns null unless the whole range lies within the loaded
   * lines.
   */
  public final String textBetween(int start, int length) {
    if (start >= this.firstLineStart()
        && start + length <= this.lastLineEnd()
        && start + length >= 0
        && length >= 0) {
      int count = this.pageList.size;
      int first = 0;

      // Skips lines ending at or before start.
      while (first < count && this.lineAt(first).end.charCount <= start) {
        ++first;
      }

      String result = "";
      int from = start;
      int end = start + length;

      for (int i = first; i < count; ++i) {
        TextRange range = this.lineAt(i);
        int lineStart = range.start.charCount;
        int lineEnd = range.end.charCount;
        String text = this.lineAt(i).text;
        // Example: lines [0,10) and [10,20), start 8, length 5: the first line gives
        // substring(8,10), the second from 10 gives substring(0,3), 5 chars in all.
        int stop = Math.min(end - lineStart, text.length());
        if (from < lineStart) {
          from = lineStart;
        }

        result = result + text.substring(from - lineStart, stop);
        if (lineEnd >= end) {
          break;
        }
      }

      return result;
    } else {
      return null;
    }
  }

  /**
   * Works in y coordinates and scrolls the least distance to bring the range into view; capping
   * length at viewHeight keeps start visible when scrolling down. Example: offset 100, viewHeight
   * 300, start 350, length 100 scroll by 50.
   */
  public final void ensureRange(int start, int length) throws IOException {
    int from = start;
    int to = start + Math.min(length, this.viewHeight);
    int top = this.offset;
    int bottom = top + this.viewHeight;
    if (to > bottom) {
      this.scrollBy(to - bottom);
    } else if (from < top) {
      this.scrollBy(from - top);
    }
  }

  /**
   * Measured at the end mark of the last loaded paragraph; 0 when nothing is loaded.
   */
  public final int getProgress() {
    if (this.pageList.isEmpty()) {
      return 0;
    } else {
      ConversionMark end = ((TextParagraph)this.pageList.peekLast()).range.end;
      return computeSpan(end);
    }
  }

  /**
   * When already past progress, jumps back to the last anchor whose span is at or below it, then
   * pages forward by viewHeight until progress is reached or a scroll moves nothing.
   */
  public final void ensureProgress(int progress) throws IOException {
    if (progress < 0) {
      return;
    }

    if (this.getProgress() > progress) {
      Anchor anchor = null;
      int i = this.anchors.size - 1;

      while (i >= 0) {
        anchor = (Anchor)this.anchors.get(i);
        int span = computeSpan(anchor.span);
        if (span <= progress) {
          break;
        }

        --i;
      }

      // With no qualifying anchor, the loop leaves the first anchor selected.
      if (anchor != null) {
        this.scrollBy(anchor.offset - this.offset);
      }
    }

    while (this.getProgress() < progress && this.scrollBy(this.viewHeight) != 0) {}
  }

  /**
   * Example: bytePosition 1000, charCount 600, charPosition 200 give 1000 + 200*1000/400 = 1500;
   * bytePosition 0 with charPosition 0 gives charCount. Long math keeps the product from
   * overflowing int.
   */
  private static int computeSpan(ConversionMark mark) {
    int bytes = mark.bytePosition;
    int chars = mark.charCount;
    int position = mark.charPosition;
    if (position > 0 && chars > position) {
      bytes = (int)((long)bytes + (long)position * (long)bytes / (long)(chars - position));
    } else if (bytes == 0) {
      bytes = chars;
    }

    return bytes;
  }

  /**
   * Same scheme as ensureProgress in raw char counts: jump back to an anchor at or before
   * charIndex if it lies above the loaded lines, then page forward until the last line ends at or
   * past it.
   */
  public final void ensureVisible(int charIndex) throws IOException {
    if (charIndex < 0) {
      return;
    }

    if (charIndex < this.firstLineStart()) {
      Anchor anchor = null;
      int i = this.anchors.size - 1;

      while (i >= 0) {
        anchor = (Anchor)this.anchors.get(i);
        int chars = anchor.span.charCount;
        if (chars <= charIndex) {
          break;
        }

        --i;
      }

      this.scrollBy(anchor.offset - this.offset);
    }

    while (this.lastLineEnd() < charIndex && this.scrollBy(this.viewHeight) != 0) {}
  }

  private int firstLineStart() {
    if (this.pageList.isEmpty()) {
      return 0;
    } else {
      TextRange range = this.lineAt(0);
      return range.start.charCount;
    }
  }

  public final int lastLineEnd() {
    if (this.pageList.isEmpty()) {
      return 0;
    } else {
      TextRange range = this.lineAt(this.pageList.size - 1);
      return range.end.charCount;
    }
  }

  private TextRange lineAt(int index) {
    TextParagraph paragraph = (TextParagraph)this.pageList.get(index);
    return paragraph.range;
  }

  /**
   * Picks the first paragraph whose range ends after charIndex; charIndex equal to lastLineEnd
   * falls through to the last paragraph.
   */
  public final ValueHolder findAt(int charIndex, ValueHolder holder) {
    if (this.pageList.isEmpty()) {
      return null;
    } else if (charIndex >= this.firstLineStart() && charIndex <= this.lastLineEnd()) {
      TextParagraph paragraph = null;

      for (int i = 0; i < this.pageList.size; ++i) {
        paragraph = (TextParagraph)this.pageList.get(i);
        TextRange range = paragraph.range;
        int end = range.end.charCount;
        if (charIndex < end) {
          break;
        }
      }

      return paragraph.getCharBounds(charIndex, holder);
    } else {
      return null;
    }
  }

  /**
   * x and y are in document coordinates; -1 when nothing is loaded or y is outside the loaded
   * paragraphs.
   */
  public final int indexAt(int x, int y) {
    if (this.pageList.isEmpty()) {
      return -1;
    } else {
      int top = this.topOffset();
      if (y >= top && y < top + this.contentHeight()) {
        TextParagraph paragraph = null;

        for (int i = 0; i < this.pageList.size; ++i) {
          paragraph = (TextParagraph)this.pageList.get(i);
          if (paragraph.y + paragraph.getHeight() > y) {
            break;
          }
        }

        return paragraph.getOffsetAt(x, y);
      } else {
        return -1;
      }
    }
  }

  /**
   * Errors from close are printed, not thrown.
   */
  public final void closeSource() {
    if (this.reader != null) {
      try {
        this.reader.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
