/*
 * Draws and drives a modal box at the bottom of a screen, with its layout and key handling picked
 * by a type code from "11" to "17". show marks the dialog busy, drawScreen paints it only while
 * busy, and onKey takes key codes. waitForResult blocks its caller until a soft key dismisses the
 * dialog. The left soft key stores an answer that depends on the type, and the right soft key
 * stores "no". Dismissing clears busy and wakes the waiting thread, which then returns that
 * answer.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionDialog {
    /**
     * Type code that selects both the layout in drawScreen and the answer onKey stores; other
     * codes draw nothing and leave result unchanged.
     */
    private String screenType = "";
    private String caption = "";
    private Display display;
    private Displayable owner;
    private String body = "";
    /**
     * Only type "12" creates it, so for other types it stays null.
     */
    public Button actionItem;
    private String numberText = "";
    /**
     * Its meaning depends on the type: 1 to 4 for "13", an index into itemList for "16", and an
     * index into options for "17".
     */
    private int selectedIndex;
    /**
     * Its payload bytes are decoded into the picture shown by type "14".
     */
    private LookupKey imageItem;
    /**
     * Holds LookupKey entries: their url is the text shown for types "15" and "16", and their key
     * is the answer for "16".
     */
    private ObjectList itemList = new ObjectList();
    /**
     * Choices listed by type "17", and by type "15" when itemList is empty.
     */
    private String[] options;
    /**
     * True from show until a soft key dismisses the dialog; drawing and waiting both depend on it.
     */
    private boolean busy = false;


    /**
     * Answer handed to waitForResult; empty until a soft key sets it.
     */
    private String result = "";
    private int width;
    private int height;


    /**
     * Colours as 0xRRGGBB: outline, header band, caption and footer label text, and box fill.
     */
    private int borderColor = 0x0;
    private int headerColor = 0x8c8c8c;
    private int textColor = 0xffffff;
    private int backColor = 0xffffff;

    /**
     * Inset in pixels around the caption, the text rows and the footer labels.
     */
    private int padding = 3;

    /**
     * Height of the footer band at the bottom of the area; each layout places its content so that
     * it ends above this band.
     */
    private int bottomOffset;

    public OptionDialog(String caption, String body, Display display, Displayable owner, String screenType, int width, int height, int bottomOffset) {
        this.caption = caption;
        this.body = body;
        this.display = display;
        this.owner = owner;
        this.screenType = screenType;
        this.width = width;
        this.height = height;
        this.bottomOffset = bottomOffset;
        // Runs only after the fields are set, because it reads screenType.
        this.initByType(this.screenType);
    }

    private void initByType(String type) {
        if (type.equals("12")) {
            this.actionItem = new Button("");
        } else if (type.equals("13")) {
            try {
                // numberText is still empty at this point, so parseInt throws and the catch sets
                // the starting choice to 4.
                this.selectedIndex = Integer.parseInt(this.numberText);
            } catch (Exception e) {
                this.selectedIndex = 4;
                e.printStackTrace();
            }
        } else if (type.equals(type)) {
            ;
        }

    }

    public final void show() {
        // show must come before waitForResult; otherwise the wait finds busy false and returns at
        // once.
        this.busy = true;
    }

    private void dismiss() {
        // Clearing busy before notifying lets each woken waiter see false on its re-check and
        // leave the loop.
        this.busy = false;
        this.notifyWaiters();
    }

    private void notifyWaiters() {
        // notifyAll needs the monitor of this object, the same one waitForResult waits on; without
        // it the call throws IllegalMonitorStateException.
        synchronized(this) {

            this.notifyAll();
        }
    }

    // Blocks until the dialog is dismissed, then returns the chosen value.
    public final String waitForResult() {
        try {
            // Re-checks busy after every wake-up, since wait can return without a notify. The check
            // and the wait hold the lock, so a dismissal between them cannot slip by.
            synchronized(this) {
                while(this.busy) {

                    this.wait();
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait early, and the method then returns whatever result holds,
            // which may still be empty.
            e.printStackTrace();
        }

        return this.result;
    }

    public final void onKey(int key) {
        if (key == KeyCanvas.keySoftLeft) {
            // Types "11" and "14" are confirmations whose answer is simply "yes".
            if (!this.screenType.equals("11") && !this.screenType.equals("14")) {
                if (this.screenType.equals("12")) {
                    this.result = this.actionItem.label;
                } else if (this.screenType.equals("13")) {
                    // Any value outside 1 to 3, including the fallback 4, answers "4".
                    if (this.selectedIndex == 1) {
                        this.result = "1";
                    } else if (this.selectedIndex == 2) {
                        this.result = "2";
                    } else if (this.selectedIndex == 3) {
                        this.result = "3";
                    } else {
                        this.result = "4";
                    }
                } else if (this.screenType.equals("15")) {
                    this.result = "yes";
                } else if (this.screenType.equals("16")) {
                    // selectedIndex must be within itemList here; up and down keep it in range by
                    // wrapping.
                    this.result = ((LookupKey)this.itemList.get(this.selectedIndex)).key;
                } else if (this.screenType.equals("17")) {
                    // Answers the chosen option's index as text, for example "2" for the third
                    // option.
                    this.result = String.valueOf(this.selectedIndex);
                }
            } else {
                this.result = "yes";
            }

            // Dismisses even for type codes that no branch matches, leaving result as it was.
            this.dismiss();
        } else if (key == KeyCanvas.keySoftRight) {
            // Both branches answer "no", so cancel means the same for every type.
            if (this.screenType.equals("11")) {
                this.result = "no";
                this.dismiss();
            } else {
                this.result = "no";
                this.dismiss();
            }
        } else if (key == KeyCanvas.keyUp) {
            if (this.screenType.equals("13")) {
                // Wraps from 1 back to 4, so the choice cycles through the four rows.
                if (this.selectedIndex > 1) {
                    --this.selectedIndex;
                } else {
                    this.selectedIndex = 4;
                }
            } else if (this.screenType.equals("16")) {
                // With three entries and the selection at 0, up gives -1, which wraps to the last
                // index, 2.
                --this.selectedIndex;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = this.itemList.size - 1;
                }
            } else if (this.screenType.equals("17")) {
                --this.selectedIndex;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = this.options.length - 1;
                }
            }
        } else if (key == KeyCanvas.keyDown) {
            if (this.screenType.equals("13")) {
                if (this.selectedIndex < 4) {
                    ++this.selectedIndex;
                } else {
                    this.selectedIndex = 1;
                }
            } else if (this.screenType.equals("16")) {
                ++this.selectedIndex;
                // Wraps past the last entry back to 0.
                if (this.selectedIndex >= this.itemList.size) {
                    this.selectedIndex = 0;
                }
            } else if (this.screenType.equals("17")) {
                ++this.selectedIndex;
                if (this.selectedIndex >= this.options.length) {
                    this.selectedIndex = 0;
                }
            }
        } else if (key == KeyCanvas.keyFire && this.screenType.equals("12")) {
            // Clears the label, then hands this dialog and its owner to a new detail screen, which
            // becomes current.
            this.actionItem.label = "";
            DetailScreen detailScreen = new DetailScreen(this.display, this, this.owner);
            this.display.setCurrent(detailScreen);
        }

    }

    private static boolean isLetter(char c) {
        // Code points 97 to 122 and 65 to 90 are ASCII a-z and A-Z; every other character, CJK
        // included, counts as a break point.
        return c >= 97 && c <= 122 || c >= 65 && c <= 90;
    }

    // Splits text into lines no wider than maxWidth; a word broken in the middle gets a hyphen.
    private ObjectList wrapText(String text, int maxWidth, Font font) {
        ObjectList lines = new ObjectList();
        // wordStart is 1 only on a word's first letter, and inWord is 1 on any letter.
        int wordStart = 0;
        int inWord = 0;
        int lineWidth = 0;
        int lineStart = 0;

        for(int index = 0; index < text.length(); ++index) {
            char c = text.charAt(index);
            if (isLetter(c)) {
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

            // A break on a letter that isn't a word's first adds a hyphen to the finished line;
            // the overflowing character starts the next line.
            if (lineWidth + font.charWidth(c) > maxWidth) {
                if (inWord != 0 && wordStart == 0) {
                    lines.add((new StringBuffer()).append(text.substring(lineStart, index)).append("-").toString());
                } else {
                    lines.add(text.substring(lineStart, index));
                }

                lineStart = index;
                lineWidth = font.charWidth(c);
            } else {
                lineWidth += font.charWidth(c);
            }
        }

        // The remaining tail forms the last line; empty text gives an empty list.
        if (lineWidth != 0 && lineStart >= 0) {
            lines.add(text.substring(lineStart));
        }

        return lines;
    }

    /**
     * Clears the area from top down to height, then paints a header band of 2*padding plus one
     * font height with the caption inset by padding.
     */
    private void drawTitleBar(Graphics g, int top) {
        g.setColor(this.borderColor);
        // The outline spans one pixel more in each direction than the fill, so only its right and
        // bottom edges survive the fill.
        g.drawRect(0, top, this.width, this.height - top);
        g.setColor(this.backColor);
        g.fillRect(0, top, this.width, this.height - top);
        g.setColor(this.headerColor);
        g.fillRect(0, top, this.width, 2 * this.padding + g.getFont().getHeight());
        g.setColor(this.textColor);
        g.drawString(this.caption, this.padding, top + this.padding, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawScreen(Graphics g) {

        // Nothing is drawn before show or after a dismissal.
        if(!busy) {
            return;
        }
        if (this.screenType.equals("11")) {
            ObjectList lines = this.wrapText(this.body, this.width - 2 * this.padding, g.getFont());
            // The box grows upward from the footer by one header plus 1.5 font heights per line.
            // Worked example: height 320, bottomOffset 40, padding 3, font 14 and 3 lines give top
            // 320 - 40 - 6 - 14 - 63 = 197. The lines then sit at 224, 245 and 266, and the last
            // one ends at 280, right above the footer.
            int top = this.height - this.bottomOffset - 2 * this.padding - g.getFont().getHeight() - lines.size * (g.getFont().getHeight() + g.getFont().getHeight() / 2);
            this.drawTitleBar(g, top);
            g.setColor(0);


            for(int i = 0; i < lines.size; ++i) {
                g.drawString(lines.get(i).toString(), this.padding, top + 2 * this.padding + g.getFont().getHeight() + g.getFont().getHeight() / 2 + i * (g.getFont().getHeight() + g.getFont().getHeight() / 2), Graphics.TOP | Graphics.LEFT);
            }

            this.drawFooter(g, Labels.okLabel, Labels.cancel);
        } else if (this.screenType.equals("15")) {
            if (!this.itemList.isEmpty()) {
                int count = this.itemList.size;
                // Uses half a font height less than type "11": two rows with the same numbers give
                // top 225 and rows at 245 and 266.
                int top = this.height - this.bottomOffset - 2 * this.padding - g.getFont().getHeight() / 2 - count * (g.getFont().getHeight() + g.getFont().getHeight() / 2);
                this.drawTitleBar(g, top);
                g.setColor(0);
                if (count > 0) {
                    for(int i = 0; i < count; ++i) {
                        // Each row is a fixed label prefix followed by the entry's url.
                        g.drawString((new StringBuffer()).append("报刊名: ").append(((LookupKey)this.itemList.get(i)).url).toString(), this.padding, top + 2 * this.padding + g.getFont().getHeight() + i * (g.getFont().getHeight() + g.getFont().getHeight() / 2), Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else {
                // When itemList is empty, the options array is listed instead.
                int count = this.options.length;
                int top = this.height - this.bottomOffset - 2 * this.padding - g.getFont().getHeight() / 2 - count * (g.getFont().getHeight() + g.getFont().getHeight() / 2);
                this.drawTitleBar(g, top);
                g.setColor(0);
                if (count > 0) {
                    for(int i = 0; i < count; ++i) {
                        g.drawString(this.options[i], this.padding, top + 2 * this.padding + g.getFont().getHeight() + i * (g.getFont().getHeight() + g.getFont().getHeight() / 2), Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            this.drawFooter(g, Labels.okLabel, Labels.cancel);
        } else if (this.screenType.equals("12")) {
            // Reserves a fixed 50-pixel body area above the footer, whatever the body's length.
            int top = this.height - 2 * this.padding - this.bottomOffset - g.getFont().getHeight() - 50;
            this.drawTitleBar(g, top);
            g.setColor(0);
            g.drawString(this.body, this.padding, top + g.getFont().getHeight() + 2 * this.padding + g.getFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            // The button sits on the body's row, 10 pixels right of the body text, whose width is
            // measured with AppState.defaultFont.
            this.actionItem.draw(g, this.padding + AppState.defaultFont.stringWidth(this.body) + 10, top + g.getFont().getHeight() / 2 + 2 * this.padding + g.getFont().getHeight());
        } else if (this.screenType.equals("13")) {
            // Uses fixed coordinates: the header starts at y 100 whatever the dialog's size, with
            // the two rings at y 130 and 180.
            this.drawTitleBar(g, 100);
            g.setColor(0);
            // Index 1..3: automatic push daily/weekly/monthly, 4: manual receive.
            int frequencyX = 8 + g.getFont().stringWidth("自动--被动推送") + 3;
            g.drawString("自动--被动推送", 20, 125, Graphics.TOP | Graphics.LEFT);
            g.drawString("手动--主动接收", 20, 175, Graphics.TOP | Graphics.LEFT);
            g.drawString("每天", frequencyX + 25, 125, Graphics.TOP | Graphics.LEFT);
            g.drawString("每周", frequencyX + 25, 140, Graphics.TOP | Graphics.LEFT);
            g.drawString("每月", frequencyX + 25, 155, Graphics.TOP | Graphics.LEFT);
            // Rings have radius 5; the selected one gets a filled dot of radius 3.
            drawRing(g, 8, 130, 5);
            drawRing(g, 8, 180, 5);
            if (this.selectedIndex == 4) {
                fillCircle(g, 8, 180, 3);
            } else if (this.selectedIndex < 4 && this.selectedIndex > 0) {
                fillCircle(g, 8, 130, 3);
                // The arrow marks the frequency row, which are 15 pixels apart starting at 125:
                // index 2 puts it at y 140, beside the second label.
                fillArrow(g, frequencyX + 15, 125 + (this.selectedIndex - 1) * 15);
            }

            this.drawFooter(g, Labels.okLabel, Labels.cancel);
        } else if (this.screenType.equals("14")) {
            ObjectList lines = this.wrapText(this.body, this.width - 2 * this.padding, g.getFont());
            // Decoded from the whole payload on every repaint.
            Image image = Image.createImage(this.imageItem.payload, 0, this.imageItem.payload.length);
            // The height covers the header, the image, one extra font height and the wrapped rows.
            // The image is centred horizontally just under the header, and the text rows start
            // half a font height below the image.
            int top = this.height - this.bottomOffset - 2 * this.padding - 2 * g.getFont().getHeight() - image.getHeight() - lines.size * (g.getFont().getHeight() + g.getFont().getHeight() / 2);
            this.drawTitleBar(g, top);
            g.setColor(0);
            g.drawImage(image, this.width / 2 - image.getWidth() / 2, top + 2 * this.padding + g.getFont().getHeight() + g.getFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);

            for(int i = 0; i < lines.size; ++i) {
                g.drawString(lines.get(i).toString(), this.padding, top + 2 * this.padding + g.getFont().getHeight() * 2 + image.getHeight() + i * (g.getFont().getHeight() + g.getFont().getHeight() / 2), Graphics.TOP | Graphics.LEFT);
            }

            this.drawFooter(g, Labels.okLabel, Labels.cancel);
        } else if (this.screenType.equals("16")) {
            ObjectList lines = this.wrapText(this.body, this.width - 2 * this.padding, g.getFont());
            // Stacks the itemList rows above the body rows, each row 1.5 font heights tall.
            int top = this.height - 2 * this.padding - this.bottomOffset - g.getFont().getHeight() - (lines.size + this.itemList.size) * (g.getFont().getHeight() + g.getFont().getHeight() / 2);
            this.drawTitleBar(g, top);
            g.setColor(0);

            for(int i = 0; i < this.itemList.size; ++i) {
                // Each ring's centre sits 5 pixels below its row's top, left of text drawn 20
                // pixels in; only the selected row's ring is filled.
                drawRing(g, this.padding + 10, 5 + top + 2 * this.padding + g.getFont().getHeight() * 2 + i * (g.getFont().getHeight() + g.getFont().getHeight() / 2), 5);
                if (i == this.selectedIndex) {
                    fillCircle(g, this.padding + 10, 5 + top + 2 * this.padding + g.getFont().getHeight() * 2 + i * (g.getFont().getHeight() + g.getFont().getHeight() / 2), 3);
                }

                g.drawString(((LookupKey)this.itemList.get(i)).url, this.padding + 20, top + 2 * this.padding + g.getFont().getHeight() * 2 + i * (g.getFont().getHeight() + g.getFont().getHeight() / 2), Graphics.TOP | Graphics.LEFT);
            }

            // Body text starts right after the last item row.
            int textTop = top + 2 * this.padding + g.getFont().getHeight() * 2 + this.itemList.size * (g.getFont().getHeight() + g.getFont().getHeight() / 2);

            for(int i = 0; i < lines.size; ++i) {
                g.drawString(lines.get(i).toString(), this.padding, textTop + i * (g.getFont().getHeight() + g.getFont().getHeight() / 2), Graphics.TOP | Graphics.LEFT);
            }

            this.drawFooter(g, Labels.okLabel, Labels.cancel);
        } else if (this.screenType.equals("17")) {
            // Ring centres sit on each row's top while the text is lifted 5 pixels, so each ring
            // lines up close to the middle of its text.
            int top = this.height - 2 * this.padding - this.bottomOffset - g.getFont().getHeight() - this.options.length * (g.getFont().getHeight() + g.getFont().getHeight() / 2);
            this.drawTitleBar(g, top);
            g.setColor(0);

            for(int i = 0; i < this.options.length; ++i) {
                drawRing(g, this.padding + 10, top + 2 * this.padding + g.getFont().getHeight() * 2 + i * (g.getFont().getHeight() + g.getFont().getHeight() / 2), 5);
                if (i == this.selectedIndex) {
                    fillCircle(g, this.padding + 10, top + 2 * this.padding + g.getFont().getHeight() * 2 + i * (g.getFont().getHeight() + g.getFont().getHeight() / 2), 3);
                }

                g.drawString(this.options[i], this.padding + 20, top + 2 * this.padding + g.getFont().getHeight() * 2 + i * (g.getFont().getHeight() + g.getFont().getHeight() / 2) - 5, Graphics.TOP | Graphics.LEFT);
            }

            this.drawFooter(g, Labels.okLabel, Labels.cancel);
        }

    }

    private void drawFooter(Graphics g, String leftLabel, String rightLabel) {
        if (ImageResources.getInstance().bottomMenuBar != null) {
            g.drawImage(ImageResources.getInstance().bottomMenuBar, 0, this.height - this.bottomOffset, Graphics.TOP | Graphics.LEFT);
        }

        // Saves and restores the caller's colour, so drawing done after the footer keeps its
        // colour.
        int previousColor = g.getColor();
        g.setColor(this.textColor);
        int fontHeight = g.getFont().getHeight();
        // Labels are inset by padding and centred in the bottomOffset band: a band of 40 and a
        // font of 14 place them 13 pixels below its top.
        g.drawString(leftLabel, this.padding, this.height - this.bottomOffset + (this.bottomOffset - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
        int rightWidth = g.getFont().stringWidth(rightLabel);
        fontHeight = g.getFont().getHeight();
        g.drawString(rightLabel, this.width - this.padding - rightWidth, this.height - this.bottomOffset + (this.bottomOffset - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
        g.setColor(previousColor);
    }

    private static void drawRing(Graphics g, int x, int y, int radius) {
        // A 2 * radius square centred on (x, y) with a full 360-degree sweep gives a circle.
        g.drawArc(x - radius, y - radius, 2 * radius, 2 * radius, 0, 360);
    }

    private static void fillCircle(Graphics g, int x, int y, int radius) {
        g.fillArc(x - radius, y - radius, 2 * radius, 2 * radius, 0, 360);
    }

    private static void fillArrow(Graphics g, int x, int y) {
        // Right-pointing triangle 8 tall and 4 wide, with its tip at (x + 4, y + 4).
        g.fillTriangle(x, y, x, y + 8, x + 4, y + 4);
    }
}
