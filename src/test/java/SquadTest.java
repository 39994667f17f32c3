/*
 * Plays the squad through GameScreen.step with Play, from a fresh level each test: cursor
 * movement, move and cover orders, hold-mode silent kills, attacks, damage and the restart after
 * every unit dies. State is read from the statics that the game shares across the squad list
 * headed by Minion.leader.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class SquadTest {

	/**
	 * Reloads the level with no keys held, so no test sees another's state.
	 */
	@Before
	public void start() {
		Play.start();
	}

	/**
	 * Walks the list from Minion.leader through next; with no leader it returns true.
	 */
	private static boolean allInState(int state) {
		for (Minion m = Minion.leader; m != null; m = m.next) {
			if (m.state != state) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void cursorRampsAndStaysInView() {
		int[] steps = new int[3];
		// Holding 6 moves the cursor right by 7 and then by 8 a frame; 60 more frames push it far
		// enough that the camera must scroll to keep it inside viewRect.
		GameScreen.keysHeld = GameScreen.keyBit(Canvas.KEY_NUM6);
		for (int i = 0; i < 3; ++i) {
			int x = Minion.cursor.posX;
			Play.frames(1);
			steps[i] = Minion.cursor.posX - x;
		}
		assertArrayEquals(new int[] {7, 8, 8}, steps);
		Play.frames(60);
		assertTrue(GameScreen.inRect(GameScreen.viewRect, Minion.cursor.posX, Minion.cursor.posY));
		assertTrue(GameScreen.cameraX > 0);
	}

	@Test
	public void moveOrderWalksThereAndRegroups() {
		Play.only();
		Play.cursor(60, 150);
		// One frame lets the game look at what lies under the cursor before the order is
		// confirmed.
		Play.frames(1);
		Play.confirm();
		assertEquals(1, Minion.leader.state);
		assertTrue(Play.until(300, () -> allInState(0)));
		assertTrue(Minion.leader.isNear(60, 150, 6));
		for (Minion m = Minion.leader.next; m != null; m = m.next) {
			assertTrue(m.isNear(Minion.leader.posX, Minion.leader.posY, 14));
		}

		// A wall, then a floor that no path reaches: the harmless mistake, message 0
		Play.cursor(4, 150);
		Play.frames(1);
		Play.confirm();
		assertEquals(0, GameScreen.messageId);
		// Reset so the next check proves the unreachable floor raises message 0 by itself.
		GameScreen.messageId = -1;
		Play.cursor(260, 150);
		Play.frames(1);
		Play.confirm();
		assertEquals(0, GameScreen.messageId);
		assertTrue(GameScreen.messageTimer > 0);
		assertTrue(allInState(0));
	}

	@Test
	public void coverEndsTheMoveRestingAndShields() {
		Play.only(3);
		Enemy enemy = Play.enemy(3);
		Play.cursor(84, 123);
		Play.frames(1);
		assertEquals(14, Minion.cursor.anim);
		Play.confirm();
		// 1025 is 0x400 plus 1; the 0x400 bit is cleared once every unit rests in state 5.
		assertEquals(1025, Minion.orderFlags);
		assertTrue(Play.until(300, () -> allInState(5)));
		assertEquals(0, Minion.orderFlags & 0x400);
		Play.frames(2);
		assertEquals(39, Minion.leader.anim);

		// The low wall blocks the line at level 5: no damage in cover, and the leader's strike kills
		Minion.leader.setPosition((short) 84, (short) 123);
		enemy.setPosition((short) 116, (short) 123);
		// The same event that the attack test uses to bring an enemy to state 3.
		enemy.handleEvent(6, enemy.id, enemy.id);
		Minion.leader.takeDamage(enemy, 25);
		// The 25 damage never lands, since the wall blocks the line from the enemy.
		assertEquals(100, Minion.leader.hp);
		// A resting leader turning to the cursor holds its pose before it takes orders again
		Play.point(enemy);
		// Enough frames for the turning pose to finish, so the confirm below is taken as an order.
		Play.frames(Sprite.ANIM_LENGTH + 1);
		assertEquals(3, enemy.state);
		Play.confirm();
		assertFalse(enemy.isAlive());
	}

	@Test
	public void holdModeWalksToTheEnemyAndKillsSilently() {
		Play.only(3);
		Enemy enemy = Play.enemy(3);
		enemy.setPosition((short) 100, (short) 71);
		enemy.dir = 6;
		Play.press(Canvas.KEY_NUM1);
		assertEquals(1, Minion.interactionState);
		Play.point(enemy);
		Play.frames(1);
		assertEquals(11, Minion.cursor.anim);
		Play.confirm();
		assertTrue(Minion.holdingTarget);
		// Read first, so the kill must add exactly one to this count.
		int silent = GameScreen.killCounts[1];
		assertTrue(Play.until(200, () -> !enemy.isAlive()));
		assertEquals(silent + 1, GameScreen.killCounts[1]);
		assertTrue(Minion.leader.isNear(enemy.posX, enemy.posY, 12));
	}

	@Test
	public void attacksStrikeWithTheSquadDamage() {
		// Auto-attack spreads the visible enemies: the free followers share the last one
		Play.only(3, 6);
		Enemy enemy = Play.enemy(3);
		Enemy other = Play.enemy(6);
		enemy.setPosition((short) 100, (short) 71);
		other.setPosition((short) 90, (short) 100);
		// Turns auto-attack on for the next frame.
		Minion.orderFlags = 0x200;
		Play.frames(1);
		assertSame(other, Minion.leader.next.interactTarget);
		assertSame(other, Minion.leader.next.next.interactTarget);

		// Reloads the level to drop the positions and targets set above.
		Play.start();
		Play.only(3);
		Enemy alerted = Play.enemy(3);
		alerted.setPosition((short) 100, (short) 71);
		alerted.handleEvent(6, alerted.id, alerted.id);
		assertTrue(Play.until(20, () -> alerted.state == 3));
		Play.point(alerted);
		Play.frames(1);
		Play.confirm();
		for (Minion m = Minion.leader; m != null; m = m.next) {
			assertSame(alerted, m.interactTarget);
		}
		// Alerted, it takes players[0].params[2] from the leader and both followers
		assertEquals(100 - 3 * GameScreen.players[0].params[2], alerted.hp);
	}

	@Test
	public void unitsBleedDieAndTheLevelStartsAgain() {
		Sprite[] level = GameScreen.sprites;
		Enemy enemy = Play.enemy(3);
		Minion first = Minion.leader;
		Minion follower = first.next;
		int drawn = GameScreen.drawCount;
		follower.takeDamage(enemy, 25);
		// 100 less 25 shows in healthStatus by slot, and one more sprite, the blood effect, joins
		// the draw order.
		assertEquals(75, GameScreen.healthStatus[follower.slot]);
		assertEquals(drawn + 1, GameScreen.drawCount);
		boolean blood = false;
		for (int i = 0; i < GameScreen.drawCount; ++i) {
			blood |= GameScreen.drawOrder[i].type == Sprite.EFFECT;
		}
		assertTrue(blood);
		// Damage 0x400 is not taken as a hit: hp stays at 75.
		follower.takeDamage(enemy, 0x400);
		assertEquals(75, follower.hp);

		// 200 kills the leader outright: the next follower leads, activeCount falls from 3 to 2
		// and deathDelay starts at 20.
		first.takeDamage(enemy, 200);
		assertSame(follower, Minion.leader);
		assertEquals(0, GameScreen.healthStatus[first.slot]);
		assertEquals(2, Minion.activeCount);
		assertEquals(20, GameScreen.deathDelay);
		follower.takeDamage(enemy, 200);
		Minion.leader.takeDamage(enemy, 200);
		assertEquals(40, GameScreen.deathDelay);
		// With all three dead the delay reads 40, and 40 frames later a new level is loaded with a
		// full squad at 100 hp.
		Play.frames(40);
		assertNotSame(level, GameScreen.sprites);
		assertEquals(3, Minion.activeCount);
		assertEquals(100, Minion.leader.hp);
	}
}
