/*
 * Draws a bitmap inside the item's box, loading it on first paint when none has been set. paint
 * uses the holder from setSource, or calls loadImage, which reads it from the book file named by
 * url at block index and waits for that work to finish. A bitmap larger than the box is scaled to
 * the box once, drawn under a clip limited to the box, and replaced by a black rectangle when the
 * holder has no image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ImageItem extends DrawableItem
{
    public int index;
    public BitmapInfo image;
    public String url;

    public final void setSource(BitmapInfo source)
    {
        this.image = source;
        // The item takes the bitmap's size, so a later paint finds nothing oversized and does not
        // scale.
        this.width = source.width;
        this.height = source.height;
    }

    private void loadImage()
    {
        try
        {
            Thread thread = null;
            (thread = new Thread(new Runnable()
            {
                private final ImageItem owner;

                {
                    owner = ImageItem.this;
                }

                public final void run()
                {
                    try
                    {
                        XebFile bookFile;
                        XebBlockHeader header;
                        // Block version 2 is read with loadPicture; every other version, including
                        // 20 and 21, goes through loadImage.
                        switch ((header = (bookFile = XebFile.getInstance(owner.url)).findAnyBlockById(owner.index))
                                .version)
                        {
                            case 0x2:
                            {
                                owner.image = bookFile.loadPicture(owner.index);
                                break;
                            }
                            case 20:
                            {
                                owner.image = bookFile.loadImage(owner.index);
                                break;
                            }
                            case 21:
                            {
                                owner.image = bookFile.loadImage(owner.index);
                                break;
                            }
                            default:
                                owner.image = bookFile.loadImage(owner.index);
                                break;
                        }
                    }
                    catch (Exception e)
                    {
                        // Any failure leaves image null, so the next paint tries the load again.
                        owner.image = null;
                        e.printStackTrace();
                    }
                }
            }
            )).start();
            // Joining right after start makes loadImage block the painting thread, so paint
            // continues only once image has been set or cleared.
            thread.join();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    public final void paint(Graphics graphics, int dx, int dy)
    {
        int clipX;
        int clipY;
        int clipWidth;
        int clipHeight;
        if (this.image != null)
        {
            if (this.image.image != null)
            {
                // Scaling overwrites the holder's image and size, so a holder shared through
                // setSource changes for every user and is scaled only once. On failure the
                // original is drawn, cut by the clip.
                if ((this.image.width > this.width)
                    || (this.image.height > this.height))
                {
                    try
                    {
                         this.image.image = IoUtils.scaleImage(
                                this.image.image, this.width,
                                this.height);
                         this.image.width = this.width;
                         this.image.height = this.height;
                    }
                    catch (Exception e)
                    {
                         e.printStackTrace();
                    }
                }
                // The caller's clip is saved and restored around the draw, so the image cannot
                // spill outside the box and later drawing is unaffected.
                clipX = graphics.getClipX();
                clipY = graphics.getClipY();
                clipWidth = graphics.getClipWidth();
                clipHeight = graphics.getClipHeight();

                graphics.setClip(this.x + dx, this.y + dy,
                        this.width, this.height);
                // An anchor of 0 or less means top-left.
                graphics.drawImage(this.image.image, this.x + dx, this.y + dy,
                        this.anchor > 0 ? this.anchor : Graphics.TOP | Graphics.LEFT);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            else
            {
                // A holder without an image is shown as a black box, and the previous color is
                // restored afterwards.
                int oldColor = graphics.getColor();
                graphics.setColor(0);
                graphics.fillRect(this.x + dx, this.y + dy,
                        this.width, this.height);
                graphics.setColor(oldColor);
            }
        }
        else
        {
            loadImage();

            // If loading failed, nothing is drawn this time.
            if (this.image == null)
            {
                return;
            }
            if (this.image.image != null)
            {
                if ((this.image.width > this.width)
                        || (this.image.height > this.height))
                {
                    try
                    {
                        this.image.image = IoUtils.scaleImage(
                                this.image.image, this.width,
                                this.height);
                        this.image.width = this.width;
                        this.image.height = this.height;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                clipX = graphics.getClipX();
                clipY = graphics.getClipY();
                clipWidth = graphics.getClipWidth();
                clipHeight = graphics.getClipHeight();
                graphics.setClip(this.x + dx, this.y + dy,
                        this.width, this.height);
                graphics.drawImage(this.image.image, this.x + dx, this.y + dy,
                            this.anchor > 0 ? this.anchor : Graphics.TOP | Graphics.LEFT);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            else
            {
                int oldColor = graphics.getColor();
                graphics.setColor(0);
                graphics.fillRect(this.x + dx, this.y + dy,
                        this.width, this.height);
                graphics.setColor(oldColor);
            }
        }
    }
}
