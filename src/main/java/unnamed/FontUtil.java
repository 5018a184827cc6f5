package unnamed;

import javax.microedition.lcdui.Font;

public final class FontUtil {
    /**
     * getFont(face, style, size): face 0 is system, style 4 underlined; size 8 is small, 0 medium,
     * 16 large.
     */
    private static final Font underlineSmallFont = Font.getFont(0, 4, 8);
    private static final Font underlineMediumFont = Font.getFont(0, 4, 0);
    private static final Font underlineLargeFont = Font.getFont(0, 4, 16);
    public static final Font smallFont = Font.getFont(0, 0, 8);
    public static final Font mediumFont = Font.getFont(0, 0, 0);
    public static final Font largeFont = Font.getFont(0, 0, 16);

    static {
        Font[] fonts = new Font[]{underlineSmallFont, underlineMediumFont, underlineLargeFont};
    }

    public static Font toBold(Font font) {
        // Style 1 is bold alone, so any underline or italic on the input is dropped.
        return Font.getFont(font.getFace(), 1, font.getSize());
    }

    /**
     * A null on either side gives false.
     */
    public static boolean hasSameSize(Font first, Font second) {
        if (first != null && second != null) {
            if (first.getSize() == second.getSize()) {
                return true;
            }

            return false;
        } else {
            return false;
        }
    }
}
