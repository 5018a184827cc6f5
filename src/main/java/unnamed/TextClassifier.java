/*
 * Scores how well one CharsetConverter fits a byte stream. decode feeds input through a 64-byte
 * buffer to the converter, tallies the produced characters into inherited counters and sets
 * position from getKind. getKind turns the counters into a score: negative on errors, and 7000
 * when a detected BOM names this converter's charset.
 */
package unnamed;

/**
 * 文本分类器
 */
public final class TextClassifier extends TextDecoder {
	private byte[] byteBuffer;
	private char[] charBuffer;
	private int bufferLength;
	private CharsetConverter detector;
	private boolean firstChunk = true;
	private int detectorKind;
	public String encodingName;

	public TextClassifier(CharsetConverter detector) {
		byteBuffer = new byte[64];
		charBuffer = new char[64];
		this.detector = detector;
		if (detector instanceof Utf8Converter)
			detectorKind = 1;
		else if (detector instanceof Utf16LeConverter)
			detectorKind = 2;
		else if (detector instanceof Utf16BeConverter)
			detectorKind = 3;
		else if (detector instanceof Windows1252Converter)
			detectorKind = 4;
		else if (detector instanceof Gb2312Decoder) {
			detectorKind = 5;
			((Gb2312Decoder) detector).useRawMapping = true;
		}
	}

	public final int decode(byte b[], int off, int len) {
		IoUtils.checkByteRange(b, off, len);
		int i = off;
		int end = off + len;
		if (firstChunk) {
			encodingName = CharsetConverter.detectBom(b, off, len);
			firstChunk = false;
		}
		while (i < end) {
			// Unconsumed bytes are shifted to the buffer front for the next pass, so a character
			// split across calls still decodes.
			int consumeBytes = Math.min(end - i, 64 - bufferLength);
			System.arraycopy(b, i, byteBuffer, bufferLength, consumeBytes);
			i += consumeBytes;
			bufferLength += consumeBytes;
			int conversionStatus;
			// Status 3 counts as a failure: the buffer is dropped, wordCount grows, position
			// becomes 2 and the remaining input is skipped.
			if ((conversionStatus = detector.decode(byteBuffer, 0, bufferLength, charBuffer, 0, 64, true)) == 3) {
				bufferLength = 0;
				wordCount++;
				position = 2;
				bufferStart++;
				break;
			}
			int tmp;
			System.arraycopy(byteBuffer, detector.bytesConsumed, byteBuffer, 0,
					tmp = bufferLength - detector.bytesConsumed);
			bufferLength = tmp;
			countChars(charBuffer, detector.charsProduced);
			bufferStart += detector.charsProduced;
		}
		updateState();
		return position;
	}

	private void countChars(char c[], int charsDecoded) {
		for (int i = 0; i < charsDecoded; i++) {
			char ch;
			if (isControl(ch = c[i]) && !isWhitespace(ch))
				lineCount++;
			else if (detectorKind == 1) {
				if (ch > '\377')
					bufferEnd++;
				else if (ch == ' ' || isAsciiLetter(ch))
					charCount++;
			} else if (detectorKind == 5) {
				if (ch >= 0x100 && ch <= 0x1b6f)
					bufferEnd++;
				else if (ch == ' ' || isAsciiLetter(ch))
					charCount++;
			} else {
				if (ch == ' ' || isAsciiLetter(ch))
					bufferEnd++;
			}
		}
	}

	private void updateState() {
		int kind = getKind();
		// Position 1 needs enough characters and a strong score: over 200 with 3000 or more, or
		// over 500 with 2000 or more. A negative score sets 2.
		if (bufferStart > 200 && kind >= 3000 || bufferStart > 500
				&& kind >= 2000) {
			position = 1;
			return;
		}
		if (kind < 0)
			position = 2;
	}

	public final String getName() {
		return detector.getCharsetName();
	}

	public final int getKind() {
		if (lineCount > 0 || wordCount > 0) {
			// For example, 2 bad marks over 1000 characters give -2000.
			return (int) (-1000000L * (lineCount + wordCount) / bufferStart);
		}
		if (bufferStart == 0)
			return 0;
		if ((lineCount == 0 || wordCount == 0)
				&& getName().equals(encodingName))
			return 7000;
		int countWeight = 0;
		switch (detectorKind) {
		case 1:
		case 2:
		case 3:
			// For example, 1000 characters with 100 ASCII and 30 wide ones give
			// 1000*(200+3000)/1000 = 3200.
			countWeight = (int) (1000L * (2 * charCount + 100 * bufferEnd) / bufferStart);
			break;
		case 4:
			// The cap of 2100 means this kind can pass updateState only through the over-500, 2000
			// rule.
			countWeight = (int) (10L * 483 * bufferEnd / bufferStart);
			countWeight = Math.min(countWeight, 2100);
			break;
		case 5:
			countWeight = (int) (1000L * (9 * bufferEnd + 2 * charCount) / bufferStart);
			break;
		}
		return countWeight;
	}
}
