/*
 * Walks one game booted from game.jad through its intro, menus, options, erase dialog, saved data
 * and quit. The tests run in name order and share static state, so each starts where the previous
 * one left off, usually the main menu at state 18. A test that changes a flag sets it back
 * afterwards.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The intro and the menus of the game started from game.jad, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void start() {
		Play.start("game.jad");
	}

	@Test
	public void a_introFromLanguageMenuAndSoundDialogToMainMenu() {
		assertEquals("no language stored: the language menu", 4, Game.state);
		Play.press(Play.SELECT);
		// Select on the language menu leads within 50 frames to the dialog at state 30, where item
		// 1 is the yes answer that later shows in Sound.enabled.
		assertTrue(Play.until(30, 50));
		Play.choose(1);
		Vector states = new Vector();
		for(int i = 0; i < 600 && Game.state != 18; ++i) {
			if(Game.state == 11) {
				// the loading thread waits while the application is locked
				Localization.textLocked = true;
			}
			Play.frame();
			if(!states.contains(new Integer(Game.state))) {
				states.addElement(new Integer(Game.state));
			}
			// Ten frames at state 12 with textLocked set must change neither the state nor the
			// progress. The flag is then cleared so that loading can go on toward state 18.
			if(Game.state == 12 && Localization.textLocked) {
				Play.frames(10);
				assertEquals(12, Game.state);
				assertEquals(0, TextView.progress);
				Localization.textLocked = false;
			}
		}
		assertTrue("the yes answer switches sound on", Sound.enabled);
		for(int state = 9; state <= 14; ++state) {
			assertTrue("state " + state, states.contains(new Integer(state)));
		}
		assertEquals("the loading thread loaded its table", 5, Localization.loadedCount);
		assertEquals(18, Game.state);
		assertEquals("Play", Localization.getString(570360227));
	}

	@Test
	public void b_lockedLevelsIgnoreSelectUntilTheAboutCheat() {
		Play.choose(1);
		assertEquals(43, Game.state);
		Play.press('8');
		Play.press(Play.SELECT);
		assertEquals("level 2 is locked", 43, Game.state);
		Play.press(Play.BACK);
		Play.choose(6);
		assertEquals(26, Game.state);
		// This key sequence, pressed on state 26, which item 6 opens, sets allLevelsOpen. Before
		// it, select on the second level stays at state 43.
		int[] cheat = { '9', '7', '3', '1', '1', '3', '7', '9' };
		for(int i = 0; i < cheat.length; ++i) {
			Play.press(cheat[i]);
		}
		assertTrue(ProgressData.allLevelsOpen);
		Play.press(Play.BACK);
		Play.choose(1);
		Play.press('8');
		Play.press(Play.SELECT);
		assertEquals(27, Game.state);
		assertTrue(Play.until(100, 5));
		Play.press(Play.BACK);
		assertEquals("back pauses", 29, Game.state);
		Play.choose(4);
		Play.choose(1);
		assertEquals(18, Game.state);
		assertNull("quitting the level leaves it", ProgressData.tileMap);
		// Set back so that later tests again meet locked levels.
		ProgressData.allLevelsOpen = false;
	}

	@Test
	public void c_scoresHelpAndAbout() {
		Play.choose(3);
		assertEquals(20, Game.state);
		Play.press(Play.SELECT);
		assertEquals(18, Game.state);
		Play.choose(5);
		assertEquals(25, Game.state);
		assertTrue(Play.shown(), Play.shown().indexOf("4 / Left") > 0);
		Play.press(Play.BACK);
		Play.choose(6);
		assertTrue(Play.shown(), Play.shown().indexOf("Version 1.0.0") > 0);
		Play.press(Play.BACK);
	}

	@Test
	public void d_optionsToggleAndSaveOnLeaving() {
		Play.choose(4);
		assertEquals(23, Game.state);
		boolean sound = Sound.enabled;
		Play.choose(0);
		assertEquals(!sound, Sound.enabled);
		Play.choose(1);
		assertEquals(1, ProgressData.touchKeysOff);
		assertEquals("the selection stays on the toggled item", 1, TextView.itemIndices[TextView.selectedIndex]);
		// Record 0 is deleted first, so the next assertion proves that leaving the options writes
		// it again.
		SaveStore.deleteRecord(0);
		Play.press(Play.BACK);
		assertEquals(18, Game.state);
		assertTrue(SaveStore.hasRecord(0));
		// Both values are cleared before loading, so the assertions show they come back from the
		// saved record.
		Sound.enabled = false;
		ProgressData.touchKeysOff = 0;
		GameApp.loadSaveData();
		assertEquals(!sound, Sound.enabled);
		assertEquals(1, ProgressData.touchKeysOff);
		ProgressData.touchKeysOff = 0;
	}

	@Test
	public void e_eraseProgressOnlyWhenConfirmed() {
		Scores.submit(0, 500);
		Play.choose(4);
		Play.choose(2);
		assertEquals(30, Game.state);
		Play.choose(0);
		assertEquals("no: back to the options", 23, Game.state);
		assertEquals(500, Scores.values[0]);
		Play.choose(2);
		Play.choose(1);
		assertEquals(23, Game.state);
		assertEquals(0, Scores.values[0]);
		assertFalse(SaveStore.hasRecord(1));
		Play.press(Play.BACK);
	}

	@Test
	public void f_storedLanguageSkipsTheMenuAndCorruptSaveIsDropped() {
		GameApp.saveData();
		// With languageIndex cleared, only the saved record can set it back to 0.
		Localization.languageIndex = -1;
		GameApp.loadSaveData();
		assertEquals(0, Localization.languageIndex);
		// A language is now stored, so a frame from state 3 goes to 5 instead of the language menu
		// at 4. The intro may then end in the main menu or in the dialog at 30.
		Game.state = 3;
		Play.frame();
		assertEquals(5, Game.state);
		assertTrue(Play.until(18, 600) || Play.until(30, 1));
		Game.setState(18);

		// A record 0 of one byte counts as corrupt. Loading deletes it, and sound ends up off even
		// though it was switched on just before.
		SaveStore.writeRecord(0, 1, new byte[] { 1 });
		Sound.enabled = true;
		GameApp.loadSaveData();
		assertFalse(SaveStore.hasRecord(0));
		assertFalse(Sound.enabled);
	}

	@Test
	public void g_backKeepsTheSelectionAndQuitEndsBehindItsDialog() {
		Play.choose(5);
		Play.press(Play.BACK);
		assertEquals(18, Game.state);
		assertEquals(5, TextView.itemIndices[TextView.selectedIndex]);
		Play.press(Play.BACK);
		assertEquals(30, Game.state);
		assertEquals(Localization.getString(570360310), Game.dialogTexts[0]);
		Play.choose(0);
		assertEquals(18, Game.state);
		// Item 8 is quit, and confirming it with item 1 ends in state 38.
		Play.choose(8);
		Play.choose(1);
		assertEquals(38, Game.state);
	}
}
