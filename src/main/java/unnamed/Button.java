/*
 * Paints a single-line button 120 pixels wide at a given point. It draws a border in the normal
 * foreground colour, then a background fill chosen by focused, then the label in the matching text
 * colour. The four colour fields are static, so changing one recolours every Button on its next
 * draw.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class Button {
    public String label;

    public int inputType;

    /**
     * Colours are packed RGB ints of the kind Graphics.setColor takes.
     */
    public static int normalBg = 16777215;
    public static int normalFg = 0;

    public static int focusFg = 16777215;
    public static int focusBg = 6710886;

    public boolean focused;

    public Button(String label) {
        this.label = "";

        this.inputType = 0;


        this.focused = false;
        this.label = label;
    }

    public final void draw(Graphics g, int btnX, int btnY) {
        Font f = Font.getDefaultFont();
        int w = 120;
        drawBorder(g, btnX, btnY, w);
        if (focused) {
            g.setColor(focusBg);
            g.fillRect(btnX, btnY, w - 2, 23);
        } else {
            g.setColor(normalBg);
            g.fillRect(btnX, btnY, w - 2, 23);
        }
        int x = btnX;
        // Centres the text in a 20-pixel band. With a 14-pixel font the offset is (20 - 14) / 2 =
        // 3.
        int y = btnY + (20 - f.getHeight()) / 2;
        if (focused) {
            g.setColor(focusFg);
        } else {
            g.setColor(normalFg);
        }
        g.setFont(f);
        // A password label is drawn as one asterisk per character.
        if (this.inputType != TextField.PASSWORD) {
            g.drawString(this.label, x + 2, y, Graphics.TOP | Graphics.LEFT);
        } else {
            StringBuffer buff = new StringBuffer();
            for (int i = 0; i < this.label.length(); i++) {
                buff.append('*');
            }
            g.drawString(buff.toString(), x + 2, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Widths under 20 are raised to 20. The fill starts one pixel up and left and is 25 pixels
     * tall, so it shows around the 23-pixel-tall background drawn after it.
     */
    private static void drawBorder(Graphics g, int x, int y, int width) {
        if (width < 20)
            width = 20;
        g.setColor(normalFg);
        g.fillRect(x - 1, y - 1, width, 25);
        g.setColor(normalFg);
        g.drawRect(x, y, width - 1, 24);
    }
}
