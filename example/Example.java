import hal8999.j68.RenderConfig;
import hal8999.j68.render.TileSurface;
import hal8999.j68.render.tile.TileBase;
import hal8999.j68.render.tile.TileRenderer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import javax.imageio.ImageIO;

// Plays the emulator that drives the renderer: java -cp target/classes example/Example.java frame.png
public class Example {
	static int interrupts,cells,frames;

	public static void main(String[] args) {
		RenderConfig config=new RenderConfig();
		config.cpu=level -> interrupts++;
		TileSurface surface=new TileSurface() {
			public void beginFrame() {}
			public void markDirty(int x,int y) { cells++; }
			public void endFrame(BufferedImage frame) {
				frames++;
				try {
					ImageIO.write(frame,"png",new File(args[0]));
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		};
		TileRenderer renderer=new TileRenderer(config,surface,TileBase.baseColors);
		// codes 1..3: a box, a checkerboard and an arrow, 8 rows each
		int[] glyphs={
			0xff,0x81,0x81,0x81,0x81,0x81,0x81,0xff,
			0xaa,0x55,0xaa,0x55,0xaa,0x55,0xaa,0x55,
			0x18,0x3c,0x7e,0xff,0x18,0x18,0x18,0x18};
		for (int i=0; i<glyphs.length; i++) renderer.setPattern(8+i,glyphs[i]);
		// Text in the upper 12 rows of the name table, each cell stamped with its attribute:
		// set bits in the low nibble's colour, clear bits in the high nibble's.
		renderer.setMarked(true);
		for (int i=0; i<768; i++) {
			renderer.setValue(i<384 ? (i>>5)%7+1 : i<640 ? 0x07 : 0x14);
			renderer.setEntry(256+i,i<384 ? 1+i%3 : 0);
		}
		renderer.setMarked(false);
		// Mode 0x40 shows the text and the bitmap at 2304 together: stripes in the lower half.
		renderer.setMode(0x40);
		for (int line=96; line<192; line++) {
			for (int x=0; x<32; x++) renderer.setEntry(2304+line*32+x,(line&4)==0 ? 0xf0 : 0x0f);
		}
		while (frames<2) renderer.advance(803331/262);
		System.out.println("frames "+frames+", interrupts "+interrupts+", cells reported "+cells);
	}
}
