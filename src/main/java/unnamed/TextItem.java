/*
 * Item that draws its string with the top-left anchor at x plus begin across and y minus
 * draw_start down.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextItem extends DrawableItem {
    public String text;

    public TextItem(String t) {
        text = t;
    }

    /**
     * draw_start shifts the item upward.
     */
    public final void paint(Graphics g, int begin, int draw_start) {
        int draw_y = y - draw_start;
        g.drawString(text, begin + x, draw_y, Graphics.TOP | Graphics.LEFT);
    }
}
