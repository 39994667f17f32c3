/*
 * Checks how squad orders play out on a freshly loaded level: picking up ammo and throwing
 * weapons, walking to targets and passing doors, and choosing a rally target in command mode. Each
 * test starts from Play.start. The order helper copies a player's input: it points the cursor,
 * lets one frame run, then confirms. Assertions read the public static state of GameScreen, Minion
 * and Enemy directly, so they depend on the sprite numbering of the level resource.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class ActionsTest {

	@Before
	public void start() {
		Play.start();
	}

	/**
	 * GameScreen.step picks Minion.hoverTarget from the cursor position during a frame, so one
	 * frame passes between pointing and confirming.
	 */
	private static void order(Sprite target) {
		Play.point(target);
		Play.frames(1);
		Play.confirm();
	}

	@Test
	public void pickupsGiveAmmoThatWeaponsSpend() {
		Play.only(3, 5);
		Sprite blasts = GameScreen.sprites[18];
		Sprite flashes = GameScreen.sprites[19];
		order(blasts);
		assertEquals(12, Minion.cursor.anim);
		assertEquals(65, Minion.orderFlags);
		assertTrue(Play.until(200, () -> !blasts.isActive()));
		order(flashes);
		assertTrue(Play.until(200, () -> !flashes.isActive()));
		assertEquals(3, Minion.ammoCounts[0]);
		assertEquals(3, Minion.ammoCounts[1]);
		// Type 23 pickups call applyStatus(2, 23 - 20, ...), so slot 3 lands in ammoStatus[3 - 2],
		// that is ammoStatus[1].
		assertEquals(3, GameScreen.ammoStatus[1]);

		// Weapon 2 flies to the cursor and blasts the enemy there; weapon 3 stuns
		Enemy blasted = Play.enemy(3);
		Enemy stunned = Play.enemy(5);
		blasted.setPosition((short) (Minion.leader.posX + 50), Minion.leader.posY);
		stunned.setPosition((short) (Minion.leader.posX + 50), (short) (Minion.leader.posY + 40));
		blasted.dir = stunned.dir = 0;
		Play.point(blasted);
		Play.press(Canvas.KEY_NUM7);
		// Throwing weapon 2 spends one of the three blast charges, taking the count from 3 to 2.
		assertEquals(2, Minion.ammoCounts[0]);
		assertEquals(2, GameScreen.ammoStatus[0]);
		int kills = GameScreen.killCounts[0];
		assertTrue(Play.until(30, () -> !blasted.isAlive()));
		assertEquals(kills + 1, GameScreen.killCounts[0]);
		Play.point(stunned);
		Play.press(Canvas.KEY_NUM9);
		// A weapon 3 projectile deals 1024 in goOff rather than 2048, which stuns instead of
		// kills, and the stun shows as a raised cooldown.
		assertTrue(Play.until(30, () -> stunned.cooldown > 40));
		assertTrue(Minion.leader.isAlive());

		// A mode-5 enemy runs up to the unit it saw and blows up with it
		Play.start();
		Play.only(9);
		Enemy bomb = Play.enemy(9);
		Minion.leader.setPosition((short) (bomb.posX - 16), bomb.posY);
		assertTrue(Play.until(100, () -> !bomb.isAlive()));
		assertFalse(GameScreen.players[0].isAlive());
	}

	@Test
	public void targetsTriggerOnArrivalAndDoorsLetTheSquadThrough() {
		Play.only(10);
		Sprite target = GameScreen.sprites[11];
		order(target);
		assertEquals(97, Minion.orderFlags);
		assertTrue(Play.until(200, () -> target.anim == 1));

		GameScreen.messageId = -1;
		order(GameScreen.sprites[16]);
		assertEquals(2, GameScreen.messageId);

		Sprite door = GameScreen.sprites[13];
		order(door);
		assertTrue(Minion.attackRequested);
		// Phase 1 opens the door, locks it and sets a 20 frame timer. When the timer runs out,
		// updateAction closes the door and resets actionPhase to 0, which the later 30 frame wait
		// covers.
		assertTrue(Play.until(300, () -> GameScreen.actionPhase == 2));
		assertSame(door, GameScreen.lockedTarget);
		assertEquals(1, door.anim);
		assertSame(GameScreen.sprites[14], GameScreen.linked);
		assertSame(GameScreen.sprites[15], GameScreen.linkedNext);
		assertTrue(Play.until(30, () -> GameScreen.actionPhase == 0));
		assertEquals(0, door.anim);
		assertNull(GameScreen.lockedTarget);
		Sprite next = GameScreen.linkedNext;
		assertTrue(Play.until(100, () -> Minion.leader.isNear(next.posX, next.posY, 6)));
	}

	@Test
	public void commandModeHidesEnemiesAndPicksTheRallyTarget() {
		Play.only(3, 5, 8);
		Enemy guard = Play.enemy(3);
		Screen screen = new Screen();
		Play.enemy(8).paint(screen);
		assertEquals(0, screen.rgbCalls);

		Play.press(Canvas.KEY_NUM0);
		assertTrue(GameScreen.commandMode);
		Minion.leader.setPosition((short) 164, (short) 80);
		Play.frames(2);
		assertEquals(0, guard.state);
		guard.paint(screen);
		assertEquals(0, screen.rgbCalls);
		Play.enemy(5).paint(screen);
		assertTrue(screen.rgbCalls > 0);

		// On the way somewhere the squad holds in command mode, so no strike kills the rally target
		Minion.setAllStates((byte) 1);
		order(guard);
		assertEquals(guard.id, Enemy.rallyTargetId);
		assertSame(guard, Minion.rallyTarget);
		assertEquals(guard.posY - 29, Enemy.rallyMarker.posY);
		assertEquals(58, GameScreen.hintId);
		Play.confirm();
		assertEquals(-1, Enemy.rallyTargetId);
		assertNull(Minion.rallyTarget);
		assertEquals(56, GameScreen.hintId);
	}
}
