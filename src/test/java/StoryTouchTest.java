/*
 * Plays levels of a game booted from game.jad and taken to the main menu once, reading private
 * fields and the dialog's wrapping method by reflection. Play.level starts each level directly,
 * and walkTo places the hero on a map mark until a dialog opens. The tests then page dialogs,
 * check wrapping at width 160 and drive the hero with a touch cell.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Story dialogs and the touch keys in the levels of the game started from game.jad. */
public class StoryTouchTest {
	@BeforeClass
	public static void start() {
		Play.start("game.jad");
		Play.toMainMenu();
	}

	/** Walks the hero to the column of the level's mark and lets the frame show what is there. */
	private static void walkTo(char mark) {
		// The mark is searched for only in row 7 of the map, and its index there is the tile
		// column.
		char[] row = ((char[][])Play.field(ProgressData.tileMap, "map"))[7];
		// A column shifted left by 10 plus 512 gives the middle of that tile. For example, column
		// 3 gives 3072 + 512 = 3584.
		ProgressData.hero.posX = (new String(row).indexOf(mark) << 10) + 512;
		for(int i = 0; i < 5 && !DialogWindow.isActive(); ++i) {
			Play.frame();
		}
	}

	@Test
	public void hintFillsInTheKeyNamesAndHoldsPlay() {
		Play.level(0);
		walkTo('?');
		assertTrue(DialogWindow.isActive());
		String text = new String((char[])Play.field(DialogWindow.class, "textChars"));
		assertTrue(text, text.indexOf("4 / Left") > 0 && text.indexOf("%") < 0);
		int x = ProgressData.hero.posX;
		Play.hold('6', 3);
		assertEquals("play is held", x, ProgressData.hero.posX);
		Play.press(Play.SELECT);
		assertFalse(DialogWindow.isActive());
		Play.hold('6', 3);
		assertTrue(ProgressData.hero.posX > x);
	}

	@Test
	public void scenesWithSpeakersArePagedWithSelectAndClose() {
		// Each pair is a level and a block index. Scene i is marked '1'+i in its level, and its
		// block must stay loaded while the scene runs and be freed one frame after it closes.
		int[][] scenes = { { 0, 39 }, { 1, 40 }, { 3, 0 }, { 7, 39 } };
		for(int i = 0; i < scenes.length; ++i) {
			Play.level(scenes[i][0]);
			walkTo((char)('1' + i));
			assertEquals(i + 1, ((Integer)Play.field(DialogWindow.class, "sceneType")).intValue());
			assertTrue(GameDataLoader.isBlockLoaded(scenes[i][1], 0));
			int pages = 0;
			for(int frame = 0; frame < 400 && DialogWindow.isActive(); ++frame) {
				int page = ((Integer)Play.field(DialogWindow.class, "pageIndex")).intValue();
				// Only the highest page seen is kept, so a count above one proves that select
				// turned pages.
				pages = Math.max(pages, page + 1);
				Play.press(Play.SELECT);
			}
			assertFalse("scene " + (i + 1), DialogWindow.isActive());
			assertTrue(pages > 1);
			Play.frame();
			assertFalse(GameDataLoader.isBlockLoaded(scenes[i][1], 0));
		}
	}

	/** Lines of one page: starts, and the page's end, from the dialog's own wrapping at its width. */
	private static int[] wrap(String text, int from) throws Exception {
		java.lang.reflect.Method wrap = DialogWindow.class.getDeclaredMethod("wrapText", char[].class, int[].class, Font.class, int.class, int.class);
		wrap.setAccessible(true);
		// Ten slots bound the line starts of one page. The call returns the line count, and the
		// slot at that count holds the page's end.
		int[] starts = new int[10];
		int lines = ((Integer)wrap.invoke(null, text.toCharArray(), starts, Play.field(DialogWindow.class, "font"), from, 160)).intValue();
		int[] page = new int[lines + 1];
		System.arraycopy(starts, 0, page, 0, lines + 1);
		return page;
	}

	@Test(timeout = 10000)
	public void dialogBreaksAWordWiderThanTheBoxAndEndsAFullPage() throws Exception {
		Font font = (Font)Play.field(DialogWindow.class, "font");
		String word = "NINJAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";
		int[] page = wrap(word, 0);
		assertTrue(page.length > 2);
		assertEquals(word.length(), page[page.length - 1]);
		for(int i = 0; i + 1 < page.length; ++i) {
			assertTrue(page[i + 1] > page[i]);
			assertTrue(font.stringWidth(word.substring(page[i], page[i + 1])) <= 160);
		}
		StringBuffer text = new StringBuffer();
		for(int i = 0; i < 60; ++i) {
			text.append("one two three ");
		}
		page = wrap(text.toString(), 0);
		// Sixty repeats of short words fill a page of nine lines, and wrapping again from the
		// ninth start still finds lines left.
		assertEquals(9, page.length - 1);
		assertTrue(wrap(text.toString(), page[9]).length > 1);
	}

	@Test
	public void heldTouchCellDrivesTheHeroUntilTheLevelEnds() {
		Play.level(2);
		Play.frame();
		EventHandler right = ((EventHandler[])Play.field(PuzzleBoard.class, "cells"))[1];
		int x = ProgressData.hero.posX;
		Device.pointerPressed(right.x + 2, right.y + 2);
		Play.frames(4);
		assertTrue(right.active);
		assertTrue(ProgressData.hero.posX > x);
		assertEquals(8, ((SpriteAnimator[])Play.field(PuzzleBoard.class, "sprites"))[1].frame);
		Device.pointerReleased(right.x + 2, right.y + 2);
		// Two frames after the release let the hero stop, and two more must leave posX unchanged.
		Play.frames(2);
		x = ProgressData.hero.posX;
		Play.frames(2);
		assertEquals(x, ProgressData.hero.posX);

		// Back pauses the level, so the cell must stay inactive. Item 4 and then item 1 quit to
		// the main menu.
		Play.press(Play.BACK);
		Device.pointerPressed(right.x + 2, right.y + 2);
		Play.frame();
		assertFalse("disabled while paused", right.active);
		Device.pointerReleased(right.x + 2, right.y + 2);
		Play.choose(4);
		Play.choose(1);
		assertEquals(18, Game.state);
		Device.pointerPressed(right.x + 2, right.y + 2);
		Play.frame();
		assertFalse("released with the level", right.active);
		Device.pointerReleased(right.x + 2, right.y + 2);
		Play.frame();
	}
}
