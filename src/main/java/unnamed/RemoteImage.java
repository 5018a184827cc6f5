/*
 * An image placed at x, y with a width and height, fetched lazily on its first paint. paint calls
 * loadImage, which starts a thread that opens the XebFile for url, loads slot and stores the
 * image, then joins that thread, so painting blocks until the load ends. Drawing is clipped to the
 * image's box, and the caller's clip is restored afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RemoteImage {

	public String url;
	private Image image = null;
	public int width;
	public int height;
	public int x,y;
	public int slot = -1;
	public int index;
	
	private synchronized void loadImage() {
		Thread loader;
		// Exceptions inside the loader are only printed, leaving image null.
		loader = new Thread(new Runnable() {
			public final void run() {
				try {
					XebFile bookFile = XebFile.getInstance(
							RemoteImage.getUrl(RemoteImage.this));
					BitmapInfo bmInfo = bookFile.loadImage(
							RemoteImage.getSlot(RemoteImage.this));
					RemoteImage.setImage(RemoteImage.this,bmInfo.image);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		loader.start();
		try {
			loader.join();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final void paint(Graphics g, int dx, int dy) {
		int clipx, clipy, clipw, cliph;
		if (image != null) {
			clipx = g.getClipX();
			clipy = g.getClipY();
			clipw = g.getClipWidth();
			cliph = g.getClipHeight();
			g.setClip(x + dx,y + dy,width,height);
			g.drawImage(image,x + dx,y + dy,Graphics.TOP | Graphics.LEFT);
			g.setClip(clipx,clipy,clipw,cliph);
		} else {
			// If loading fails, nothing is drawn and the next paint tries again.
			loadImage();
			if (image != null) {
				clipx = g.getClipX();
				clipy = g.getClipY();
				clipw = g.getClipWidth();
				cliph = g.getClipHeight();
				g.setClip(x + dx,y + dy,width,height);
				g.drawImage(image,x + dx,y + dy,Graphics.TOP | Graphics.LEFT);
				g.setClip(clipx,clipy,clipw,cliph);
			}
		}
	}
	
	/**
	 * These static accessors let the loader's anonymous Runnable read url and slot and store the
	 * image.
	 */
	public static String getUrl(RemoteImage o) {
		return o.url;
	}

	public static int getSlot(RemoteImage o) {
		return o.slot;
	}
	
	public static Image setImage(RemoteImage o, Image i) {
		o.image = i;
		return i;
	}
}
