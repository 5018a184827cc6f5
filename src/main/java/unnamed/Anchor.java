/*
 * Pairs a vertical offset with the text mark found there.
 */
package unnamed;

public final class Anchor {
  public int offset;
  public ConversionMark span;

  public Anchor(int offset, ConversionMark span) {
    this.offset = offset;
    this.span = span;
  }
}
