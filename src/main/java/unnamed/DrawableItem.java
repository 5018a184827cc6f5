package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Something laid out on a page: its position and size, the page (or id) it belongs to, its
 * Graphics anchor (0 means TOP|LEFT) and, for links, the selection colours.
 */
public abstract class DrawableItem {
	public int x;
	public int y;
	public int width;
	public int height;
	public int page;
	public int anchor;
	public boolean selected;
	public int selectedBackground = 0x8C8C8C;
	public int selectedForeground = 0xFFFFFF;

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Draws the item shifted by dx, dy.
	 */
	public abstract void paint(Graphics g, int dx, int dy);
}
