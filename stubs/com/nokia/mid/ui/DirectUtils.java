/*
 * Stand-in for Nokia's com.nokia.mid.ui.DirectUtils, which no registry serves. getDirectGraphics
 * wraps a Graphics drawing on the screen: getPixels reads what it has drawn (through the screen
 * image that the emulator's Graphics hands out by getImage()), drawPixels draws 444 pixels back,
 * clipped to the Graphics' clip as a phone does.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {

			// manipulation and format are ignored here, unlike Nokia's DirectGraphics, which flips
			// or rotates the pixels as manipulation asks.
			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
					int x, int y, int width, int height, int manipulation, int format) {
				int x1 = Math.max(x, g.getClipX()), y1 = Math.max(y, g.getClipY());
				int x2 = Math.min(x + width, g.getClipX() + g.getClipWidth());
				int y2 = Math.min(y + height, g.getClipY() + g.getClipHeight());
				if (x1 >= x2 || y1 >= y2)
					return;
				int[] rgb = new int[(x2 - x1) * (y2 - y1)];
				for (int row = y1, k = 0; row < y2; row++)
					for (int col = x1; col < x2; col++, k++) {
						int p = pixels[offset + (row - y) * scanlength + col - x];
						rgb[k] = 0xff000000 | ((p & 0xf00) << 12) | ((p & 0xf00) << 8)
								| ((p & 0xf0) << 8) | ((p & 0xf0) << 4) | ((p & 0xf) << 4) | (p & 0xf);
					}
				g.drawRGB(rgb, 0, x2 - x1, x1, y1, x2 - x1, y2 - y1, false);
			}

			// format is ignored here, unlike Nokia's getPixels, which rejects an unsupported
			// format.
			public void getPixels(short[] pixels, int offset, int scanlength, int x, int y,
					int width, int height, int format) {
				Image screen;
				try {
					screen = (Image) g.getClass().getMethod("getImage").invoke(g);
				} catch (Exception e) {
					throw new IllegalStateException("no screen image behind this Graphics");
				}
				int[] rgb = new int[width * height];
				screen.getRGB(rgb, 0, width, x + g.getTranslateX(), y + g.getTranslateY(), width, height);
				for (int row = 0; row < height; row++)
					for (int col = 0; col < width; col++) {
						int p = rgb[row * width + col];
						pixels[offset + row * scanlength + col] = (short) (((p >> 12) & 0xf00)
								| ((p >> 8) & 0xf0) | ((p >> 4) & 0xf));
					}
			}
		};
	}
}
