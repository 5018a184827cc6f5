package unnamed;

public abstract class TextDecoder
{
	public int position = 0;
	public int bufferStart;
	public int bufferEnd;

	public int lineCount;
	public int wordCount;
	public int charCount;

	public abstract int decode(byte[] data, int start, int count);

	public abstract String getName();

	public abstract int getKind();

	public static final boolean isControl(char ch)
	{
		if (ch > 31 && (ch < 127 || ch > 159))
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	public static final boolean isWhitespace(char ch)
	{
		if (isControl(ch))
		{
			if (ch == '\t' || ch == '\n' || ch == '\u000b' || ch == '\f' || ch == '\r' || ch == '\u001c' || ch == '\u001d' || ch == '\u001e' || ch == '\u001f')
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	public static boolean isAsciiLetter(char ch)
	{
		if (ch <= 'z' && (ch >= 'a' || ch <= 'Z' && ch >= 'A'))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
