/*
 * Holds the application's shared images in one lazily created instance. loadForLanguage fills
 * every field at startup, choosing the favorites header by language, while reloadBottomBar and
 * loadFavHead replace single fields later. All reads go through loadImage, so a missing resource
 * leaves its field null instead of throwing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageResources
{
    private static ImageResources instance = null;

    public Image favHeadImage;
    public Image titleHeadBar;
    public Image bottomMenuBar;
    public Image xebFileIcon;
    public Image txtFileIcon;
    public Image folderFileIcon;

    private ImageResources()
    {
        this.favHeadImage = null;
        this.titleHeadBar = null;
        this.bottomMenuBar = null;
        this.xebFileIcon = null;
        this.txtFileIcon = null;
        this.folderFileIcon = null;

    }

    public static ImageResources getInstance()
    {
        // The instance is created on the first call and returned unchanged afterwards.
        if (instance == null)
        {
            instance = new ImageResources();
        }
        return instance;
    }

    public final void loadForLanguage(UserConfig config)
    {
        // Bars and file icons do not depend on the language and are loaded first.
        this.titleHeadBar = loadImage("title_head_bar.png");
        this.bottomMenuBar = loadImage("bottom_menu_bar.png");

        this.xebFileIcon = loadImage("xeb_file.png");
        this.txtFileIcon = loadImage("txt_file.png");
        this.folderFileIcon = loadImage("folder_file.png");

        // Language 2 selects the English header; 1 and any other value use the default one.
        switch (config.language)
        {
            case 1:
                this.favHeadImage = loadImage("fav_head.png");
                break;
            case 2:
                this.favHeadImage = loadImage("fav_head_en.png");
                break;
            default:
                this.favHeadImage = loadImage("fav_head.png");
        }
    }

    public final void reloadBottomBar()
    {
        this.bottomMenuBar = loadImage("bottom_menu_bar.png");
    }

    public final void loadFavHead(int language)
    {
        // Uses the same mapping as loadForLanguage; case 3 is listed separately but gives the same
        // image as the default.
        switch (language)
        {
            case 1:
                this.favHeadImage = loadImage("fav_head.png");
                break;
            case 2:
                this.favHeadImage = loadImage("fav_head_en.png");
                break;
            case 3:
                this.favHeadImage = loadImage("fav_head.png");
                break;
            default:
                this.favHeadImage = loadImage("fav_head.png");
        }
    }

    /**
     * Each call loads a new Image from resources; nothing is kept.
     */
    public final Image getFlashReaderEn()
    {
        return loadImage("flash_reader_en.png");
    }

    public final Image getFlashReaderZh()
    {
        return loadImage("flash_reader_zh.png");
    }

    public final Image createBackground(int type, int width, int height)
    {
        Image image = null;
        // Types 1 and 2 load fixed background files and ignore width and height. Type 3 builds a
        // mutable image of the requested size filled with one color. Any other type returns null.
        switch (type)
        {
            case 1:
                image = loadImage("bg_ypz.jpg");
                break;
            case 2:
                image = loadImage("bg_msh.jpg");
                break;
            case 3:
                image = Image.createImage(width, height);
                Graphics graphics = image.getGraphics();
                graphics.setColor(16184812);
                graphics.fillRect(0, 0, width, height);
        }

        return image;
    }

    /**
     * Names resolve under /images/ in the application resources. Failures are printed and give
     * null. The stream comes from this class, so a loader thread started while the MIDlet is
     * still being constructed finds the images too (MicroEmulator resolves
     * Image.createImage(String) through the MIDlet it has registered, which is not yet this one).
     */
    private static Image loadImage(String name)
    {
        try
        {
            return Image.createImage(ImageResources.class.getResourceAsStream(new StringBuffer()
                    .append("/images/").append(name).toString()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

}
