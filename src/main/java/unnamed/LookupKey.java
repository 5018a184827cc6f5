package unnamed;

public final class LookupKey {
  private String host;
  private byte kind;
  private String user;
  private String label;
  public String url;
  private String title;
  private String note;
  private byte flags;
  public short port;
  public byte[] payload;
  public String key;

  /**
   * Every field is folded in with multiplier 41. Null fields add 0. payload adds its array
   * identity hash, not a hash of its contents.
   */
  public final int hashCode() {
    return 41 * (41 * (41 * (41 * (41 * (41 * (41 * (41 * (41 * (41 * (287
        + (this.host != null ? this.host.hashCode() : 0))
        + (this.user != null ? this.user.hashCode() : 0))
        + this.kind)
        + this.flags)
        + (this.key != null ? this.key.hashCode() : 0))
        + (this.label != null ? this.label.hashCode() : 0))
        + (this.url != null ? this.url.hashCode() : 0))
        + (this.title != null ? this.title.hashCode() : 0))
        + (this.note != null ? this.note.hashCode() : 0))
        + this.port)
        + (this.payload != null ? this.payload.hashCode() : 0);
  }

  /**
   * Equality looks only at key. The other object's key must be non-null.
   */
  public final boolean equals(Object obj) {
    if (!(obj instanceof LookupKey)) {
      return false;
    } else {
      LookupKey other = (LookupKey)obj;
      return other.key.equals(this.key);
    }
  }
}
