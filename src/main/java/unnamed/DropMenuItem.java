/*
 * A Panel subtype that adds no behaviour: construction and painting go straight through to Panel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 下拉菜单项
 *
 */
public final class DropMenuItem extends Panel {
    public DropMenuItem(String text, int flags) {
        super(text, flags);
    }

    public final void paint(Graphics graphics) {
        super.paint(graphics);
    }
}
