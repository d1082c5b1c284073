import javax.microedition.lcdui.Image;

public final class ImageLoader {
	/** The image stored as resource id. */
	public static Image load(int id) {
		byte[] png = Localization.loadBytes(id);
		return Image.createImage(png, 0, png.length);
	}

	/** The image at a path of the application's resources. */
	public static Image load(String path) {
		try {
			return Image.createImage(path);
		} catch (java.io.IOException e) {
			// A missing or unreadable image gives null instead of an exception.
			return null;
		}
	}
}
