/*
 * Loads a palette-indexed, run-length encoded sprite sheet from a stream and draws its frames.
 * load reads the flags, readHeader reads sizes, palettes and packed data and builds per-colour run
 * templates, then load builds each frame's start offset. drawFrame and drawToArray decode one
 * frame into a static pixel buffer shared by every sheet, then either draw it as 4444 ARGB pixels
 * or copy its rows into a caller's array. Read errors are swallowed, leaving fields as far as
 * reading got.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import com.nokia.mid.ui.DirectGraphics;

public final class SpriteSheet {

    /**
     * Stays -1 until a header has been read; both draw methods do nothing while it is negative.
     */
    public int palette = -1;
    public int flags;
    public int width;
    public int height;
    public int dataLength;
    /**
     * Number of low bits holding the colour index; the bits above hold the run count. With
     * bitShift 3, mask is 255 >> 5 = 7 and counts reach 31.
     */
    public int bitShift;
    public int mask;
    public int paletteCount;
    public int colourCount;
    public int frameCount;
    public byte[] frameSizes;
    public int[] offsets;
    /**
     * Frames of up to 1000 pixels decode into this array; larger ones get a fresh array each time.
     */
    private static short[] sharedPixels = new short[1000];
    private static short[] pixels;
    public short[][][] runs;
    public short[] colours;
    public byte[] data;
    public static int clipWidth;
    public static int clipHeight;

    public final void loadResource(String path) {
        try {
            DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream(path));
            this.load(is);
            is.close();
        } catch (Exception ex) {
        }
        System.gc();
    }

    public final void load(InputStream in) {
        try {
            DataInputStream is = new DataInputStream(in);
            this.flags = is.readInt();
            this.readHeader(is);
            // Bit 0x80000 means a frame count follows the header and replaces any count set there;
            // frameSizes holds two bytes per frame.
            if ((this.flags & 0x80000) != 0) {
                this.frameCount = is.readUnsignedShort();
                this.frameSizes = new byte[this.frameCount << 1];
                is.readFully(this.frameSizes);
            }
            // Offsets are a running sum of frame sizes, read as one unsigned byte each or, with
            // flag 0x200000, as a signed short. Sizes 10 and 12 give offsets 0 and 10.
            this.offsets = new int[this.frameCount];
            int offset = 0;
            for (int i = 0; i < this.frameCount; ++i) {
                this.offsets[i] = offset;
                if (0 == (this.flags & 0x200000)) {
                    offset += is.read();
                    continue;
                }
                offset += is.readShort();
            }
        } catch (Exception ex) {
        }
        System.gc();
    }

    private void readHeader(DataInputStream in) {
        try {
            if ((this.flags & 0x400) != 0) {
                this.width = in.read() & 255;
                this.height = in.read() & 255;
                this.frameCount = in.readShort() & 65535;
            }
            this.bitShift = in.read() & 255;
            this.dataLength = in.readInt();
            // Keeps the low bitShift bits: bitShift 4 gives 255 >> 4 = 15.
            this.mask = 255 >> 8 - this.bitShift;
            this.paletteCount = in.read() & 255;
            this.colourCount = in.read() & 255;
            // The palettes lie one after another, so colour c of palette p is at p * colourCount + c.
            this.colours = new short[this.paletteCount * this.colourCount];
            int paletteIndex = 0;
            while (paletteIndex < this.paletteCount) {
                int colourIndex = 0;
                while (colourIndex < this.colourCount) {
                    this.colours[paletteIndex * this.colourCount + colourIndex] = (short) in.readUnsignedShort();
                    ++colourIndex;
                }
                ++paletteIndex;
            }
            this.data = new byte[this.dataLength];
            in.readFully(this.data);
            // Every header read resets decoding to the first palette.
            this.palette = 0;
            // Templates are built only on the first load. Each holds (255 >> bitShift) + 1 copies
            // of one colour, the longest run a byte can encode, so a run copy always fits inside it.
            if (this.runs == null) {
                this.runs = new short[this.paletteCount][][];
                paletteIndex = 0;
                while (paletteIndex < this.paletteCount) {
                    this.runs[paletteIndex] = new short[this.colourCount][];
                    int colourIndex = 0;
                    while (colourIndex < this.colourCount) {
                        this.runs[paletteIndex][colourIndex] = new short[(255 >> this.bitShift) + 1];
                        int b = 0;
                        while (b <= 255 >> this.bitShift) {
                            this.runs[paletteIndex][colourIndex][b] = this.colours[paletteIndex * this.colourCount + colourIndex];
                            ++b;
                        }
                        ++colourIndex;
                    }
                    ++paletteIndex;
                }
            }
        } catch (Exception ex) {
        }
    }

    // Run-length decoding: the high bits of each byte hold a run length, the low bits a colour of the palette.
    private void decodeFrame(int i, int n) {
        // Decodes frame i from offsets[i] until n pixels are filled, using colours from the
        // current palette.
        int filled = 0;
        if (n > 1000) {
            pixels = new short[n];
        } else {
            pixels = sharedPixels;
        }
        short[][] paletteRuns = this.runs[this.palette];
        int p = this.offsets[i];
        while (filled < n) {
            // A zero count writes one pixel. A count c copies c + 1 pixels of the same colour. With
            // bitShift 4, byte 0x23 gives 3 pixels of colour 3 in the current palette.
            int count = (this.data[p] & 255) >> this.bitShift;
            if (count == 0) {
                pixels[filled++] = this.colours[(this.data[p++] & this.mask) + this.colourCount * this.palette];
                continue;
            }
            // ++count turns the stored count into the pixel count before copying from the
            // template.
            System.arraycopy(paletteRuns[this.data[p++] & this.mask], 0, pixels, filled, ++count);
            filled += count;
        }
    }

    public final void drawFrame(int i, int w, int h, int x, int y, int trans) {
        if (i < this.frameCount && this.palette >= 0) {
		    SpriteSheet.clipWidth = w;
		    SpriteSheet.clipHeight = h;
			i += this.frameCount * this.palette;
			if (SpriteSheet.clipWidth > 0 && SpriteSheet.clipHeight > 0) {
			    decodeFrame(i % this.frameCount, SpriteSheet.clipWidth * SpriteSheet.clipHeight);
			    // The caller's w is used both as the row length of the decoded pixels and as the
			    // drawn width, with transparency on.
			    GameScreen.directGraphics.drawPixels(pixels, true, 0, SpriteSheet.clipWidth, x, y, SpriteSheet.clipWidth, SpriteSheet.clipHeight, trans, DirectGraphics.TYPE_USHORT_4444_ARGB);
			    // Dropping the reference lets a large per-frame array be freed; sharedPixels
			    // itself stays allocated.
			    pixels = null;
			}
		}
	}

	/**
	 * Decodes a frame at the sheet's own width and height and copies it row by row into dst,
	 * starting at dy * stride + dx. dst must hold height rows spaced stride apart from that point.
	 */
	public final void drawToArray(short[] dst, int i, int dx, int dy, int stride) {
		if (i < this.frameCount && this.palette >= 0) {
		    SpriteSheet.clipWidth = this.width;
		    SpriteSheet.clipHeight = this.height;
			if (SpriteSheet.clipWidth <= 0) {
			    return;
			}
			if (SpriteSheet.clipHeight <= 0) {
			    return;
			}
		    decodeFrame(i, SpriteSheet.clipWidth * SpriteSheet.clipHeight);
			int dpos = dy * stride + dx;
			int spos = 0;
			for (int y = 0; y < SpriteSheet.clipHeight; ++y) {
			    System.arraycopy(pixels, spos, dst, dpos, SpriteSheet.clipWidth);
			    spos += SpriteSheet.clipWidth;
			    dpos += stride;
			}
			pixels = null;
		}
	}
}
