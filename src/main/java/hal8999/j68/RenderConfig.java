package hal8999.j68;

import hal8999.j68.render.tile.TileBase;

public class RenderConfig {
	// the drawing path TileRenderer starts with
	public boolean flipped;
	// set 0 mono, black to white in eight even steps; set 1 colour
	public int[][] palettes={
		{0xff000000,0xff242424,0xff484848,0xff6d6d6d,0xff919191,0xffb6b6b6,0xffdadada,0xffffffff},
		TileBase.baseColors.clone()
	};
	// takes the frame interrupt; the caller hands it in
	public Cpu cpu;
}
