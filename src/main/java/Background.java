import javax.microedition.lcdui.Graphics;

/** Whole-screen fills: black, a colour, or the backdrop of a scene (0 for the menus, 1 + level). */
public final class Background {
	public static void clear(Graphics g) {
		fill(g, 0);
	}

	public static void fill(Graphics g, int color) {
		g.setClip(0, 0, GameApp.bufferWidth, GameApp.bufferHeight);
		g.setColor(color);
		g.fillRect(0, 0, GameApp.bufferWidth, GameApp.bufferHeight);
	}

	/** Placeholder backdrop: black for the menus, for a level a sky whose shade follows it over a dark band. */
	public static void draw(Graphics g, int scene) {
		// Each scene takes 0x20000 off the sky colour, so scene 1 is 0x3040A0.
		fill(g, scene == 0 ? 0 : 0x3060A0 - (scene << 17));
		if(scene > 0) {
			g.setColor(0x203020);
			// The band covers the lower third of the buffer.
			g.fillRect(0, GameApp.bufferHeight * 2 / 3, GameApp.bufferWidth, GameApp.bufferHeight / 3);
		}
	}
}
