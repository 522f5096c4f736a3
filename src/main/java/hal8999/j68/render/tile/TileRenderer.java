package hal8999.j68.render.tile;

import hal8999.j68.RenderConfig;
import hal8999.j68.render.TileSurface;

public final class TileRenderer extends TileBase {

	/**
	 * Three brightness curves over 0..255: row 0 is identity, row 1 is i·sqrt(2−i/255) and row 2
	 * is i·(2−i/255). For example, row 2 gives (int)(128×1.498)=191 at 128 and 255 at 255. The
	 * Shifted copies hold each value moved into the green (<<8) and red (<<16) byte, so a colour
	 * is built by OR-ing three lookups.
	 */
	private static final int[][] curveTable;
	private static final int[][] curveTableShifted;
	private static final int[][] curveTableShifted2;
	static {
		curveTable=new int[3][256];
		curveTableShifted=new int[3][256];
		curveTableShifted2=new int[3][256];
		for (int i=0; i<256; i++) {
			curveTable[0][i]=i;
			curveTable[1][i]=(int)(i*Math.pow(2.0-i/255.0,0.5));
			curveTable[2][i]=(int)(i*(2.0-i/255.0));
			curveTableShifted2[0][i]=(curveTableShifted[0][i]=(curveTable[0][i]<<8))<<8;
			curveTableShifted2[1][i]=(curveTableShifted[1][i]=(curveTable[1][i]<<8))<<8;
			curveTableShifted2[2][i]=(curveTableShifted[2][i]=(curveTable[2][i]<<8))<<8;
		}
	}

	
	private int mode;
	/**
	 * Selects the byte sources. 0x00ff takes the pattern byte, 0xff00 the memory byte and 0xffff
	 * both. 0x0000 takes neither, so cells paint only their clear-bit colour.
	 */
	private int colorMask;
	/**
	 * Set by setMode to 2304 plus 512 per step of the mode's low nibble; mode 0x43 gives
	 * 2304+3×512=3840.
	 */
	private int baseAddress;
	/**
	 * Grows by 32 per scanline and returns to 0 each frame, so scanline n reads memory from
	 * baseAddress+32n.
	 */
	private int rowOffset;
	
	/**
	 * Indexed by attrRow, which is at most 0x77, so 128 entries are enough. lutLow gives the
	 * low-nibble colour, lutHigh a blend of both nibble colours, and lutMid always entry 0.
	 */
	private int[] lutLow;
	private int[] lutHigh;
	private int[] lutMid;

	/**
	 * Gives the colour for pixels where exactly one of the two source bytes has its bit set.
	 */
	private int[] activeLut;

	/**
	 * One entry per table index 0 and 1, filled by initTable from entry 7 of that table.
	 */
	private int[] colorCache;
	private int colorHigh;
	private int colorCurrent;
	private boolean inColor;
	private boolean attributesUsed;
	private boolean marked;
	private int paletteIndex;
	private int paletteColor;
	private int fillValue;
	/**
	 * One byte per name-table entry. Rendering only reads indices 256..1023.
	 */
	private int[] attributes=new int[1024];
	private int[] savedAttributes=new int[1024];
	/**
	 * Runs 0..63 and wraps. Bit 0 alternates layers, and values below 32 select the first
	 * attribute decoding.
	 */
	private int frameCounter;
	private boolean flipped;

	public TileRenderer(RenderConfig config,TileSurface surface,int[] colors) {
		super(config,surface,colors,new int[baseColors.length]);
		// Indices 256..1023 of both buffers get the same random bytes, and the first 256 stay
		// zero. savedAttributes keeps the bytes so a cold reset can restore attributes.
		for (int i=256; i<attributes.length; i++) savedAttributes[i]=attributes[i]=(int)(Math.random()*256);
		lutLow =new int[128];
		lutHigh=new int[128];
		lutMid =new int[128];
		colorCache=new int[2];
		flipped=config.flipped;
		setPalette(0,config.palettes[0]);
		setPalette(1,config.palettes[1]);
		// -1 matches no real mode, so the setMode(0x00) inside resetState is not skipped.
		mode=-1;
		resetState(true);
	}

	public final void setMode(int newMode) {
		if (newMode==mode) return;
		mode=newMode;
		baseAddress=2304+((mode&0xf)<<9);
		switch (mode&0xc0) {
			case 0x00:
				colorMask=0x00ff;
				colorCurrent=foreground;
				activeLut=lutLow;
				break;
			case 0x40:
				colorMask=0xffff;
				colorCurrent=colorHigh;
				activeLut=lutHigh;
				break;
			case 0x80:
				colorMask=0x0000;
				colorCurrent=background;
				activeLut=lutMid;
				break;
			case 0xc0:
				colorMask=0xff00;
				colorCurrent=foreground;
				activeLut=lutLow;
				break;
		}
		// The screen colour depends on colorCurrent, which the switch just changed.
		screenColor=computeColor();
		refresh();
	}

	public final void setEntry(int index,int value) {
		memory[index]=value;
		// While marked, each write to the name table also stamps fillValue into the attribute
		// buffer at the same index; the memory windows above it have no attributes.
		if (marked&&index<attributes.length) attributes[index]=fillValue;
	}

	public final void setValue(int value) {
		this.fillValue=value;
	}
	
	public final void setPaletteIndex(int index) {
		if (index==this.paletteIndex) return;
		// Caches the palette entry so computeColor and getColor need not index it.
		this.paletteColor=palette[paletteIndex=index];
		screenColor=computeColor();
	}

	public final void setMarked(boolean marked) {
		// Only a cold reset clears attributesUsed again. The attribute-coloured paths need it
		// together with inColor.
		if (!attributesUsed) {
			attributesUsed=true;
			screenColor=computeColor();
			// A cell whose attrRow is 0 keeps its cache key but changes colour.
			refresh();
		}
		this.marked=marked;
	}

	public final void resetState(boolean coldReset) {
		super.resetState(coldReset);
		if (coldReset) {
			// Rendering reads attributes 256..1023 (scanLine 191 gives nameAddress 992, plus 31),
			// so restoring that range covers every attribute that is read.
			System.arraycopy(savedAttributes,256,attributes,256,attributes.length-256);
			attributesUsed=false;
			marked=false;
			paletteColor=palette[paletteIndex=0];
		}
		// setMode returns early if the mode is already 0, so the colour is recomputed and a
		// refresh is done here anyway.
		setMode(0x00);
		screenColor=computeColor();
		refresh();
	}

	public final int advance(int elapsed) {
		// At most one scanline is handled per call, even if elapsed covers several lines. The
		// value returned is elapsed unchanged.
		if ((cycles+=elapsed)>=nextLineCycles) {
			if (scanLine>=192) {
				display.endFrame(frameImage);
				nextLineCycles=scanLine=charRow=0;
				// carry the overshoot into the next frame
				cycles-=803331;
				nameAddress=256;
				rowOffset=0;
				frameCounter=(frameCounter+1)&0x3f;
			} else {
				if (scanLine==0) {
					startFrame();
					display.beginFrame();
					cpu.interrupt(4);
				}

				renderTileRow();

				nextLineCycles=lineCycles[++scanLine];
				charRow=scanLine&7;
				// Each group of 8 scanlines moves 32 entries further along; scanLine 9 gives
				// 256+(8<<2)=288.
				nameAddress=256+((scanLine&0xf8)<<2);
				rowOffset+=32;
			}
		}
		return elapsed;
	}

	private void renderTileRow() {
		// When not flipped, every line goes through drawMasked. When flipped, the pattern branch
		// handles colorMask 0x0000 and 0x00ff, and 0xffff on even frames. The memory branch
		// handles 0xff00, and 0xffff on odd frames.
		if (!flipped) {
			if (colorMask==0xffff) {
				// alternate the two layers on odd and even frames
				if ((frameCounter&1)==1) {
					drawMasked(0x00ff,0xff00);
				} else {
					drawMasked(0xff00,0x00ff);
				}
			} else {
				drawMasked(0,colorMask);
			}
		} else if (colorMask!=0xff00&&(colorMask!=0xffff||(frameCounter&1)!=1)) {
			// pixels taken from the pattern table
			if (inColor&&attributesUsed) {
				final boolean firstHalf=frameCounter<32;
				final int bitPlane=charRow;
				int out=scanLine<<8;
				int attrByte;
				int attrRow;
				int pixelRow;
				for (int idx=0; idx<32; idx++) {
					attrByte=attributes[nameAddress+idx];
					// bit 7 in the first half of the 64-frame cycle, bit 3 in the second half, clears one colour nibble
					if (firstHalf) {
						// Example attrByte 0x95: in the first half bit 7 is set, giving 0x05, so
						// set bits use palette[5] and clear bits palette[0]. In the second half
						// bit 3 is clear, giving 0x15, so clear bits use palette[1].
						attrRow=(attrByte&0x80)==0x80 ? attrByte&0x07 : attrByte&0x77;
					} else {
						attrRow=(attrByte&0x08)==0x08 ? attrByte&0x70 : attrByte&0x77;
					}
					// The attribute sits above bit 16, so a colour change alone alters the cache
					// key and forces a redraw.
					pixelRow=(patterns[(memory[nameAddress+idx]<<3)+bitPlane]^invertMask)&colorMask|attrRow<<16;

					// The cache slot is scanLine×32+idx. An unchanged cell is neither painted nor
					// marked dirty.
					if (pixelRow!=lineCache[out>>>3]) {
						// Set bits take the low-nibble palette colour, clear bits the high-nibble
						// colour.
						int oa=palette[attrRow&0x07];
						int ob=palette[attrRow>>>4&0x07];

						pixels[out]  =(pixelRow&0x80)==0?ob:oa;
						pixels[out+1]=(pixelRow&0x40)==0?ob:oa;
						pixels[out+2]=(pixelRow&0x20)==0?ob:oa;
						pixels[out+3]=(pixelRow&0x10)==0?ob:oa;
						pixels[out+4]=(pixelRow&0x08)==0?ob:oa;
						pixels[out+5]=(pixelRow&0x04)==0?ob:oa;
						pixels[out+6]=(pixelRow&0x02)==0?ob:oa;
						pixels[out+7]=(pixelRow&0x01)==0?ob:oa;
						display.markDirty(idx<<3,scanLine);

						lineCache[out>>>3]=pixelRow;
					}
					out+=8;
				}
			} else {
				// Without attributes, set bits paint foreground and clear bits background.
				final int oa=foreground;
				final int ob=background;
				final int bitPlane=charRow;
				int out=scanLine<<8;
				int pixelRow;
				for (int idx=0; idx<32; idx++) {
					pixelRow=(patterns[(memory[nameAddress+idx]<<3)+bitPlane]^invertMask)&colorMask;

					if (pixelRow!=lineCache[out>>>3]) {
						pixels[out]  =(pixelRow&0x80)==0?ob:oa;
						pixels[out+1]=(pixelRow&0x40)==0?ob:oa;
						pixels[out+2]=(pixelRow&0x20)==0?ob:oa;
						pixels[out+3]=(pixelRow&0x10)==0?ob:oa;
						pixels[out+4]=(pixelRow&0x08)==0?ob:oa;
						pixels[out+5]=(pixelRow&0x04)==0?ob:oa;
						pixels[out+6]=(pixelRow&0x02)==0?ob:oa;
						pixels[out+7]=(pixelRow&0x01)==0?ob:oa;
						display.markDirty(idx<<3,scanLine);

						lineCache[out>>>3]=pixelRow;
					}
					out+=8;
				}
			}
		} else {
			// pixels taken straight from memory at the mode's base address
			if (inColor&&attributesUsed) {
				final boolean firstHalf=frameCounter<32;
				final int baseAddress=this.baseAddress+rowOffset;
				int out=scanLine<<8;
				int attrByte;
				int attrRow;
				int pixelRow;
				for (int idx=0; idx<32; idx++) {
					attrByte=attributes[nameAddress+idx];
					// bit 7 in the first half of the 64-frame cycle, bit 3 in the second half, clears one colour nibble
					if (firstHalf) {
						attrRow=(attrByte&0x80)==0x80 ? attrByte&0x07 : attrByte&0x77;
					} else {
						attrRow=(attrByte&0x08)==0x08 ? attrByte&0x70 : attrByte&0x77;
					}
					// Only bits 0..7 of the memory value decide pixels. Any higher bits only
					// change the cache key.
					pixelRow=memory[baseAddress+idx]|attrRow<<16;

					if (pixelRow!=lineCache[out>>>3]) {
						int oa=palette[attrRow&0x07];
						int ob=palette[attrRow>>>4&0x07];

						pixels[out]  =(pixelRow&0x80)==0?ob:oa;
						pixels[out+1]=(pixelRow&0x40)==0?ob:oa;
						pixels[out+2]=(pixelRow&0x20)==0?ob:oa;
						pixels[out+3]=(pixelRow&0x10)==0?ob:oa;
						pixels[out+4]=(pixelRow&0x08)==0?ob:oa;
						pixels[out+5]=(pixelRow&0x04)==0?ob:oa;
						pixels[out+6]=(pixelRow&0x02)==0?ob:oa;
						pixels[out+7]=(pixelRow&0x01)==0?ob:oa;
						display.markDirty(idx<<3,scanLine);

						lineCache[out>>>3]=pixelRow;
					}
					out+=8;
				}
			} else {
				final int oa=foreground;
				final int ob=background;
				final int baseAddress=this.baseAddress+rowOffset;
				int out=scanLine<<8;
				int pixelRow;
				for (int idx=0; idx<32; idx++) {
					pixelRow=memory[baseAddress+idx];

					if (pixelRow!=lineCache[out>>>3]) {
						pixels[out]  =(pixelRow&0x80)==0?ob:oa;
						pixels[out+1]=(pixelRow&0x40)==0?ob:oa;
						pixels[out+2]=(pixelRow&0x20)==0?ob:oa;
						pixels[out+3]=(pixelRow&0x10)==0?ob:oa;
						pixels[out+4]=(pixelRow&0x08)==0?ob:oa;
						pixels[out+5]=(pixelRow&0x04)==0?ob:oa;
						pixels[out+6]=(pixelRow&0x02)==0?ob:oa;
						pixels[out+7]=(pixelRow&0x01)==0?ob:oa;
						display.markDirty(idx<<3,scanLine);

						lineCache[out>>>3]=pixelRow;
					}
					out+=8;
				}
			}
		}
	}

	// keeps the cached bits selected by paperMask and takes the new pattern/memory bits selected by pensMask
	private void drawMasked(final int paperMask, final int pensMask) {
		// Mixed pixels use activeLut[attrRow] here, and colorCurrent in the branch below.
		if (inColor && attributesUsed) {
			final boolean firstHalf = frameCounter < 32;
            int out = scanLine << 8;
            int idx = out >>> 3;
            final int bitPlane = this.charRow;

			final int baseAddress = this.baseAddress + rowOffset;
			int pixelRow, screenByte, attrByte, attrRow;
			for(int row = 0; row < 32; row++, idx++, out+= 8) {
				attrByte = attributes[nameAddress + row];
				// bit 7 in the first half of the 64-frame cycle, bit 3 in the second half, clears one colour nibble
				if (firstHalf) {
					if ((attrByte & 0x80) == 0x80) {
						attrRow = attrByte & 0x07;
					} else {
						attrRow = attrByte & 0x77;
					}
				} else if ((attrByte & 0x08) == 0x08) {
					attrRow = attrByte & 0x70;
				} else {
					attrRow = attrByte & 0x77;
				}

				screenByte = (patterns[(memory[nameAddress+row]<<3)+bitPlane]^invertMask)|(memory[baseAddress+row]<<8);
				// With masks 0x00ff and 0xff00, the pattern byte cached last time is kept and the
				// memory byte is refreshed. Next frame the masks swap, so each byte is refreshed
				// every other frame.
				pixelRow =lineCache[idx]&paperMask|screenByte&pensMask|attrRow<<16;

				if (pixelRow != lineCache[idx]) {
					int oa = palette[attrRow & 0x07];
					int zz = activeLut[attrRow];
					int ob = palette[attrRow >>> 4 & 0x07];

					int m0, m1, m2, m3, m4, m5, m6, m7;
					// Pixel bit 7 is tested in both bytes: neither set gives ob, both set gives
					// oa, and exactly one set gives zz. For example, a pattern bit set with the
					// memory bit clear gives 0x0080, so zz.
					pixels[out]   = (m0=pixelRow & 0x8080) == 0 ? ob : m0 == 0x8080 ? oa : zz;
					pixels[out+1] = (m1=pixelRow & 0x4040) == 0 ? ob : m1 == 0x4040 ? oa : zz;
					pixels[out+2] = (m2=pixelRow & 0x2020) == 0 ? ob : m2 == 0x2020 ? oa : zz;
					pixels[out+3] = (m3=pixelRow & 0x1010) == 0 ? ob : m3 == 0x1010 ? oa : zz;
					pixels[out+4] = (m4=pixelRow & 0x0808) == 0 ? ob : m4 == 0x0808 ? oa : zz;
					pixels[out+5] = (m5=pixelRow & 0x0404) == 0 ? ob : m5 == 0x0404 ? oa : zz;
					pixels[out+6] = (m6=pixelRow & 0x0202) == 0 ? ob : m6 == 0x0202 ? oa : zz;
					pixels[out+7] = (m7=pixelRow & 0x0101) == 0 ? ob : m7 == 0x0101 ? oa : zz;

					display.markDirty(row << 3, scanLine);
					lineCache[idx]=pixelRow;
				}
			}
		} else {
			int out	= scanLine << 8;
			int idx = out >>> 3;
			final int oa = foreground;
			final int zz = colorCurrent;
			final int ob = background;
            final int bitPlane = this.charRow;

			final int baseAddress = this.baseAddress + rowOffset;
			int pixelRow, screenByte;
			for(int row = 0; row < 32; row++, idx++, out += 8) {
				screenByte = (patterns[((memory[nameAddress+row] << 3) + bitPlane)]^invertMask)|(memory[baseAddress+row] << 8);
				pixelRow = lineCache[idx] & paperMask | screenByte & pensMask;

				if (pixelRow != lineCache[idx]) {
					int m0, m1, m2, m3, m4, m5, m6, m7;
					pixels[out]= (m0=pixelRow&0x8080) == 0 ? ob : m0==0x8080 ? oa : zz;
					pixels[out+1]= (m1=pixelRow &0x4040) == 0 ? ob : m1==0x4040 ? oa : zz;
					pixels[out+2]= (m2=pixelRow&0x2020) == 0 ? ob : m2==0x2020 ? oa : zz;
					pixels[out+3]= (m3=pixelRow&0x1010) == 0 ? ob : m3==0x1010 ? oa : zz;
					pixels[out+4]= (m4=pixelRow &0x0808) == 0 ? ob : m4==0x0808 ? oa : zz;
					pixels[out+5]= (m5=pixelRow&0x0404) == 0 ? ob : m5==0x0404 ? oa : zz;
					pixels[out+6]= (m6=pixelRow&0x0202) == 0 ? ob : m6==0x0202 ? oa : zz;
					pixels[out+7]= (m7=pixelRow&0x0101) == 0 ? ob : m7==0x0101 ? oa : zz;

					display.markDirty(row << 3, scanLine);
					lineCache[idx]=pixelRow;
				}
			}
		}
	}

	protected final String getLabel(int index) {
		// Shifted by one, so index -1 reads labels[0].
		return labels[index+1];
	}

	protected final void initTable(int index,int[] col0) {
		int[] ilt2=TileRenderer.curveTableShifted2[2];
		int[] ilt1=TileRenderer.curveTableShifted[2];
		int[] ilt0=TileRenderer.curveTable[2];
		{
			int temp=col0[7];
			// Halves each channel of entry 7 and passes it through curve row 2; a channel of 0xFF
			// becomes 127, then 190.
			colorCache[index]=0xff000000 | ilt2[(temp& 0xff0000)>>>17] | ilt1[(temp&0x00ff00)>>>9] | ilt0[(temp&0x0000ff)>>>1];
		}
		// Index 0 only fills colorCache. The lookup tables are built from a nonzero index and read
		// col0[0..7].
		if (index==0)
			return;

		int x0=col0[0];
		for (int x1=0; x1<8; x1++) {
			int x=col0[x1];
			int xr=x&0xff0000;
			int xg=x&0x00ff00;
			int xb=x&0x0000ff;
			for (int y1=0; y1<8; y1++) {
				int y=col0[y1];
				// The low nibble holds x1 and the high nibble y1; y1=3 and x1=5 give 0x35, which
				// matches attrRow's layout.
				int yx=(y1<<4)|x1;
				lutLow[yx]=x;
				// lutHigh averages the two colours per channel and applies curve row 2. Red 0xFF
				// with red 0x00 sums to 0xFF0000, and >>>17 gives 127, then 190.
				lutMid[yx]=x0;
				// blend of both colours where they differ
				lutHigh[yx]=(y==x) ? y:(0xff000000 | ilt2[xr+(y&0xff0000)>>>17] | ilt1[xg+(y&0x00ff00)>>>9] | ilt0[xb+(y&0x0000ff)>>>1]);
			}
		}
	}

	final void updateTransparency(int index) {
		super.updateTransparency(index);
		colorHigh=colorCache[index];
		// Only index 1 enables the attribute-coloured paths, and only with attributesUsed.
		inColor=index==1;
		paletteColor=palette[paletteIndex];
		// Repeats setMode's choice of colorCurrent and activeLut so they pick up the new
		// colorHigh.
		switch (this.colorMask) {
			case 0x00ff:
			case 0xff00:
				colorCurrent=foreground;
				activeLut=lutLow;
				break;
			case 0x0000:
				colorCurrent=background;
				activeLut=lutMid;
				break;
			case 0xffff:
				colorCurrent=colorHigh;
				activeLut=lutHigh;
				break;
		}
	}

	public final int getColor(boolean front) {
		// For the front, gives the palette colour when inColor and attributesUsed, otherwise
		// colorCurrent, or background while the display is off. Otherwise gives the border colour.
		return front ? !inColor || !attributesUsed ?
				displayEnabled ? this.colorCurrent :	background :				paletteColor :				borderColor;
	}

	final int computeColor() {
		// Same choice as the front side of getColor, used to refresh screenColor after mode,
		// palette or marking changes.
		return this.inColor&&attributesUsed ? paletteColor : displayEnabled ? colorCurrent : background;
	}

	public final boolean toggleFlipped() {
		// Returns the new value. It takes effect from the next renderTileRow.
		return flipped=!flipped;
	}
}
