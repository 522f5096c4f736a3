package hal8999.j68.render.tile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import hal8999.j68.Cpu;
import hal8999.j68.RenderConfig;
import hal8999.j68.render.TileSurface;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

// Plays the emulator: the test is the renderer's surface and CPU.
public class TileRendererTest implements TileSurface,Cpu {
	static final int BLACK=0xff000000,BLUE=0xff0000ff,RED=0xffff0000,GREEN=0xff00ff00,WHITE=0xffffffff;
	// white and black, or green and blue, halved and curved
	static final int BLEND=0xffbebebe,GREEN_BLUE=0xff00bebe;
	static final int[] COLORS={0xff0a0a0a,0xff1a1a1a,0xff2a2a2a,0xff3a3a3a};

	final List<Integer> interrupts=new ArrayList<>();
	final List<Long> interruptCycles=new ArrayList<>();
	// y*256+x of each reported cell in the current frame
	final List<Integer> cells=new ArrayList<>();
	int begun,ended;
	long cycles;
	BufferedImage frame;
	final TileRenderer renderer;

	public TileRendererTest() {
		RenderConfig config=new RenderConfig();
		config.cpu=this;
		renderer=new TileRenderer(config,this,COLORS);
	}

	public void interrupt(int level) {
		interrupts.add(level);
		interruptCycles.add(cycles);
	}

	public void beginFrame() {
		begun++;
		cells.clear();
	}

	public void markDirty(int x,int y) {
		cells.add(y*256+x);
	}

	public void endFrame(BufferedImage frame) {
		this.frame=frame;
		ended++;
	}

	void step(int elapsed) {
		cycles+=elapsed;
		renderer.advance(elapsed);
	}

	// a frame is 268 steps at most
	void frame() {
		int n=ended;
		for (int i=0; i<268&&ended==n; i++) step(3000);
		assertEquals(n+1,ended);
	}

	int pixel(int x,int y) {
		return frame.getRGB(x,y);
	}

	// stamps attribute value on the name entry at 256+cell, with code 0
	void stamp(int cell,int value) {
		renderer.setValue(value);
		renderer.setMarked(true);
		renderer.setEntry(256+cell,0);
		renderer.setMarked(false);
	}

	@Test
	public void startsColdResetInModeZero() {
		assertEquals("colour",renderer.toString());
		assertEquals(COLORS[0],renderer.getColor(false));
		assertEquals(WHITE,renderer.getColor(true));
		// mode 0x00 shows the patterns, not the memory window
		renderer.setPattern(0,0xff);
		renderer.setEntry(2304+32,0xff);
		frame();
		assertEquals(WHITE,pixel(0,0));
		assertEquals(BLACK,pixel(0,1));
	}

	@Test
	public void advanceDrawsEachLineOfAFrame() {
		frame();
		assertEquals(List.of(4),interrupts);
		assertEquals(1,begun);
		assertEquals(192*32,cells.size());
		assertEquals(191*256+248,(int)cells.get(cells.size()-1));
		frame();
		assertEquals(List.of(4,4),interrupts);
		assertEquals(2,begun);
	}

	@Test
	public void carriesTheOvershootIntoTheNextFrame() {
		// frame k starts at the first 3000-cycle step at or past k*803331
		while (cycles<2412000) step(3000);
		assertEquals(List.of(3000L,804000L,1608000L,2412000L),interruptCycles);
	}

	@Test
	public void showsTextThroughPatterns() {
		for (int r=0; r<8; r++) renderer.setPattern(8+r,0x80>>r);
		// row 2, column 3
		renderer.setEntry(256+2*32+3,1);
		frame();
		assertEquals(WHITE,pixel(29,21));
		assertEquals(BLACK,pixel(28,21));
		renderer.setInverted(true);
		frame();
		assertEquals(BLACK,pixel(29,21));
		assertEquals(WHITE,pixel(28,21));
	}

	@Test
	public void showsGraphicsFromTheModesMemoryWindow() {
		renderer.setMode(0xc0);
		renderer.setEntry(2304+5*32+2,0x81);
		frame();
		assertEquals(WHITE,pixel(16,5));
		assertEquals(BLACK,pixel(17,5));
		assertEquals(WHITE,pixel(23,5));
		// each low-nibble step moves the window by 512
		renderer.setMode(0xc3);
		renderer.setEntry(3840+5*32+2,0x01);
		frame();
		assertEquals(BLACK,pixel(16,5));
		assertEquals(WHITE,pixel(23,5));
	}

	@Test
	public void showsBothLayers() {
		renderer.setPattern(0,0xf0);
		renderer.setEntry(2304,0xcc);
		renderer.setMode(0x40);
		// flipped off: each frame renews one layer, and the two are blended
		frame();
		frame();
		assertEquals(WHITE,pixel(0,0));
		assertEquals(BLEND,pixel(2,0));
		assertEquals(BLEND,pixel(4,0));
		assertEquals(BLACK,pixel(6,0));
		// flipped on: the patterns on even frames, the memory on odd ones
		renderer.toggleFlipped();
		frame();
		assertEquals(WHITE,pixel(2,0));
		assertEquals(BLACK,pixel(4,0));
		frame();
		assertEquals(BLACK,pixel(2,0));
		assertEquals(WHITE,pixel(4,0));
	}

	@Test
	public void blendsTheAttributeColoursWhereOneLayerIsSet() {
		renderer.setPattern(0,0xf0);
		renderer.setEntry(2304,0xcc);
		// set bits green, clear bits blue
		stamp(0,0x14);
		renderer.setMode(0x40);
		frame();
		frame();
		assertEquals(GREEN,pixel(0,0));
		assertEquals(GREEN_BLUE,pixel(2,0));
		assertEquals(GREEN_BLUE,pixel(4,0));
		assertEquals(BLUE,pixel(6,0));
	}

	@Test
	public void showsNeitherLayer() {
		renderer.setPattern(0,0xff);
		renderer.setEntry(2304,0xff);
		frame();
		assertEquals(WHITE,pixel(0,0));
		renderer.setMode(0x80);
		frame();
		assertEquals(BLACK,pixel(0,0));
	}

	@Test
	public void stampsColourAttributesWhileMarked() {
		renderer.setPattern(0,0xf0);
		frame();
		// set bits blue, clear bits red; 0x00 gives palette[0] to both
		stamp(0,0x21);
		stamp(1,0x00);
		// no longer marked: no stamp
		renderer.setValue(0x43);
		renderer.setEntry(256,0);
		// a bitmap write while marked has no attribute to stamp
		renderer.setMarked(true);
		renderer.setEntry(2304,0xff);
		renderer.setMarked(false);
		frame();
		assertEquals(BLUE,pixel(0,0));
		assertEquals(RED,pixel(4,0));
		assertEquals(BLACK,pixel(8,0));
	}

	@Test
	public void blinkSwitchesFromBit7ToBit3After32Frames() {
		renderer.setPattern(0,0xf0);
		stamp(0,0xa9);
		for (int i=0; i<32; i++) frame();
		// bit 7 clears the high nibble's colour
		assertEquals(BLUE,pixel(0,0));
		assertEquals(BLACK,pixel(4,0));
		frame();
		// bit 3 clears the low nibble's colour
		assertEquals(BLACK,pixel(0,0));
		assertEquals(RED,pixel(4,0));
	}

	@Test
	public void reportsOnlyChangedCells() {
		frame();
		frame();
		assertEquals(List.of(),cells);
		// row 1, column 8: only its first line differs
		renderer.setPattern(8,0xff);
		renderer.setEntry(256+40,1);
		frame();
		assertEquals(List.of(8*256+64),cells);
		// the same mode again changes nothing, a new one redraws all
		renderer.setMode(0x00);
		frame();
		assertEquals(List.of(),cells);
		renderer.setMode(0xc0);
		frame();
		assertEquals(192*32,cells.size());
	}

	@Test
	public void screenAndBorderColours() {
		renderer.setDisplayEnabled(false);
		assertEquals(BLACK,renderer.getColor(true));
		renderer.setDisplayEnabled(true);
		renderer.setMode(0x40);
		assertEquals(BLEND,renderer.getColor(true));
		// attribute mode takes the palette colour
		renderer.setMarked(true);
		renderer.setPaletteIndex(2);
		assertEquals(RED,renderer.getColor(true));
		renderer.setBorderColor(3);
		assertEquals(COLORS[3],renderer.getColor(false));
	}

	@Test
	public void warmAndColdReset() {
		renderer.setPattern(0,0xf0);
		// attribute mode on, with the power-on attribute bytes
		renderer.setMarked(false);
		frame();
		int[] powerOn=frame.getRGB(0,0,8,1,null,0,8);
		stamp(0,0x21);
		renderer.setMode(0xc0);
		// warm: mode 0x00 again, the attributes stay
		renderer.resetState(false);
		frame();
		assertEquals(BLUE,pixel(0,0));
		assertEquals(RED,pixel(4,0));
		// cold: attribute mode ends, and the power-on bytes are back once it is on again
		renderer.resetState(true);
		frame();
		assertEquals(WHITE,pixel(0,0));
		assertEquals(BLACK,pixel(4,0));
		renderer.setMarked(false);
		frame();
		assertArrayEquals(powerOn,frame.getRGB(0,0,8,1,null,0,8));
	}

	@Test
	public void changesTheColourSetInForce() {
		renderer.setPattern(0,0xf0);
		frame();
		renderer.setPalette(0,new int[]{0xff111111,0,0,0,0,0,0,0xff777777});
		assertEquals("mono",renderer.toString());
		frame();
		assertEquals(0xff777777,pixel(0,0));
		assertEquals(0xff111111,pixel(4,0));
		// set 0 keeps the attribute colours off, set 1 brings them
		stamp(0,0x21);
		frame();
		assertEquals(0xff777777,pixel(0,0));
		renderer.setPalette(1,new RenderConfig().palettes[1]);
		assertEquals("colour",renderer.toString());
		frame();
		assertEquals(BLUE,pixel(0,0));
	}
}
