/*
 * Runs one dialog at a time, kept entirely in static state: text is looked up by id, wrapped into
 * pages of lines and drawn in a speech bubble, optionally with animated speaker sprites and a
 * full-screen image. init must run first, and setScene must load a sprite scene's animators before
 * showText uses them. update(dt) and draw(g) then run each frame, and advancePage turns pages. A
 * dialog moves through appear, print and vanish phases, and each phase number is also the column
 * read from the per-sprite frame, flag and param tables. The dialog stays open until textId goes
 * back to -1.
 */
import javax.microedition.lcdui.Graphics;

final class DialogWindow {
  /**
   * Each row lists the sprite ids shown for one scene type. Row 0 is text only, and row 4 puts
   * sprites 1, 2 and 3 in slots 0 to 2, so the per-slot arrays hold three entries.
   */
  private static final int[][] sceneSprites = new int[][] { new int[]{0}, new int[]{1}, new int[]{2}, new int[]{3},
                                                            new int[]{1, 2, 3} };
  /**
   * Sprite id 0 maps to -1 and is never loaded, because setScene skips scene 0.
   */
  private static final int[] spriteIds = new int[]{ -1, 39, 40, 0 };
  private static final int[][] frameSequences;

  static {
    // Gives the speaking sprite id for each page of a scene. advancePage steps through a row and
    // wraps, so scene 4 cycles through fourteen speaker turns.
    frameSequences = new int[][] { new int[]{0}, new int[]{1}, new int[]{2}, new int[]{3},
                                   new int[]{1, 2, 1, 2, 2, 1, 2, 1, 2, 1, 2, 2, 2, 3} };
  }

  /**
   * Indexed by speaker sprite id in draw, this is how far the bubble tail is lifted above the
   * anchor.
   */
  private static final int[] spriteHeights = new int[]{ 40, 40, 64, 64 };

  /**
   * Rows are sprite ids and columns are phases (appear, print, vanish). applyFrame takes one entry
   * from each of these three tables.
   */
  private static final int[][] spriteFrames = new int[][] { new int[]{ -1, -1, -1 }, new int[]{2, 0, 1},
                                                            new int[]{0, 1, 0}, new int[]{0, 1, 1} };
  private static final boolean[][] spriteFlags = new boolean[][] { new boolean[]{ false, false, false }, new boolean[]{
      false, true, false }, new boolean[]{true, true, true}, new boolean[]{true, true, false} };
  private static final int[][] spriteParams = new int[][] { new int[] { 0, 0, 0 }, new int[]{2, 2, 2}, new int[]{2, 2, 0},
                                                            new int[]{0, 0, 0} };
  private static final int PHASE_APPEAR = 0;
  private static final int PHASE_PRINT = 1;
  private static final int PHASE_VANISH = 2;
  private static final int TEXT_BOX_PADDING = 4;

  private static Font font;
  private static int textId;
  private static int sceneType;
  private static int[] lineStarts;
  private static int lineCount;
  private static int maxLineWidth;
  private static int timer;
  private static int phase;
  private static SpriteAnimator[] sprites;
  private static int[] spriteHandles;
  private static int[] spriteX;
  private static int[] spriteY;
  private static int[] spriteOffsets;
  private static int anchorX;
  private static int anchorY;
  private static int pageIndex;
  private static int sequenceIndex;
  private static int elapsed;
  private static char[] textChars;
  private static ImageTile effect;

  /**
   * Sizes the slot arrays for the three sprites of the largest scene and a ten-entry line-start
   * array, which caps a page at nine lines. On the first call sceneType is still 0, so release
   * unloads nothing.
   */
  public static void init(Font font) {
    spriteHandles = new int[3];
    spriteX = new int[3];
    spriteY = new int[3];
    spriteOffsets = new int[3];
    sprites = new SpriteAnimator[3];
    DialogWindow.font = font;
    lineStarts = new int[10];
    maxLineWidth = 160;
    release();
  }

  public static void reset() {
    release();
    // With lineStarts dropped, init must run again before showText.
    lineStarts = null;
  }

  public static void release() {
    // Scene 0 loads no blocks and -1 marks an already released scene, so a second call unloads
    // nothing.
    if (sceneType != -1 && sceneType != 0) {
      for (int i = 0; i < sceneSprites[sceneType].length; i++) {
        if (spriteHandles[i] != -1) {
          GameDataLoader.unloadBlock(spriteHandles[i], 0);
        }
        spriteHandles[i] = -1;
      }
      sceneType = -1;
    }
    textChars = null;
    textId = -1;
    effect = null;
  }

  /**
   * Blocks from a previous scene stay loaded unless release ran before this call.
   */
  public static void setScene(int scene) {
    sceneType = scene;
    if (scene != 0) {
      for (int i = 0; i < sceneSprites[sceneType].length; i++) {
        spriteHandles[i] = spriteIds[sceneSprites[sceneType][i]];
        GameDataLoader.loadBlockData(spriteHandles[i], 0);
        sprites[i] = new SpriteAnimator(spriteHandles[i], 0);
      }
    }
  }

  public static void showText(int textId, int scene, int anchorX, int anchorY) {
    // A sprite scene is always accepted. A text-only dialog is ignored until timer reaches 200
    // after its last reset by showText or advancePage.
    if (scene != 0 || timer >= 200) {
      sceneType = scene;
      sequenceIndex = 0;
      if (sceneType == 0) {
        // Only text-only dialogs substitute Game.helpArgs.
        textChars = StringUtils.substituteArgs(Localization.getString(textId), Game.helpArgs).toCharArray();
      } else {
        textChars = Localization.getString(textId).toCharArray();
      }
      // Empty text, or text starting with a newline, gives 0 lines and the dialog does not open,
      // although sceneType, sequenceIndex and textChars are already replaced.
      lineCount = wrapText(textChars, lineStarts, font, 0, maxLineWidth);
      if (lineCount != 0) {
        DialogWindow.textId = textId;
        pageIndex = 0;
        timer = 0;
        elapsed = 0;
        DialogWindow.anchorX = anchorX;
        DialogWindow.anchorY = anchorY;
        if (sceneType == 0) {
          phase = PHASE_PRINT;
        } else {
          phase = PHASE_APPEAR;
          for (int i = 0; i < sceneSprites[sceneType].length; i++) {
            int sprite = sceneSprites[sceneType][i];
            spriteX[i] = DialogWindow.anchorX;
            spriteY[i] = DialogWindow.anchorY;
            spriteOffsets[i] = spriteHeights[i];
            // Each sprite starts at the anchor with its appear-phase frame, and update then slides
            // or animates it in.
            sprites[i].applyFrame(spriteFrames[sprite][phase], spriteFlags[sprite][phase], spriteParams[sprite][phase]);
          }
          if (sceneType == 3 || sceneType == 4) {
            effect = new ImageTile(Localization.getResourcePath(0x20001EA));
          }
        }
      }
    }
  }

  /** Splits the text from the given index into lines that fit the given width; returns the number of lines. */
  private static int wrapText(char[] chars, int[] lineStarts, Font font, int text, int controlChar) {
    int currentLine = 0;
    int totalWidth = 0;
    boolean spaceFound = false;
    lineStarts[currentLine++] = text;
    if (text < chars.length && chars[text] != '\n') {
      totalWidth = font.getCharWidth(chars[text]);
      do {
        text++;
        if (text < chars.length) {
          if (chars[text] != '\n') {
            totalWidth += font.getCharWidth(chars[text]);
            // A space never overflows. The break moves past it if it is the line's first space or
            // still fits.
            if (chars[text] == ' ') {
              if (!spaceFound || totalWidth <= controlChar) {
                lineStarts[currentLine] = text + 1;
                spaceFound = true;
              }
              continue;
            }
            if (totalWidth > controlChar) {
              // With no space on the line, it breaks before the character that overflows.
              if (!spaceFound) {
                lineStarts[currentLine] = text;
              }
              // A full line-start array ends the page; the next page starts at the break.
              if (currentLine == lineStarts.length - 1) {
                return currentLine;
              }
              currentLine++;
              spaceFound = false;
              // Scanning resumes at the chosen break, so a word after a space is measured again on
              // the new line.
              text = lineStarts[currentLine - 1];
              totalWidth = font.getCharWidth(chars[text]);
              lineStarts[currentLine] = text + 1;
            }
          } else {
            // A newline ends the page, and the next page starts just after it.
            lineStarts[currentLine] = text + 1;
            return currentLine;
          }
        } else {
          lineStarts[currentLine] = text;
          return currentLine;
        }

      } while (true);
    } else {
      return 0;
    }
  }

  public static void advancePage() {
    // Resetting timer here both blocks another advance for 200 units and restarts the vanish slide
    // timing in update.
    if (timer >= 200 && phase == PHASE_PRINT) {
      timer = 0;
      int textStart = lineStarts[lineCount];
      lineCount = wrapText(textChars, lineStarts, font, textStart, maxLineWidth);
      if (lineCount != 0) {
        pageIndex++;
        sequenceIndex = (sequenceIndex + 1) % frameSequences[sceneType].length;
      } else {
        if (sceneType == 0) {
          // Text-only dialogs close at once. Sprite scenes first play the vanish phase, and update
          // clears textId later.
          textId = -1;
        } else {
          phase = PHASE_VANISH;
          for (int i = 0; i < sceneSprites[sceneType].length; i++) {
            int sprite = sceneSprites[sceneType][i];
            sprites[i].applyFrame(spriteFrames[sprite][phase], spriteFlags[sprite][phase], spriteParams[sprite][phase]);
          }
        }
      }
    }
  }

  public static boolean isActive() {
    return textId != -1;
  }

  /**
   * Padding also sets the corner arc sizes and the tail's width and offset in drawBubble.
   */
  private static int textBoxPadding = TEXT_BOX_PADDING;
  private static int textBoxFillColor = 0xFFF1EE;
  /**
   * Recomputed on every drawBubble call.
   */
  private static boolean hideTail;

  /**
   * The box is maxLineWidth plus twice the padding wide (168 with the current values), and its
   * bottom sits 8 above baseY to leave room for the tail. Right of mid-screen the box extends left
   * of the anchor; otherwise it extends to the right.
   */
  private static void drawBubble(final Graphics g, int anchor, int baseY) {
    int boxWidth = maxLineWidth + 2 * textBoxPadding;
    int boxHeight = 2 * textBoxPadding + lineCount * font.getHeight();
    int boxLeft;
    int boxTop;
    if (anchor > GameApp.halfBufferWidth) {
      int tipX = anchor - textBoxPadding;
      boxLeft = tipX - boxWidth + textBoxPadding;
      boxTop = baseY - boxHeight - 2 * textBoxPadding;
      // A box that would cross the top edge is pinned at y 2 and drawn without a tail.
      if (boxTop < 0) {
        boxTop = 2;
        hideTail = true;
      } else {
        hideTail = false;
      }
      // tipLeft keeps the unclamped left edge, so the tail stays under the anchor even when the
      // box is pushed in from the screen edge. Because tipLeft plus boxWidth equals the anchor,
      // the tail base spans anchor-8 to anchor-4 and the tip is at anchor-4.
      int tipLeft = boxLeft;
      if (boxLeft < 2) {
        boxLeft = 2;
      }
      g.setColor(textBoxFillColor);
      g.fillRoundRect(boxLeft, boxTop, boxWidth, boxHeight, textBoxPadding, textBoxPadding >> 1);
      g.setColor(0);
      g.drawRoundRect(boxLeft, boxTop, boxWidth, boxHeight, textBoxPadding, textBoxPadding >> 1);
      if (!hideTail) {
        g.setColor(textBoxFillColor);
        g.fillTriangle(tipLeft + boxWidth - 2 * textBoxPadding, boxTop + boxHeight, tipX, baseY, tipLeft + boxWidth - textBoxPadding, boxTop + boxHeight);
        g.setColor(0);
        g.drawLine(tipLeft + boxWidth - 2 * textBoxPadding, boxTop + boxHeight, tipX,
                   baseY);
        g.drawLine(tipX, baseY, tipLeft + boxWidth - textBoxPadding, boxTop + boxHeight);
      }
    } else {
      int tipX = anchor + textBoxPadding;
      boxLeft = tipX - textBoxPadding;
      boxTop = baseY - boxHeight - 2 * textBoxPadding;
      if (boxTop < 0) {
        boxTop = 2;
        hideTail = true;
      } else {
        hideTail = false;
      }
      // Mirrors the other side: the tail base spans anchor+4 to anchor+8 and the tip is at
      // anchor+4.
      int tipLeft = boxLeft;
      if (boxLeft + boxWidth > GameApp.bufferWidth - 2) {
        boxLeft = GameApp.bufferWidth - 2 - boxWidth;
      }
      g.setColor(textBoxFillColor);
      g.fillRoundRect(boxLeft, boxTop, boxWidth, boxHeight, textBoxPadding, textBoxPadding);
      g.setColor(0);
      g.drawRoundRect(boxLeft, boxTop, boxWidth, boxHeight, textBoxPadding, textBoxPadding);
      if (!hideTail) {
        g.setColor(textBoxFillColor);
        g.fillTriangle(tipLeft + textBoxPadding, boxTop + boxHeight, tipX, baseY, tipLeft + 2 * textBoxPadding, boxTop + boxHeight);
        g.setColor(0);
        g.drawLine(tipLeft + textBoxPadding, boxTop + boxHeight, tipX,
                   baseY);
        g.drawLine(tipX, baseY, tipLeft + 2 * textBoxPadding, boxTop + boxHeight);
      }
    }
    for (int i = 0; i < lineCount; i++) {
      // Line i runs from lineStarts[i] up to lineStarts[i+1], as filled by wrapText.
      font.drawText(g, textChars, lineStarts[i], lineStarts[i + 1] - lineStarts[i], boxLeft + 2 * textBoxPadding, boxTop + textBoxPadding + i * font.getHeight(), boxLeft, boxTop, boxWidth, boxHeight, 20);
    }
  }

  public static void draw(final Graphics g) {
    if (isActive()) {
      if (effect != null) {
        effect.draw(g, 0, 0);
      }
      // The letterbox bars grow with elapsed and stop at 600, where the bottom bar is 16 pixels
      // and the top bar twice that. At elapsed 300 they are 8 and 16.
      int cappedElapsed = elapsed > 600 ? 600 : elapsed;
      int barHeight = cappedElapsed << 4;
      barHeight /= 600;
      int topBarHeight = barHeight << 1;
      g.setColor(0);
      g.fillRect(0, GameApp.bufferHeight - barHeight, GameApp.bufferWidth, barHeight);
      g.fillRect(0, 0, GameApp.bufferWidth, topBarHeight);
      g.setColor(0xFFFFFF);
      g.drawLine(0, GameApp.bufferHeight - barHeight,
                 GameApp.bufferWidth, GameApp.bufferHeight - barHeight);
      g.drawLine(0, topBarHeight, GameApp.bufferWidth, topBarHeight);
      if (sceneType != 0) {
        for (int i = 0; i < sceneSprites[sceneType].length; i++) {
          sprites[i].paintAt(g, spriteX[i], spriteY[i]);
        }
      }
      int speaker = frameSequences[sceneType][sequenceIndex];
      if (phase == PHASE_PRINT) {
        if (sceneType != 4) {
          // In scenes 0 to 3 the tail points at the fixed anchor, raised by the speaker's height:
          // 40 for scenes 0 and 1, 64 for scenes 2 and 3.
          drawBubble(g, anchorX, anchorY - spriteHeights[frameSequences[sceneType][sequenceIndex]]);
        } else {
          // In scene 4, sprite id k sits in slot k-1, so the tail follows the speaking sprite's
          // current position.
          drawBubble(g, spriteX[speaker - 1], spriteY[speaker - 1] - spriteHeights[speaker]);
        }
      }
    }
  }

  public static void update(int dt) {
    // timer advances even with no dialog open, which lets showText accept a text-only dialog
    // later. elapsed only counts while a dialog is open.
    timer += dt;
    if (isActive()) {
      elapsed += dt;
      if (sceneType != 0) {
        for (int i = 0; i < sceneSprites[sceneType].length; i++) {
          sprites[i].advance(dt);
          int sprite = sceneSprites[sceneType][i];
          switch (phase) {
            case PHASE_APPEAR:
              switch (sprite) {
                case 1:
                  // In scene 4, slot 0 holds sprite 1 and is handled first. Once it switches to
                  // print, the slide cases no longer run for slots 1 and 2, so they receive their
                  // print frames here.
                  if (sprites[i].isFinished()) {
                    phase = PHASE_PRINT;
                    if (sceneType == 4) {
                      sprites[1].applyFrame(spriteFrames[2][phase], spriteFlags[2][phase], spriteParams[2][phase]);
                      sprites[2].applyFrame(spriteFrames[3][phase], spriteFlags[3][phase], spriteParams[3][phase]);
                    }
                    sprites[i].applyFrame(spriteFrames[sprite][phase], spriteFlags[sprite][phase], spriteParams[sprite][phase]);
                  }
                  break;
                case 2:
                  if (timer > 2000) {
                    spriteX[i] = anchorX;
                    phase = PHASE_PRINT;
                    sprites[i].applyFrame(spriteFrames[sprite][phase], spriteFlags[sprite][phase], spriteParams[sprite][phase]);
                  } else {
                    // Slides in from the right edge over 2000 units counted from showText. With a
                    // width of 240, an anchor of 100 and a timer of 500, x is 100 + 140 * 1500 /
                    // 2000 = 205.
                    spriteX[i] = anchorX + (GameApp.bufferWidth - anchorX) * (2000 - timer) / 2000;
                  }
                  break;
                case 3:
                  if (timer > 2000) {
                    spriteX[i] = anchorX;
                    phase = PHASE_PRINT;
                    sprites[i].applyFrame(spriteFrames[sprite][phase], spriteFlags[sprite][phase], spriteParams[sprite][phase]);
                  } else {
                    // Slides in from x 0 to the anchor over the same 2000 units.
                    spriteX[i] = anchorX - anchorX * (2000 - timer) / 2000;
                  }
              }
              break;
            case PHASE_VANISH:
              switch (sprite) {
                case 1:
                case 3:
                  // In scene 4 these sprites never close the dialog; only sprite 2's slide-out
                  // does.
                  if (sceneType != 4 && sprites[i].isFinished()) {
                    textId = -1;
                  }
                  break;
                case 2:
                  if (timer > 1500) {
                    textId = -1;
                  } else {
                    // Slides out to the right over 1500 units counted from advancePage's reset. An
                    // anchor of 100, a width of 240 and a timer of 750 give x 170.
                    spriteX[i] = anchorX + (GameApp.bufferWidth - anchorX) * timer / 1500;
                  }
              }
              break;
          }
        }
      }
    }
  }
}
