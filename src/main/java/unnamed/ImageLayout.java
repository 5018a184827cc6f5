/*
 * Lays a single bitmap out as one page in a maxWidth by maxHeight area. An image that fits is
 * centred at its own size. A larger one is scaled to fit while keeping its proportions, and is
 * centred along the other axis. getElements builds the one-item ElementCollection lazily through
 * prepare.
 */
package unnamed;

public final class ImageLayout implements Layout {
    private ElementCollection elements;
    private BitmapInfo source;
    private int maxWidth;
    private int maxHeight;
    private String title;

    public ImageLayout(BitmapInfo b, int maxWidth, int maxHeight, String title) {
        this.source = b;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.title = title;
    }

    /**
     * The elements are built on first request. If prepare fails, elements stays null and each call
     * retries.
     */
    public final ElementCollection getElements() {
        if (elements != null)
            return elements;
        prepare();
        return elements;
    }

    public final ObjectList getRemoteImages() {
        return null;
    }

    public final int getPageCount() {
        return 1;
    }

    /**
     * Errors are printed and swallowed, leaving elements unchanged.
     */
    public final void prepare() {
        ImageItem item = null;
        try {
            item = layout(source);
            item.page = 1;
            elements = new ElementCollection();
            elements.add(item);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ImageItem layout(BitmapInfo source) throws Exception {
        ImageItem item = new ImageItem();
        item.url = this.title;
        if (source.width <= this.maxWidth && source.height <= this.maxHeight) {
            item.x = (this.maxWidth - source.width) / 2;
            item.y = (this.maxHeight - source.height) / 2;
            item.setSource(source);
        } else {
            int newWidth = 0, newHeight = 0;
            // Cross-multiplying compares the aspect ratios without division. Example: 400x300 in
            // 200x200 gives 80000 >= 60000, so width is the limit: 200 wide, 300 * 200 / 400 = 150
            // high, and y = (200 - 150) / 2 = 25.
            if (source.width * this.maxHeight >= source.height * this.maxWidth) {
                newWidth = this.maxWidth;
                newHeight = source.height * newWidth / source.width;
                item.x = 0;
                item.y = (this.maxHeight - newHeight) / 2;
            } else {
                newHeight = this.maxHeight;
                newWidth = source.width * newHeight / source.height;
                item.x = (this.maxWidth - newWidth) / 2;
                item.y = 0;
            }
            // The BitmapInfo passed in is itself changed: its image is replaced by the scaled one
            // and its size is overwritten, so later users see the scaled bitmap.
            if (source.image != null)
                source.image = IoUtils.scaleImage(source.image, newWidth, newHeight);
            source.width = newWidth;
            source.height = newHeight;
            item.width = newWidth;
            item.height = newHeight;
            item.setSource(source);
        }
        return item;
    }
}
