import javax.microedition.lcdui.Graphics;

/**
 * Game font drawn with the platform font. The low half of its id names the font's metrics resource,
 * whose first byte is the platform font size. Control characters: 2 is a one pixel filler, while 3,
 * 11 and 12 (blink, centre, right align, read by TextView) take no room and are not drawn.
 */
public final class Font {
	private static final int COLOR = 0x000000;
	private final javax.microedition.lcdui.Font font;

	public Font(long id) {
		byte[] metrics = Localization.loadBytes((int)id);
		font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL,
				javax.microedition.lcdui.Font.STYLE_BOLD, metrics[0]);
	}

	public int getHeight() {
		return font.getHeight();
	}

	public int getCharWidth(char c) {
		if(c == '\u0002') {
			return 1;
		}
		return c < ' ' ? 0 : font.charWidth(c);
	}

	public int stringWidth(String text) {
		return stringWidth(text.toCharArray(), 0, text.length());
	}

	public int stringWidth(char[] chars, int offset, int length) {
		int width = 0;
		for(int i = offset; i < offset + length; ++i) {
			width += getCharWidth(chars[i]);
		}
		return width;
	}

	/**
	 * Breaks the text into lines no wider than width, at spaces where it can and at '\n' always.
	 * Returns the characters, then per line its start, its length and its width.
	 */
	public char[][] wrap(String text, int width) {
		char[] chars = text.toCharArray();
		StringBuffer starts = new StringBuffer();
		StringBuffer lengths = new StringBuffer();
		StringBuffer widths = new StringBuffer();
		int start = 0;
		while(start < chars.length) {
			int end = start;
			int lineWidth = 0;
			int lastSpace = -1;
			while(end < chars.length && chars[end] != '\n') {
				int charWidth = getCharWidth(chars[end]);
				if(lineWidth + charWidth > width && end > start) {
					break;
				}
				if(chars[end] == ' ') {
					lastSpace = end;
				}
				lineWidth += charWidth;
				++end;
			}
			int next = end;
			if(end < chars.length && (chars[end] == '\n' || chars[end] == ' ')) {
				next = end + 1;
			} else if(end < chars.length && lastSpace > start) {
				// the line is full: break at its last space, which is dropped
				end = lastSpace;
				next = lastSpace + 1;
			}
			starts.append((char)start);
			lengths.append((char)(end - start));
			widths.append((char)stringWidth(chars, start, end - start));
			start = next;
		}
		return new char[][] { chars, starts.toString().toCharArray(), lengths.toString().toCharArray(),
				widths.toString().toCharArray() };
	}

	/** Draws the characters centred on x. */
	public void drawChars(Graphics g, char[] chars, int x, int y) {
		drawText(g, chars, 0, chars.length, x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), 17);
	}

	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		char[] chars = text.toCharArray();
		drawText(g, chars, 0, chars.length, x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), anchor);
	}

	/** Draws length characters from offset, anchored at x, y, clipped to the given rectangle. */
	public void drawText(Graphics g, char[] chars, int offset, int length, int x, int y, int clipX, int clipY,
			int clipWidth, int clipHeight, int anchor) {
		int width = stringWidth(chars, offset, length);
		if((anchor & Graphics.HCENTER) != 0) {
			x -= width >> 1;
		} else if((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		}
		int oldX = g.getClipX();
		int oldY = g.getClipY();
		int oldWidth = g.getClipWidth();
		int oldHeight = g.getClipHeight();
		g.clipRect(clipX, clipY, clipWidth, clipHeight);
		g.setFont(font);
		g.setColor(COLOR);
		int run = offset;
		for(int i = offset; i <= offset + length; ++i) {
			if(i == offset + length || chars[i] < ' ') {
				// draws the run of plain characters before a control character or the end
				g.drawChars(chars, run, i - run, x, y, Graphics.TOP | Graphics.LEFT);
				x += stringWidth(chars, run, i - run);
				if(i < offset + length) {
					x += getCharWidth(chars[i]);
				}
				run = i + 1;
			}
		}
		g.setClip(oldX, oldY, oldWidth, oldHeight);
	}
}
