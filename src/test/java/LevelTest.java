/*
 * Plays the full build's levels by placing the hero and enemies through their fields, then running
 * frames, key presses or direct updates and checking the resulting states, health, score and saved
 * progress. One MIDlet is started for the class, and before each test level 2 is loaded afresh and
 * run for one frame. Because of that reload, a test may leave the level in any state, as the quit
 * test does when it clears the tile map. Fields without public access are read or set by
 * reflection.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Play in the levels, through ProgressData as Game runs it. */
public class LevelTest {
	@BeforeClass
	public static void start() {
		Play.start("game.jad");
		Play.toMainMenu();
	}

	@Before
	public void levelThree() {
		Play.level(2);
		assertEquals(100, Game.state);
		Play.frame();
	}

	/**
	 * Returns the first actor in the list of the given class, or null; the callers assume level 2
	 * holds one.
	 */
	private static Actor enemy(Class type) {
		for(int i = 0; i < ProgressData.actors.size(); ++i) {
			if(type.isInstance(ProgressData.actors.elementAt(i))) {
				return (Actor)ProgressData.actors.elementAt(i);
			}
		}
		return null;
	}

	/** Puts the hero just left of an enemy, on its ground. */
	private static void besides(Actor enemy) {
		// Positions use the same units as the rest of the tests, so 512 is the step also used to
		// probe the tile above the ground.
		ProgressData.hero.posX = enemy.posX - 512;
		ProgressData.hero.posY = enemy.posY;
	}

	@Test
	public void levelMapsPlaceEveryKindOfEnemyAndTheBossLast() {
		Hashtable kinds = new Hashtable();
		// Later levels overwrite earlier ones in the table, so each kind maps to the highest level
		// it appears in.
		for(int level = 0; level < 16; ++level) {
			Play.level(level);
			for(int i = 0; i < ProgressData.actors.size(); ++i) {
				Object actor = ProgressData.actors.elementAt(i);
				String kind = actor.getClass().getName();
				if(actor instanceof PatrolActor) {
					// Patrollers are told apart by variant, so variant 0 gives the key
					// PatrolActor0.
					kind += Play.field(actor, "variant");
				}
				kinds.put(kind, new Integer(level));
			}
		}
		String[] expected = { "PlayerSprite", "PatrolActor0", "PatrolActor1", "PatrolActor2", "TurretActor", "Player", "MainScreen" };
		for(int i = 0; i < expected.length; ++i) {
			assertTrue(expected[i], kinds.containsKey(expected[i]));
		}
		// 15 is the last level, so the boss's kind is found there.
		assertEquals(new Integer(15), kinds.get("BossSprite"));
	}

	@Test
	public void heroWalksJumpsLandsAndStopsAtWalls() {
		ProgressData map = ProgressData.tileMap;
		Actor hero = ProgressData.hero;
		int ground = hero.posY;
		// The hero stands on tile 3 with empty tile 0 one step above.
		assertEquals(3, map.tileAt(hero.posX, ground));
		assertEquals(0, map.tileAt(hero.posX, ground - 512));
		int x = hero.posX;
		Play.hold('6', 8);
		assertTrue(hero.posX > x);
		assertEquals(ground, hero.posY);
		assertEquals("the view follows", GameApp.halfBufferWidth, map.toScreenX(hero.posX));
		// Key 2 jumps: within 3 frames the hero is over 1024 above the ground, and he lands within
		// 30 more.
		Play.press('2');
		Play.frames(3);
		assertTrue(hero.posY < ground - 1024);
		Play.frames(30);
		assertEquals(ground, hero.posY);
		assertTrue(hero.grounded);
		Play.hold('4', 60);
		// The left wall sits at 1024 plus the hero's width shifted left by 4, within 400.
		assertEquals("stops at the left wall", 1024 + (hero.width << 4), hero.posX, 400);
	}

	@Test
	public void aLongFrameLeavesTheStandingHeroOnTheGround() {
		Actor hero = ProgressData.hero;
		int ground = hero.posY;
		for(int i = 0; i < 3; ++i) {
			synchronized(GameApp.midlet) {
				// A 600 step, far longer than the 80 used elsewhere, is run directly while holding
				// the midlet's monitor.
				Game.update(600);
			}
		}
		Play.frames(5);
		assertEquals(ground, hero.posY);
		assertTrue(hero.grounded);
		assertEquals("the level goes on", 100, Game.state);
	}

	@Test
	public void heroShotBouncesOffAWallOnce() {
		Actor hero = ProgressData.hero;
		// Walking left for 40 frames puts the hero near the left wall, so the shot from key 5
		// reaches it within five 80 ms updates.
		Play.hold('4', 40);
		Play.press('5');
		EnemyManager shots = hero.enemies;
		boolean[] turning = (boolean[])Play.field(shots, "turning");
		boolean[] active = (boolean[])Play.field(shots, "active");
		int[] velX = (int[])Play.field(shots, "velX");
		assertTrue(active[0]);
		assertTrue(velX[0] < 0);
		for(int i = 0; i < 5 && !turning[0]; ++i) {
			shots.update(80);
		}
		assertTrue("bounced", turning[0] && active[0] && velX[0] > 0);
		((int[])Play.field(shots, "velX"))[0] = -8192;
		shots.update(80);
		shots.update(80);
		assertFalse("gone at the second wall", active[0]);
	}

	@Test
	public void enemyHitWhenNotBlockingDiesAndScoresWhileItsKindPlaysOn() {
		Actor patrol = enemy(PatrolActor.class);
		Actor hero = ProgressData.hero;
		besides(patrol);
		// Moved a further 512 away, 1024 in all, and facing right, the hero's attack spawned below
		// still reaches the patroller.
		hero.posX -= 512;
		hero.facingRight = true;
		patrol.blocking = true;
		hero.enemies.spawn(-1, -1);
		Play.frame();
		assertEquals("a blocking enemy takes no hit", 1, patrol.health);
		patrol.blocking = false;
		hero.enemies.spawn(-1, -1);
		Play.frame();
		assertEquals(27, patrol.state);
		for(int i = 0; i < 30 && ProgressData.actors.contains(patrol); ++i) {
			Play.frame();
		}
		assertFalse(ProgressData.actors.contains(patrol));
		// The one kill is worth 400.
		assertEquals(400, ProgressData.score);
		assertTrue("the other patroller still uses the block", GameDataLoader.isBlockLoaded(17, 0));
		Play.frames(10);
	}

	@Test
	public void contactAndEnemyShotsHurtTheHeroUntilHeDies() {
		Actor hero = ProgressData.hero;
		Actor firer = enemy(Player.class);
		besides(firer);
		Play.frame();
		assertEquals("contact: on to 21", new Integer(21), Play.field(firer, "nextState"));
		// Contact costs the hero the firer's power from his 10.
		assertEquals(10 - firer.power, hero.health);
		// Moved 3072 away, beyond contact, so only the spawned shot can hurt him.
		hero.posX = firer.posX - 3072;
		Play.frames(14);
		int health = hero.health;
		firer.enemies.spawn(hero.posX, hero.posY);
		Play.frames(6);
		assertEquals("an enemy shot takes one", health - 1, hero.health);
		hero.health = 1;
		Play.frames(20);
		besides(firer);
		// With 1 health left, contact brings state 28 within 60 frames; one more frame shows the
		// scores.
		assertTrue(Play.until(28, 60));
		Play.frame();
		assertEquals("the scores after losing", 20, Game.state);
	}

	@Test
	public void landingBehindAPatrollingEnemySetsItChasing() {
		Actor walker = enemy(PlayerSprite.class);
		Actor hero = ProgressData.hero;
		walker.setState(9);
		// Placed 3072 behind the walker, opposite its facing, and 2048 above, so the hero lands
		// behind it.
		hero.posX = walker.facingRight ? walker.posX - 3072 : walker.posX + 3072;
		hero.posY = walker.posY - 2048;
		Play.frames(12);
		assertEquals(4, walker.state);
		Play.frames(30);
		assertEquals("back to patrolling", 9, walker.state);
	}

	@Test
	public void fallenHazardCatchesEnemiesThatHaveACaughtState() {
		Actor firer = enemy(Player.class);
		Actor hero = ProgressData.hero;
		hero.posX = firer.posX - 4096;
		EnemyManager hazards = (EnemyManager)Play.field(ProgressData.class, "hazards");
		// Spawned 2048 above the firer, with its x then set to the firer's own.
		hazards.spawn(firer.posX, firer.posY - 2048);
		((int[])Play.field(hazards, "posX"))[0] = firer.posX;
		Play.frame();
		assertEquals(26, firer.state);
		// Up to 120 frames for the caught firer's countdown to remove it.
		for(int i = 0; i < 120 && ProgressData.actors.contains(firer); ++i) {
			Play.frame();
		}
		assertFalse("it dies when its countdown runs out", ProgressData.actors.contains(firer));
	}

	@Test
	public void pauseResumeRestartAndQuit() {
		// Moved off the start so the restart check against 1536 means something.
		ProgressData.hero.posX += 2048;
		Play.press(Play.BACK);
		assertEquals(29, Game.state);
		Play.choose(0);
		assertEquals(102, Game.state);
		assertEquals("no menu label in play", 0, Play.field(KeyConfig.class, "softKeys"));
		Play.frame();
		Play.press(Play.BACK);
		Play.choose(1);
		Play.choose(1);
		assertEquals(100, Game.state);
		assertEquals("restarted at the start", 1536, ProgressData.hero.posX);
		Play.press(Play.BACK);
		// Menu entry 4 then 1 quits to state 18 and frees the map.
		Play.choose(4);
		Play.choose(1);
		assertEquals(18, Game.state);
		assertNull(ProgressData.tileMap);
	}

	@Test
	public void levelWonWhenItsEnemiesAreGone() {
		// Progress is cleared, so only this win can open level 3 and not level 4.
		ProgressData.resetProgress();
		ProgressData.score = 700;
		for(int i = 0; i < ProgressData.actors.size(); ++i) {
			Actor enemy = (Actor)ProgressData.actors.elementAt(i);
			enemy.health = 0;
			enemy.setState(27);
		}
		assertTrue(Play.until(20, 100));
		assertTrue(ProgressData.isCompleted(2));
		assertTrue(ProgressData.isLevelAvailable(3));
		assertFalse(ProgressData.isLevelAvailable(4));
		// Scores keeps the best per level, so earlier runs may leave more than 700.
		assertTrue(Scores.values[2] >= 700);
		assertTrue("saved at the end of play", SaveStore.hasRecord(0));
	}

	@Test
	public void bossUsesItsThirdAttackOnlyOnceTheGameIsComplete() throws Exception {
		Play.level(15);
		BossSprite boss = (BossSprite)enemy(BossSprite.class);
		ProgressData.resetProgress();
		assertFalse(attacks(boss)[3]);
		Play.level(15);
		boss = (BossSprite)enemy(BossSprite.class);
		// A progress record that isComplete accepts is loaded while the boss is kept.
		ProgressData.load(new DataInputStream(new ByteArrayInputStream(new byte[] { 0, 0, (byte)0x80, 0, 0 })));
		assertTrue(ProgressData.isComplete());
		boolean[] used = attacks(boss);
		assertTrue(used[1] && used[2] && used[3]);
	}

	private static boolean[] attacks(BossSprite boss) {
		// Slots 0 to 3 mark each attack counter value seen in 60 forced attack rounds.
		boolean[] used = new boolean[4];
		for(int i = 0; i < 60; ++i) {
			boss.setState(9);
			setInt(boss, "attackTimeout", 5035);
			boss.setState(21);
			used[((Integer)Play.field(boss, "attackCounter")).intValue()] = true;
		}
		return used;
	}

	private static void setInt(Object target, String name, int value) {
		try {
			// getDeclaredField looks only in the object's own class, not its superclasses; any
			// failure fails the test as an AssertionError.
			java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.setInt(target, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
