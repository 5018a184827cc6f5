package unnamed;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IoUtils 
{
	/**
	 * Little-endian unsigned 16-bit, e.g. bytes 0x34, 0x12 give 0x1234.
	 */
	public static int readUInt16(byte[] data, int offset) throws Exception 
	{ 
		return data[offset++] & 0xff | (data[offset] << 8) & 0xff00;
	}
	
	/**
	 * Little-endian 32-bit; a high top byte makes the result negative.
	 */
	public static int readInt32(byte[] data, int offset) throws Exception 
	{ 
        return data[offset++] & 0xff | (data[offset++] << 8) & 0xff00 | (data[offset++] << 16) & 0xff0000 | (data[offset] << 24) & 0xff000000; 
    }
	
	public static String bytesToString(byte[]data, int offset, int length) 
	{ 
		return new String(data, offset, length); 
	}
	
	/**
	 * Reads and discards len bytes. Above 20480 it reads in chunks of at most 20480 and returns
	 * the count actually read, which is less at end of stream. Otherwise it returns len only if a
	 * single read delivered all of it, else -1.
	 */
	public static int readBlock(InputStream in, int len) throws IOException 
	{ 
		if( len > 20480)		
		{
			int total = 0;
			
			while(total < len)
			{
				byte[] data = new byte[(len - total > 20480) ? 20480 : len - total];

				int r = in.read(data);
				if (r == -1) // end of stream
					break;
				total += r;
			}
			
			System.gc();
			return total; 			
		}
		else
		{
			byte[] data = new byte[len]; 
			int r = in.read(data);
			
			System.gc();

			if (r == len)//位数与进行比较
				return r;
			else
				return -1;
		}
	 
	 }
	 
	/**
	 * Bytes 0-127 map to one char each; any other byte starts a two-byte pair looked up in the map
	 * resource, two bytes per entry with the low byte first. Returns null if the resource is
	 * absent.
	 */
	public static String decodeGb2312(byte[] data, int fileSeek, int segLen)throws Exception
	{
		// GB2312 format mini decoder
		
		byte[] charCodes = null;
		InputStream in = null;		
		
		// load GB2312 charset map
		// build gb2312 map table
		in = "".getClass().getResourceAsStream("/maps/gb2312.map");
		if (in != null)
		{
			charCodes = new byte[15228];
			try
			{
				in.read(charCodes);
				in.close();
			}
			catch(IOException ioex)
			{
				ioex.printStackTrace();
				throw new Exception();
			}
		}
		
		if (charCodes == null)
			return null;
		
		StringBuffer sb = new StringBuffer();
		
		for(int i = fileSeek;i<fileSeek+segLen;i++)
		{
			if(data[i]>=0 && data[i]<=127)
			{
				sb.append((char)data[i]);
			}
			else
			{
				int ba = data[i] & 0xff;
				int bb = data[i+1] & 0xff;
				
				if(ba>=170 && ba<=175) 
				{
					sb.append(' ');
				} 
				else if(ba>=161 && ba<=247 && bb>=161 && bb<=254)
				{
					// Lead bytes 170-175 never reach the table, so later rows shift down 6, e.g.
					// 176, 161 gives index (170-161)*94 = 846 and byte offset 1692.
					if(ba>175)
						ba-=6;
					
					int index = (ba-161)*94 + (bb-161);
					int char_offset = index*2;
					int c = charCodes[char_offset] & 0xff;
					int d = charCodes[char_offset+1] & 0xff;
					sb.append((char)(d<<8|c));
				}
				else
				{
					sb.append(' ');
				}
				i++;
			}
		}
		
		return sb.toString();
	}
	
	// Original image scaler
	public static Image scaleImage(Image img, int width, int height) throws Exception
	{
		int imW = img.getWidth();
		int imH = img.getHeight();
		
		int newW = width;
		int newH = height;
		
		Image intermediate = Image.createImage(newW, imH);
		Graphics g = intermediate.getGraphics();
		
		int dx = (imW << 16) / newW;
		int e = dx / 2;
		
		for (int x = 0; x < newW; x++)
		{
			g.setClip(x, 0, 1, imH);
			g.drawImage(img, x - (e >> 16), 0, Graphics.LEFT|Graphics.TOP);
			e += dx;
		}
		
		Image tempImg = Image.createImage(newW, newH);
		
		g = tempImg.getGraphics();							
		
		dx = (imH << 16) / newH;
		e = dx / 2;
		
		for (int y = 0; y < newH; y++)			
		{ 
			g.setClip(0, y, newW, 1);
			g.drawImage(intermediate, 0, y - (e >> 16), Graphics.LEFT|Graphics.TOP);
			e += dx;
		}
		
		return tempImg;
	}	
	
	/** 
	 * Skips the specified number of characters in a stream. This method will not
	 * return until all characters have been skipped (unless the end of the
	 * stream is detected, or an exception is thrown).
	 * 
	 * @param n
	 *            the number of characters to skip
	 * @return the number of characters actually skipped
	 * @throws IOException
	 *             If an I/O error occurs
	 */
	public static int skipChars(int n, Reader r) throws IOException
	{
		// Returns n whenever it returns; a stream that ends early throws EOFException instead.
		if (n < 0)
			throw new IllegalArgumentException("negtive skip.");

		if (n == 0)
			return 0;

		int remaining = n;
		
		if (r instanceof ConvertingReader)
		{
			while (remaining > 0)
			{
				long skipped = r.skip(remaining);
				if (skipped == -1)
					break;
				remaining -= skipped;
			}
		}
		else
		{
			int maBufferSize = 128;

			char[] cbuf = new char[Math.min(n, maBufferSize)];

			while (remaining > 0)
			{
				int read = r.read(cbuf, 0, Math.min(remaining, maBufferSize));
				if (read == -1)
					break;
				remaining -= read;
			}
		}

		if (remaining != 0)
			throw new EOFException("IOUtil.skipFully(): Stream too short.");
		return n;
	}

	/** 
	 * Skips the specified number of bytes in a stream. This method will not
	 * return until all bytes have been skipped (unless the end of the stream is
	 * detected, or an exception is thrown).
	 * 
	 * @param n
	 *            the number of bytes to skip
	 * @return the number of bytes actually skipped
	 * @throws IOException
	 *             If an I/O error occurs
	 */
	public static int skipBytes(int n, InputStream in) throws IOException
	{
		if (n < 0)

			throw new IllegalArgumentException("negtive skip.");

		if (n == 0)
			return 0;
		int remaining = n;

		// For other streams, readBlock's -1 on a short small read leaves remaining nonzero, so
		// EOFException is thrown.
		if (((Object) in) instanceof ConvertingReader || in instanceof ByteArrayInputStream)
		{
			while (remaining > 0)
			{
				long skipped = in.skip(remaining);

				// A byte array stream skips 0 at its end.
				if (skipped <= 0)
					break;

				remaining -= skipped;
			}
		}
		else
			remaining -= readBlock(in, n);

		if (remaining != 0)
			throw new EOFException("IOUtil.skipFully(): Stream too short.");

		return n;
	}

	public static void checkCharRange(char[] cbuf, int off, int len)
	{
		// The off + len < 0 test catches int overflow.
		if(off < 0 || off > cbuf.length || len < 0 || off + len > cbuf.length || off + len < 0)
		{
			throw new IndexOutOfBoundsException();
		}
	}

	public static void checkByteRange(byte[] buf, int off, int len)
	{
		if(off < 0 || off > buf.length || len < 0 || off + len > buf.length || off + len < 0)
		{
			throw new IndexOutOfBoundsException();
		}
	}

	public static void checkNonNegative(int off, int len)
	{
		if(off < 0 || len < 0 || off + len < 0)
		{
			throw new IndexOutOfBoundsException();
		}
	}

	/**
	 * Returns null instead of throwing when the connection cannot be opened.
	 */
	public static InputStream openStream(String name) throws IOException
	{
		try
		{
			return Connector.openInputStream(name);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		// Rectangles whose edges only touch count as intersecting.
		if(x2 + w2 < x1 || x1 + w1 < x2 ||y2 + h2 < y1 ||y1 + h1 < y2)
		{
			return false;
		}

		return true;
	}
}
