package hal8999.j68.render.tile;

import hal8999.j68.Cpu;
import hal8999.j68.RenderConfig;
import hal8999.j68.render.TileSurface;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

public abstract class TileBase {

	// In colour-set order, for a caller that has no colour table of its own.
	public static final int[] baseColors={0xff000000,0xff0000ff,0xffff0000,0xffff00ff,0xff00ff00,0xff00ffff,0xffffff00,0xffffffff};

	protected final String[] labels={"none","mono","colour"};

	protected final TileSurface display;
	protected final Cpu cpu;
	protected final int[] colors;
	protected final int[] palette;

	// Name table at 256..1023; the memory windows reach 2304+15*512+191*32+31.
	protected final int[] memory=new int[16384];
	// 256 codes of 8 rows
	protected final int[] patterns=new int[2048];
	// the last drawn row of each 8-pixel cell
	protected final int[] lineCache=new int[192*32];
	protected final BufferedImage frameImage=new BufferedImage(256,192,BufferedImage.TYPE_INT_RGB);
	// The image's own buffer, so the surface gets the drawn frame without a copy.
	protected final int[] pixels=((DataBufferInt)frameImage.getRaster().getDataBuffer()).getData();
	// The cycle at which each line starts; after line 191 the rest of the frame is vertical blank.
	protected final int[] lineCycles=new int[193];

	protected int nameAddress=256;
	protected int cycles;
	protected int nextLineCycles;
	protected int scanLine;
	protected int charRow;
	protected int foreground;
	protected int background;
	protected int borderColor;
	protected int screenColor;
	protected boolean displayEnabled;
	protected int invertMask;
	// the colour set in force, -1 before any
	private int colorSet=-1;
	private boolean refreshPending;

	// Calls no abstract hook: the subclass's fields are not set yet.
	protected TileBase(RenderConfig config,TileSurface display,int[] colors,int[] palette) {
		this.display=display;
		this.cpu=config.cpu;
		this.colors=colors;
		this.palette=palette;
		// 803331 cycles a frame of 262 lines
		for (int i=0; i<lineCycles.length; i++) lineCycles[i]=i*803331/262;
	}

	public void setPalette(int index,int[] colors) {
		System.arraycopy(colors,0,palette,0,palette.length);
		initTable(index,colors);
		updateTransparency(index);
	}

	void updateTransparency(int index) {
		colorSet=index;
		background=palette[0];
		foreground=palette[7];
		refresh();
	}

	public void resetState(boolean coldReset) {
		if (coldReset) {
			Arrays.fill(memory,0);
			displayEnabled=true;
			borderColor=colors[0];
			invertMask=0;
		}
		refresh();
	}

	protected final void refresh() {
		refreshPending=true;
	}

	protected final void startFrame() {
		if (refreshPending) {
			refreshPending=false;
			// No row takes MIN_VALUE, and it masks to 0, so drawMasked's kept layer reads empty.
			Arrays.fill(lineCache,Integer.MIN_VALUE);
		}
	}

	protected abstract String getLabel(int index);

	protected abstract void initTable(int index,int[] colors);

	abstract int computeColor();

	public String toString() {
		return getLabel(colorSet);
	}

	public final void setPattern(int index,int value) {
		patterns[index]=value;
	}

	public final void setDisplayEnabled(boolean enabled) {
		displayEnabled=enabled;
		screenColor=computeColor();
	}

	public final void setBorderColor(int index) {
		borderColor=colors[index];
	}

	public final void setInverted(boolean inverted) {
		invertMask=inverted?0xff:0;
	}
}
