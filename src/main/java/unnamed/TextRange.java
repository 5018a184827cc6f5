/*
 * Holds a text string together with two ConversionMark values, start and end.
 */
package unnamed;

public final class TextRange {
    public ConversionMark start;

    public ConversionMark end;

    public String text;
}
