/*
 * Stand-in for Nokia's com.nokia.mid.ui.DirectGraphics, which no registry serves. Only the members
 * the game calls, for its one pixel format (TYPE_USHORT_444_RGB); DirectUtils does the work.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

	int TYPE_USHORT_444_RGB = 444;

	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format);

	void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
			int format);
}
