/*
 * A Graphics that keeps drawRGB output in a 256 x 256 ARGB array and counts drawRGB and fillRect
 * calls, reporting a fixed full-screen clip. Building one puts a DirectGraphics over it into
 * GameScreen.directGraphics, so the game's pixel drawing lands where tests read it back with at.
 */
import javax.microedition.lcdui.Graphics;

import com.nokia.mid.ui.DirectUtils;

// A Graphics that keeps what is drawn on a 256 x 256 screen, and counts the calls
final class Screen extends Graphics {

	final int[] pixels = new int[256 * 256];
	int rgbCalls;
	int fills;

	Screen() {
		GameScreen.directGraphics = DirectUtils.getDirectGraphics(this);
	}

	public int getClipX() {
		return 0;
	}

	public int getClipY() {
		return 0;
	}

	public int getClipWidth() {
		return 256;
	}

	public int getClipHeight() {
		return 256;
	}

	public void setClip(int x, int y, int w, int h) {
	}

	public void setColor(int rgb) {
	}

	public void fillRect(int x, int y, int w, int h) {
		++this.fills;
	}

	public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
		++this.rgbCalls;
		for (int row = 0; row < h; ++row) {
			// There is no bounds check: a row reaching past column 255 runs onto the next row, or
			// throws past the array.
			System.arraycopy(rgb, offset + row * scan, this.pixels, (y + row) * 256 + x, w);
		}
	}

	int at(int x, int y) {
		return this.pixels[y * 256 + x];
	}
}
