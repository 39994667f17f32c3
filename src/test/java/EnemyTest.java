import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class EnemyTest {

	@Before
	public void start() {
		Play.start();
	}

	@Test
	public void enemiesWatchTheirConeAndPatrol() {
		Play.only(3, 4, 5);
		Enemy guard = Play.enemy(3);
		Enemy patrol = Play.enemy(4);
		Enemy blind = Play.enemy(5);
		// The patrol walks params[10] east, waits, and walks back
		int home = patrol.posX;
		assertTrue(Play.until(120, () -> patrol.posX >= home + 40));
		assertTrue(Play.until(200, () -> patrol.posX <= home + 8));
		// Right in front of the one that never looks
		Minion.leader.setPosition((short) 60, (short) 199);
		Play.frames(3);
		assertEquals(0, blind.state);
		// Behind the guard, then in front of it
		Minion.leader.setPosition((short) 164, (short) 15);
		Play.frames(2);
		assertEquals(0, guard.state);
		Minion.leader.setPosition((short) 164, (short) 80);
		Play.frames(1);
		assertEquals(1, guard.state);
		assertEquals(Minion.leader.id, guard.targetIndex);
	}

	@Test
	public void alertPassesAlongTheRingThenTheyChaseAndStrike() {
		Play.only(6, 7);
		Enemy first = Play.enemy(6);
		Enemy partner = Play.enemy(7);
		first.takeDamage(Minion.leader, 0);
		assertEquals(1, first.state);
		assertEquals(1, partner.state);
		assertEquals(20, first.pendingAnim);

		// Alerted, the icon and the health bar show above it
		Screen screen = new Screen();
		first.paint(screen);
		assertEquals(0, GameScreen.hudSprite.lastAnim);
		assertEquals(first.posY - 29, GameScreen.hudSprite.posY);
		assertEquals(2, screen.fills);

		// The squad rests, so that only the first enemy fights: it runs up and strikes every 9 ticks,
		// and only the first of three strikes hurts, then it pauses
		Play.only(6);
		Minion.setAllStates((byte) 5);
		int far = first.posX - Minion.leader.posX;
		assertTrue(Play.until(100, () -> Minion.leader.hp < 100));
		assertEquals(3, first.state);
		assertTrue(first.posX - Minion.leader.posX < far);
		assertEquals(75, Minion.leader.hp);
		assertTrue(Play.until(9, () -> first.hitCount == 2));
		assertTrue(Play.until(10, () -> first.waitCount > 0));
		assertEquals(75, Minion.leader.hp);
		assertTrue(Play.until(30, () -> Minion.leader.hp < 75));
	}

	@Test
	public void damageFlagsAndDeath() {
		Play.only(3, 6, 7, 8);
		Enemy idle = Play.enemy(3);
		idle.takeDamage(Minion.leader, 5);
		assertEquals(80, idle.hp);

		Enemy stunned = Play.enemy(6);
		stunned.takeDamage(Minion.leader.next, 1024);
		assertEquals(48, stunned.cooldown);
		assertEquals(100, stunned.hp);
		assertTrue((Minion.orderFlags & 512) != 0);

		// A blast from the west kills it facing east; 512 and 256 count in their own slots
		Enemy blasted = Play.enemy(7);
		int[] kills = GameScreen.killCounts.clone();
		blasted.takeDamage(Minion.leader, 2048);
		assertEquals(0, blasted.dir);
		Play.enemy(8).takeDamage(Minion.leader, 612);
		idle.takeDamage(Minion.leader, 356);
		assertEquals(kills[0] + 1, GameScreen.killCounts[0]);
		assertEquals(kills[1] + 1, GameScreen.killCounts[1]);
		assertEquals(kills[2] + 1, GameScreen.killCounts[2]);
		assertEquals(1, GameScreen.tipIndex);

		// The rally target dies: the selection goes with it
		Enemy.rallyTargetId = idle.id;
		Minion.rallyTarget = idle;
		Enemy.rallyMarker = Minion.cursor.createChild(0, 0, 4, 18);
		assertEquals(64, idle.state);
		assertTrue(Play.until(10, () -> idle.state == 65));
		assertEquals(-93, idle.anim);
		assertTrue((idle.flags & 0x40) != 0);
		Play.frames(1);
		assertEquals(-1, Enemy.rallyTargetId);
		assertNull(Minion.rallyTarget);
		assertNull(Enemy.rallyMarker);
		// Out of play a while after
		assertTrue(Play.until(30, () -> !idle.isActive()));
		assertFalse(idle.isAlive());
	}
}
