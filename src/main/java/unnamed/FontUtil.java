/*
 * Caches system-face fonts in small, medium and large sizes, plain and underlined, each created
 * once when the class loads. It also has two helpers: one builds a bold font with the same face
 * and size as a given font, and the other compares the sizes of two fonts.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class FontUtil {
    private static final Font underlineSmallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
    private static final Font underlineMediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
    private static final Font underlineLargeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_LARGE);
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    public static Font toBold(Font font) {
        // Bold alone, so any underline or italic on the input is dropped.
        return Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize());
    }

    /**
     * Returns false when either font is null, so two nulls don't count as the same size. Otherwise
     * it compares only the size constants and ignores face and style.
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
