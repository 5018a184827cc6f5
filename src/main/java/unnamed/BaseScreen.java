/*
 * Base for full-screen canvases. The constructor sizes a content area from the shared title and
 * menu bar images, and picks a font and background from AppState.config. paint draws, in this
 * order, the background, the subclass body, the header bar, the soft-key labels, the overlay, the
 * list panel and any open dialog. keyPressed gives each key to the open dialog first, then to an
 * expanded list panel, and otherwise turns soft keys and navigation keys into calls on the
 * abstract hooks. Subclasses must set listPanel before the screen is painted or setHeaderHidden is
 * called, because both call it directly.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseScreen extends KeyCanvas {
   public Display display;
   public ElementCollection elements;
   public boolean headerHidden = false;
   private Displayable returnScreen;
   public int marginX = 3;
   public int marginY = 3;
   public int contentHeight;
   public int contentWidth;
   public Font font;
   public int headerHeight;
   public int footerHeight;
   /**
    * Soft-key label colour is 0xFFFFFF (white); drawSoftKeys restores the previous colour after
    * using it.
    */
   public int labelColor = 16777215;
   public String title;
   public DropMenuItem listPanel;
   public OptionDialog popup;
   public Image background = null;

   /**
    * layoutContent runs here, so the sizes and the font are set before any paint; headerHidden is
    * still false at this point.
    */
   public BaseScreen(Display display, Displayable returnScreen, String title) {
      this.elements = null;
      this.display = display;
      this.returnScreen = returnScreen;
      this.title = title;
      this.layoutContent();
   }

   /**
    * Heights stay 0 when a bar image is missing, and the content area then spans that bar.
    * Example: a 240x320 canvas with 30-pixel bars and margins of 3 gives contentWidth 234 and
    * contentHeight 320-30-30-6 = 254, or 314 with the header hidden.
    */
   public final void layoutContent() {
      if (ImageResources.getInstance().titleHeadBar != null) {
         this.headerHeight = ImageResources.getInstance().titleHeadBar.getHeight();
      }

      if (ImageResources.getInstance().bottomMenuBar != null) {
         this.footerHeight = ImageResources.getInstance().bottomMenuBar.getHeight();
      }

      if (this.headerHidden) {
         this.contentHeight = this.height - 2 * this.marginY;
         this.contentWidth = this.width - 2 * this.marginX;
      } else {
         this.contentHeight = this.height - this.footerHeight - this.headerHeight - 2 * this.marginY;
         this.contentWidth = this.width - 2 * this.marginX;
      }

      // Without a config the font falls back to AppState.defaultFont and background is left as it
      // is. fontSize 0, 1 and 2 map to small, medium and large, and any other value maps to small.
      if (AppState.config != null) {
         switch(AppState.config.fontSize) {
         case 0:
            this.font = FontUtil.smallFont;
            break;
         case 1:
            this.font = FontUtil.mediumFont;
            break;
         case 2:
            this.font = FontUtil.largeFont;
            break;
         default:
            this.font = FontUtil.smallFont;
         }

         this.background = ImageResources.getInstance().createBackground(AppState.config.colorScheme, this.width, this.height);
      } else {
         this.font = AppState.defaultFont;
      }

   }

   public final void loadBackground(int colorScheme) {
      this.background = ImageResources.getInstance().createBackground(colorScheme, this.width, this.height);
   }

   /**
    * Moves the list panel's anchor to the bottom-right corner of the free area and recomputes only
    * contentHeight, since contentWidth is the same either way. Hiding drops both the header and
    * footer heights from the content height.
    */
   public void setHeaderHidden(boolean hidden) {
      if (!hidden) {
         this.headerHidden = false;
         this.listPanel.setPosition(this.width - 1, this.height - this.footerHeight - 1);
         this.contentHeight = this.height - this.footerHeight - this.headerHeight - 2 * this.marginY;
      } else {
         this.headerHidden = true;
         this.listPanel.setPosition(this.width - 1, this.height - 1);
         this.contentHeight = this.height - 2 * this.marginY;
      }

   }

   /**
    * Soft-right in keyPressed ends here, so initialize runs before the display is handed back to
    * returnScreen.
    */
   public final void closeScreen() {
      this.initialize();
      this.display.setCurrent(this.returnScreen);
   }

   public abstract void initialize();

   public abstract void paintHeader(Graphics g);

   public abstract void paintFooter(Graphics g);

   public abstract void paintOverlay(Graphics g);

   /**
    * Returns text unchanged when it fits. Otherwise it adds characters while their summed width
    * stays within maxWidth minus the width of "...", then appends "...". Example: maxWidth 60 with
    * a 9-pixel "..." keeps characters up to a total of 51 pixels.
    */
   public static String truncateText(String text, int maxWidth, Font font) {
      if (font.stringWidth(text) <= maxWidth) {
         return text;
      } else {
         int length = text.length();
         StringBuffer result = new StringBuffer();
         int usedWidth = 0;

         for(int index = 0; index < length; ++index) {
            char ch = text.charAt(index);
            usedWidth += font.charWidth(ch);
            if (usedWidth > maxWidth - font.stringWidth("...")) {
               result.append("...");
               return result.toString();
            }

            result.append(ch);
         }

         return result.toString();
      }
   }

   /**
    * paint calls this only when the header is shown, so paintHeader and paintFooter are skipped
    * while it is hidden; without the head bar image both hooks still run.
    */
   public final void drawHeader(Graphics g) {
      if (ImageResources.getInstance().titleHeadBar != null) {
         g.drawImage(ImageResources.getInstance().titleHeadBar, 0, 0, Graphics.TOP | Graphics.LEFT);
      }

      this.paintHeader(g);
      this.paintFooter(g);
   }

   // Runs the dialog on a worker thread so this screen keeps handling keys while it waits.
   public final void showDialog(final String caption, final String message) {
      Thread worker = new Thread(new Runnable() {
         private final String dialogCaption = caption;
         private final String dialogMessage = message;

         public final void run() {
            BaseScreen.this.popup = new OptionDialog(this.dialogCaption, this.dialogMessage, BaseScreen.this.display, BaseScreen.this, "11", BaseScreen.this.width, BaseScreen.this.height, BaseScreen.this.footerHeight);
            // Once shown, the dialog is drawn through paint's popup branch and keyPressed forwards
            // keys to it; waitForResult then blocks only this worker thread.
            BaseScreen.this.popup.show();
            BaseScreen.this.repaint();
            BaseScreen.this.popup.waitForResult();
            // Clearing popup hands key handling back to this screen, and the repaint after it
            // drops the closed dialog.
            BaseScreen.this.popup = null;
            BaseScreen.this.repaint();
         }
      });
      worker.start();
   }

   /**
    * Draws nothing without the menu bar image. Labels are centred vertically in the bar and the
    * right one is right-aligned: with height 320, a 30-pixel bar and a 16-pixel font, y is 290 +
    * (30-16)/2 = 297.
    */
   public final void drawSoftKeys(Graphics g, String leftLabel, String rightLabel) {
      if (ImageResources.getInstance().bottomMenuBar != null) {
         g.drawImage(ImageResources.getInstance().bottomMenuBar, 0, this.height - ImageResources.getInstance().bottomMenuBar.getHeight(), Graphics.TOP | Graphics.LEFT);
         int previousColor = g.getColor();
         g.setColor(this.labelColor);
         g.drawString(leftLabel, this.marginX, this.height - ImageResources.getInstance().bottomMenuBar.getHeight() + (ImageResources.getInstance().bottomMenuBar.getHeight() - g.getFont().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
         g.drawString(rightLabel, this.width - g.getFont().stringWidth(rightLabel) - this.marginX, this.height - ImageResources.getInstance().bottomMenuBar.getHeight() + (ImageResources.getInstance().bottomMenuBar.getHeight() - g.getFont().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
         g.setColor(previousColor);
      }

   }

   public abstract void paintBody(Graphics g);

   public abstract void loadData() throws Exception;

   public abstract void saveData() throws Exception;

   public abstract void moveUp();

   public abstract void moveDown();

   public abstract void goBack();

   /**
    * An open dialog takes every key, then an expanded list panel; soft keys and navigation keys
    * reach the screen only when neither is active.
    */
   public void keyPressed(int keyCode) {
      if (this.popup != null) {
         this.popup.onKey(keyCode);
         this.repaint();
      } else if (this.listPanel != null && this.listPanel.expanded) {
         // Keys accepted by isKeyCodeValid go to activateById, and any other key goes to the
         // panel's own handleKey.
         if (isKeyCodeValid(keyCode)) {
            this.listPanel.activateById(keyCode);
            this.repaint();
         } else {
            this.listPanel.handleKey(keyCode);
            this.repaint();
         }

      } else {
         // Soft-left only expands a collapsed list panel and does nothing when there is no panel.
         if (keyCode == keySoftLeft) {
            if (this.listPanel != null && !this.listPanel.expanded) {
               this.listPanel.setExpanded(true);
               this.repaint();
               return;
            }
         } else {
            if (keyCode == keySoftRight) {
               this.closeScreen();
               return;
            }

            if (keyCode == keyDown) {
               this.moveDown();
               this.repaint();
               return;
            }

            if (keyCode == keyUp) {
               this.moveUp();
               this.repaint();
               return;
            }

            // Left saves and right loads; a thrown exception is printed and the screen is still
            // repainted.
            if (keyCode == keyLeft) {
               try {
                  this.saveData();
               } catch (Exception ex) {
                  ex.printStackTrace();
               }

               this.repaint();
               return;
            }

            if (keyCode == keyRight) {
               try {
                  this.loadData();
               } catch (Exception ex) {
                  ex.printStackTrace();
               }

               this.repaint();
               return;
            }

            if (keyCode == keyFire) {
               this.goBack();
               this.repaint();
            }
         }

      }
   }

   public void paint(Graphics g) {
      // The body is drawn before the header and soft keys, so the bars cover anything it draws
      // beneath them.
      super.paint(g);
      this.drawImageAtOrigin(g, this.background);
      g.setFont(AppState.defaultFont);
      g.setColor(0);
      if (this.headerHidden) {
         this.paintBody(g);
      } else {
         this.paintBody(g);
         this.drawHeader(g);
         // The right soft key reads cancel while the list panel is open, and back otherwise.
         if (this.listPanel != null && this.listPanel.expanded) {
            this.drawSoftKeys(g, Labels.menu, Labels.cancel);
         } else {
            this.drawSoftKeys(g, Labels.menu, Labels.back);
         }
      }

      // The overlay, list panel and dialog come last in that order, so an open dialog is drawn
      // above everything else.
      this.paintOverlay(g);
      this.listPanel.paint(g);
      if (this.popup != null) {
         this.popup.drawScreen(g);
      }

   }
}
