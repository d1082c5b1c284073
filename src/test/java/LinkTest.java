/*
 * Drives a game booted from upsell.jad to the main menu once, then checks the more-games item in
 * two link modes and the pound key's font test. The tests share the game's static state and run in
 * name order, so the second resets to state 18 itself.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** More games and the font test, from a JAD with upsell and cheats on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LinkTest {
	@BeforeClass
	public static void start() {
		Play.start("src/test/resources/upsell.jad");
		Play.toMainMenu();
	}

	@Test
	public void a_moreGamesInBothLinkModes() {
		assertEquals(18, Game.state);
		Play.choose(2);
		assertEquals("link mode 0 shows the address", 35, Game.state);
		assertTrue(Play.shown().indexOf("http://localhost/games") >= 0);
		Play.press(Play.BACK);
		// Only wapType changes between the two choices of item 2, so the different states that
		// follow come from the link mode.
		GameApp.wapType = "2";
		Play.choose(2);
		assertEquals("link mode 2 asks first", 34, Game.state);
		Play.press(Play.SELECT);
		Play.frame();
		assertEquals(38, Game.state);
		assertEquals("http://localhost/games", GameApp.pendingUrl);
	}

	@Test
	public void b_poundShowsTheFontTestWhenCheatsAreOn() {
		Game.setState(18);
		Play.press('#');
		assertTrue(KeyConfig.debugMode);
		assertEquals(2, TextView.mode);
		assertTrue(Play.shown().startsWith(Localization.getString(570360212)));
	}
}
