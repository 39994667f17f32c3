import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

import com.nokia.mid.ui.DirectGraphics;

public class SheetTest {

	@Test
	public void drawFrameUsesPaletteTransparencyAndMirror() {
		Screen screen = new Screen();
		SpriteSheet units = new SpriteSheet();
		units.loadResource("/units.bin");
		units.palette = 1;
		units.drawFrame(0, 10, 22, 20, 30, 0);
		assertEquals(0xff661111, screen.at(20, 30));
		assertEquals(0xffdd2222, screen.at(25, 40));

		// Flags 0x80000, bitShift 4, one palette of three colours (0 transparent), then a 3 x 1
		// frame of one pixel each of colours 0, 1 and 2, from a stream that hands out one byte a read
		SpriteSheet sheet = new SpriteSheet();
		sheet.load(new ByteArrayInputStream(new byte[] {0, 8, 0, 0, 4, 0, 0, 0, 3, 1, 3, 0, 0, (byte) 0xf1, 0x11,
				(byte) 0xf2, 0x22, 0, 1, 2, 0, 1, 3, 1, 3}) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 1));
			}
		});
		screen.pixels[102] = 7;
		sheet.drawFrame(0, 3, 1, 100, 0, DirectGraphics.FLIP_HORIZONTAL);
		assertEquals(0xff222222, screen.at(100, 0));
		assertEquals(0xff111111, screen.at(101, 0));
		assertEquals(7, screen.at(102, 0));
	}

	@Test
	public void drawToArrayPlacesTileRows() {
		SpriteSheet tiles = new SpriteSheet();
		tiles.loadResource("/tiles.bin");
		short[] buffer = new short[128 * 20];
		tiles.drawToArray(buffer, 7, 10, 2, 128);
		assertEquals((short) 0xf333, buffer[266]);
		assertEquals((short) 0xf333, buffer[266 + 7 * 128 + 7]);
		assertEquals(0, buffer[265]);
		assertEquals(0, buffer[266 + 8]);
	}
}
