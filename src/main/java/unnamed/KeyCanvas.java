/*
 * Base class for full-screen MIDP canvases that keeps configurable key codes in shared static
 * fields and offers small drawing helpers. The static initializer sets default codes, and
 * loadKeyCodes can overwrite any of them from a Hashtable of string values. The inherited paint
 * caches the canvas size on first use and clears the canvas to white.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class KeyCanvas extends Canvas {
  /**
   * Key codes are static, so a change through loadKeyCodes applies to every canvas.
   */
  public static int keyUp;
  public static int keyDown;
  public static int keyLeft;
  public static int keyRight;
  public static int keyFire;
  public static int keySoftLeft;
  public static int keySoftRight;
  public static int keyNum0;
  public static int keyNum1;
  public static int keyNum2;
  public static int keyNum3;
  public static int keyNum4;
  public static int keyNum5;
  public static int keyNum6;
  public static int keyNum7;
  public static int keyNum8;
  public static int keyNum9;
  public static int keyStar;
  public static int keyPound;
  /**
   * Cached canvas size used by fillBackground; set in the constructor, by updateSize and by the
   * first paint of any instance.
   */
  public int width = 0;
  public int height = 0;
  /**
   * Shared by all instances: only the first paint on whichever canvas refreshes its size, and
   * later canvases rely on the size read in their constructor.
   */
  public static boolean needsSizeInit = true;

  public KeyCanvas() {
    // Full-screen mode is set before updateSize so the cached size is read after the mode change.
    this.setFullScreenMode(true);
    this.updateSize();
  }

  public final void updateSize() {
    this.width = this.getWidth();
    this.height = this.getHeight();
  }

  // A key code of 0 (missing or unparsable entry) keeps the current value.
  public static void loadKeyCodes(Hashtable keys) {
    int code = 0;
    // Example: a table mapping KEY_FIRE to "-20" sets keyFire to -20; without that entry keyFire
    // stays -5.
    keyUp = (code = parseKeyCode(keys, "KEY_UP")) != 0 ? code : keyUp;
    keyDown = (code = parseKeyCode(keys, "KEY_DOWN")) != 0 ? code : keyDown;
    keyLeft = (code = parseKeyCode(keys, "KEY_LEFT")) != 0 ? code : keyLeft;
    keyRight = (code = parseKeyCode(keys, "KEY_RIGHT")) != 0 ? code : keyRight;
    keyFire = (code = parseKeyCode(keys, "KEY_FIRE")) != 0 ? code : keyFire;
    keySoftLeft = (code = parseKeyCode(keys, "KEY_SOFT_LEFT")) != 0 ? code : keySoftLeft;
    keySoftRight = (code = parseKeyCode(keys, "KEY_SOFT_RIGHT")) != 0 ? code : keySoftRight;
    keyNum0 = (code = parseKeyCode(keys, "KEY_NUM0")) != 0 ? code : keyNum0;
    keyNum1 = (code = parseKeyCode(keys, "KEY_NUM1")) != 0 ? code : keyNum1;
    keyNum2 = (code = parseKeyCode(keys, "KEY_NUM2")) != 0 ? code : keyNum2;
    keyNum3 = (code = parseKeyCode(keys, "KEY_NUM3")) != 0 ? code : keyNum3;
    keyNum4 = (code = parseKeyCode(keys, "KEY_NUM4")) != 0 ? code : keyNum4;
    keyNum5 = (code = parseKeyCode(keys, "KEY_NUM5")) != 0 ? code : keyNum5;
    keyNum6 = (code = parseKeyCode(keys, "KEY_NUM6")) != 0 ? code : keyNum6;
    keyNum7 = (code = parseKeyCode(keys, "KEY_NUM7")) != 0 ? code : keyNum7;
    keyNum8 = (code = parseKeyCode(keys, "KEY_NUM8")) != 0 ? code : keyNum8;
    keyNum9 = (code = parseKeyCode(keys, "KEY_NUM9")) != 0 ? code : keyNum9;
    keyStar = (code = parseKeyCode(keys, "KEY_STAR")) != 0 ? code : keyStar;
    keyPound = (code = parseKeyCode(keys, "KEY_POUND")) != 0 ? code : keyPound;
  }

  /**
   * A missing entry hands null to parseInt, which throws, and a non-String value fails the cast;
   * either is printed and gives 0, as does an explicit "0".
   */
  private static int parseKeyCode(Hashtable keys, String name) {
    int code = 0;

    try {
      code = Integer.parseInt((String)keys.get(name));
    } catch (Exception e) {
      e.printStackTrace();
    }

    return code;
  }

  /**
   * Compares with the fixed Canvas constants, not the loaded keyNum fields, so remapped codes do
   * not change the result.
   */
  public static boolean isKeyCodeValid(int keyCode) {
    // True only for the ITU-T keypad keys: 0 to 9, # and *. Arrow and soft keys return false.
    return keyCode == KEY_NUM0 || keyCode == KEY_NUM1 || keyCode == KEY_NUM2 || keyCode == KEY_NUM3 || keyCode == KEY_NUM4
        || keyCode == KEY_NUM5 || keyCode == KEY_NUM6 || keyCode == KEY_NUM7 || keyCode == KEY_NUM8 || keyCode == KEY_NUM9
        || keyCode == KEY_POUND || keyCode == KEY_STAR;
  }

  /**
   * Restores the caller's color after filling.
   */
  public static void fillRectWithColor(Graphics graphics, int x, int y, int w, int h, int color) {
    int previous = graphics.getColor();
    graphics.setColor(color);
    graphics.fillRect(x, y, w, h);
    graphics.setColor(previous);
  }

  /**
   * Draws nothing for a null image; TOP|LEFT puts the image's top-left corner at 0,0.
   */
  public static void drawImageAtOrigin(Graphics graphics, Image image) {
    if (image != null) {
      graphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Uses the cached width and height rather than querying the canvas.
   */
  public final void fillBackground(Graphics graphics, int color) {
    int previous = graphics.getColor();
    graphics.setColor(color);
    graphics.fillRect(0, 0, this.width, this.height);
    graphics.setColor(previous);
  }

  public final void clearToWhite(Graphics graphics) {
    // 16777215 is 0xFFFFFF, white in 24-bit RGB.
    this.fillBackground(graphics, 16777215);
  }

  public void paint(Graphics graphics) {
    if (needsSizeInit) {
      this.width = this.getWidth();
      this.height = this.getHeight();
      needsSizeInit = false;
    }

    this.clearToWhite(graphics);
  }

  static {
    // Defaults: negative codes for arrows, fire and soft keys; character codes for digits, star
    // and pound.
    keyUp = -1;
    keyDown = -2;
    keyLeft = -3;
    keyRight = -4;
    keyFire = -5;
    keySoftLeft = -6;
    keySoftRight = -7;
    keyNum0 = 48;
    keyNum1 = 49;
    keyNum2 = 50;
    keyNum3 = 51;
    keyNum4 = 52;
    keyNum5 = 53;
    keyNum6 = 54;
    keyNum7 = 55;
    keyNum8 = 56;
    keyNum9 = 57;
    keyStar = 42;
    keyPound = 35;
  }
}
