/*
 * Static holder for global settings that the rest of the app reads and writes directly;
 * SplashScreen fills config at startup.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * 应用程序状态
 */
public final class AppState {
    public static final Font defaultFont = FontUtil.smallFont;
    public static boolean ready = true;
    public static String serverUrl = "http://203.0.113.10/";
    public static boolean debug = false;
    public static UserConfig config = null;
}
