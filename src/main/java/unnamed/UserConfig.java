/*
 * User settings with a compact binary form: toBytes and fromBytes use Data streams to write and
 * read name, revision, language, fontSize and colorScheme, in that fixed order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class UserConfig {
   public String name;
   private int revision;
   public int language;
   public int fontSize;
   public int colorScheme;
   /**
    * Not part of the byte form, so it is lost in a toBytes and fromBytes round trip.
    */
   public String cacheDir;

   /**
    * Defaults are language 1, fontSize 0 (the small font in BaseScreen) and colorScheme 0.
    */
   public UserConfig() {
      this.name = "";
      this.revision = 0;
      this.language = 1;
      this.fontSize = 0;
      this.colorScheme = 0;
   }

   public final byte[] toBytes() throws Exception {
      ByteArrayOutputStream bytes;
      DataOutputStream out = new DataOutputStream(bytes = new ByteArrayOutputStream());
      this.writeTo(out);
      return bytes.toByteArray();
   }

   private void writeTo(DataOutputStream out) throws Exception {
      out.writeUTF(this.name);
      out.writeInt(this.revision);
      out.writeInt(this.language);
      out.writeInt(this.fontSize);
      out.writeInt(this.colorScheme);
   }

   public final void fromBytes(byte[] data) throws Exception {
      ByteArrayInputStream bytes;
      DataInputStream in = new DataInputStream(bytes = new ByteArrayInputStream(data));
      this.readFrom(in);
   }

   /**
    * Must read the same fields in the same order as writeTo; a short array makes the read throw.
    */
   private void readFrom(DataInputStream in) throws Exception {
      this.name = in.readUTF();
      this.revision = in.readInt();
      this.language = in.readInt();
      this.fontSize = in.readInt();
      this.colorScheme = in.readInt();
   }
}
