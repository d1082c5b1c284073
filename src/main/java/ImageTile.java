import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image, or a rectangular region of one. As an entry of the sprite tile cache it starts empty:
 * attach gives it its image as data, and bit 24 + variant of usage marks each variant using it.
 */
public final class ImageTile {
	public int usage;
	public Object data;
	private Image image;
	private int x;
	private int y;
	private int width;
	private int height;

	public ImageTile() {
	}

	public ImageTile(Image image) {
		this(image, 0, 0, image.getWidth(), image.getHeight());
	}

	public ImageTile(ImageTile source, int x, int y, int width, int height) {
		// The offsets are relative to the source's region. Width and height are taken as given.
		this(source.image, source.x + x, source.y + y, width, height);
	}

	public ImageTile(byte[] png) {
		this(Image.createImage(png, 0, png.length));
	}

	public ImageTile(String path) {
		this(ImageLoader.load(path));
	}

	private ImageTile(Image image, int x, int y, int width, int height) {
		this.image = image;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/** Marks the tile as used by a variant; a non-null data becomes the tile's image. */
	public void attach(Object data, int variant) {
		if(data != null) {
			this.data = data;
			image = (Image)data;
			// An attached image replaces any region with the whole image.
			x = y = 0;
			width = image.getWidth();
			height = image.getHeight();
		}
		// The addition binds before the shift, so variant 2 sets 1 << 26. Bits are only ever added
		// here.
		usage |= 1 << variant + 24;
	}

	public boolean isUsed() {
		return usage != 0;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void draw(Graphics g, int x, int y) {
		draw(g, x, y, Graphics.TOP | Graphics.LEFT, 0);
	}

	/** Draws with an anchor and a Sprite transform (1 flips vertically, 2 mirrors, 4 swaps axes). */
	public void draw(Graphics g, int x, int y, int anchor, int transform) {
		if(image != null) {
			// Nothing is drawn until the tile has an image.
			g.drawRegion(image, this.x, this.y, width, height, transform, x, y, anchor);
		}
	}
}
