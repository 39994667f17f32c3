import javax.microedition.lcdui.Canvas;

// Drives the game as its loop does, a frame at a time, with the keys a player presses
final class Play {

	static void start() {
		GameScreen.keysHeld = 0;
		GameScreen.keysPressed = 0;
		GameScreen.loadLevel();
	}

	static Enemy enemy(int id) {
		return (Enemy) GameScreen.sprites[id];
	}

	// Takes every enemy but the ones named out of play
	static void only(int... keep) {
		for (int i = 0; i < GameScreen.sprites.length; ++i) {
			boolean kept = false;
			for (int k : keep) {
				kept |= k == i;
			}
			if (GameScreen.sprites[i].type == 1 && !kept) {
				GameScreen.sprites[i].deactivate();
				GameScreen.sprites[i].hp = 0;
			}
		}
	}

	// Puts the cursor at (x, y) with the view centred there
	static void cursor(int x, int y) {
		Minion.cursor.posX = (short) x;
		Minion.cursor.posY = (short) y;
		GameScreen.scrollTo(x, y, 0, 0);
	}

	static void point(Sprite s) {
		cursor(s.posX, s.posY - 10);
	}

	static void press(int keyCode) {
		GameScreen.keysPressed |= GameScreen.keyBit(keyCode);
		GameScreen.step();
	}

	static void confirm() {
		press(Canvas.KEY_NUM5);
	}

	static void frames(int n) {
		for (int i = 0; i < n; ++i) {
			GameScreen.step();
		}
	}

	interface Check {
		boolean done();
	}

	// Steps until the check holds, at most max frames
	static boolean until(int max, Check check) {
		for (int i = 0; i < max; ++i) {
			if (check.done()) {
				return true;
			}
			GameScreen.step();
		}
		return check.done();
	}
}
