package hal8999.j68.render;

import java.awt.image.BufferedImage;

/** The caller's screen. */
public interface TileSurface {
	void beginFrame();

	// the 8-pixel cell at x,y was redrawn
	void markDirty(int x,int y);

	void endFrame(BufferedImage frame);
}
