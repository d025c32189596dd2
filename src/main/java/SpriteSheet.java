/*
 * Holds a packed sheet of PNG frames in one byte array and rebuilds each frame as a standalone PNG
 * on demand. The first byte is the frame count, followed by a 12-byte record per frame, a two-byte
 * shared-block length, the shared bytes and the frame bodies that the records point into. With
 * cacheMode 0, built images can be kept per frame through cacheFrame and dropped with unload;
 * otherwise drawing creates the image on every call.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

	private static final byte[] pngHeader = new byte[] {
		(byte)0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a,
		0x00, 0x00, 0x00, 0x0d, 0x49, 0x48, 0x44, 0x52,
		0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00,
		0x08, 0x03, 0x00, 0x00, 0x00,
	};

	private static final byte[] pngTrailer = new byte[] {
		0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4e, 0x44,
		(byte)0xae, 0x42, 0x60, (byte)0x82,
	};

	private int cacheMode;
	private Image images[];
	private byte data[];
	private int boundsWidth, boundsHeight;
	private int sharedSize;

	public SpriteSheet(int cacheMode, InputStream src, int w, int h) throws IOException {
		this.cacheMode = cacheMode;
		this.boundsWidth = w;
		this.boundsHeight = h;
		data = readAll(src);
		if (data[0] > 0) {
			// sharedSize is the big-endian 16-bit value right after the records, so with 5 frames
			// it sits at bytes 61 and 62.
			sharedSize = ((data[12*data[0]+1] & 0xff) << 8) | (data[12*data[0]+2] & 0xff);
			if (cacheMode == 0)
				images = new Image[data[0]];
		}
	}

	public int frameCount() {
		return data[0];
	}

	public void unload(int n) {
		if (cacheMode == 0)
			images[n] = null;
	}

	public void cacheFrame(int n) {
		if (cacheMode == 0)
			images[n] = createFrame(n);
	}

	// Builds a PNG from the fixed header, the frame's IHDR tail, the shared chunks and the frame's own data.
	public Image createFrame(int n) {
		int k = 12*n+1, pos = 0;
		int size = ((data[k+4] & 0xff) << 8) | (data[k+5] & 0xff);
		byte[] png = new byte[pngHeader.length+4+sharedSize+size+pngTrailer.length];
		System.arraycopy(pngHeader, 0, png, pos, pngHeader.length);
		pos += pngHeader.length;
		System.arraycopy(data, k+8, png, pos, 4);
		pos += 4;
		System.arraycopy(data, 12*data[0]+3, png, pos, sharedSize);
		pos += sharedSize;
		System.arraycopy(data, ((data[k+2] & 0xff) << 8) | (data[k+3] & 0xff), png, pos, size);
		pos += size;
		System.arraycopy(pngTrailer, 0, png, pos, pngTrailer.length);
		// Indices 19 and 23 are the low bytes of the PNG header's width and height fields, so a
		// frame is at most 255 pixels each way.
		png[19] = data[k];
		png[23] = data[k+1];
		return Image.createImage(png, 0, png.length);
	}

	public boolean isInside(int n, int x, int y, int x1, int y1, int x2, int y2) {
		int k = 12*n;
		// Record bytes 6 and 7 are signed x and y offsets added to the draw position; record bytes
		// 0 and 1 are the width and height.
		int dx = data[k+7], dy = data[k+8];
		return x+dx <= x2 && y+dy <= y2 &&
			x+dx+(data[k+1]&0xff) >= x1 && y+dy+(data[k+2]&0xff) >= y1;
	}

	public boolean isOutside(int n, int x, int y, int x1, int y1, int x2, int y2) {
		int k = 12*n;
		int dx = data[k+7], dy = data[k+8];
		return x+dx > x2 && y+dy > y2 &&
			x+dx+(data[k+1]&0xff) <= x1 && y+dy+(data[k+2]&0xff) <= y1;
	}

	public void drawFrame(Graphics g, int n, int x, int y, int anchor, boolean clip) {
		if (clip && !isInside(n, x, y, 0, 0, boundsWidth, boundsHeight))
			return;
		Image img;
		if (cacheMode == 0 && images[n] != null)
			img = images[n];
		else
			img = createFrame(n);
		if (clip) {
			int k = 12*n;
			g.drawImage(img, x+data[k+7], y+data[k+8], anchor);
		}
		else
			g.drawImage(img, x, y, anchor);
	}

	public void drawFrameAt(Graphics g, int n, int x, int y) {
		try {
			// Anchor 20 is TOP|LEFT; any exception while drawing is dropped, so one bad frame does
			// not stop the caller's loop.
			drawFrame(g, n, x, y, 20, true);
		} catch (Exception e) {}
	}

	public int frameArea(byte n) {
		return ((data[12*n+1]&0xff)*(data[12*n+2]&0xff)) << 1;
	}

	private static byte[] readAll(InputStream inputStream) throws IOException {
		int size = inputStream.available(), p = 0, n = 4096;
		// One byte past available() lets a stream that reports its exact length finish without a
		// regrow; whenever the buffer fills, it grows by 4096.
		byte[] data = new byte[size+1];
		while ((n = inputStream.read(data, p, data.length-p)) != -1) {
			p += n;
			if (p == data.length) {
				byte[] newData = new byte[data.length+4096];
				System.arraycopy(data, 0, newData, 0, p);
				data = newData;
			}
		}
		byte[] result = new byte[p];
		System.arraycopy(data, 0, result, 0, p);
		return result;
	}

}
