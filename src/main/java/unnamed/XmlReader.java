package unnamed;

import java.io.InputStream;

import org.kxml2.io.KXmlParser;

/**
 * Pull reader over kxml2 that reports every token, comments included. Event codes are XmlPull's:
 * 1 end of document, 2 start tag, 3 end tag, 4 text, 9 comment.
 */
public final class XmlReader {
	private KXmlParser parser = new KXmlParser();
	public int eventType;
	/** The element name, prefix included, at a start or end tag. */
	public String currentText;

	public final void open(InputStream in, String encoding) throws ParseException {
		try {
			parser.setInput(in, encoding);
			eventType = parser.getEventType();
		} catch (Exception e) {
			throw new ParseException(null, this, e);
		}
	}

	public final int next() throws ParseException {
		try {
			eventType = parser.nextToken();
		} catch (Exception e) {
			throw new ParseException(null, this, e);
		}
		currentText = parser.getName();
		return eventType;
	}

	/**
	 * The text of the current text or comment token.
	 */
	public final String readText() {
		return parser.getText();
	}

	public final String getPosition() {
		return parser.getPositionDescription();
	}
}
