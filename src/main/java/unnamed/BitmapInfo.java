/*
 * Holds an image and two sizes; image starts null.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class BitmapInfo {
   public int width;
   public int height;
   public Image image = null;
}
