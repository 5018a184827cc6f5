/*
 * A rectangular text button that paints into a clip limited to its own bounds and then restores
 * the caller's clip. Bounds come from the constructor or setBounds, and preferred size comes from
 * the font plus fixed padding. Class-wide colours are chosen by the selected and focused flags.
 * Text may carry a prefix joined with a dot, and paint adds an arrow when the instance is a Panel.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * UI按钮
 *
 */
public class MenuItem {
    /**按钮文本**/
    public String text;
    public int left;    // 按钮的左上角X坐标
    public int top;
    public int width;   // 按钮的宽度
    public int height;
    /**
     * visible starts false, so paint draws nothing until a caller sets it; focused starts true,
     * which picks the normal rather than the greyed text colour.
     */
    public boolean visible, focused = true, selected;
    public Panel menu;      // 下拉菜单

    public Font font;
    public int flags;
    public int index;
    public String prefix;
    private static final Font defaultFont = AppState.defaultFont;
    private static int normalBackground = 0xFFFFFF;   // 默认背景颜色
    private static int normalForeground = 0x000000;   // 默认前景颜色
    private static int disabledForeground = 0xCFCFCF;
    private static int selectedBackground = 0x8C8C8C;
    private static int selectedForeground = 0xFFFFFF;
    private static int disabledSelectedForeground = 0xCFCFCF;
    private static int borderColor = 0;    // 边框颜色
    /**
     * Text is drawn paddingX right of and paddingY below the top-left corner, and the same margins
     * count twice in the preferred size.
     */
    private static int paddingX = 5, paddingY = 2;   // 文本到边距的距离

    public MenuItem(String text) {
        this(text, defaultFont, "", 0, 0, 0, 0, 0, 0);
    }

    public MenuItem(String text, String kName, int index) {
        this(text, defaultFont, kName, index, 0, 0, 0, 0, 0);
    }

    /**
     * 构造按钮
     *
     * @param text   按钮文本
     * @param kName  所属类名
     * @param index  代号
     * @param left   按钮左上角X坐标
     * @param top    按钮左上角Y坐标
     * @param width  按钮宽度
     * @param height 按钮高度
     */
    public MenuItem(String text,
                   Font font,
                   String kName,
                   int index,
                   int flags,
                   int left,
                   int top,
                   int width,
                   int height) {
        this.font = font;
        this.prefix = kName;
        this.index = index;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        // A non-empty kName is joined with a dot, so text "Save" with kName "Menu" becomes
        // "Menu.Save"; a null kName throws NullPointerException at equals.
        if (!kName.equals("")) {
            this.text = kName + "." + text;
        } else {
            this.text = text;
        }
    }

    public final void setBounds(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public final void setPrefix(String s) {
        this.prefix = s;
        // Only text with no dot gets the prefix, so a second call updates prefix but leaves
        // "Menu.Save" unchanged.
        if (text.indexOf('.') < 0) {
            text = prefix + "." + text;
        }
    }

    public final boolean hasMenu() {
        return menu != null;
    }

    /***
     * 计算文本和内部间距 确定按钮渲染大小
     */
    public final int getPreferredWidth() {
        // Null or empty text gives 0 rather than bare padding; otherwise a 40-pixel string gives
        // 5*2+40 = 50.
        if (text != null && !text.equals("")) {
            return paddingX * 2 + font.stringWidth(text);
        } else {
            return 0;
        }
    }

    public final int getPreferredHeight() {
        // Padding plus font height even with no text: a 12-pixel font gives 2*2+12 = 16.
        return paddingY * 2 + font.getHeight();
    }

    /*
    paint按钮时，先绘制边框和背景，再绘制文本
     */
    public void paint(Graphics graphics) {
        if (!visible) {
            return;
        }
        //记录原始的 clipping 信息
        int baseX = graphics.getClipX();
        int baseY = graphics.getClipY();
        int width = graphics.getClipWidth();
        int height = graphics.getClipHeight();
        //以按钮区域作为新的 clipping
        graphics.setClip(this.left, this.top, this.width + 1, this.height + 1);
        //绘制按钮边框线
        graphics.setColor(borderColor);
        graphics.drawRect(left, top, this.width, this.height);
        //填充选中状态和背景
        if (selected) {
            graphics.setColor(selectedBackground);
            graphics.fillRect(left + 1, top + 1, this.width - 1, this.height - 1);
            graphics.setColor(focused ? selectedForeground : disabledSelectedForeground);
        } else {
            graphics.setColor(normalBackground);
            graphics.fillRect(left + 1, top + 1, this.width - 1, this.height - 1);
            graphics.setColor(focused ? normalForeground : disabledForeground);
        }
        //绘制按钮文字
        graphics.setFont(font);
        graphics.drawString(text, left + paddingX, top + paddingY, graphics.LEFT | graphics.TOP);
        //绘制箭头
        if (this instanceof Panel) {
            // The text colour is saved and put back after the arrow, which contrasts with the
            // fill: white on selected grey, black on white.
            int graphicsColor = graphics.getColor();
            if (selected) {
                graphics.setColor(normalBackground);
            } else {
                graphics.setColor(normalForeground);
            }
            final int arrowWidth = 2;
            final int arrowHeight = 4;
            // Example: left 10 and width 60 give arrowX = 10+60-2-1 = 67, and a 12-pixel font
            // gives arrowY = top+2+(12-4)/2, centring the 4-pixel triangle on the text line.
            int arrowX = left + this.width - 2 - arrowWidth / 2;
            int arrowY = top + paddingY + (graphics.getFont().getHeight() - arrowHeight) / 2;
            graphics.fillTriangle(arrowX, arrowY, arrowX, arrowY + arrowHeight, arrowX + arrowWidth, arrowY + arrowHeight / 2);
            graphics.setColor(graphicsColor);
        }
        //恢复原始的 clipping
        graphics.setClip(baseX, baseY, width, height);
    }
}
