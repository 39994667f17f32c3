import java.io.DataInputStream;
import java.io.InputStream;

public final class SpriteSheet {

    public int frame = -1;
    public int flags;
    public int width;
    public int height;
    public int dataLength;
    public int bitShift;
    public int mask;
    public int rows;
    public int cols;
    public int frameCount;
    public byte[] extraData;
    public int[] offsets;
    private static short[] tileBuffer = new short[1000];
    private static short[] scratch;
    public short[][][] frames;
    public short[] tiles;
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

    /**
     * Read failures are ignored, so fields keep whatever was read before the failure.
     */
    public final void load(InputStream in) {
        try {
            DataInputStream is = new DataInputStream(in);
            this.flags = is.readInt();
            this.readHeader(is);
            // Bit 0x80000 means a frame count follows the header and replaces any count set there;
            // extraData holds two bytes per frame.
            if ((this.flags & 524288) != 0) {
                this.frameCount = is.readUnsignedShort();
                this.extraData = new byte[this.frameCount << 1];
                is.readFully(this.extraData);
            }
            // Offsets are running sums of per-frame lengths: lengths 3, 5, 2 give offsets 0, 3, 8.
            this.offsets = new int[this.frameCount];
            int offset = 0;
            for (int i = 0; i < this.frameCount; ++i) {
                this.offsets[i] = offset;
                // Bit 0x200000 selects 16-bit signed lengths; otherwise each length is one byte, 0
                // to 255.
                if (0 == (this.flags & 2097152)) {
                    offset += is.read();
                    continue;
                }
                offset += is.readShort();
            }
        } catch (Exception ex) {
        }
        System.gc();
    }

    private void readHeader(DataInputStream de) {
        try {
            // Bit 0x400 means width, height and frame count are stored in the header.
            if ((this.flags & 1024) != 0) {
                this.width = de.read() & 255;
                this.height = de.read() & 255;
                this.frameCount = (short) de.readShort() & 65535;
            }
            this.bitShift = de.read() & 255;
            this.dataLength = de.readInt();
            // The mask keeps the low bitShift bits of a data byte: bitShift 4 gives 255 >> 4 = 15.
            this.mask = 255 >> 8 - this.bitShift;
            this.rows = de.read() & 255;
            this.cols = de.read() & 255;
            // Tiles are row-major, so the entry for (row, col) is at row * cols + col.
            this.tiles = new short[this.rows * this.cols];
            int row = 0;
            while (row < this.rows) {
                int col = 0;
                while (col < this.cols) {
                    this.tiles[row * this.cols + col] = (short) de.readUnsignedShort();
                    ++col;
                }
                ++row;
            }
            this.data = new byte[this.dataLength];
            de.readFully(this.data);
            this.frame = 0;
            // Templates are built only on the first load. Each holds (255 >> bitShift) + 1 copies
            // of one tile, the longest run a byte can encode, so a run copy always fits inside it.
            if (this.frames == null) {
                this.frames = new short[this.rows][][];
                row = 0;
                while (row < this.rows) {
                    this.frames[row] = new short[this.cols][];
                    int col = 0;
                    while (col < this.cols) {
                        this.frames[row][col] = new short[(255 >> this.bitShift) + 1];
                        int b = 0;
                        while (b <= 255 >> this.bitShift) {
                            this.frames[row][col][b] = this.tiles[row * this.cols + col];
                            ++b;
                        }
                        ++col;
                    }
                    ++row;
                }
            }
        } catch (Exception ex) {
        }
    }

    // Run-length decoding: the high bits of each byte hold a run length, the low bits a palette index.
    private void decodeRow(int i, int n) {
        int filled = 0;
        // Frames up to 1000 pixels reuse the shared static buffer; larger frames get their own
        // array.
        if (n > 1000) {
            scratch = new short[n];
        } else {
            scratch = tileBuffer;
        }
        short[][] srcRows = this.frames[this.frame];
        int p = this.offsets[i];
        while (filled < n) {
            // A zero count writes one pixel. A count c copies c + 1 pixels of the same tile. With
            // bitShift 4, byte 0x23 gives 3 pixels of column 3 in the current row.
            int count = (this.data[p] & 255) >> this.bitShift;
            if (count == 0) {
                scratch[filled++] = this.tiles[(this.data[p++] & this.mask) + this.cols * this.frame];
                continue;
            }
            System.arraycopy(srcRows[this.data[p++] & this.mask], 0, scratch, filled, ++count);
            filled += count;
        }
    }

    public final void drawFrame(int i, int w, int h, int x, int y, int trans) {
        if (i < this.frameCount && this.frame >= 0) {
		    // The size goes into static fields shared by every sheet, and nothing is drawn unless
		    // both are positive.
		    SpriteSheet.clipWidth = w;
		    SpriteSheet.clipHeight = h;
			i += this.frameCount * this.frame;
			if (SpriteSheet.clipWidth > 0 && SpriteSheet.clipHeight > 0) {
			    decodeRow(i % this.frameCount, SpriteSheet.clipWidth * SpriteSheet.clipHeight);
			    // The pixels are 16-bit ARGB 4444, drawn with the frame width as scanline length.
			    GameScreen.directGraphics.drawPixels(scratch, true, 0, SpriteSheet.clipWidth, x, y, SpriteSheet.clipWidth, SpriteSheet.clipHeight, trans, 4444);
			    // Dropping the reference lets a large per-frame array be collected; the shared
			    // buffer stays held by its own field.
			    scratch = null;
			}
		}
	}

	/**
	 * The frame is drawn at the sheet's own size. Rows are copied into dst at (dx, dy): with
	 * stride 128, dx 10 and dy 2, the first row starts at 266.
	 */
	public final void drawToArray(short[] dst, int i, int dx, int dy, int stride) {
		if (i < this.frameCount && this.frame >= 0) {
		    SpriteSheet.clipWidth = this.width;
		    SpriteSheet.clipHeight = this.height;
			if (SpriteSheet.clipWidth <= 0) {
			    return;
			}
			if (SpriteSheet.clipHeight <= 0) {
			    return;
			}
		    decodeRow(i, SpriteSheet.clipWidth * SpriteSheet.clipHeight);
			int dpos = dy * stride + dx;
			int spos = 0;
			for (int y = 0; y < SpriteSheet.clipHeight; ++y) {
			    System.arraycopy(scratch, spos, dst, dpos, SpriteSheet.clipWidth);
			    spos += SpriteSheet.clipWidth;
			    dpos += stride;
			}
			scratch = null;
		}
	}
}
