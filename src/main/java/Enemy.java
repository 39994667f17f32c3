/*
 * Runs one hostile sprite per frame. tick drives a state machine: state 0 idles or patrols and
 * looks for a living Minion, state 1 faces the target while a timer runs down, state 3 chases and
 * attacks, and states 64 and 65 play the death animation and then remove the sprite. handleEvent
 * and propagateEvent pass an alert along a chain of enemies, and takeDamage both alerts and may
 * kill. paint draws the body, a status icon and, once alerted, a health bar. The static dx, dy,
 * sightRange, attackRange and mode are scratch values shared by every enemy, so tick reads
 * whatever mode paint or chase last wrote, possibly for another enemy.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy extends Sprite {

	/**
	 * Sign (+1 or -1) applied to the patrol offset in params[10] and params[11]; it flips after
	 * each leg.
	 */
	public int direction = 1;
	/**
	 * Frames of stun left, set to 48 by takeDamage; while positive the enemy spins in place and
	 * neither searches nor chases.
	 */
	public int cooldown;
	/**
	 * In patrol, a positive value is a pause countdown, 0 means the pause just ended and -1 means
	 * walking; in state 1 it counts down to the chase.
	 */
	public int timer;
	/**
	 * 0 idle or patrol, 1 alerted and waiting, 3 chasing, 64 dying, 65 dead; tick treats any value
	 * of 64 or more as dead.
	 */
	public int state;
	/**
	 * Attack wind-up countdown; attack clamps it to at most 8 and strikes once it drops below 0.
	 */
	public int ticks;
	/**
	 * Index into GameScreen.sprites of the current target, or -1 for none.
	 */
	public short targetIndex;
	/**
	 * Id of the enemy linked to Minion.rallyTarget; damage to that enemy is always lethal, and its
	 * death clears the rally fields.
	 */
	public static short rallyTargetId = -1;
	public static Sprite rallyMarker = null;
	/**
	 * Patrol waypoint while idle; chase and attack reset it to the current position.
	 */
	public short lastX;
	public short lastY;
	/**
	 * Frames spent in state 65.
	 */
	public byte idleCounter;
	/**
	 * Strikes since the last pause, cycling 0, 1, 2.
	 */
	public byte hitCount = 0;
	/**
	 * Frames left in which chase holds off attacking after every third strike.
	 */
	public int waitCount = 0;
	public static int dx;
	public static int dy;
	public static int absDx;
	public static int absDy;
	public static int linkedIndex;
	public static int sightRange;
	public static int attackRange;
	public static int mode;

	/**
	 * The spawn position becomes the first patrol waypoint. dir is spawnData % 5, mirrored to 8 -
	 * dir when flag bit 1 is set: spawnData 7 gives 2, mirrored to 6.
	 */
	public final void spawnBody() {
		super.spawnBody();
		this.lastX = this.posX;
		this.lastY = this.posY;
		this.dir = this.spawnData % 5;
		if ((this.flags & 1) == 1) {
			this.dir = 8 - this.dir;
		}
		this.state = 0;
		this.targetIndex = -1;
		this.idleCounter = 0;
	}

	public final void tick() {
		if (this.state >= 64) {
			if (this.state == 65) {
				// The post-increment compares the old value, so the high flag bits are set from
				// the 22nd frame in state 65 on.
				if (this.idleCounter++ > 20) {
					this.flags |= 0xffff8000;
				}
				// A dead rally target clears the shared rally fields so Minion stops using it.
				if (this.id == rallyTargetId) {
					rallyTargetId = -1;
					Minion.rallyTarget = null;
					rallyMarker = null;
				}
			} else if (this.state == 64) {
				// Plays the death animation chosen in takeDamage; when it ends the enemy switches
				// to state 65, sets flag 64 and is destroyed.
				this.animate();
				if (this.animDone) {
					this.state = 65;
					this.anim = -93;
					this.setAnimation(this.anim, this.dir);
					this.flags |= 64;
					this.destroy();
				}
			}
		} else {
			// A pending animation, such as the hit reaction set by takeDamage, overrides the AI
			// until it finishes. The early return also skips the movement code, so the enemy stays
			// put meanwhile.
			if (this.pendingAnim >= 0) {
				if (this.anim != this.pendingAnim) {
					this.anim = this.pendingAnim;
					this.setAnimation(this.anim, this.dir);
				}
				this.animate();
				if (this.animDone) {
					this.pendingAnim = -1;
				}
				return;
			}
			if (this.cooldown > 0) {
				this.anim = 5;
				// Spin in place while stunned
				if ((this.cooldown & 3) == 0) {
					// Every fourth frame odd ids add 1 to dir and even ids add 7, which is one
					// step the other way modulo 8.
					this.dir += (this.id & 1) != 0 ? 1 : 7;
					this.dir &= 7;
				}
				--this.cooldown;
			} else {
				Sprite found;
				// Reset each frame because these statics are shared by all enemies.
				sightRange = 90;
				attackRange = 62;
				switch (this.state) {
				case 0: {
					// params[7] picks idle behaviour: 4 never searches, 2 patrols and anything
					// else stands still. handleEvent sets it to 3, so a once-alerted enemy never
					// patrols again.
					short type = this.params[7];
					if (type != 4) {
						found = this.findTarget();
						if (found != null) {
							this.targetIndex = found.id;
							// Alerting itself with its own id as the origin also forwards the
							// alert down the chain.
							this.handleEvent(6, this.id, this.id);
							break;
						}
					}
					if (type == 2) {
						// Patrol back and forth between two points
						if (this.timer > 0) {
							--this.timer;
							break;
						}
						// The pause is over, so the waypoint moves by the offset times direction
						// and direction flips; with params[10] = 40 from x 100 the waypoint
						// becomes 140, and the next leg brings it back to 100.
						if (this.timer == 0) {
							this.lastX += this.params[10] * this.direction;
							this.lastY += this.params[11] * this.direction;
							this.direction = -this.direction;
							this.anim = 5;
							this.timer = -1;
							break;
						}
						// Arriving within 5 of the waypoint starts a 30-frame pause.
						if (this.isNear(this.lastX, this.lastY, 5)) {
							this.anim = 5;
							this.timer = 30;
							break;
						}
						this.dir = GameScreen.directionTo(this.lastX - this.posX, this.lastY - this.posY);
						this.anim = 0;
						break;
					}
					this.anim = 5;
					break;
				}
				case 1: {
					this.anim = 5;
					// Needs targetIndex to point at a live slot, which handleEvent sets before
					// entering state 1.
					this.dir = GameScreen.directionTo(GameScreen.sprites[this.targetIndex].posX - this.posX, GameScreen.sprites[this.targetIndex].posY - this.posY);
					--this.timer;
					if (this.timer < 0) {
						this.state = 3;
					}
					break;
				}
				case 3: {
					this.chase();
					break;
				}
				}
			}
			this.setAnimation(this.anim, this.dir);
			this.animate();
		}
		// Run and walk use step tables indexed by direction; the Y step reads the same table a
		// quarter turn on, at (dir + 6) % 8, so dir 2 takes its Y step from entry 0.
		if (this.anim == 15) {
		    this.velX = Sprite.runSteps[this.dir];
		    this.velY = Sprite.runSteps[(this.dir + 6) % 8];
		} else if (this.anim == 0) {
		    this.velX = Sprite.walkSteps[this.dir];
		    this.velY = Sprite.walkSteps[(this.dir + 6) % 8];
		} else {
		    this.velX = 0;
		    this.velY = 0;
		}
		// In mode 5 each velocity component is cut to -1, 0 or 1, so the enemy moves at most one
		// unit per axis a frame.
		if (mode == 5) {
		    if (this.velX != 0) {
		        this.velX = (byte) (this.velX > 0 ? 1 : -1);
		    }
		    if (this.velY != 0) {
		        this.velY = (byte) (this.velY > 0 ? 1 : -1);
		    }
		}
		if (this.velX != 0 || this.velY != 0) {
			this.move();
		}
	}

	public final void paint(Graphics g) {
		// In command mode the enemy shows only on tiles with flag 64; otherwise it is hidden on
		// tiles with flag 32.
		if ((!GameScreen.commandMode || GameScreen.tileFlagsAt(this.posX, this.posY, true, 64) != 0) && (GameScreen.commandMode || GameScreen.tileFlagsAt(this.posX, this.posY, true, 32) == 0)) {
			this.draw(g, false);
			if (this.isAlive()) {
				boolean draw = true;
				linkedIndex = this.params[5];
				mode = this.params[9];
				// Only one icon is shown, in this priority: stunned, alerted, never-searching,
				// linked (bobbing with frameCount % 3), mode 5.
				if (this.cooldown > 0) {
					Sprite.setFrame(GameScreen.hudSprite, 1, GameScreen.frameCount, this.posX, this.posY - 23 - 6);
				} else if (this.state != 0 && timer >= 0 && mode != 5) {
					Sprite.setFrame(GameScreen.hudSprite, 0, GameScreen.frameCount, this.posX, this.posY - 23 - 6);
				} else if (this.params[7] == 4) {
					Sprite.setFrame(GameScreen.hudSprite, 3, GameScreen.frameCount, this.posX, this.posY - 23 - 6);
				} else if (linkedIndex >= 0) {
					Sprite.setFrame(GameScreen.hudSprite, 2, GameScreen.frameCount, this.posX, this.posY - 23 - 6 + GameScreen.frameCount % 3);
				} else if (mode == 5) {
					Sprite.setFrame(GameScreen.hudSprite, 7, 0, this.posX, this.posY - 23 - 6 + GameScreen.frameCount % 3);
				} else {
				    draw = false;
				}
				if (draw) {
					GameScreen.hudSprite.paint(g);
				}
				if (this.state != 0) {
					// The clip is widened to the whole view so no earlier clip cuts the bar; the
					// bar sits 29 above and 11 left of the enemy in screen coordinates.
					g.setClip(0, 0, GameScreen.VIEW_WIDTH, GameScreen.VIEW_HEIGHT);
					GameScreen.drawProgressBar(g, this.posY - GameScreen.cameraY - 23 - 6, this.posX - GameScreen.cameraX - 11, this.hp, false);
				}
			}
		}
	}

	/**
	 * Walks the Minion list from the leader. Passing the best score so far lets evaluateTarget
	 * reject anything farther, and on equal scores the first minion found is kept. Returns null in
	 * command mode.
	 */
	public final Sprite findTarget() {
		Minion best;
		if (GameScreen.commandMode) {
			return null;
		}
		best = null;
		int closest = 1000;
		for (Minion v = Minion.leader; v != null; v = v.next) {
			if (!v.isAlive()) {
				continue;
			}
			int d = this.evaluateTarget(v, closest);
			if (d < 0 || d >= closest) {
				continue;
			}
			closest = d;
			best = v;
		}
		return best;
	}

	/**
	 * Returns an approximate distance to s, or -1 when s is out of range, out of sight or fails
	 * the direction checks.
	 */
	public final int evaluateTarget(Sprite s, int maxDist) {
		int dist;
		dx = s.posX - this.posX;
		dy = s.posY - this.posY;
		dist = GameScreen.approxDistance(dx, dy);
		int dir = GameScreen.directionTo(dx, dy);
		// Very close target inside the facing cone (octagonal distance estimate)
		if ((dir - this.dir + 2 & 7) <= 4 && dist < 24 && !GameScreen.isBlocked(this.posX, this.posY, s.posX, s.posY - 24, 6, Sprite.hitPoint)) {
			return dist - 1;
		}
		// Setting dist to -1 does not return at once; the line-of-sight test below still runs, and
		// -1 comes out either way.
		if (maxDist < dist) {
			dist = -1;
		} else if (dist > sightRange) {
			dist = -1;
		} else if (!GameScreen.canMoveAlong(this.dir + 1 & 7, dx, dy)) {
			dist = -1;
		} else if (!GameScreen.canMoveAlong(this.dir + 7 & 7, dx, dy)) {
			dist = -1;
		}
		// When facing directions 3 to 5 on a tile whose masked flags are at most 6, sight is
		// tested 12 higher on both ends. For either test, a type 0 target is still seen if a
		// second line to a point 24 above it is clear.
		if (this.dir > 2 && this.dir < 6 && GameScreen.tileFlagsAt(this.posX, this.posY, true, 247) <= 6) {
            if (GameScreen.isBlocked(this.posX, this.posY - 12, s.posX, s.posY - 12, 6, Sprite.hitPoint)) {
                if (s.type != 0 || GameScreen.isBlocked(this.posX, this.posY - 12, s.posX, s.posY - 24, 0, Sprite.hitPoint)) {
                    return -1;
                }
            }
        } else {
		    if (GameScreen.isBlocked(this.posX, this.posY, s.posX, s.posY, 6, Sprite.hitPoint)) {
		        if (s.type != 0 || GameScreen.isBlocked(this.posX, this.posY, s.posX, s.posY - 24, 0, Sprite.hitPoint)) {
		            return -1;
	            }
		    }
		}
		return dist;
	}

    /**
     * Chooses whom to chase: the target, replaced by the linked sprite in params[5] when that slot
     * is filled, and by the leader when neither is alive. With nobody alive the enemy drops back
     * to state 0. i serves first as that flag and later as the path direction.
     */
    public final void chase() {
    	int i = 0;
    	boolean reposition = false;
    	Sprite v, s = null, ringMember;
    	if (this.targetIndex >= 0) {
    		s = GameScreen.sprites[this.targetIndex];
    	}
    	linkedIndex = this.params[5];
    	mode = this.params[9];
    	v = s;
    	if (linkedIndex >= 0) {
    		if (GameScreen.sprites[linkedIndex] != null) {
    			v = GameScreen.sprites[linkedIndex];
    		}
    	}
    	if (v == null || !v.isAlive()) {
    		v = Minion.leader;
    	}
    	if (v != null && v.isAlive()) {
    		dx = v.posX - this.posX;
    		dy = v.posY - this.posY;
    		absDx = (dx >= 0) ? dx : -dx;
    		absDy = (dy >= 0) ? dy : -dy;
    	} else {
    		i = 1;
    	}
    	if (i != 0) {
    		this.targetIndex = -1;
    		this.anim = 5;
    		this.state = 0;
    		return;
    	}
    	// Attack range is a square box of 62 on each axis, not a circle.
    	if (absDx <= attackRange && absDy <= attackRange) {
    		// Mode 5 must close to an approximate distance of 6 before attacking. Otherwise it
    		// needs a clear line and, when params[8] is 1, a target whose type is not 0.
    		if (mode == 5 && GameScreen.approxDistance(dx, dy) > 6) {
    		    reposition = true;
    		} else if (!GameScreen.isBlocked(v.posX, v.posY, this.posX, this.posY, 6, Sprite.hitPoint) && (this.params[8] != 1 || v.type != 0 || mode == 5)) {
    		    // Make room when a linked enemy with a higher id is standing close
    		    for (short ringIndex = this.params[6]; ringIndex >= 0 && ringIndex != this.id; ringIndex = ringMember.params[6]) {
    		        if (null == (ringMember = GameScreen.sprites[ringIndex])) {
    		            break;
    		        }
    		        // Of two chained enemies standing within 4 of each other, the one with the
    		        // lower id moves away while the other attacks.
    		        if (ringIndex > this.id && this.isNear(ringMember.posX, ringMember.posY, 4)) {
    		            reposition = true;
    		            break;
    		        }
    		    }
    		} else {
    		    reposition = true;
    		}
    	} else {
    		reposition = true;
    	}
    	if (reposition) {
    		// Resetting ticks to 40 restarts the wind-up, so an enemy that had to move cannot
    		// strike at once on arrival.
    		this.ticks = 40;
    		this.lastX = this.posX;
    		this.lastY = this.posY;
    		this.anim = 15;
    		i = GameScreen.pathStep(this, v.posX, v.posY, v.cellInfo);
    		// A negative pathStep result means there is no step to take, so the enemy stands
    		// still.
    		if (i < 0) {
    			this.anim = 5;
    			return;
    		}
    		this.dir = i;
    		return;
    	} else if (this.waitCount == 0) {
    		// attack runs only when no post-combo wait is pending; otherwise the enemy idles in
    		// anim 30 until waitCount reaches 0.
    		this.attack(v);
    		return;
    	} else {
    		if (this.animDone) {
    			this.anim = 30;
    		}
    		--this.waitCount;
    		return;
    	}
    }

    /**
     * Forwards an event to the enemy whose index is in params[event]. The walk stops at -1, at an
     * empty slot, or on reaching the origin value1: if 5 is alerted with value1 5 and params[6] is
     * 8, then 8 handles it, and when 8's params[6] is 5 the chain stops.
     */
    public final void propagateEvent(int event, int value1, int value2) {
    	short nextIndex;
    	if ((nextIndex = this.params[event]) < 0 || nextIndex == value1 || GameScreen.sprites[nextIndex] == null) {
    		return;
    	}
    	((Enemy) GameScreen.sprites[nextIndex]).handleEvent(event, value1, value2);
    }

    public final void handleEvent(int event, int value1, int value2) {
    	switch (event) {
    		case 6: {
    			// Only a living idle enemy changes state, but the alert is forwarded in every
    			// case, so the whole chain is walked.
    			if (this.isAlive() && this.state == 0) {
    				this.params[7] = 3;
    				if (this.targetIndex < 0) {
    					this.targetIndex = Minion.leader.id;
    				}
    				this.state = 1;
    				// params[8] == 1 waits 30 frames before chasing; any other value waits 5.
    				if (this.params[8] == 1) {
    					this.timer = 30;
    				} else {
    					this.timer = 5;
    				}
    				this.ticks = 40;
    			}
    			this.propagateEvent(event, value1, value2);
    		    break;
    		}
    	}
    }

    /**
     * damage packs flag bits (256, 512, 1024, 2048) with the amount, and the same value is
     * subtracted from hp.
     */
    public final void takeDamage(Sprite sprite, int damage) {
    	if (this.isAlive()) {
    	    // A hit from the leader standing on a tile with flag 2, with the line between them
    	    // blocked, is lethal.
    	    if (sprite == Minion.leader && GameScreen.tileFlagsAt(Minion.leader.posX, Minion.leader.posY, true, 2) == 2) {
    	        if (GameScreen.isBlocked(Minion.leader.posX, Minion.leader.posY, this.posX, this.posY, 5, Sprite.hitPoint)) {
    	            this.hp = 0;
    	        }
    	    }
    		if (this.id == rallyTargetId || (this.cooldown > 0 && sprite == Minion.leader)) {
    			this.hp = 0;
    		}
    		// Without bit 512, the enemy targets the attacker when its type is 0 and the leader
    		// otherwise, then alerts itself and its chain.
    		if ((damage & 512) == 0) {
    			if (sprite.type == 0) {
    				this.targetIndex = sprite.id;
    			} else {
    				this.targetIndex = Minion.leader.id;
    			}
    			this.handleEvent(6, this.id, this.id);
    			// Bit 1024 only stuns for 48 frames and leaves hp untouched.
    			if ((damage & 1024) != 0) {
    				this.cooldown = 48;
    				Minion.orderFlags |= 512;
    				return;
    			}
    			// When neither bit 256 nor bit 2048 is set (2304 is both), an enemy still in state
    			// 0 or 1 takes four times the damage, so 5 becomes 20. A set bit 512 in
    			// Minion.orderFlags fixes the damage at 20 instead.
    			if ((damage & 2304) == 0) {
    				if (this.state == 1 || this.state == 0) {
    					damage <<= 2;
    				}
    				if ((Minion.orderFlags & 512) != 0) {
    					damage = 20;
    				}
    			}
    		}
    		// A mode 5 enemy hit by the leader without bit 512 takes 2048, which also sets bit
    		// 2048 for the death handling below.
    		if (this.params[9] == 5 && sprite == Minion.leader && (damage & 512) != 512) {
                damage = 2048;
            }
    		this.hp -= damage;
    		if (this.hp <= 0) {
    			if (this.params[9] == 5 && (damage & 512) != 512) {
    				this.fireProjectile(this.dir, this.posX, this.posY, this.id, (byte) 2, true);
    			}
    			GameScreen.playSound(4, 1);
    			if ((damage & 2048) != 0) {
    				// With bit 2048 the body faces away from the attacker, four steps from the
    				// direction toward it.
    				this.dir = GameScreen.directionTo(sprite.posX - this.posX, sprite.posY - this.posY) + 4 & 7;
    			}
    			// State 64 hands the death animation to tick. The kill counter is chosen by bit
    			// 256 first, then bit 512, else index 0.
    			this.state = 64;
    			if ((damage & 256) != 0) {
    				GameScreen.killCounts[2]++;
    				GameScreen.tipCountdown = 10;
    				GameScreen.tipIndex = 1;
    				this.anim = -85;
    			} else if ((damage & 512) != 0) {
    				GameScreen.killCounts[1]++;
    				this.anim = -89;
    			} else {
    				GameScreen.killCounts[0]++;
    				this.anim = -85;
    			}
    			this.setAnimation(this.anim, this.dir);
    			return;
    		}
    		// A survivor plays animation 20, which tick runs before any AI.
    		this.pendingAnim = 20;
    	}
    }

    /**
     * Called each frame while in range. Returns true while striking or finishing a strike and
     * false while winding up. A mode 5 enemy fires a projectile on every call.
     */
    public final boolean attack(Sprite s) {
        int i;
        i = 25;
        if (mode == 5) {
            this.fireProjectile(this.dir, this.posX, this.posY, this.id, (byte) 2, true);
        }
        --this.ticks;
        if (this.anim != 10 || this.animDone) {
            this.dir = GameScreen.directionTo(s.posX - this.posX, s.posY - this.posY);
            if (this.ticks > 8) {
                this.ticks = 8;
            }
            if (this.ticks < 0) {
                this.anim = 10;
                // Only the first strike of each set of three does damage unless Minion.resting is
                // set; a type 3 target takes 50 instead of 25.
                if (this.hitCount != 0 && !Minion.resting) {
                    i = 0;
                } else if (s.type == 3) {
                    i = 50;
                }
                if (i > 0) {
                    s.takeDamage(this, i);
                    Minion.orderFlags |= 512;
                    Minion.autoMoveLock = true;
                }
                // Pause for a while after every third strike
                if (++this.hitCount >= 3) {
                    this.hitCount = 0;
                    if (this.waitCount == 0) {
                        this.waitCount = 10;
                    }
                }
                // With ticks back at 8 the next strike comes after 9 more calls, once it falls to
                // -1.
                this.ticks = 8;
                this.lastX = this.posX;
                this.lastY = this.posY;
                return true;
            }
        } else {
            return true;
        }
        this.anim = 30;
        return false;
    }

}
