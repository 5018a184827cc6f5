/*
 * Runs one-time application setup on its own thread and reports progress to observers at 2, 5, 10,
 * 40, 60, 70 and 100. The user config is loaded or created first, because image resources and
 * labels are chosen from AppState.config. Record stores are created next, then GBK support is
 * probed and the key map is read. finishInit marks the loader initialized whether setup completed
 * or threw, so observers still see 100.
 */
package unnamed;

import com.galratix.reader.RBRMidlet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.rms.RecordStore;

public final class StartupLoader extends Observable implements Runnable {
   /**
    * Percentage reported to observers; it reaches 100 only once finishInit runs.
    */
   public int progress = 0;
   public boolean initialized = false;

   static {
      String[] stepLabels = new String[]{"初始化...", "初始化图片...", "初始化用户数据...", "初始化用户配置...", "初始系统按键映键值映射", "初始化完成"};
   }

   private void finishInit() {
      this.initialized = true;
      this.progress = 100;
      this.notifyProgress();
   }

   /**
    * Each call starts a new thread running run.
    */
   public final void start() {
      Thread worker = new Thread(this);
      worker.start();
   }

   /**
    * Any exception is only printed, and initialization is still finished so the splash moves on.
    */
   public final void run() {
      try {
         this.initAll();
      } catch (Exception ex) {
         ex.printStackTrace();
         this.finishInit();
      }

   }

   private synchronized void initAll() throws Exception {
      this.progress = 2;
      this.notifyProgress();
      this.initConfig();
      this.progress = 5;
      this.notifyProgress();
      // Needs AppState.config, which initConfig has just set.
      ImageResources.getInstance().loadForLanguage(AppState.config);
      ImageResources.getInstance();
      this.progress = 10;
      this.notifyProgress();
      this.initRecordStores();
      this.progress = 60;
      this.notifyProgress();
      checkGbkSupport();
      this.progress = 70;
      this.notifyProgress();

      // A key map failure is only printed, so startup still finishes.
      try {
         loadKeyMap();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      this.finishInit();
   }

   /**
    * stored becomes true only when a config is actually read, so a missing or unreadable store
    * leads to a fresh config being saved. A new config takes language 1 when microedition.locale
    * is zh-cn in any letter case, and 2 otherwise.
    */
   private void initConfig() throws Exception {
      String[] storeNames = RecordStore.listRecordStores();
      boolean stored = false;
      if (containsName(storeNames, "RmsSystemConfig")) {
         try {
            AppState.config = RmsStorage.loadSystemConfig();
            stored = AppState.config != null;
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }

      String value;
      if (AppState.config == null) {
         AppState.config = new UserConfig();
         if ((value = System.getProperty("microedition.locale")) != null && value.toLowerCase().equals("zh-cn")) {
            AppState.config.language = 1;
         } else {
            AppState.config.language = 2;
         }
      }

      // A config the screens before built, but none read from storage, is set up and saved too.
      if (!stored) {
         // cacheDir is set only on this path, where a config that was not read from storage is
         // saved.
         value = findStorageRoot();
         AppState.config.cacheDir = value;

         try {
            RmsStorage.saveSystemConfig(AppState.config);
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }

      // Labels load after the language is settled.
      Labels.loadLanguage(AppState.config);
   }

   // Reads "key=value" lines from the bundled key file; empty lines and lines starting with '#' are skipped.
   public static void loadKeyMap() throws Exception {
      Hashtable keyCodes = new Hashtable();

      String content;
      int pos;
      try {
         // A missing resource gives a null stream, which ends in the catch and a plain Exception,
         // like any read error.
         InputStream in = (new Object()).getClass().getResourceAsStream("/key/moto_z6.key");
         // Read to the end, since available() and one read may report less than the file holds.
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         for (int b; (b = in.read()) != -1;)
            bytes.write(b);
         byte[] data = bytes.toByteArray();
         in.close();
         content = new String(data, "utf-8");
         pos = 0;
      } catch (Exception ex) {
         ex.printStackTrace();
         throw new Exception();
      }

      int lineEnd;
      try {
         while((lineEnd = content.indexOf("\n", pos)) > -1) {
            String line;
            // Key and value are split at the first '=' and trimmed, so "up = -1" maps "up" to "-1"
            // and "a=b=c" maps "a" to "b=c". Lines without '=' are dropped, and a repeated key
            // keeps its last value.
            if ((line = content.substring(pos, lineEnd).trim()).length() != 0 && line.charAt(0) != '#') {
               int separator;
               if ((separator = line.indexOf("=")) != -1) {
                  keyCodes.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
               }
            }

            pos = lineEnd + 1;
         }

         // The text after the last newline is handled here, so a file without a trailing newline
         // keeps its last entry.
         if ((content = content.substring(pos).trim()).length() > 0 && content.charAt(0) != '#') {
            if ((pos = content.indexOf("=")) > -1) {
               keyCodes.put(content.substring(0, pos).trim(), content.substring(pos + 1).trim());
            } else {
               // A last line without '=' is ignored like the others; pos is -1 here.
               content.substring(pos + 1);
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
         throw new Exception();
      }

      KeyCanvas.loadKeyCodes(keyCodes);
   }

   /**
    * Decoding a small buffer only checks that the GBK charset exists, and the bytes' content does
    * not matter; when the charset is missing, AppState.ready is set false.
    */
   private static void checkGbkSupport() {
      try {
         byte[] probe = new byte[5];
         new String(probe, "GBK");
      } catch (UnsupportedEncodingException ex) {
         AppState.ready = false;
      }

   }

   /**
    * A null list, which listRecordStores gives when no stores exist, counts as no match.
    */
   private static boolean containsName(String[] names, String name) {
      if (names == null) {
         return false;
      } else {
         for(int index = 0; index < names.length; ++index) {
            if (names[index].equals(name)) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Each store is created only when absent, so existing data is kept, and failures are printed
    * while startup continues. The class list gets three KeyName entries with ids 1, 2 and 3, and
    * the favourites store is created empty by opening it with create set and closing it.
    */
   private void initRecordStores() throws Exception {
      this.progress = 40;
      this.notifyProgress();
      String[] storeNames = RecordStore.listRecordStores();
      if (!containsName(storeNames, "RmsFileClasses")) {
         try {
            ObjectList classes = new ObjectList();
            String[] classNames = new String[]{"图书", "报刊", "漫画"};

            for(int index = 0; index < classNames.length; ++index) {
               if (index == 0) {
                  KeyName first = new KeyName(1, classNames[index], (byte)0);
                  classes.add(first);
               } else if (index == 1) {
                  classes.add(new KeyName(2, classNames[index], (byte)0));
               } else {
                  classes.add(new KeyName(3, classNames[index], (byte)0));
               }
            }

            RmsStorage.saveFileClasses(classes);
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }

      if (!containsName(storeNames, "RmsFavorList")) {
         try {
            RecordStore store;
            (store = RecordStore.openRecordStore("RmsFavorList", true)).closeRecordStore();
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }

   }

   // Tries each file system root and returns the first one where the book folder exists or can be created.
   private static String findStorageRoot() {
      StringBuffer path = new StringBuffer();
      path.append("file:///");
      Enumeration roots = FileSystemRegistry.listRoots();

      while(roots.hasMoreElements()) {
         path.append((String)roots.nextElement());
         path.append('/');
         RBRMidlet.logForm.log(path.toString());
         if (!path.toString().equals("")) {
            try {
               path.append("BookShelf/");
               FileConnection connection;
               // Mode 3 is Connector.READ_WRITE, which mkdir needs.
               if (!(connection = (FileConnection)Connector.open(path.toString(), 3)).exists()) {
                  connection.mkdir();
               }

               connection.close();
               return path.toString();
            } catch (SecurityException ex) {
               path = new StringBuffer();
               path.append("file:///");
            } catch (Exception ex) {
               path = new StringBuffer();
               path.append("file:///");
            }
         }
      }

      return path.toString();
   }

   /**
    * Observers are notified after each progress change, with enable called first each time.
    */
   private void notifyProgress() {
      this.enable();
      this.notifyChanged();
   }
}
