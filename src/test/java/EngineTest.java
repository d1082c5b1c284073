import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class EngineTest {
	@BeforeClass
	public static void boot() {
		Host.boot();
		Localization.init();
		Localization.setLanguage("en");
	}

	@Test
	public void loaderReadsIndexAndBlockAndFreesIt() {
		GameDataLoader.load();
		assertFalse(GameDataLoader.isBlockLoaded(16, 0));
		GameDataLoader.loadBlockData(16, 0);
		assertTrue(GameDataLoader.isBlockLoaded(16, 0));
		assertEquals(7, GameDataLoader.durations[16].length);
		assertEquals(100, GameDataLoader.durations[16][0][0]);
		int entry = GameDataLoader.keys[16][0][0];
		assertEquals(24 << 16 | 24, GameDataLoader.packKey(entry));
		GameDataLoader.unloadBlock(16, 0);
		assertFalse(GameDataLoader.isBlockLoaded(16, 0));
		assertNull(GameDataLoader.getEntry(entry, false));
	}

	@Test
	public void animatorPlaysLoopsReversesAndMeasures() {
		GameDataLoader.load();
		GameDataLoader.loadBlockData(17, 0);
		SpriteAnimator animator = new SpriteAnimator(17, 0);
		animator.applyFrame(1, false, 0);
		assertTrue(animator.isReady());
		assertFalse(animator.advance(150));
		assertEquals(1, animator.getSegmentIndex());
		assertTrue(animator.advance(60));
		assertTrue(animator.isFinished());
		animator.reverse();
		assertFalse(animator.isFinished());
		animator.advance(110);
		assertEquals(0, animator.getSegmentIndex());

		animator.setFrameLooped(0, true);
		animator.advance(250);
		assertFalse(animator.isFinished());
		assertEquals(0, animator.getSegmentIndex());

		animator.setOrigin(100, 50);
		animator.measureBounds();
		assertArrayEquals(new int[] {88, 26, 112, 50, 24, 24}, SpriteAnimator.bounds);
		animator.setFlags(1);
		animator.measureBounds();
		assertEquals(50, SpriteAnimator.bounds[1]);
		GameDataLoader.unloadBlock(17, 0);
	}

	@Test
	public void localizationReadsStringsAndIntTables() {
		assertEquals("Help", Localization.getString(570360124));
		assertEquals("English", Localization.languageNames[0]);
		assertEquals(0x3000216, Localization.readInts(624099638)[1]);
		assertNull(Localization.getString(32767));
	}

	@Test
	public void saveStoreKeepsRecordsAcrossReopen() {
		SaveStore.writeRecord(2, 1, new byte[] {7, 8});
		assertTrue(SaveStore.hasRecord(2));
		assertArrayEquals(new byte[] {7, 8}, SaveStore.readRecord(2, 1));
		assertEquals(0, SaveStore.readRecord(2, 3).length);
		SaveStore.deleteRecord(2);
		assertFalse(SaveStore.hasRecord(2));
		assertFalse(SaveStore.hasRecord(9));
	}

	@Test
	public void fontWrapsAtSpacesAndLineBreaks() {
		Font font = new Font(144116927587942877L);
		int width = font.stringWidth("alpha beta");
		char[][] lines = font.wrap("alpha beta gamma\ndelta", width);
		assertEquals(3, lines[1].length);
		assertEquals("alpha beta", new String(lines[0], lines[1][0], lines[2][0]));
		assertEquals("gamma", new String(lines[0], lines[1][1], lines[2][1]));
		assertEquals("delta", new String(lines[0], lines[1][2], lines[2][2]));
		assertEquals(width, lines[3][0]);
		assertEquals(1, font.getCharWidth('\u0002'));
		assertEquals(0, font.getCharWidth('\u000b'));
		assertTrue(new Font(144117125156438388L).getHeight() < font.getHeight());
	}

	@Test(timeout = 5000)
	public void argumentsAreSubstitutedOnceAndSearchesKeepTheirRange() {
		assertEquals("go %0s now", StringUtils.substituteArgs("go %0s now", new String[] {"%0s"}));
		int[] sorted = {1, 2, 3, 4};
		assertEquals(-1, MathUtil.binarySearch(sorted, 1, 2, -1));
		assertEquals(3, MathUtil.binarySearch(sorted, 4, 2, -1));
	}

	@Test
	public void fixedPointRules() {
		assertEquals(3072, FixedMath.mul(1536, 2048));
		assertEquals(-512, FixedMath.mul(-1024, 512));
		assertEquals(2048, FixedMath.div(3072, 1536));
		assertEquals(5, FixedMath.abs(-5));
		assertEquals(1024, FixedMath.sin(90 << 10));
		assertEquals(-1024, FixedMath.cos(180 << 10));
	}

	@Test
	public void bitRules() {
		assertEquals(7, Bits.mask(3));
		assertEquals(-1, Bits.mask(32));
		assertEquals(5, Bits.mask(new boolean[] {true, false, true}));
		byte[] bitmap = new byte[8];
		Bytes.putShort(bitmap, 2, (short)300);
		bitmap[5] = 4;
		assertTrue(Bits.test(bitmap, 10));
		assertFalse(Bits.test(bitmap, 9));
		assertEquals(300, Bits.count(bitmap));
	}
}
