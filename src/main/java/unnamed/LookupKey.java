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
   * Folds in key alone, the one field equals compares. A null key adds 0.
   */
  public final int hashCode() {
    return 41 * 7 + (this.key != null ? this.key.hashCode() : 0);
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
