/*
 * Shows one of three fixed notice texts as a full-screen page that the user either accepts or
 * leaves. setPage wraps the chosen text to the screen width and works out how many lines fit above
 * the footer bar. paint draws the lines, centred when they all fit and scrolled by scrollIndex
 * otherwise, then adds the footer labels and scroll arrows. A left soft key or a left footer tap
 * opens the splash screen, while the right ones delete a record store and quit. The constructor
 * sets font and footerHeight before setPage can use them, and setPage must run before the first
 * paint because drawing reads pageLines.
 */
package unnamed;

import com.galratix.reader.RBRMidlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;


public final class LicenseScreen extends KeyCanvas {
    private Display display;
    private Font font;
    /**
     * Indexed by setPage's page argument, so valid pages are 0 to 2; set to null once the screen
     * hands over to the splash screen.
     */
    private String[] licenseTexts;
    /**
     * Wrapped lines of the current page; null until setPage runs and again after clearPage.
     */
    private ObjectList pageLines;
    /**
     * Y of the first line when the whole page fits, chosen to centre the text block in the area
     * above the footer.
     */
    private int textTopY;
    private int lineSpacing;
    private int margin;
    /**
     * Height of the bottom bar image, or 0 when no image is loaded, in which case the whole height
     * is text area.
     */
    private int footerHeight;
    /**
     * Index of the first wrapped line drawn while the page is longer than the screen; never goes
     * below 0.
     */
    private int scrollIndex;
    /**
     * Line slots above the footer, counting a partly visible last line as one.
     */
    private int maxVisibleLines;
    private int lineStep;

    public LicenseScreen(Display display) {
        this.licenseTexts = (new String[]{"您将要开始的应用由ExampleSoft开发或拥有。ExampleMobile不承担该程序任何方面的任何责任，包括但不限于其性能、知识产权、支持、服务、收费及内容。", "All software and applications are third party products and provided as is. ExampleMobile or its subsidiaries make no representations or warranties, expressly or impliedly. By way of example but not of limitation, ExampleMobile or its subsidiaries make no representations or warranties of merchantability or fitness for a particular purpose, or that the use of  the software and applications will not infringe any intellectual property rights. ExampleMobile or its subsidiaries shall not be liable for any damages of any kind arising out of or relating to the use or inability to use the software and applications and services thereof.  Amendment and availability of these software and applications are subject to change without any prior notice.", "您將要開始得應用由ExampleSoft開發或擁有。ExampleMobile不承擔該程序任何方面的任何責任，包括但不限於其性能、知識產權、支持、服務、收費及內容。"});
        this.pageLines = null;
        this.lineSpacing = 0;
        this.margin = 3;
        this.scrollIndex = 0;
        this.display = display;
        this.init();
    }

    public final void setPage(int page) {
        // Wrap width leaves a margin on both sides; a page outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException.
        this.pageLines = this.wrapText(this.licenseTexts[page], super.width - 2 * this.margin, this.font);
        // Worked example: height 320, footer 40, font height 14 and 5 lines give (280 - 70) / 2 =
        // 105. It goes negative for long pages, but drawText only uses it when all lines fit.
        this.textTopY = (super.height - this.footerHeight - this.pageLines.size * (this.font.getHeight() + this.lineSpacing)) / 2;
        this.lineStep = (this.font == null ? AppState.defaultFont.getHeight() : this.font.getHeight()) + this.lineSpacing;
        // Ceiling division: 280 / 14 gives exactly 20 slots, while 280 / 15 leaves a remainder and
        // gives 18 + 1 = 19.
        if ((super.height - this.footerHeight) % this.lineStep == 0) {
            this.maxVisibleLines = (super.height - this.footerHeight) / this.lineStep;
        } else {
            this.maxVisibleLines = (super.height - this.footerHeight) / this.lineStep + 1;
        }

    }

    private void init() {
        // Reloads first so footerHeight matches the current bar image; if there is no image,
        // footerHeight keeps its default 0.
        ImageResources.getInstance().reloadBottomBar();
        if (ImageResources.getInstance().bottomMenuBar != null) {
            this.footerHeight = ImageResources.getInstance().bottomMenuBar.getHeight();
        }

        this.font = AppState.defaultFont;
    }

    private void clearPage() {
        // After this, setPage can't be called on this instance again, since licenseTexts is null.
        this.licenseTexts = null;
        this.pageLines = null;
    }

    public final void keyPressed(int key) {
        // The left soft key accepts and the right soft key quits, matching the footer taps handled
        // in pointerPressed.
        if (key == super.keySoftLeft) {
            this.openMainMenu();
        } else if (key == super.keySoftRight) {
            exitApp();
        } else if (key == super.keyLeft || key == super.keyUp) {
            // At the top nothing scrolls and no repaint is requested; scrollIndex is pinned at 0.
            if (!this.canScrollUp()) {
                this.scrollIndex = 0;
                return;
            }

            --this.scrollIndex;
            this.repaint();
        } else if ((key == super.keyRight || key == super.keyDown) && this.canScrollDown()) {
            ++this.scrollIndex;
            this.repaint();
        }

    }

    private void openMainMenu() {
        this.clearPage();
        SplashScreen splashScreen = new SplashScreen(this.display);
        this.display.setCurrent(splashScreen);
    }

    private static void exitApp() {
        try {
            // Any failure, such as the store not existing, is printed and the quit still goes
            // ahead.
            RecordStore.deleteRecordStore("RmsSystemConfig");
        } catch (Exception e) {
            e.printStackTrace();
        }

        RBRMidlet.quitAppWithoutUpdateRms();
    }

    private boolean canScrollUp() {
        if (this.scrollIndex <= 0) {
            return false;
        } else {
            return true;
        }
    }

    private boolean canScrollDown() {
        if (this.pageLines.size <= this.maxVisibleLines) {
            return false;
        } else {
            return this.scrollIndex + this.maxVisibleLines < this.pageLines.size + 2;
        }
    }

    public final void pointerPressed(int x, int y) {
        // Only taps inside the footer band count. On a 240-wide screen, x from 1 to 79 accepts, x
        // from 161 to 239 exits, and the middle third does nothing.
        if (super.height - this.footerHeight <= y && y <= super.height) {
            if (0 < x && x < super.width / 3) {
                this.openMainMenu();
            } else if (super.width * 2 / 3 < x && x < super.width) {
                exitApp();
            }
        }

    }

    public final void paint(Graphics g) {
        // Text is drawn black and the footer labels white over the bar image; the arrows come last
        // so they sit on top of the footer.
        super.paint(g);
        g.setFont(AppState.defaultFont);
        g.setColor(0);
        this.drawText(g);
        g.setColor(16777215);
        this.drawFooter(g, Labels.acceptLabel, Labels.exit);
        this.drawScrollArrows(g);
    }

    private void drawScrollArrows(Graphics g) {
        // Arrows appear only for pages longer than the screen. Both are centred in the footer: the
        // up arrow points up from just above the midline, and the down arrow points down from just
        // below it. Each is 16 pixels wide and 8 tall.
        if (!this.pageLines.isEmpty()) {
            if (this.pageLines.size > this.maxVisibleLines) {
                if (this.canScrollUp()) {
                    g.setColor(0);
                    g.fillTriangle(super.width / 2 - 8, super.height - this.footerHeight / 2 - 1, super.width / 2 + 8, super.height - this.footerHeight / 2 - 1, super.width / 2, super.height - this.footerHeight / 2 - 1 - 8);
                }

                if (this.canScrollDown()) {
                    g.setColor(0);
                    g.fillTriangle(super.width / 2 - 8, super.height - this.footerHeight / 2 + 1, super.width / 2 + 8, super.height - this.footerHeight / 2 + 1, super.width / 2, super.height - this.footerHeight / 2 + 1 + 8);
                }
            }

        }
    }

    private void drawText(Graphics g) {
        if (this.pageLines != null && !this.pageLines.isEmpty()) {
            // Scrolled pages start at the top margin instead of textTopY. They stop after
            // maxVisibleLines lines or at the last line, whichever comes first. Line height comes
            // from the graphics font, which paint sets to AppState.defaultFont, the same font init
            // stored for wrapping.
            if (this.maxVisibleLines < this.pageLines.size) {
                int line = this.scrollIndex;

                for(int first = this.scrollIndex; line < first + this.maxVisibleLines && line < this.pageLines.size; ++line) {
                    g.drawString((String)this.pageLines.get(line), this.margin, this.margin + (line - first) * (g.getFont().getHeight() + this.lineSpacing), Graphics.TOP | Graphics.LEFT);
                }
            } else {
                // Short pages use the centred start computed in setPage.
                for(int line = 0; line < this.pageLines.size; ++line) {
                    g.drawString((String)this.pageLines.get(line), this.margin, this.textTopY + line * (g.getFont().getHeight() + this.lineSpacing), Graphics.TOP | Graphics.LEFT);
                }
            }

        }
    }

    private static boolean isLetter(char c) {
        // Only ASCII letters count as word characters, so CJK text and punctuation can break
        // anywhere without a hyphen.
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
    }

    // Splits text into lines no wider than maxWidth; a word broken in the middle gets a hyphen.
    private ObjectList wrapText(String text, int maxWidth, Font font) {
        ObjectList lines = new ObjectList();
        // wordStart is 1 only on the first letter of a word, and inWord is 1 on any letter;
        // together they tell whether a break falls inside a word.
        int wordStart = 0;
        int inWord = 0;
        int lineStart = 0;
        int lineWidth = 0;

        for(int index = 0; index < text.length(); ++index) {
            char c = text.charAt(index);
            if (isLetter(c)) {
                // wordStart is always 0 on entry to this branch, because every non-letter and
                // every later letter clears it; so the first letter of a word sets it to 1.
                if (inWord != 0) {
                    wordStart = 0;
                } else {
                    if (wordStart != 0) {
                        wordStart = 0;
                    } else {
                        wordStart = 1;
                    }

                    inWord = 1;
                }
            } else {
                wordStart = 0;
                inWord = 0;
            }

            // Worked example with 6-pixel letters and maxWidth 30: in abcdef the f would bring the
            // width to 36. Since f isn't a word's first letter, the line becomes abcde- and f
            // starts the next one. If the overflowing letter is a word's first, the break comes
            // before it with no hyphen.
            if (lineWidth + font.charWidth(c) > maxWidth) {
                if (inWord != 0 && wordStart == 0) {
                    lines.add((new StringBuffer()).append(text.substring(lineStart, index)).append("-").toString());
                } else {
                    lines.add(text.substring(lineStart, index));
                }

                // The overflowing character opens the new line, so its width seeds lineWidth.
                lineStart = index;
                lineWidth = font.charWidth(c);
            } else {
                lineWidth += font.charWidth(c);
            }
        }

        // Adds the tail as the last line; an empty text yields an empty list, since lineWidth
        // stays 0.
        if (lineWidth != 0 && lineStart >= 0) {
            lines.add(text.substring(lineStart));
        }

        return lines;
    }

    private void drawFooter(Graphics g, String leftLabel, String rightLabel) {
        if (ImageResources.getInstance().bottomMenuBar != null) {
            g.drawImage(ImageResources.getInstance().bottomMenuBar, 0, super.height - this.footerHeight, Graphics.TOP | Graphics.LEFT);
        }

        // Both labels are inset by the width of the left label's first character, so leftLabel
        // must not be empty or charAt(0) throws.
        int leftX = g.getFont().charWidth(leftLabel.charAt(0));
        // Centres the text vertically in the footer: a 40-pixel footer and a 14-pixel font put it
        // 13 pixels below the footer's top.
        int leftY = super.height - this.footerHeight + (this.footerHeight - g.getFont().getHeight()) / 2;
        g.drawString(leftLabel, leftX, leftY, Graphics.TOP | Graphics.LEFT);
        int rightWidth = g.getFont().stringWidth(rightLabel);
        int rightGap = g.getFont().charWidth(leftLabel.charAt(0));
        int rightY = super.height - this.footerHeight + (this.footerHeight - g.getFont().getHeight()) / 2;
        g.drawString(rightLabel, super.width - rightGap - rightWidth, rightY, Graphics.TOP | Graphics.LEFT);
    }
}
