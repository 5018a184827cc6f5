/*
 * A startup canvas that loads or creates the user config, picks a splash image by language and
 * starts a StartupLoader. Each loader notification repaints the image and a progress bar. Once
 * loader.initialized is set, it drops the image and switches the display to a new BookshelfCanvas.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 启动界面
 */
public final class SplashScreen extends KeyCanvas implements Visitor {
    private Image splashImage;
    private Display display;
    private StartupLoader loader = null;

    public SplashScreen(Display display) {
        this(display, 5000);
    }

    private SplashScreen(Display display, long timeout) {
        this.display = display;
        initResources();
        // The listener is registered before start so no progress notification is missed.
        loader = new StartupLoader();
        loader.addListener(this);
        loader.start();
    }

    /**
     * A stored config is tried first; if it fails or yields nothing, a new one gets language 1 for
     * the zh-cn locale and 2 otherwise.
     */
    private void initResources() {
        if (AppState.config == null) {
            try {
                AppState.config = RmsStorage.loadSystemConfig();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (AppState.config == null) {
            AppState.config = new UserConfig();
            String locale = System.getProperty("microedition.locale");
            if (locale != null && locale.toLowerCase().equals("zh-cn"))
                AppState.config.language = 1;
            else
                AppState.config.language = 2;
        }

        // Any language other than 2 falls back to the Chinese image.
        switch (AppState.config.language) {
            case 1:
                splashImage = ImageResources.getInstance().getFlashReaderZh();
                break;
            case 2:
                splashImage = ImageResources.getInstance().getFlashReaderEn();
                break;
            default:
                splashImage = ImageResources.getInstance().getFlashReaderZh();
                break;
        }
    }

    private void clearSplash() {
        splashImage = null;
    }


    public final void paint(Graphics g) {
        super.paint(g);
        // The image hangs from its top-left corner, so these offsets centre it.|LEFT, so these offsets centre the image.
        if (splashImage != null)
            g.drawImage(splashImage, (width - splashImage.getWidth()) / 2,
                    (height - splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        drawProgress(g);
    }

    /**
     * The bar is 200 pixels wide, centred 40 pixels below mid-screen. Its fill is progress times
     * 2, so a progress of 50 fills half. The previous colour is restored afterwards.
     */
    private void drawProgress(Graphics g) {
        int c = g.getColor();
        g.setColor(0x000000);
        g.drawRect(((width - 200) / 2), height / 2 + 40, (200), 5);
        g.setColor(0x8C8C8C);
        g.fillRect(((width - 200) / 2), height / 2 + 41, (loader.progress * 2), 4);
        g.setColor(c);
    }

    private void showNextScreen() {
        clearSplash();
        BookshelfCanvas mainCanvas = new BookshelfCanvas(display);
        display.setCurrent(mainCanvas);
    }

    /**
     * serviceRepaints forces the new progress to be painted before the screen may be switched.
     */
    public final void accept(Observable source) {
        this.repaint();
        this.serviceRepaints();
        if (loader.initialized) {
            showNextScreen();
        }
    }
}
