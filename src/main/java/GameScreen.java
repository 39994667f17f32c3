import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

// GameScreen — the screen and the loop: it loads the level, reads the keys, ticks the sprites and
// paints the map, the sprites and the HUD

public final class GameScreen extends Canvas implements Runnable {

	public static final int TILE = 8;
	public static final int VIEW_WIDTH = 128;
	public static final int VIEW_HEIGHT = 104;
	private static final int BUFFER_WIDTH = VIEW_WIDTH + TILE;
	private static final int BUFFER_HEIGHT = VIEW_HEIGHT + TILE;
	private static final String[] SHEETS = {"/units.bin", "/shadow.bin", "/cursor.bin", "/hud.bin", "/fx.bin"};

	public static DirectGraphics directGraphics;
	public static SpriteSheet[] sheets;
	public static SpriteSheet tiles;
	private static short[] tileBuffer = new short[BUFFER_WIDTH * BUFFER_HEIGHT];

	// --- The level ---
	public static Sprite[] sprites;
	public static Minion[] players;
	public static Sprite bodyTemplate;
	public static Sprite hudSprite;
	public static Sprite effects;
	public static Sprite[] drawOrder = new Sprite[128];
	public static int drawCount;
	/**
	 * One byte a tile: the terrain in the low bits, with flag 32 (enemies hidden) and 64 (enemies
	 * shown in command mode).
	 */
	public static byte[] map;
	public static int mapWidth;
	public static int mapHeight;

	// --- Camera ---
	public static short cameraX;
	public static short cameraY;
	public static short[] viewRect = new short[4];
	public static short cameraLock = -1;
	public static short horizonY;

	// --- Game state ---
	public static int frameCount;
	public static boolean commandMode;
	public static boolean modeChanged;
	public static boolean selectionChanged;
	public static boolean busy;
	public static byte screenState;
	/**
	 * The door action: 1 begun, 2 the door is open and locked while the squad passes.
	 */
	public static byte actionPhase;
	public static short actionTimer;
	public static Sprite actionTarget;
	public static Sprite lockedTarget;
	public static Sprite linked;
	public static Sprite linkedNext;
	public static short deathDelay;

	// --- HUD: the game's texts are not part of this project, so they show by their numbers ---
	public static short messageId = -1;
	public static short messageTimer;
	public static short hintId = -1;
	public static short hintTimer;
	public static short tipIndex = -1;
	public static short tipCountdown = -40;
	public static int[] killCounts = new int[3];
	public static short[] ammoStatus = new short[2];
	public static short[] healthStatus = new short[3];

	// --- Keys: bits as Minion reads them; 32 toggles command mode ---
	static int keysHeld;
	static int keysPressed;
	static int keysNew;

	private static Player[] sounds = new Player[16];
	private Thread loop;
	private Image frame;

	public void startGame() {
		loadLevel();
		Display.getDisplay(GloftRSVE.instance).setCurrent(this);
		showNotify();
	}

	public void showNotify() {
		if (this.loop == null) {
			this.loop = new Thread(this);
			this.loop.start();
		}
	}

	public void hideNotify() {
		this.loop = null;
	}

	public void run() {
		Thread self = Thread.currentThread();
		while (this.loop == self && GloftRSVE.instance != null) {
			long start = System.currentTimeMillis();
			step();
			repaint();
			serviceRepaints();
			long rest = 66 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 1 ? rest : 1);
			} catch (InterruptedException ex) {
			}
		}
	}

	// One frame: keys, the sprite under the cursor, the sprites, the door action and the timers
	public static synchronized void step() {
		keysNew = keysPressed;
		keysPressed = 0;
		if (isKey(32, true)) {
			commandMode = !commandMode;
			modeChanged = true;
		}
		Minion.hoverTarget = null;
		for (int i = 0; i < sprites.length; ++i) {
			Sprite s = sprites[i];
			if (s.isActive() && s.isAlive() && (s.type == 1 || s.type == 3 || s.type == 5 || s.type == 7 || s.type == 22 || s.type == 23)
					&& Minion.cursor.posX - s.posX <= 6 && s.posX - Minion.cursor.posX <= 6
					&& s.posY - Minion.cursor.posY <= 22 && Minion.cursor.posY - s.posY <= 2) {
				Minion.hoverTarget = s;
			}
		}
		Sprite[] ticked = new Sprite[drawCount];
		System.arraycopy(drawOrder, 0, ticked, 0, drawCount);
		for (int i = 0; i < ticked.length; ++i) {
			if ((ticked[i].flags & 0x8000) != 0) {
				ticked[i].deactivate();
			} else if (ticked[i].isActive()) {
				ticked[i].tick();
			}
		}
		if (actionPhase != 0) {
			updateAction();
		}
		if (Minion.pauseTimer > 0) {
			--Minion.pauseTimer;
		}
		if (messageTimer > 0) {
			--messageTimer;
		}
		if (selectionChanged) {
			selectionChanged = false;
			hintTimer = 40;
		} else if (hintTimer > 0) {
			--hintTimer;
		}
		if (tipCountdown > -40) {
			--tipCountdown;
		}
		if (deathDelay > 0 && --deathDelay == 0 && Minion.activeCount == 0) {
			loadLevel();
		}
		++frameCount;
	}

	public static void beginAction() {
		actionTarget = Minion.attackTarget;
		linked = null;
		linkedNext = null;
	}

	// The door opens and stays locked while the squad passes; they come out at linked, then walk to
	// linkedNext, and the door closes behind them
	static void updateAction() {
		if (actionPhase == 1) {
			actionTarget.trigger(true, false);
			lockedTarget = actionTarget;
			actionPhase = 2;
			actionTimer = 20;
			return;
		}
		if (--actionTimer > 0) {
			return;
		}
		if (linked != null) {
			for (Minion member = Minion.leader; member != null; member = member.next) {
				member.setPosition(linked.posX, linked.posY);
			}
			if (linkedNext != null) {
				Minion.leader.destination[0] = linkedNext.posX;
				Minion.leader.destination[1] = linkedNext.posY;
				Minion.leader.destinationCell[0] = linkedNext.cellInfo[0];
				Minion.leader.destinationCell[1] = linkedNext.cellInfo[1];
				Minion.setAllStates((byte) 1);
				Minion.orderFlags = 1;
			}
		}
		actionTarget.trigger(false, false);
		lockedTarget = null;
		actionPhase = 0;
		screenState = 0;
	}

	// --- The level: a text resource of numbers, with the map rows as words of tile characters ---

	private static byte[] text;
	private static int textPos;

	private static String nextWord() {
		while (textPos < text.length && (text[textPos] <= ' ' || text[textPos] == '#')) {
			if (text[textPos] == '#') {
				while (textPos < text.length && text[textPos] != '\n') {
					++textPos;
				}
			} else {
				++textPos;
			}
		}
		int start = textPos;
		while (textPos < text.length && text[textPos] > ' ') {
			++textPos;
		}
		return new String(text, start, textPos - start);
	}

	private static short nextNumber() {
		return (short) Integer.parseInt(nextWord());
	}

	public static void loadLevel() {
		if (sheets == null) {
			tiles = new SpriteSheet();
			tiles.loadResource("/tiles.bin");
			sheets = new SpriteSheet[SHEETS.length];
			for (int i = 0; i < SHEETS.length; ++i) {
				sheets[i] = new SpriteSheet();
				sheets[i].loadResource(SHEETS[i]);
			}
		}
		try {
			InputStream in = GameScreen.class.getResourceAsStream("/level.txt");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int b = in.read(); b >= 0; b = in.read()) {
				out.write(b);
			}
			in.close();
			text = out.toByteArray();
		} catch (Exception ex) {
			return;
		}
		textPos = 0;
		mapWidth = nextNumber();
		mapHeight = nextNumber();
		horizonY = nextNumber();
		int count = nextNumber();
		map = new byte[mapWidth * mapHeight];
		for (int row = 0; row < mapHeight; ++row) {
			String line = nextWord();
			for (int col = 0; col < mapWidth; ++col) {
				map[row * mapWidth + col] = (byte) (line.charAt(col) - '0');
			}
		}

		drawOrder = new Sprite[128];
		drawCount = 0;
		Minion.leader = null;
		Minion.rallyTarget = null;
		Minion.orderFlags = 0;
		// Order 1, the plain strike, until hold mode forces 5
		Minion.lastOrder = 1;
		Minion.resting = false;
		Minion.cooldown = 0;
		Minion.pauseTimer = 0;
		Minion.attackRequested = false;
		Minion.autoMoveLock = false;
		Enemy.rallyTargetId = -1;
		Enemy.rallyMarker = null;
		commandMode = false;
		actionPhase = 0;
		lockedTarget = null;
		deathDelay = 0;
		messageTimer = 0;
		Minion.cursor = new Sprite();
		Minion.cursor.sheet = sheets[2];
		Minion.cursor.flags = 0x200;
		bodyTemplate = new Sprite();
		bodyTemplate.sheet = sheets[0];
		bodyTemplate.playAnim(0);
		hudSprite = new Sprite();
		hudSprite.sheet = sheets[3];
		hudSprite.flags = 0x200;
		effects = new Sprite();
		effects.sheet = sheets[4];

		// Each sprite: type x y spawnData flags anim sheet palette, then twelve params
		sprites = new Sprite[count];
		int units = 0;
		for (int i = 0; i < count; ++i) {
			byte type = (byte) nextNumber();
			Sprite s = type == 0 ? new Minion() : type == 1 ? new Enemy() : new Sprite();
			s.id = (short) i;
			s.type = type;
			s.posX = nextNumber();
			s.posY = nextNumber();
			s.spawnData = nextNumber();
			s.flags = nextNumber();
			s.anim = nextNumber();
			s.sheet = sheets[nextNumber()];
			s.palette = (byte) nextNumber();
			s.params = new short[12];
			for (int p = 0; p < 12; ++p) {
				s.params[p] = nextNumber();
			}
			sprites[i] = s;
			if (type == 0) {
				++units;
			}
		}
		players = new Minion[units];
		for (int i = 0, n = 0; i < count; ++i) {
			sprites[i].spawnBody();
			if (sprites[i].type == 0) {
				players[n++] = (Minion) sprites[i];
			}
		}
		// The squad comes first, so its first unit becomes the leader
		for (int i = 0; i < count; ++i) {
			if ((sprites[i].flags & 8) != 0) {
				sprites[i].activate();
			}
		}
		scrollTo(Minion.leader.posX, Minion.leader.posY, 0, 0);
	}

	// --- The tile grid: sight and paths ---

	private static byte tileAt(int x, int y, boolean inPixels) {
		if (inPixels) {
			if (x < 0 || y < 0) {
				return 7;
			}
			x /= TILE;
			y /= TILE;
		}
		if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
			return 7;
		}
		return map[y * mapWidth + x];
	}

	public static byte terrainAt(int x, int y, boolean inPixels) {
		return (byte) (tileAt(x, y, inPixels) & ~96);
	}

	public static int tileFlagsAt(int x, int y, boolean inPixels, int mask) {
		return tileAt(x, y, inPixels) & mask;
	}

	// Walks the line between the two ends; a tile whose terrain is above level blocks it
	public static boolean isBlocked(int x1, int y1, int x2, int y2, int level, int[] hit) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		int n = Math.max(Math.abs(dx), Math.abs(dy));
		for (int i = 1; i < n; ++i) {
			int x = x1 + dx * i / n;
			int y = y1 + dy * i / n;
			if (terrainAt(x, y, true) > level) {
				hit[0] = x;
				hit[1] = y;
				return true;
			}
		}
		return false;
	}

	/**
	 * The cell (column, row) of (x, y), or fallback where (x, y) can't be walked on.
	 */
	public static byte[] cellAt(int x, int y, byte[] fallback) {
		if (terrainAt(x, y, true) > 4) {
			return fallback;
		}
		return new byte[] {(byte) (x / TILE), (byte) (y / TILE)};
	}

	private static boolean walkable(int col, int row) {
		return terrainAt(col, row, false) <= 4;
	}

	private static short[] queue;
	private static byte[] firstStep;

	/**
	 * The direction of the first step of a shortest walkable path from the sprite to cell, straight
	 * at (x, y) inside one cell; -1 where none exists. A diagonal step needs both sides open.
	 */
	public static int pathStep(Sprite sprite, int x, int y, byte[] cell) {
		if (cell == null) {
			return -1;
		}
		int start = sprite.cellInfo[1] * mapWidth + sprite.cellInfo[0];
		int goal = cell[1] * mapWidth + cell[0];
		if (start == goal) {
			return directionTo(x - sprite.posX, y - sprite.posY);
		}
		if (queue == null || queue.length != map.length) {
			queue = new short[map.length];
			firstStep = new byte[map.length];
		}
		for (int i = 0; i < firstStep.length; ++i) {
			firstStep[i] = -1;
		}
		int head = 0;
		int tail = 0;
		queue[tail++] = (short) start;
		firstStep[start] = 8;
		while (head < tail) {
			int n = queue[head++];
			int col = n % mapWidth;
			int row = n / mapWidth;
			for (int d = 0; d < 8; ++d) {
				int c = col + Sprite.dirX[d];
				int r = row + Sprite.dirY[d];
				if (!walkable(c, r) || firstStep[r * mapWidth + c] >= 0
						|| (d & 1) != 0 && (!walkable(c, row) || !walkable(col, r))) {
					continue;
				}
				int m = r * mapWidth + c;
				firstStep[m] = n == start ? (byte) d : firstStep[n];
				if (m == goal) {
					return firstStep[m];
				}
				queue[tail++] = (short) m;
			}
		}
		return -1;
	}

	// True when (dx, dy) lies within 90 degrees of d
	public static boolean canMoveAlong(int d, int dx, int dy) {
		return Sprite.dirX[d] * dx + Sprite.dirY[d] * dy >= 0;
	}

	// The nearest of the eight directions; the diagonals take the middle of each quarter
	public static int directionTo(int dx, int dy) {
		int ax = Math.abs(dx);
		int ay = Math.abs(dy);
		if (ay * 5 <= ax * 2) {
			return dx < 0 ? 4 : 0;
		}
		if (ax * 5 < ay * 2) {
			return dy < 0 ? 6 : 2;
		}
		return dx > 0 ? (dy > 0 ? 1 : 7) : (dy > 0 ? 3 : 5);
	}

	// The octagonal distance estimate
	public static int approxDistance(int dx, int dy) {
		dx = Math.abs(dx);
		dy = Math.abs(dy);
		int min = dx > dy ? dy : dx;
		return dx + dy - (min >> 1) - (min >> 2) + (min >> 4);
	}

	// The alive enemies on screen, then a null
	public static Sprite[] visibleEnemies() {
		Sprite[] found = new Sprite[sprites.length + 1];
		int n = 0;
		for (int i = 0; i < sprites.length; ++i) {
			if (sprites[i].type == 1 && sprites[i].isAlive() && isVisible(sprites[i])) {
				found[n++] = sprites[i];
			}
		}
		return found;
	}

	public static boolean isVisible(Sprite sprite) {
		return inRect(viewRect, sprite.posX, sprite.posY);
	}

	// --- Camera and keys ---

	public static boolean inRect(short[] rect, int x, int y) {
		return x >= rect[0] && y >= rect[1] && x < rect[2] && y < rect[3];
	}

	private static short clamp(int value, int max) {
		return (short) (value < 0 ? 0 : value > max ? max : value);
	}

	// Moves the view towards centring (x, y): 1/2^a of the way across, 1/2^b down
	public static void scrollTo(int x, int y, int a, int b) {
		cameraX += clamp(x - (VIEW_WIDTH >> 1), mapWidth * TILE - VIEW_WIDTH) - cameraX >> a;
		cameraY += clamp(y - (VIEW_HEIGHT >> 1), mapHeight * TILE - VIEW_HEIGHT) - cameraY >> b;
		viewRect[0] = cameraX;
		viewRect[1] = cameraY;
		viewRect[2] = (short) (cameraX + VIEW_WIDTH);
		viewRect[3] = (short) (cameraY + VIEW_HEIGHT);
	}

	/**
	 * pressedNow asks for a key pressed since the last frame, otherwise for one held down.
	 */
	public static boolean isKey(int mask, boolean pressedNow) {
		return ((pressedNow ? keysNew : keysHeld | keysNew) & mask) != 0;
	}

	// 2 4 6 8 move, 5 confirms, 1 hold mode, 7 and 9 weapons 2 and 3, 0 command mode
	static int keyBit(int keyCode) {
		switch (keyCode) {
			case KEY_NUM2:
				return 64;
			case KEY_NUM8:
				return 4096;
			case KEY_NUM4:
				return 256;
			case KEY_NUM6:
				return 1024;
			case KEY_NUM5:
				return 262144;
			case KEY_NUM1:
				return 16;
			case KEY_NUM7:
				return 8192;
			case KEY_NUM9:
				return 2048;
			case KEY_NUM0:
				return 32;
			default:
				return 0;
		}
	}

	private int keyOf(int keyCode) {
		int bit = keyBit(keyCode);
		if (bit == 0) {
			switch (getGameAction(keyCode)) {
				case UP:
					return 1;
				case DOWN:
					return 2;
				case LEFT:
					return 4;
				case RIGHT:
					return 8;
				case FIRE:
					return 512;
				default:
					return 0;
			}
		}
		return bit;
	}

	protected void keyPressed(int keyCode) {
		synchronized (GameScreen.class) {
			keysHeld |= keyOf(keyCode);
			keysPressed |= keyOf(keyCode);
		}
	}

	protected void keyReleased(int keyCode) {
		keysHeld &= ~keyOf(keyCode);
	}

	// --- Sounds, effects, HUD ---

	// Sound id plays from /sound<id>.wav; a failure is ignored
	public static void playSound(int id, int loops) {
		try {
			if (sounds[id] == null) {
				sounds[id] = Manager.createPlayer(GameScreen.class.getResourceAsStream("/sound" + id + ".wav"), "audio/x-wav");
			}
			sounds[id].stop();
			sounds[id].setMediaTime(0);
			sounds[id].setLoopCount(loops);
			sounds[id].start();
		} catch (Exception ex) {
		}
	}

	// A short effect that plays anim once at (x, y) and leaves
	public static void spawnEffect(int x, int y, int anim) {
		Sprite effect = effects.createChild(x, y, 0x200, anim);
		effect.type = Sprite.EFFECT;
		effect.activate();
	}

	/**
	 * kind 0 clears the status, 2 sets the ammo of weapon slot (2 or 3), 3 the health of squad slot.
	 */
	public static void applyStatus(int kind, int slot, int value) {
		if (kind == 0) {
			ammoStatus[0] = ammoStatus[1] = 0;
			healthStatus[0] = healthStatus[1] = healthStatus[2] = 0;
		} else if (kind == 2) {
			ammoStatus[slot - 2] = (short) value;
		} else if (kind == 3) {
			healthStatus[slot] = (short) value;
		}
	}

	public static void drawProgressBar(Graphics g, int y, int x, int value, boolean highlight) {
		g.setColor(0);
		g.fillRect(x, y, 22, 3);
		g.setColor(highlight ? 0xffff00 : 0xff0000);
		g.fillRect(x + 1, y + 1, value * 20 / 100, 1);
	}

	// The frame is drawn into an image first: the host's Graphics.drawRGB on the screen ignores where
	// the canvas lies on it
	protected void paint(Graphics screen) {
		if (this.frame == null) {
			this.frame = Image.createImage(getWidth(), getHeight());
		}
		Graphics g = this.frame.getGraphics();
		paintFrame(g, getWidth(), getHeight());
		screen.drawImage(this.frame, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	private static synchronized void paintFrame(Graphics g, int width, int height) {
		directGraphics = DirectUtils.getDirectGraphics(g);
		g.setClip(0, 0, width, height);
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
		int col0 = cameraX / TILE;
		int row0 = cameraY / TILE;
		for (int row = 0; row < BUFFER_HEIGHT / TILE; ++row) {
			for (int col = 0; col < BUFFER_WIDTH / TILE; ++col) {
				byte tile = tileAt(col0 + col, row0 + row, false);
				tiles.drawToArray(tileBuffer, (tile & 7) + ((tile & 96) >> 2), col * TILE, row * TILE, BUFFER_WIDTH);
			}
		}
		directGraphics.drawPixels(tileBuffer, false, 0, BUFFER_WIDTH, -(cameraX % TILE), -(cameraY % TILE),
				BUFFER_WIDTH, BUFFER_HEIGHT, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
		for (int i = 0; i < drawCount; ++i) {
			drawOrder[i].paint(g);
		}
		g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
		Minion.selectionMarker.paint(g);
		if (Enemy.rallyTargetId >= 0) {
			Enemy.rallyMarker.draw(g, false);
		}
		// The cursor once more, over the sprites it points at
		Minion.cursor.paint(g);

		// The HUD strip: ammo of weapons 2 and 3, the squad's health, kills, then the numbers of
		// the message, hint and tip on show
		g.setClip(0, 0, width, height);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(0xffffff);
		int line = g.getFont().getHeight();
		g.drawString("W " + ammoStatus[0] + " " + ammoStatus[1] + "  HP " + healthStatus[0] + " " + healthStatus[1] + " "
				+ healthStatus[2], 0, VIEW_HEIGHT + 1, Graphics.TOP | Graphics.LEFT);
		g.drawString("K " + killCounts[0] + " " + killCounts[1] + " " + killCounts[2] + (commandMode ? " C" : "")
				+ (Minion.interactionState == 1 ? " H" : "") + (messageTimer > 0 ? " M" + messageId : "")
				+ (hintTimer > 0 ? " ?" + hintId : "") + (tipIndex >= 0 && tipCountdown <= 0 && tipCountdown > -40 ? " T" + tipIndex : ""),
				0, VIEW_HEIGHT + 1 + line, Graphics.TOP | Graphics.LEFT);
	}
}
