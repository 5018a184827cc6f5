/*
 * Text leaf: a character range, start inclusive, end exclusive, with empty tag.
 */
package unnamed;

public final class TextNode extends HtmlNode
{
	public int start;
	public int end;

	public TextNode(final int id, final int start, final int end)
	{
		super(id, "");
		this.start = start;
		this.end = end;
	}
}
