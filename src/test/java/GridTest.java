import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class GridTest {

	@Before
	public void map() {
		String[] rows = {
				"00000",
				"07060",
				"00070",
				"77070"};
		GameScreen.mapWidth = 5;
		GameScreen.mapHeight = rows.length;
		GameScreen.map = new byte[20];
		for (int i = 0; i < 20; ++i) {
			GameScreen.map[i] = (byte) (rows[i / 5].charAt(i % 5) - '0');
		}
	}

	private static Sprite at(int x, int y) {
		Sprite s = new Sprite();
		s.setPosition((short) x, (short) y);
		return s;
	}

	@Test
	public void pathsTakeNoCornerAndFailWhereNoneLeads() {
		Sprite s = at(4, 4);
		// Around the wall at (1, 1) to (2, 2): the corner cut south-east is refused
		int first = GameScreen.pathStep(s, 20, 20, new byte[] {2, 2});
		assertTrue(first == 0 || first == 2);
		// (3, 3) is walled in; a wall has no cell; inside one cell it heads straight at the point
		assertEquals(-1, GameScreen.pathStep(s, 28, 28, new byte[] {3, 3}));
		assertEquals(-1, GameScreen.pathStep(s, 12, 12, GameScreen.cellAt(12, 12, null)));
		assertEquals(1, GameScreen.pathStep(s, 7, 7, GameScreen.cellAt(7, 7, null)));
		// Far side of the column of walls at x 3: down the right edge
		assertEquals(0, GameScreen.pathStep(at(28, 4), 36, 28, new byte[] {4, 3}));
	}

	@Test
	public void sightIsBlockedAboveItsLevelAtTheFirstPoint() {
		int[] hit = new int[2];
		// Along row 1 from x 20 to 36 over the low wall at x 24..31
		assertFalse(GameScreen.isBlocked(20, 12, 36, 12, 6, hit));
		assertTrue(GameScreen.isBlocked(20, 12, 36, 12, 5, hit));
		assertArrayEquals(new int[] {24, 12}, hit);
		assertFalse(GameScreen.isBlocked(24, 12, 24, 12, 0, hit));
		assertNull(GameScreen.cellAt(12, 12, null));
		byte[] fallback = {4, 0};
		assertEquals(fallback, GameScreen.cellAt(12, 12, fallback));
		assertArrayEquals(new byte[] {4, 2}, GameScreen.cellAt(36, 20, fallback));
	}

	@Test
	public void directionsTurnClockwiseOnScreen() {
		assertEquals(0, GameScreen.directionTo(10, 3));
		assertEquals(1, GameScreen.directionTo(10, 9));
		assertEquals(2, GameScreen.directionTo(1, 10));
		assertEquals(5, GameScreen.directionTo(-7, -9));
		assertEquals(6, GameScreen.directionTo(0, -4));
		assertTrue(GameScreen.canMoveAlong(1, 5, -5));
		assertFalse(GameScreen.canMoveAlong(1, 5, -6));
		assertEquals(3, Sprite.rotateDir(7, 4));
	}
}
