// Stand-in for Nokia's UI API, which no package registry serves: only the members this game calls.
// drawPixels turns 16-bit ARGB 4444 pixels into ARGB 8888 and draws them with Graphics.drawRGB.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 8192;
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	private final Graphics graphics;
	// Shared by every instance, as the game asks for a new one each frame
	private static int[] rgb = new int[0];

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	/**
	 * Only format 4444 is drawn. Without transparency every pixel is opaque, with it a pixel of alpha 0
	 * is left out; FLIP_HORIZONTAL mirrors each row.
	 */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format) {
		if (format != TYPE_USHORT_4444_ARGB || width <= 0 || height <= 0) {
			return;
		}
		// Only the part inside the clip is drawn, as Graphics.drawRGB here does not clip.
		int left = Math.max(x, this.graphics.getClipX());
		int top = Math.max(y, this.graphics.getClipY());
		int right = Math.min(x + width, this.graphics.getClipX() + this.graphics.getClipWidth());
		int bottom = Math.min(y + height, this.graphics.getClipY() + this.graphics.getClipHeight());
		if (left >= right || top >= bottom) {
			return;
		}
		int w = right - left;
		if (rgb.length < w * (bottom - top)) {
			rgb = new int[w * (bottom - top)];
		}
		boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
		for (int row = top; row < bottom; ++row) {
			for (int col = left; col < right; ++col) {
				int src = col - x;
				int p = pixels[offset + (row - y) * scanlength + (flip ? width - 1 - src : src)];
				int a = transparency ? (p >> 12 & 15) * 17 : 255;
				rgb[(row - top) * w + col - left] = a << 24 | (p >> 8 & 15) * 17 << 16 | (p >> 4 & 15) * 17 << 8 | (p & 15) * 17;
			}
		}
		if (!transparency) {
			this.graphics.drawRGB(rgb, 0, w, left, top, w, bottom - top, false);
			return;
		}
		// Graphics.drawRGB here overwrites rather than blends, so each row is drawn in runs of the
		// pixels that are not fully transparent.
		for (int row = 0; row < bottom - top; ++row) {
			for (int col = 0; col < w; ++col) {
				int start = col;
				while (col < w && rgb[row * w + col] >>> 24 != 0) {
					++col;
				}
				if (col > start) {
					this.graphics.drawRGB(rgb, row * w + start, w, left + start, top + row, col - start, 1, false);
				}
			}
		}
	}
}
