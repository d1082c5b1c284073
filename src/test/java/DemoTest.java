/*
 * Drives the demo build through its menus and checks the play counter, the game and time limits,
 * and the expired and buy screens. The tests run in name order on one shared MIDlet, so each
 * starts where the last stopped; d relies on c having used the last play.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Demo mode, started from game-demo.jad: 3 plays of at most 2 games and 120 s each. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTest {
	@BeforeClass
	public static void start() {
		Play.start("game-demo.jad");
		Play.toMainMenu();
	}

	@Test
	public void a_usageScreenThenAPlayIsCountedAndSaved() {
		// Starting a play drops the count from 3 to 2 and saves it in record 2 under version 1, as
		// the single byte 2.
		assertEquals(3, GameApp.demoPlaysLeft);
		Play.choose(1);
		assertTrue(Play.until(31, 3));
		String usage = Play.shown();
		assertTrue(usage, usage.indexOf("2 game") > 0 && usage.indexOf("120 seconds") > 0 && usage.indexOf("3 times") > 0);
		Play.press(Play.SELECT);
		assertEquals(100, Game.state);
		assertEquals(2, GameApp.demoPlaysLeft);
		assertArrayEquals(new byte[] { 2 }, SaveStore.readRecord(2, 1));
	}

	@Test
	public void b_gameLimitEndsPlayOnTheExpiredScreenAndBuyExitsThroughTheUrl() {
		// Two more games through the same menu path; after the third start, one frame moves to
		// state 30.
		for(int game = 2; game <= 3; ++game) {
			Play.press(Play.BACK);
			Play.choose(3);
			Play.choose(1);
			assertEquals(18, Game.state);
			Play.choose(1);
			Play.until(31, 3);
			Play.press(Play.SELECT);
			assertEquals(100, Game.state);
		}
		Play.frame();
		assertEquals("a third game is over the limit", 30, Game.state);
		Font font = (Font)Play.field(Game.class, "font");
		assertTrue("the question fits the screen", font.stringWidth(Game.dialogTexts[1]) <= GameApp.bufferWidth
				&& font.stringWidth(Game.dialogTexts[2]) <= GameApp.bufferWidth);
		Play.choose(1);
		assertEquals(33, Game.state);
		// Each | in the expected text becomes a line break before it is searched for.
		assertTrue(Play.shown().indexOf(StringUtils.replaceAll(Localization.getString(570360325), "|", "\n")) >= 0);
		Play.press(Play.SELECT);
		assertEquals(32, Game.state);
		Play.press(Play.SELECT);
		Play.frame();
		assertEquals(38, Game.state);
		assertEquals("http://localhost/buy", GameApp.pendingUrl);
	}

	@Test
	public void c_timeLimitEndsAGame() {
		// Set directly so that one play with a 2000 ms limit remains, whatever b left.
		Game.setState(18);
		GameApp.demoCounter = 0;
		GameApp.demoPlaysLeft = 1;
		GameApp.demoTimeLimit = 2000;
		Play.choose(1);
		Play.until(31, 3);
		Play.press(Play.SELECT);
		assertEquals(0, GameApp.demoPlaysLeft);
		// 2000 / 80 is 25 frames; two spare make 27.
		assertTrue(Play.until(30, 2000 / 80 + 2));
		assertEquals(Localization.getString(570360337), Game.dialogTexts[0]);
		Play.choose(0);
		assertEquals(33, Game.state);
		Play.press(Play.BACK);
		assertEquals(18, Game.state);
	}

	@Test
	public void d_noPlaysLeftShowsTheExpiredScreen() {
		Game.setState(18);
		Play.choose(1);
		// With no plays left, one frame after choosing reaches state 33.
		Play.frame();
		assertEquals(33, Game.state);
		Play.press(Play.BACK);
		Play.choose(0);
		assertEquals("the buy line", 32, Game.state);
	}
}
