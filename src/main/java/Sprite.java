import javax.microedition.lcdui.Graphics;

import com.nokia.mid.ui.DirectGraphics;

// Sprite — the base of everything placed on the map: units, enemies, targets, the cursor and its
// markers, HUD icons, effects and thrown weapons

public class Sprite {

	/**
	 * Eight directions, 0 east and clockwise on screen, where y grows down. A step table's y is
	 * table[(d + 6) % 8].
	 */
	public static final byte[] dirX = {1, 1, 0, -1, -1, -1, 0, 1};
	public static final byte[] dirY = {0, 1, 1, 1, 0, -1, -1, -1};
	public static final byte[] walkSteps = {1, 1, 0, -1, -1, -1, 0, 1};
	public static final byte[] runSteps = {3, 2, 0, -2, -3, -2, 0, 2};
	public static final byte[] stepTable = {2, 2, 0, -2, -2, -2, 0, 2};
	/**
	 * The first blocked point that GameScreen.isBlocked found.
	 */
	public static int[] hitPoint = new int[2];

	public static final byte ANIM_LENGTH = 6;
	public static final byte EFFECT = 100;
	public static final byte PROJECTILE = 101;

	/**
	 * The index in GameScreen.sprites; -1 for sprites that the level does not hold.
	 */
	public short id = -1;
	public byte type;
	/**
	 * 1 mirrors the spawn facing, 8 active, 0x40 dead, 0x200 shown, 0x8000 out of play.
	 */
	public int flags;
	public short spawnData;
	public short[] params;
	public short posX;
	public short posY;
	public int dir;
	public byte velX;
	public byte velY;
	public short hp;
	public byte[] cellInfo = new byte[2];

	public int anim;
	public int pendingAnim = -1;
	/**
	 * The playing anim and its direction; anims past the sheet's last frame show that frame.
	 */
	public int lastAnim = -1;
	public int animDir;
	public byte frame;
	public boolean animDone;

	public SpriteSheet sheet;
	public byte palette;

	public void setPosition(short x, short y) {
		this.posX = x;
		this.posY = y;
		byte[] cell = GameScreen.cellAt(x, y, this.cellInfo);
		this.cellInfo[0] = cell[0];
		this.cellInfo[1] = cell[1];
	}

	// Each axis moves only onto walkable ground, so a unit slides along walls
	public void move() {
		if (GameScreen.cellAt(this.posX + this.velX, this.posY, null) != null) {
			this.posX += this.velX;
		}
		if (GameScreen.cellAt(this.posX, this.posY + this.velY, null) != null) {
			this.posY += this.velY;
		}
		setPosition(this.posX, this.posY);
	}

	public boolean isNear(int x, int y, int d) {
		return this.posX - x <= d && x - this.posX <= d && this.posY - y <= d && y - this.posY <= d;
	}

	public boolean isAlive() {
		return this.hp > 0;
	}

	public boolean isActive() {
		return (this.flags & 8) != 0;
	}

	/**
	 * Targets are walked to and triggered on arrival, so no unit acts on one from where it stands.
	 */
	public boolean canTarget(Sprite unit) {
		return false;
	}

	public static byte rotateDir(int d, int n) {
		return (byte) (d + n & 7);
	}

	// Active sprites are ticked each frame and kept in GameScreen.drawOrder by posY
	public void activate() {
		this.flags |= 8;
		unlist();
		int i = GameScreen.drawCount++;
		while (i > 0 && GameScreen.drawOrder[i - 1].posY > this.posY) {
			GameScreen.drawOrder[i] = GameScreen.drawOrder[i - 1];
			--i;
		}
		GameScreen.drawOrder[i] = this;
	}

	public void deactivate() {
		this.flags &= ~8;
		unlist();
	}

	private void unlist() {
		for (int i = 0; i < GameScreen.drawCount; ++i) {
			if (GameScreen.drawOrder[i] == this) {
				System.arraycopy(GameScreen.drawOrder, i + 1, GameScreen.drawOrder, i, --GameScreen.drawCount - i);
				GameScreen.drawOrder[GameScreen.drawCount] = null;
				return;
			}
		}
	}

	public Sprite createChild(int x, int y, int flags, int anim) {
		Sprite child = new Sprite();
		child.sheet = this.sheet;
		child.palette = this.palette;
		child.posX = (short) x;
		child.posY = (short) y;
		child.flags = flags;
		child.anim = anim;
		child.playAnim(anim);
		return child;
	}

	// The spawn of every sprite, called by the level load
	public void spawnBody() {
		this.hp = 100;
		this.pendingAnim = -1;
		this.lastAnim = -1;
		setPosition(this.posX, this.posY);
		setAnimation(this.anim, this.dir);
	}

	// Restarts only when the anim or its direction differs from the playing one
	public void setAnimation(int anim, int dir) {
		if (anim != this.lastAnim || dir != this.animDir) {
			playAnim(anim);
			this.animDir = dir;
		}
	}

	public void playAnim(int anim) {
		this.lastAnim = anim;
		this.frame = 0;
		this.animDone = false;
	}

	// Loops; animDone stays set from the last frame until the anim restarts
	public void animate() {
		if (++this.frame >= ANIM_LENGTH) {
			this.frame = 0;
		}
		if (this.frame == ANIM_LENGTH - 1) {
			this.animDone = true;
		}
	}

	// Places a HUD icon
	public static void setFrame(Sprite sprite, int anim, int frame, int x, int y) {
		sprite.anim = anim;
		sprite.lastAnim = anim;
		sprite.frame = (byte) (frame % ANIM_LENGTH);
		sprite.posX = (short) x;
		sprite.posY = (short) y;
	}

	// The step of every sprite, called by the loop: effects leave once played, thrown weapons fly
	public void tick() {
		animate();
		if (this.type == EFFECT && this.animDone) {
			deactivate();
		} else if (this.type == PROJECTILE) {
			if (isNear(this.params[0], this.params[1], 4)) {
				goOff();
				return;
			}
			int d = GameScreen.directionTo(this.params[0] - this.posX, this.params[1] - this.posY);
			this.posX += dirX[d] << 2;
			this.posY += dirY[d] << 2;
		}
	}

	public void paint(Graphics g) {
		if ((this.flags & 0x200) != 0) {
			draw(g, false);
		}
	}

	// Frames stand on their bottom centre at the sprite's position
	public void draw(Graphics g, boolean mirror) {
		SpriteSheet s = this.sheet;
		int f = this.lastAnim >= 0 && this.lastAnim < s.frameCount ? this.lastAnim : s.frameCount - 1;
		int w = s.frameSizes[f << 1];
		int h = s.frameSizes[(f << 1) + 1];
		s.palette = this.palette;
		s.drawFrame(f, w, h, this.posX - GameScreen.cameraX - (w >> 1), this.posY - GameScreen.cameraY - h,
				mirror ? DirectGraphics.FLIP_HORIZONTAL : 0);
	}

	public void takeDamage(Sprite attacker, int amount) {
		this.hp -= amount;
	}

	/**
	 * A reached target: pickups 22 and 23 give their params[0] ammo for weapon 2 or 3 and leave
	 * play; 3, 5 and 7 switch on (anim 1, an open door) or off (anim 0). None of them reads b.
	 */
	public void trigger(boolean on, boolean b) {
		if (this.type == 22 || this.type == 23) {
			Minion.ammoCounts[this.type - 22] += this.params[0];
			GameScreen.applyStatus(2, this.type - 20, Minion.ammoCounts[this.type - 22]);
			destroy();
			deactivate();
			return;
		}
		this.anim = on ? 1 : 0;
		setAnimation(this.anim, this.dir);
	}

	/**
	 * Weapon 2 blasts and weapon 3 stuns what is near (x, y): at once, or when the thrown weapon
	 * lands there.
	 */
	public void fireProjectile(int dir, int x, int y, int ownerId, byte weapon, boolean atOnce) {
		Sprite thrown = GameScreen.effects.createChild(this.posX, this.posY, 0x200, 3);
		thrown.type = PROJECTILE;
		thrown.dir = dir;
		thrown.params = new short[] {(short) x, (short) y, (short) ownerId, weapon};
		if (atOnce) {
			thrown.goOff();
		} else {
			thrown.activate();
		}
	}

	private void goOff() {
		Sprite owner = GameScreen.sprites[this.params[2]];
		int amount = this.params[3] == 2 ? 2048 : 1024;
		for (int i = 0; i < GameScreen.sprites.length; ++i) {
			Sprite s = GameScreen.sprites[i];
			if ((s.type == 0 || s.type == 1) && s.isAlive() && s.isNear(this.params[0], this.params[1], 24)) {
				s.takeDamage(owner, amount);
			}
		}
		GameScreen.spawnEffect(this.params[0], this.params[1], this.params[3] - 1);
		deactivate();
	}

	// Drops the squad's references to this sprite
	public void destroy() {
		if (Minion.hoverTarget == this) {
			Minion.hoverTarget = null;
		}
		if (Minion.attackTarget == this) {
			Minion.attackTarget = null;
		}
		for (Minion member = Minion.leader; member != null; member = member.next) {
			if (member.interactTarget == this) {
				member.interactTarget = null;
			}
		}
	}
}
