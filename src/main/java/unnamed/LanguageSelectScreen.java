/*
 * Lets the user pick the interface language before anything else is shown. The constructor
 * preselects an entry from the device locale and measures the labels. keyPressed moves the
 * selection with wrap-around and paint draws the centered menu. The fire key stores the choice as
 * index + 1, saves the config, loads labels and the key map, and hands the display to a
 * LicenseScreen.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class LanguageSelectScreen extends KeyCanvas
{
    private Display display;
    private String[] languageNames;
    private int selectedIndex;
    private int spacing;
    private int maxTextWidth;
    private int lineHeight;
    private int padding;

    public LanguageSelectScreen(Display display)
    {
        languageNames = new String[] {"简体中文","English"};
        selectedIndex = 0;
        spacing = 20;
        maxTextWidth = 0;
        lineHeight = 0;
        padding = 3;

        this.display = display;
        detectLocale();
        measureItems();
    }

    private void detectLocale()
    {
        String locale = System.getProperty("microedition.locale");
        System.out.println(new StringBuffer().append("本地系统语言为：")
                .append(locale).toString());
        // Only the locale zh-cn, in any letter case, preselects Chinese. A missing property or any
        // other locale, including other Chinese variants, preselects English.
        if (locale != null && locale.toLowerCase().equals("zh-cn"))
        {
            selectedIndex = 0;
            return;
        }
        selectedIndex = 1;
    }

    private void measureItems()
    {
        for (int i = 0; i < languageNames.length; i++)
        {
            int width = AppState.defaultFont.stringWidth(languageNames[i]);
            if (width > this.maxTextWidth)
            {
                this.maxTextWidth = width;
            }
        }
        this.lineHeight = AppState.defaultFont.getHeight();
        // With two or three entries the gap between rows is two line heights; otherwise it stays
        // at the constructor's 20 pixels.
        if (this.languageNames.length == 2)
        {
            this.spacing = 2 * this.lineHeight;
            return;
        }
        if (this.languageNames.length == 3)
        {
            this.spacing = 2 * this.lineHeight;
        }
    }

    public final void keyPressed(int keyCode)
    {
        if (keyCode == this.keyDown)
        {
            // Moving down from the last entry wraps to the first, and moving up from the first
            // wraps to the last.
            if (this.selectedIndex < this.languageNames.length - 1)
            {
                this.selectedIndex += 1;
            }
            else
            {
                this.selectedIndex = 0;
            }
            repaint();
        }
        else
        {
            if (keyCode == this.keyUp)
            {
                if (this.selectedIndex > 0)
                {
                    this.selectedIndex -= 1;
                }
                else
                {
                    this.selectedIndex = (this.languageNames.length - 1);
                }
                repaint();
            }
            else
            {
                if (keyCode == this.keyFire)
                {
                    confirmSelection();
                }
            }
        }
    }

    private void confirmSelection()
    {
        // The license screen receives the selected index as its page.
        LicenseScreen licenseScreen;
        (licenseScreen = new LicenseScreen(this.display)).setPage
                (this.selectedIndex);
        if (AppState.config == null)
        {
            AppState.config = new UserConfig();
        }
        // Stored as 1 for Chinese and 2 for English, the values ImageResources maps to its header
        // images.
        AppState.config.language = (this.selectedIndex + 1);
        // Failures to save or to load the key map are printed, and the screen still moves on.
        try
        {
            RmsStorage.saveSystemConfig(AppState.config);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        Labels.loadLanguage(AppState.config);
        try
        {
            StartupLoader.loadKeyMap();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        this.display.setCurrent(licenseScreen);
    }

    private void drawMenu(Graphics graphics)
    {
        // Top of the first row, chosen so the whole block is centered vertically. Height 320, line
        // height 16 and spacing 32 give (320 - 32 - 32) / 2 = 128, with the second row at 176.
        int i = (this.height - this.languageNames.length * this.lineHeight
                - (this.languageNames.length - 1) * this.spacing) / 2;
        for (int j = 0; j < this.languageNames.length; j++)
        {
            // The selected row gets a filled box and the others an outline. All boxes are sized to
            // the widest label plus padding on each side, so every box has the same width.
            if (j == this.selectedIndex)
            {
                graphics.setColor(9211020);
                graphics.fillRect(
                        (this.width - this.maxTextWidth) / 2 - this.padding, i
                        + (this.lineHeight + this.spacing) * j - this.padding,
                        this.maxTextWidth + 2 * this.padding,
                        this.lineHeight + 2 * this.padding);
            }
            else
            {
                graphics.setColor(9211020);
                graphics.drawRect(
                        (this.width - this.maxTextWidth) / 2 - this.padding, i
                        + (this.lineHeight + this.spacing) * j - this.padding,
                        this.maxTextWidth + 2 * this.padding,
                        this.lineHeight + 2 * this.padding);
            }
            graphics.setColor(0);
            graphics.drawString(this.languageNames[j], (this.width
                    - graphics.getFont().stringWidth(this.languageNames[j]
            )) / 2, i + (this.lineHeight + this.spacing) * j, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void paint(Graphics graphics)
    {
        super.paint(graphics);
        // Setting the font here keeps drawMenu's text widths consistent with the font measured in
        // measureItems.
        graphics.setFont(AppState.defaultFont);
        drawMenu(graphics);
    }
}
