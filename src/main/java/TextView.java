import javax.microedition.lcdui.Graphics;

public final class TextView {
	public static Font listener;
	private static ImageTile image;
	private static Object[] items;
	public static int[] itemIndices;
	private static int[] itemNumbers;
	private static int timeout;
	public static int mode;
	public static int progress;
	private static char[] titleChars;
	private static char[] subtitleChars;
	private static int left;
	private static int top;
	private static int width;
	private static int height;
	private static int flags;
	public static boolean ready;
	private static int[] layoutResult = new int[2];
	public static int selectedIndex;
	private static char[][] wrappedLines;
	private static int visibleLines;
	private static int totalHeight;
	private static int scrollOffset;
	private static boolean dragging;
	private static int dragStartY;
	private static int holdTimer;
	public static boolean enabled = true;
	private static boolean layoutPending = true;
	private static final int[] cheatKeys = { 524288, 131072, 8192, 2048, 2048, 8192, 131072, 524288 };
	private static int cheatIndex = 0;
	private static ImageTile cursorImage;
	public static ImageTile titleImage;
	private static boolean cursorVisible;
	private static int hScroll;
	private static int titleScroll;
	private static int currentLine;
	private static int tickCount;

	public static void setMode(int m) {
		ready = false;
		mode = m;
		
		if (layoutPending) {
			left = 0;
			top = 0;
			width = GameApp.bufferWidth;
			height = GameApp.bufferHeight;
			flags = 0;
		} else {
			layoutPending = true;
		}

		image = null;
		items = null;
		wrappedLines = null;
		progress = 0;
		setTitles(null, null);
	}

	public static void showList(String[] labels, int flagMask, String title, String subtitle) {
		setMode(1);
		int limit = Math.min(labels.length, 32);
		int matchCount = 0;

		int mask;
		int index;
		for(index = 0; index < limit; ++index) {
			mask = Bits.masks[index];
			if((flagMask & mask) == mask) {
				++matchCount;
			}
		}

		Object[] filtered = new Object[matchCount];
		int[] indices = new int[matchCount];
		int pos = 0;

		for(index = 0; index < limit; ++index) {
			mask = Bits.masks[index];
			if((flagMask & mask) == mask) {
				filtered[pos] = labels[index];
				indices[pos++] = index;
			}
		}

		items = filtered;
		itemIndices = indices;
		selectedIndex = 0;
		setTitles(title, subtitle);
		relayout();
	}

	private static void setTitles(String title, String subtitle) {
		titleChars = null;
		subtitleChars = null;
		if(title != null) {
			titleChars = title.toCharArray();
		}

		if(subtitle != null) {
			subtitleChars = subtitle.toCharArray();
		}

	}

	public static void showMessage(String message, String title, String subtitle) {
		setMode(2);
		items = new String[] { message };
		setTitles(title, subtitle);
		relayout();
	}

	public static void showText(String text) {
		setMode(3);
		timeout = 0;
		setTitles(text, null);
		relayout();
	}

	public static void showImage(ImageTile img) {
		setMode(4);
		image = img;
		timeout = 3000;
		relayout();
	}

	public static void showItems(String[] labels, int[] values) {
		setMode(5);
		items = labels;
		itemNumbers = values;
		setTitles(null, null);
		relayout();
	}

	private static void relayout() {
		String text = null;
		switch(mode) {
			case 1:
				StringBuffer buffer = new StringBuffer(200);

				for(int i = 0; i < items.length; ++i) {
					buffer.append('\u000b').append(items[i]).append('\n');
				}

				text = buffer.toString();
				break;
			case 2:
				text = (String)items[0];
				break;
			case 3:
				layoutBounds(width, height);
				break;
			case 4:
				layoutBounds(image.getWidth(), image.getHeight());
				break;
			case 5:
				text = buildListText();
				break;
			default:
				break;
		}

		if(text != null) {
			layoutText(text);
		}

		ready = true;
	}

	private static String buildListText() {
		int spaceWidth = listener.getCharWidth(' ');
		StringBuffer buffer = new StringBuffer(200);
		
		String[] numbers = new String[itemNumbers.length];
		int numberWidth = 0;

		int i;
		for(i = 0; i < itemNumbers.length; ++i) {
			numbers[i] = String.valueOf(i + 1);
			numberWidth = Math.max(numberWidth, listener.stringWidth(numbers[i]));
		}

		int prefixWidth = numberWidth + listener.stringWidth(". ");

		// pads with spaces and narrow filler glyphs (code 2) so the values line up on the right
		for(int row = 0; row < itemNumbers.length; ++row) {
			String value = String.valueOf(itemNumbers[row]);
			int gap = availableWidth() - 1 - prefixWidth - listener.stringWidth((String)items[row]) - listener.stringWidth(value);
			int pad = numberWidth - listener.stringWidth(numbers[row]);
			
			for(--pad; pad >= 0; --pad) {
				buffer.append('\u0002');
			}

			buffer.append(numbers[row]).append(". ").append(items[row]);
			int spaces = gap / spaceWidth;
			int rest = gap - spaces * spaceWidth;
			
			for(--spaces; spaces >= 0; --spaces) {
				buffer.append(' ');
			}

			
			for(--rest; rest >= 0; --rest) {
				buffer.append('\u0002');
			}

			buffer.append(value).append('\n');
		}

		return buffer.toString();
	}

	private static void layoutText(String text) {
		if(text != null) {
			int lineCount;
			visibleLines = Math.min((lineCount =
					(wrappedLines = listener.wrap(
							text, mode == 1 ? Integer.MAX_VALUE : availableWidth())
					)[1].length
			), (height - 8) / listener.getHeight());
			
			totalHeight = lineCount * listener.getHeight();
			scrollOffset = 0;
			int contentWidth = 0;
			
			if((flags & 64) != 0) {
				for(int i = 0; i < wrappedLines[3].length; ++i) {
					contentWidth = Math.max(wrappedLines[3][i], contentWidth);
				}
			} else {
				contentWidth = width;
			}

			layoutBounds(contentWidth + 8 + 4, visibleLines * listener.getHeight() + 8);
		}

	}

	public static void selectItem(int index) {
		if(mode == 1) {
			selectedIndex = (index + items.length) % items.length;
			hScroll = 0;
			if(totalHeight > height - 8) {
				int lineHeight = listener.getHeight();
				int remainder = scrollOffset % lineHeight;
				int firstVisible;
				int lastVisible = (firstVisible = scrollOffset / lineHeight + (remainder > 0 ? 1 : 0)) +
						(visibleLines - ((lineHeight - remainder) % lineHeight > (height - 8) % lineHeight ? 2 : 1));
				
				if(selectedIndex < firstVisible) {
					scrollOffset = selectedIndex * lineHeight;
				} else if(selectedIndex > lastVisible) {
					scrollOffset = (selectedIndex + 1) * lineHeight - (height - 8);
				}
			}

		}
	}

	public static final void showBuildInfo() {
		if(GameApp.cheatsEnabled && (KeyConfig.debugMode || Device.debugBuild)) {
			String fontTest;
			if((fontTest = Localization.getString(570360212)) == null) {
				showMessage("codeString null", "Font Test", "");
				return;
			}

			setBounds(GameApp.halfBufferWidth, GameApp.halfBufferHeight / 2, 0, 0, 404);
			showMessage(fontTest + "\n$Name: N99NINJAS_20090713-2241_J $", "Font Test", "");
		}
	}

	public static void update(int delta) {
		if(!ready) {
			return;
		}

		switch(Game.state) {
			case 26:
				if(!GameApp.featureFlags[2] && KeyConfig.keyState != 0) {
					if(KeyConfig.isDown(cheatKeys[cheatIndex])) {
						if(++cheatIndex >= cheatKeys.length) {
							cheatIndex = 0;
							ProgressData.allLevelsOpen = !ProgressData.allLevelsOpen;
						}
					} else {
						cheatIndex = KeyConfig.isDown(cheatKeys[0]) ? 1 : 0;
					}
				}
				break;
			default:
				cheatIndex = 0;
				break;
		}

		tickCount += delta;
		boolean skip = KeyConfig.isDown(16) || Device.released;

		boolean scrollUp = KeyConfig.isDown(256);
		boolean scrollDown = KeyConfig.isDown(128);
		boolean held = KeyConfig.wasPressed(384);
		// repeat the scroll step while a direction key stays held
		if(held) {
			if(scrollUp || scrollDown) {
				holdTimer = 500;
			} else if((holdTimer -= delta) <= 0) {
				if(KeyConfig.wasPressed(256)) {
					scrollUp = true;
				} else if(KeyConfig.wasPressed(128)) {
					scrollDown = true;
				}

				holdTimer = 150;
			}
		}

		int viewX = left;
		int viewWidth = width;
		int viewY = top;
		int viewHeight = height;
		switch(mode) {
			case 1:
				if(scrollUp && GameCanvas.navReady) {
					selectItem(selectedIndex - 1);
					GameCanvas.navReady = false;
					return;
				}

				if(scrollDown && GameCanvas.navReady) {
					selectItem(selectedIndex + 1);
					GameCanvas.navReady = false;
					return;
				}

				if((Device.pressed || Device.released) && !dragging) {
					int lineHeight = listener.getHeight();
					int offsetInLine = scrollOffset % lineHeight;
					int firstVisible = scrollOffset / lineHeight + (offsetInLine > 0 ? 1 : 0);
					int lastVisible = firstVisible + (visibleLines - ((lineHeight - offsetInLine) % lineHeight > (height - 8) % lineHeight ? 2 : 1));
					if(totalHeight > viewHeight) {
						viewWidth >>= 1;
						viewX += viewWidth >> 1;
					}

					viewY += 4;
					if(Device.pressed) {
						int rowY = viewY + offsetInLine;

						for(int row = firstVisible; row <= lastVisible; ++row) {
							if(Device.pointerX >= viewX && Device.pointerX < viewX + viewWidth && Device.pointerY >= rowY && Device.pointerY < rowY + lineHeight) {
								selectItem(row);
								return;
							}

							rowY += lineHeight;
						}
					}

					if(Device.released && selectedIndex >= firstVisible && selectedIndex <= lastVisible) {
						int rowY = viewY + selectedIndex * lineHeight - scrollOffset;
						if(Device.pointerX >= viewX && Device.pointerX < viewX + viewWidth && Device.pointerY >= rowY && Device.pointerY < rowY + lineHeight) {
							KeyConfig.apply(KeyConfig.SELECT);
							return;
						}
					}
				}

				viewX = left;
				viewWidth = width;
				viewY = top;
				viewHeight = height;
				break;
			case 2:
			case 5:
				break;
			case 4:
				if(!TimerBank.isFirstActive()) {
					TimerBank.startTimer(0, timeout);
					return;
				}

				if(TimerBank.tickTimer(0, delta) || skip) {
					mode = 6;
				}

				return;
			default:
				return;
		}

		if(totalHeight <= viewHeight) {
			return;
		} else {
			int lineHeight = listener.getHeight();
			if(Device.pressed) {
				if(Device.pointerX >= viewX && Device.pointerX < viewX + viewWidth && Device.pointerY >= viewY && Device.pointerY < viewY + viewHeight) {
					dragging = true;
					dragStartY = Device.pointerY;
				}
			} else if(dragging) {
				if(Device.pointerHeld) {
					if((lineHeight = dragStartY - Device.pointerY) > 0) {
						scrollDown = true;
					} else if(lineHeight < 0) {
						lineHeight = -lineHeight;
						scrollUp = true;
					}

					dragStartY = Device.pointerY;
				} else {
					dragging = false;
				}
			}

			if(scrollUp) {
				scrollOffset = Math.max(0, scrollOffset - lineHeight);
			} else if(scrollDown) {
				scrollOffset = Math.min(totalHeight - (height - 8), scrollOffset + lineHeight);
			}

		}
	}

	/** Drops what is shown and sets whether the level list's lock marks are drawn. */
	public static void clear(boolean cursor) {
		setMode(0);
		cursorVisible = cursor;
	}

	public static void setCursorVisible(boolean visible) {
		cursorVisible = visible;
	}

	public static void paint(Graphics g) {
		if(!ready) {
			return;
		} else if(!enabled) {
			MathUtil.sleep(85L);
		} else {
			int x = left;
			int y = top;
			int width = TextView.width;
			int height = TextView.height;
			if(mode != 3) {
				if(mode != 4) {
					Background.fill(g, 10485760);
				} else {
					Background.fill(g, 0);
				}
			}

			if((mode == 1 || mode == 2) && Game.state > 5) {
				if(titleImage == null) {
					titleImage = new ImageTile(TileLoader.loadResourceBytes(587137427));
				}

				titleImage.draw(g, GameApp.halfBufferWidth, 0, 17, 0);
			}

			int titleY = y;
			if(titleChars != null || subtitleChars != null) {
				int lineStep = listener.getHeight() + 2;
				int centerX = x + (width >> 1);
				if(subtitleChars != null) {
					listener.drawChars(g, subtitleChars, centerX, titleY -= lineStep);
				}

				if(titleChars != null) {
					int titleWidth;
					// titles wider than the screen scroll sideways
					if((titleWidth = listener.stringWidth(titleChars, 0, titleChars.length)) > GameApp.bufferWidth) {
						if(++titleScroll == titleWidth) {
							titleScroll = -titleWidth;
						}

						centerX -= titleScroll;
					}

					listener.drawChars(g, titleChars, centerX, titleY - lineStep);
				}
			}

			if(mode != 4 && mode != 3) {
				g.setColor(16773614);
				g.fillRect(x, y, width - 1, height - 1);
				g.setColor(0);
				g.drawRect(x, y, width - 1, height - 1);
				g.setColor(16777215);
				y += 4;
				height -= 8;
				x += 4;
				width -= 8;
			}

			g.setClip(x, y, width, height);
			switch(mode) {
				case 1: {
					int highlightWidth = width;
					if(totalHeight > height) {
						highlightWidth -= 4;
					}

					g.setColor(16711680);
					g.fillRect(x + 1, y + selectedIndex * listener.getHeight() - scrollOffset, highlightWidth - 3, listener.getHeight() - 1);
					g.setColor(0);
					g.drawRect(x + 1, y + selectedIndex * listener.getHeight() - scrollOffset, highlightWidth - 3, listener.getHeight() - 1);
					g.setClip(0, 0, GameApp.bufferWidth, GameApp.bufferHeight);
					if(GameApp.featureFlags[2] && Game.state == 18) {
						listener.drawString(g, Localization.getString(570360301), GameApp.halfBufferWidth, GameApp.bufferHeight - listener.getHeight(), 17);
					}
					break;
				}
				case 2:
				case 5:
					break;
				case 3:
					g.setColor(0);
					g.fillRect(x, y, width - 1, height - 1);
					g.setColor(15906560);
					g.drawRect(x, y, width - 1, height - 1);
					g.fillRect(x + 2, y + 2, (width - 4) * progress / 100, height - 4);
					enabled = true;
					return;
				case 4:
					image.draw(g, x, y);
				default:
					return;
			}

			if(wrappedLines != null) {
				if(totalHeight > height) {
					int thumbHeight = Math.max(10, (height << 10) / totalHeight * height >> 10);
					int thumbX = x + width - 4 + 1;
					int thumbY = y + ((scrollOffset << 10) / (totalHeight - height) * (height - thumbHeight) >> 10);
					g.setColor(0);
					g.fillRect(thumbX, thumbY, 3, thumbHeight);
				}

				int textX = mode == 1 ? x + (width - availableWidth()) / 2 : x;
				int textWidth = mode == 1 ? (Game.state == 43 ? availableWidth() - 4 : availableWidth()) : width;
				int lineHeight = listener.getHeight();
				int offsetInLine = scrollOffset % lineHeight;
				int rowY = y - offsetInLine;
				int firstLine;
				int endLine = (firstLine = scrollOffset / lineHeight) + visibleLines;
				if(offsetInLine > 0) {
					++endLine;
				}

				if(wrappedLines[1].length > visibleLines) {
					if((lineHeight - offsetInLine) % lineHeight < height % lineHeight) {
						++endLine;
					}

					textWidth -= 4;
				}

				for(int line = firstLine; line < endLine; ++line) {
					boolean visible = true;
					int anchor = 20;
					int skip = 0;
					int lineX = x;
					currentLine = line;
					char[] chars = wrappedLines[0];
					char[] starts = wrappedLines[1];
					char[] lengths = wrappedLines[2];

					// leading control characters select blinking, centring or right alignment
					while(true) {
						boolean done = false;
						switch(chars[starts[line] + skip]) {
							case '\u0003':
								visible = tickCount % 500 < 250;
								break;
							case '\u000b':
								anchor = 17;
								lineX = x + (width >> 1) - width % 2 * 2;
								break;
							case '\f':
								anchor = 24;
								lineX += availableWidth();
								break;
							default:
								done = true;
								break;
						}

						if(done) {
							break;
						}

						++skip;
					}

					if(visible) {
						if(cursorVisible && !ProgressData.isCompleted(line)) {
							g.setColor(0);
							if(cursorImage == null) {
								cursorImage = new ImageTile(TileLoader.loadResourceBytes(33554876));
							}

							if(line != selectedIndex || tickCount % 800 < 500) {
								cursorImage.draw(g, x + 3, rowY + 1, 20, 0);
								cursorImage.draw(g, x + width - 5 - 2, rowY + 1, 24, 0);
							}

							if(mode == 1) {
								textX = x + 5 + 12;
								textWidth = width - 32 - 10;
							}
						}

						int lineWidth;
						if((lineWidth = listener.stringWidth(chars, starts[line] + skip, lengths[line] - skip)) > textWidth && selectedIndex == currentLine) {
							if(++hScroll == lineWidth) {
								hScroll = -lineWidth;
							}

							lineX -= hScroll;
						}

						listener.drawText(g, chars, starts[line] + skip, lengths[line] - skip, lineX, rowY, textX, y, textWidth, height, anchor);
					}

					rowY += lineHeight;
				}
			}

		}
	}

	private static int availableWidth() {
		return width - 8 - 4;
	}

	public static void setBounds(int x, int y, int w, int h, int f) {
		ready = false;
		left = x;
		top = y;
		width = w;
		height = h;
		flags = f;

		alignAxis(left, width, GameApp.bufferWidth, (f & 16) != 0, (f & 2) != 0, (f & 256) != 0, (f & 64) != 0);
		left = layoutResult[0];
		width = layoutResult[1];

		alignAxis(top, height, GameApp.bufferHeight, (f & 32) != 0, (f & 8) != 0, (f & 512) != 0, (f & 128) != 0);
		top = layoutResult[0];
		height = layoutResult[1];
		layoutPending = false;
	}

	private static void layoutBounds(int w, int h) {
		alignAxisSimple(left, width, w, (flags & 16) != 0, (flags & 2) != 0, (flags & 64) != 0);
		left = layoutResult[0];
		width = layoutResult[1];

		alignAxisSimple(top, height, h, (flags & 32) != 0, (flags & 8) != 0, (flags & 128) != 0);
		top = layoutResult[0];
		height = layoutResult[1];
		flags = 0;
	}

	private static void alignAxis(int pos, int size, int container, boolean center, boolean end, boolean stretch, boolean autoSize) {
		if(stretch || autoSize) {
			if(center) {
				size = container;
			} else if(end) {
				size = pos;
			} else {
				size = container - pos;
			}
		}

		if(center) {
			pos -= size >> 1;
		} else if(end) {
			pos -= size;
		}

		layoutResult[0] = pos;
		layoutResult[1] = size;
	}

	private static void alignAxisSimple(int pos, int size, int container, boolean center, boolean end, boolean stretch) {
		if(stretch) {
			if(center) {
				pos = pos + (size - container >> 1);
			} else if(end) {
				pos = size - container;
			}

			size = container;
		}

		layoutResult[0] = pos;
		layoutResult[1] = size;

	}
}
