/*
 * Breaks one string into lines no wider than width pixels and wraps them in a single TextParagraph
 * inside an ElementCollection. scanNextWord splits text into segments, either runs of ASCII
 * letters or single other characters, and measureWord sizes each with the font. prepare packs
 * segments greedily into lines, indenting the first line by twice the font height. Width should be
 * set with setWidth before getElements, which runs prepare once lazily; scanPos is never reset, so
 * the text is walked only once.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * 文章布局类
 */
public final class TextLayout implements Layout {
    private ElementCollection layout;
    private int width;
    private Font font;
    private String text;
    private int alignment;
    /**
     * First-line indent, twice the font height; charged to the first line's width and later added
     * to its x.
     */
    private int lineWidth;
    private int lineSpacing;
    private int segmentStart;
    private int segmentEnd;
    private int scanPos;

    @Override
    public final ObjectList getRemoteImages() {
        return null;
    }

    @Override
    public final int getPageCount() {
        return 0;
    }

    public TextLayout(Font font, String text, int lineSpacing, int alignment) {
        this.font = font;
        this.text = text;
        this.alignment = alignment;
        this.lineSpacing = lineSpacing;
        this.lineWidth = 2 * font.getHeight();
    }

    public final void setWidth(int width, int height) {
        this.width = width;
    }

    public final ElementCollection getElements() {
        if (layout == null) {
            prepare();
        }
        return layout;
    }

    /**
     * 从0位置开始逐段扫描文本，按可用宽度分行，为每一行准备渲染属性和参数
     */
    public final void prepare() {
        // 拼接的行（每行由若干段拼接而成）
        final ObjectList items = new ObjectList();
        // 当前行已占用的宽度（首行预留lineWidth）
        int currentWidth = lineWidth;
        int currentLineTop = 0;
        // 是否还有未扫描的段
        boolean isEmptyLine = true;
        // 当前行在text的起始位置
        int lineStart = 0;
        // 当前行在text的结束位置
        int lineEnd = 0;
        while (isEmptyLine) {
            while (true) {
                // isEmptyLine really means a segment was found; once false, the pending line is
                // flushed and both loops end.
                if (!(isEmptyLine = scanNextWord())) {
                    // 没有更多的段，输出剩余文本
                    if (lineEnd > lineStart) {
                        TextItem last = new TextItem(text.substring(lineStart, lineEnd));
                        last.y = currentLineTop;
                        items.add(last);
                    }
                    break;
                } else {
                    int word = measureWord();
                    // 当前行为空，且当前单词宽度大于可用宽度
                    if (currentWidth == 0 && word > width) {
                        String string = text.substring(segmentStart, segmentEnd);
                        TextItem newItem = new TextItem(string);
                        items.add(newItem);
                        currentWidth = 0;
                        newItem.y = currentLineTop += lineSpacing;
                        lineStart = segmentEnd;
                        lineEnd = segmentEnd;
                        break;
                    }
                    // 当前单词在一行存放不下
                    else if (currentWidth + word > width) {
                        String string = text.substring(lineStart, lineEnd);
                        TextItem newItem = new TextItem(string);
                        newItem.y = currentLineTop;
                        items.add(newItem);
                        // The overflowing segment opens the new line and its width replaces the
                        // count, so later lines have no indent.
                        currentWidth = word;
                        currentLineTop += lineSpacing;
                        lineStart = segmentStart;
                        lineEnd = segmentEnd;
                        break;
                    }
                    // 当前单词在一行存放下，继续添加进来
                    currentWidth += word;
                    lineEnd = segmentEnd;
                }
            }
        }
        // 当前行列表已经确定
        layout = new ElementCollection();
        if (!items.isEmpty()) {
            // 第一行加上首行预留量
            ((TextItem) items.get(0)).x += lineWidth;
            TextParagraph paragraph = new TextParagraph();
            for (int i = 0; i < items.size; i++) {
                TextItem item = (TextItem) items.get(i);
                item.height = lineSpacing;
                item.width = width;
                paragraph.append(item);
            }
            paragraph.width = width;
            paragraph.anchor = alignment;
            paragraph.font = font;
            layout.add(paragraph);
        }
    }

    /**
     * 从当前字符开始寻找下一段：连续的字母组成一个单词，其他字符各自成段
     */
    private boolean scanNextWord() {
        // 已扫描到文本末尾
        if (scanPos == text.length()) {
            return false;
        }
        boolean isFoundWord = false;
        segmentStart = scanPos;
        while (scanPos < text.length()) {
            char ch = text.charAt(scanPos++);
            if (isFoundWord) {
                // 单词中遇到非字母，单词结束，回退到该字符
                if (!isWordChar(ch)) {
                    segmentEnd = --scanPos;
                    return true;
                }
            }
            else {
                // 非字母字符单独成段
                if (!isWordChar(ch)) {
                    segmentEnd = scanPos;
                    return true;
                }
                // 开始一个单词
                isFoundWord = true;
            }
        }
        // 直到到达字符串末尾
        if (segmentStart < text.length()) {
            segmentEnd = text.length();
            return true;
        }
        return false;
    }

    // 测量当前段的宽度
    private int measureWord() {
        // substringWidth takes an offset and a length, hence the subtraction.
        return font.substringWidth(text, segmentStart, segmentEnd - segmentStart);
    }

    // 判断文本字符是否为字母
    private static boolean isWordChar(char ch) {
        // ASCII A-Z and a-z only; digits, spaces and CJK each form one-character segments, so such
        // text can break between any two characters.
        return ch <= 122 && (ch >= 97 || (ch >= 65 && ch <= 90));
    }
}
