import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Progress through the 16 levels, the options and the demo limits, and the play of one level:
 * Game's states 100 and up (100 starts the selected level, 102 resumes it). The one instance,
 * tileMap, is the level's tile map; its hero is a ProgressData.Hero.
 *
 * A level is resource 0x3000300 + level, a text map of 32 px tiles: '#' and '|' are walls (kinds 1
 * and 2), '=' and '-' ground (3 and 4), 'H' the hero, 'w' a walker, 'p', 'v' and 'o' patrollers
 * (across, up and down, circling), 't' a turret, 'f' a firing enemy, 's' a stationary shooter,
 * 'B' the boss, '*' a place where hazards fall, '1' to '4' a story scene and '?' a hint, shown when
 * the hero reaches their column.
 */
final class ProgressData {
	/**
	 * One string id per level, by level index.
	 */
	static final int[] levelNames = { 570360169, 570360197, 570360257, 570360226, 570360311, 570360284, 570360143,
			570360328, 570360192, 570360258, 570360230, 570360319, 570360274, 570360137, 570360335, 570360183 };
	private static final int LEVEL_MAP = 0x3000300;
	private static final int SCENE_TEXT = 0x21FF0220;
	private static final int HINT_TEXT = 0x21FF0230;
	/**
	 * Each key mask takes either the game action or a digit: FIRE is fire or 5, JUMP up or 2, LEFT
	 * left or 4, RIGHT right or 6.
	 */
	private static final int FIRE = 0x8010;
	private static final int JUMP = 0x1100;
	private static final int LEFT = 0x4040;
	private static final int RIGHT = 0x10020;
	private static final int SHOT_DAMAGE = 5;
	public static ProgressData tileMap;
	public static boolean resetPending;
	/** Set by the about-screen cheat: every level can be chosen. */
	public static boolean allLevelsOpen;
	public static boolean needsRedraw;
	/** 0 while the touch keys are shown. */
	public static int touchKeysOff;
	/** Demo limit messages waiting for the next dialog answer. */
	public static int messageCount;
	private static int completed;
	private static int level;
	static int score;
	private static int cameraX;
	private static int cameraY;
	private static int demoTime;
	static Vector actors = new Vector();
	private static Vector defeated = new Vector();
	private static ImageTile[] tiles;
	private static EnemyManager hazards;
	private static EnemyManager[] bursts;
	private static int burst;
	private static boolean dialogShown;
	static Hero hero;
	private char[][] map;

	static void load(DataInputStream input) throws IOException {
		completed = input.readInt();
		// touchKeysOff is saved as a byte.
		touchKeysOff = input.readByte();
	}

	static void save(DataOutputStream output) throws IOException {
		output.writeInt(completed);
		output.writeByte(touchKeysOff);
	}

	/** Leaves the level being played, if any. */
	static void reset() {
		// Cleared even when no level is being played.
		resetPending = false;
		if(tileMap != null) {
			for(int i = 0; i < actors.size(); ++i) {
				leave((Actor)actors.elementAt(i));
			}
			// Defeated actors release their data only here, when the level is left.
			for(int i = 0; i < defeated.size(); ++i) {
				leave((Actor)defeated.elementAt(i));
			}
			actors.removeAllElements();
			defeated.removeAllElements();
			leave(hero);
			hazards.release();
			for(int i = 0; i < 3; ++i) {
				bursts[i].release();
			}
			PuzzleBoard.resume();
			DialogWindow.release();
			tileMap = null;
		}
	}

	private static void leave(Actor actor) {
		if(actor.enemies != null) {
			actor.enemies.release();
		}
		actor.onLeave();
	}

	static void resetProgress() {
		completed = 0;
	}

	static boolean isLevelAvailable(int index) {
		// Level 0 is always open; level n opens once level n - 1 is completed.
		return allLevelsOpen || index == 0 || isCompleted(index - 1);
	}

	static boolean isCompleted(int index) {
		// One bit per level.
		return (completed & 1 << index) != 0;
	}

	/** The last level has been won. */
	static boolean isComplete() {
		return isCompleted(15);
	}

	static void selectLevel(int index) {
		level = index;
	}

	static void enterState(int state) {
		if(state == 100) {
			startLevel();
		}
		PuzzleBoard.setActive(touchKeysOff == 0);
	}

	private static void startLevel() {
		reset();
		if(GameApp.featureFlags[2]) {
			// a demo play starts from the usage screen and uses up one of the plays left; demoCounter
			// counts the games since the start
			if(Game.state == 31 && GameApp.demoPlayLimit > 0) {
				// The new number of plays left is written before the play begins.
				SaveStore.writeRecord(2, 1, new byte[] { (byte)--GameApp.demoPlaysLeft });
			}
			++GameApp.demoCounter;
			demoTime = 0;
		}
		score = 0;
		DialogWindow.init(Game.smallFont);
		// The tile images are loaded once and kept across levels.
		if(tiles == null) {
			tiles = TileLoader.splitTiles(new ImageTile(ImageLoader.load(0x2000200)), 0, 0);
		}
		tileMap = new ProgressData();
		hero = new Hero();
		// The bursts belong to the hero unless the map has a boss; with several 'B' the last one
		// wins.
		Actor owner = hero;
		String[] rows = Localization.split(new String(Localization.loadBytes(LEVEL_MAP + level)));
		tileMap.map = new char[rows.length][];
		for(int row = 0; row < rows.length; ++row) {
			tileMap.map[row] = rows[row].toCharArray();
			for(int column = 0; column < rows[row].length(); ++column) {
				char c = rows[row].charAt(column);
				// Actors stand on the surface of the tile in the row below their letter; row 2,
				// column 3 gives x 3584, y 3328.
				int x = (column << 10) + 512;
				int y = (row + 1 << 10) + 256;
				Actor actor = null;
				switch(c) {
					case 'H':
						hero.init(x, y);
						break;
					case 'w':
						actor = new PlayerSprite();
						break;
					case 'p':
					case 'v':
					case 'o':
						// The patrol pattern is the letter's position in "pvo": 0, 1 or 2.
						actor = new PatrolActor("pvo".indexOf(c), 2);
						break;
					case 't':
						actor = new TurretActor();
						break;
					case 'f':
						actor = new Player();
						break;
					case 's':
						actor = new MainScreen();
						break;
					case 'B':
						actor = owner = new BossSprite();
						break;
					default:
						break;
				}
				if(actor != null) {
					actor.init(x, y);
					actors.addElement(actor);
				}
			}
		}
		hazards = new EnemyManager(hero, 6);
		hazards.init();
		// the boss's third attack: bursts, columns and bursts again
		bursts = new EnemyManager[3];
		for(int i = 0; i < 3; ++i) {
			bursts[i] = new EnemyManager(owner, 7 + i);
			bursts[i].init();
		}
		PuzzleBoard.setup();
		// The camera is placed before the first frame is painted.
		tileMap.follow();
	}

	/** One frame of play; returns the state Game goes to, or 0 to stay. */
	static int update(int delta) {
		DialogWindow.update(delta);
		if(KeyConfig.isDown(KeyConfig.BACK)) {
			// Touch keys are hidden before leaving for state 29.
			PuzzleBoard.setActive(false);
			return 29;
		}
		PuzzleBoard.updateSprites();
		if(GameApp.featureFlags[2]) {
			demoTime += delta;
			// A limit of 0 means no limit.
			boolean timeOver = GameApp.demoTimeLimit != 0 && demoTime >= GameApp.demoTimeLimit;
			// demoCounter grows at each level start, so with a limit of 3, games one to three play
			// and the fourth ends at once.
			if(timeOver || GameApp.demoGameLimit != 0 && GameApp.demoCounter > GameApp.demoGameLimit) {
				// the answer to this dialog leads to the expired screen
				messageCount = 1;
				Game.dialogTexts[0] = Localization.getString(timeOver ? 570360337 : 570360325);
				return 30;
			}
		}
		if(DialogWindow.isActive()) {
			// play is held while a story dialog is shown
			dialogShown = true;
			if(KeyConfig.isDown(KeyConfig.SELECT | FIRE)) {
				DialogWindow.advancePage();
			}
			return 0;
		}
		if(dialogShown) {
			DialogWindow.release();
			dialogShown = false;
		}
		// The tick length in fixed point seconds; 50 ms gives 51.
		int factor = FixedMath.div(delta, 1000);
		// Taken before the hero moves, so landed is true only in the tick he lands.
		boolean wasGrounded = hero.grounded;
		hero.update(delta, factor, 0, 0);
		tileMap.showDialogs();
		// Runs backwards because an enemy can be removed during the loop.
		for(int i = actors.size() - 1; i >= 0; --i) {
			Actor enemy = (Actor)actors.elementAt(i);
			int oldX = hero.posX;
			enemy.update(delta, factor, hero.posX, hero.posY);
			applyRules(enemy, !wasGrounded && hero.grounded);
			// A solid enemy takes back any hero move made during its own update and rules.
			if(hero.posX != oldX && enemy.solid && touches(hero, enemy)) {
				hero.posX = oldX;
			}
			if(enemy.fireReady) {
				// Each shot restarts the next of the three burst managers in turn.
				bursts[burst].reset();
				burst = (burst + 1) % 3;
			}
			if(enemy.state == 28) {
				// gone: it scores once and is left with the level, as others may share its data
				score += enemy.kind * 100;
				actors.removeElementAt(i);
				defeated.addElement(enemy);
			}
		}
		hazards.update(delta);
		if(hazards.hits(hero)) {
			hero.hurt(1);
		}
		for(int i = 0; i < 3; ++i) {
			bursts[i].update(delta);
			if(bursts[i].hits(hero)) {
				hero.hurt(1);
			}
		}
		tileMap.follow();
		// Submitted whether the level was won or lost.
		if(hero.state == 28 || actors.isEmpty()) {
			if(actors.isEmpty()) {
				// A map with no enemies is completed on its first frame.
				completed |= 1 << level;
			}
			Scores.submit(level, score);
			reset();
			return 28;
		}
		return 0;
	}

	/** Shots, contact, hazards and the hero's landing, between the hero and one enemy. */
	private static void applyRules(Actor enemy, boolean landed) {
		// Dying, gone or spent enemies take no part.
		if(!enemy.isActive() || enemy.state == 27 || enemy.health <= 0) {
			return;
		}
		// A blocking enemy takes no shot damage.
		if(hero.enemies.hits(enemy) && !enemy.blocking) {
			enemy.health -= SHOT_DAMAGE;
			enemy.setState(22);
		}
		if(enemy.enemies != null && enemy.enemies.hits(hero)) {
			hero.hurt(1);
		}
		// Contact hurts only a hero in state 9 who is not still blinking from an earlier hit.
		if(touches(hero, enemy) && hero.hurtTimer <= 0 && hero.state == 9) {
			hero.hurt(enemy.power);
			enemy.setState(21);
		}
		// enemies with a caught state (26) are caught by a fallen hazard
		if((enemy instanceof Player || enemy instanceof TurretActor || enemy instanceof BossSprite) && enemy.state != 26
				&& hazards.hits(enemy)) {
			// 5035 at 80 per tick keeps it caught for 63 ticks.
			enemy.countdown = 5035;
			enemy.setState(26);
		}
		// landing behind a patrolling enemy, near it, sets it chasing (4)
		if(landed && enemy.state == 9 && enemy.hitTest(hero.posX, hero.posY, 4096, 1024)
				&& enemy.facingRight == hero.posX < enemy.posX) {
			enemy.setState(4);
		}
	}

	private static boolean touches(Actor hero, Actor enemy) {
		// The two half-widths summed in units (hero 20 px and enemy 30 px give 800), and hero feet
		// below the enemy's top.
		return enemy.hitTest(hero.posX, hero.posY, hero.width + enemy.width << 4, enemy.height << 5)
				&& hero.posY > enemy.posY - (enemy.height << 5);
	}

	static void paint(Graphics g) {
		ProgressData map = tileMap;
		if(needsRedraw) {
			Background.clear(g);
			needsRedraw = false;
		}
		Background.draw(g, level + 1);
		// The camera is in pixels, and a tile is 32, so >> 5 gives rows; the partly shown last row
		// is included.
		for(int row = Math.max(0, cameraY >> 5); row < map.map.length && row <= cameraY + GameApp.bufferHeight >> 5; ++row) {
			for(int column = Math.max(0, cameraX >> 5); column < map.map[row].length
					&& column <= cameraX + GameApp.bufferWidth >> 5; ++column) {
				// tileAt takes world units.
				int kind = map.tileAt(column << 10, row << 10);
				if(kind > 0) {
					// Kinds 1 to 4 pick tiles 0 to 3.
					tiles[kind - 1].draw(g, (column << 5) - cameraX, (row << 5) - cameraY);
				}
			}
		}
		for(int i = 0; i < actors.size(); ++i) {
			Actor enemy = (Actor)actors.elementAt(i);
			enemy.paint(g);
			enemy.drawOverlay(g);
		}
		hazards.draw(g);
		for(int i = 0; i < 3; ++i) {
			bursts[i].draw(g);
		}
		// While hurt, the hero blinks: he is hidden whenever bit 7 of the millisecond timer is
		// set, toggling every 128 ms.
		if(hero.hurtTimer <= 0 || (hero.hurtTimer & 128) == 0) {
			hero.paint(g);
		}
		if(touchKeysOff == 0) {
			PuzzleBoard.paintSprites(g);
		}
		g.setClip(0, 0, GameApp.bufferWidth, GameApp.bufferHeight);
		g.setColor(0);
		g.fillRect(4, 4, 52, 8);
		g.setColor(0x00C000);
		// A 50 px bar with health floored at 0; full health fills it.
		g.fillRect(5, 5, 50 * Math.max(0, hero.health) / hero.maxHealth, 6);
		Game.smallFont.drawString(g, String.valueOf(score), GameApp.bufferWidth - 4, 2, Graphics.TOP | Graphics.RIGHT);
		DialogWindow.draw(g);
	}

	// ---- the tile map ----

	int tileAt(int x, int y) {
		int row = y >> 10;
		int column = x >> 10;
		// Left of the map or past the end of a row counts as wall; above or below the map is
		// empty.
		if(column < 0 || row >= 0 && row < map.length && column >= map[row].length) {
			return 1;
		}
		// '.', any actor or marker letter and unknown characters are empty (0).
		return row < 0 || row >= map.length ? 0 : Math.max(0, ".#|=-".indexOf(map[row][column]));
	}

	static boolean isWall(int kind) {
		return kind == 1 || kind == 2;
	}

	int getHeight() {
		return map.length << 10;
	}

	int toScreenX(int x) {
		// 1024 units are 32 pixels, so >> 5 converts to pixels.
		return (x >> 5) - cameraX;
	}

	int toScreenY(int y) {
		return (y >> 5) - cameraY;
	}

	/** The view follows the hero, within the map. */
	private void follow() {
		// Clamped to the map, with 0 winning when the map is narrower than the screen. The width
		// comes from row 0.
		cameraX = Math.max(0, Math.min((map[0].length << 5) - GameApp.bufferWidth, (hero.posX >> 5) - GameApp.halfBufferWidth));
		cameraY = Math.max(0, Math.min((map.length << 5) - GameApp.bufferHeight, (hero.posY >> 5) - GameApp.halfBufferHeight));
	}

	/**
	 * A story scene ('1' to '4') or a hint ('?') in the hero's column is shown, once the dialog
	 * takes it; a hazard ('*') falls once.
	 */
	private void showDialogs() {
		int column = hero.posX >> 10;
		for(int row = 0; row < map.length; ++row) {
			// Rows too short for the column are skipped.
			int mark = column < map[row].length ? "1234?*".indexOf(map[row][column]) : -1;
			if(mark == 5) {
				// Cleared before spawning, so each hazard falls once.
				map[row][column] = '.';
				hazards.spawn(column << 10, row << 10);
			} else if(mark >= 0) {
				if(mark < 4) {
					DialogWindow.setScene(mark + 1);
					DialogWindow.showText(SCENE_TEXT + level, mark + 1, GameApp.halfBufferWidth, GameApp.bufferHeight * 3 / 4);
				} else {
					DialogWindow.showText(HINT_TEXT + level, 0, hero.getScreenX(), hero.getScreenY() - hero.height);
				}
				// The mark is kept until the dialog takes it, so it is tried again next frame.
				if(DialogWindow.isActive()) {
					map[row][column] = '.';
				}
			}
		}
	}

	/** The hero, walking, jumping and throwing shots as the keys say. */
	static final class Hero extends Actor {
		private int hurtTimer;

		protected void init(int x, int y) {
			typeId = 1;
			resetFields();
			posX = x;
			posY = y;
			health = maxHealth = 10;
			facingRight = true;
			// Shot type 0 in the first eight levels, 1 after.
			enemies = new EnemyManager(this, level < 8 ? 0 : 1);
			enemies.init();
			setState(9);
			// Measured after setState(9), so the size is that of the idle animation.
			animator.measureBounds();
			width = SpriteAnimator.bounds[4];
			height = SpriteAnimator.bounds[5];
		}

		protected void update(int frame, int dt, int tx, int ty) {
			// The hero is his own target.
			step(frame, posX, posY);
			enemies.update(frame);
			hurtTimer -= frame;
			switch(state) {
				case 9: {
					moveX = 0;
					if(KeyConfig.wasPressed(LEFT)) {
						// Four tiles a second; a factor of 51 gives 204 units a tick.
						moveX = -FixedMath.mul(4096, dt);
						facingRight = false;
					} else if(KeyConfig.wasPressed(RIGHT)) {
						moveX = FixedMath.mul(4096, dt);
						facingRight = true;
					}
					if(KeyConfig.isDown(JUMP) && grounded) {
						// The jump starts at twelve tiles a second upward.
						moveY = -FixedMath.mul(12288, dt);
					}
					if(KeyConfig.isDown(FIRE)) {
						enemies.spawn(-1, -1);
						// The throw animation plays once; transform 2 mirrors it when facing left.
						animator.applyFrame(3, false, facingRight ? 0 : 2);
					}
					int anim = !grounded ? 2 : moveX != 0 ? 1 : 0;
					// A throw is not cut short by the walk or idle animations.
					if(animator.frame != anim && (animator.frame != 3 || animator.isFinished())) {
						animator.applyFrame(anim, true, facingRight ? 0 : 2);
					}
					break;
				}
				case 22:
					moveX = 0;
					switchState(9);
					break;
				case 27:
					moveX = 0;
					switchState(28);
					break;
				default:
					break;
			}
			// gravity: 40 tiles per second squared, at most 900 units a tick
			moveY = Math.min(900, moveY + FixedMath.mul(FixedMath.mul(40960, dt), dt));
			posX += moveX;
			posY += moveY;
			grounded = stopMoving();
			// Falling more than a tile below the map kills the hero.
			if(posY > tileMap.getHeight() + 1024 && state < 27) {
				health = 0;
				setState(27);
			}
		}

		protected void setState(int newState) {
			prevState = state;
			state = newState;
			// State 28 keeps the last animation.
			if(newState < 28) {
				// Animation 0 loops for state 9, 4 plays for 22, and 5 plays for any other state.
				animator.applyFrame(newState == 9 ? 0 : newState == 22 ? 4 : 5, newState == 9, facingRight ? 0 : 2);
			}
		}

		private void hurt(int damage) {
			if(hurtTimer <= 0 && state == 9) {
				health -= damage;
				// Another hit is ignored for the next 1000 ms.
				hurtTimer = 1000;
				setState(health <= 0 ? 27 : 22);
			}
		}
	}
}
