import javax.microedition.lcdui.Graphics;

/**
 * States: 0 idle or patrolling, 1 alerted and turning toward the target, 3 chasing, 64 playing the
 * death animation, 65 dead.
 */
public final class Enemy extends Sprite {

	public int direction = 1;
	public int cooldown;
	public int timer;
	public int state;
	public int ticks;
	public short targetIndex;
	public static short targetFlag = -1;
	public static Sprite target = null;
	public short lastX;
	public short lastY;
	public byte idleCounter;
	public byte hitCount = 0;
	public int waitCount = 0;
	public static int dx;
	public static int dy;
	public static int absDx;
	public static int absDy;
	public static int frameIndex;
	public static int sightRange;
	public static int attackRange;
	public static int sheetMode;

	public final void reset() {
		super.reset();
		this.lastX = this.x;
		this.lastY = this.y;
		// The facing comes from spawnData modulo 5; flag bit 1 mirrors it to 8 minus that value.
		this.facing = this.spawnData % 5;
		if ((this.flags & 1) == 1) {
			this.facing = 8 - this.facing;
		}
		this.state = 0;
		this.targetIndex = -1;
		this.idleCounter = 0;
	}

	public final void update() {
		if (this.state >= 64) {
			if (this.state == 65) {
				// After more than 20 updates in state 65, the high flag bits are set.
				if (this.idleCounter++ > 20) {
					this.flags |= 0xffff8000;
				}
				// A dead enemy that was the rally target clears the shared target references.
				if (this.id == targetFlag) {
					targetFlag = -1;
					Minion.rallyTarget = null;
					target = null;
				}
			} else if (this.state == 64) {
				this.animate();
				if (this.animDone) {
					this.state = 65;
					this.action = -93;
					this.setAnimation(this.action, this.facing);
					this.flags |= 64;
					this.die();
				}
			}
		} else {
			// A pending action such as the hit reaction plays to completion first, and the return
			// skips movement, so the enemy stands still meanwhile.
			if (this.pendingAction >= 0) {
				if (this.action != this.pendingAction) {
					this.action = this.pendingAction;
					this.setAnimation((int) this.action, (int) this.facing);
				}
				this.animate();
				if (this.animDone) {
					this.pendingAction = -1;
				}
				return;
			}
			if (this.cooldown > 0) {
				this.action = 5;
				// Spin in place while stunned
				if ((this.cooldown & 3) == 0) {
					// Every 4 ticks the facing steps +1 for odd ids and -1 (that is, +7 modulo 8)
					// for even ids.
					this.facing += (this.id & 1) != 0 ? (byte) 1 : (byte) 7;
					this.facing &= 7;
				}
				--this.cooldown;
			} else {
				Sprite found;
				// The ranges are statics read by chase and evaluateTarget, so they are reset on
				// each tick.
				sightRange = 90;
				attackRange = 62;
				switch (this.state) {
				case 0: {
					// Type 4 never searches for targets and type 2 patrols. handleEvent sets the
					// type to 3 once the enemy is alerted.
					short type = this.params[7];
					if (type != 4) {
						found = this.findTarget();
						if (found != null) {
							this.targetIndex = found.id;
							this.handleEvent(6, (int) this.id, (int) this.id);
							break;
						}
					}
					if (type == 2) {
						// Patrol back and forth between two points
						if (this.timer > 0) {
							--this.timer;
							break;
						}
						if (this.timer == 0) {
							this.lastX += this.params[10] * this.direction;
							this.lastY += this.params[11] * this.direction;
							this.direction = -this.direction;
							this.action = 5;
							this.timer = -1;
							break;
						}
						// Arriving within 5 of the waypoint starts a 30-tick wait.
						if (this.isNear(this.lastX, this.lastY, 5)) {
							this.action = 5;
							this.timer = 30;
							break;
						}
						this.facing = (byte)GameScreen.directionOf(this.lastX - this.x, this.lastY - this.y);
						this.action = 0;
						break;
					}
					this.action = 5;
					break;
				}
				case 1: {
					this.action = 5;
					// handleEvent always sets targetIndex before entering state 1, so it is
					// non-negative here.
					this.facing = (byte)GameScreen.directionOf(((Sprite)GameScreen.sprites[this.targetIndex]).x - this.x, ((Sprite)GameScreen.sprites[this.targetIndex]).y - this.y);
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
			this.setAnimation((int) this.action, (int) this.facing);
			this.animate();
		}
		if (this.action == 15) {
		    this.vx = Sprite.runSteps[this.facing];
		    // The y step uses the same table shifted by six directions.
		    this.vy = Sprite.runSteps[(this.facing + 6) % 8];
		} else if (this.action == 0) {
		    this.vx = Sprite.walkSteps[this.facing];
		    this.vy = Sprite.walkSteps[(this.facing + 6) % 8];
		} else {
		    this.vx = 0;
		    this.vy = 0;
		}
		// Mode 5 clamps each velocity component to -1, 0 or 1.
		if (sheetMode == 5) {
		    if (this.vx != 0) {
		        this.vx = (byte) (this.vx > 0 ? 1 : -1);
		    }
		    if (this.vy != 0) {
		        this.vy = (byte) (this.vy > 0 ? 1 : -1);
		    }
		}
		if (this.vx != 0 || this.vy != 0) {
			this.move();
		}
	}

	public final void paint(Graphics g) {
		// While paused, the enemy is drawn only on tiles with flag 64; otherwise it is hidden on
		// tiles with flag 32.
		if ((!GameScreen.paused || GameScreen.tileFlagsAt(this.x, this.y, true, 64) != 0) && (GameScreen.paused || GameScreen.tileFlagsAt(this.x, this.y, true, 32) == 0)) {
			this.paint(g, false);
			if (this.isAlive()) {
				boolean draw = true;
				frameIndex = this.params[5];
				sheetMode = this.params[9];
				// Icon priority: stunned, alerted, type 4, linked, mode 5, otherwise none.
				if (this.cooldown > 0) {
					Sprite.setFrame(GameScreen.hudSprite, (int)1, (int)GameScreen.frameCounter, (int)this.x, (int)(this.y - 23 - 6));
				} else if (this.state != 0 && timer >= 0 && sheetMode != 5) {
					Sprite.setFrame(GameScreen.hudSprite, (int)0, (int)GameScreen.frameCounter, (int)this.x, (int)(this.y - 23 - 6));
				} else if (this.params[7] == 4) {
					Sprite.setFrame(GameScreen.hudSprite, (int)3, (int)GameScreen.frameCounter, (int)this.x, (int)(this.y - 23 - 6));
				} else if (frameIndex >= 0) {
					Sprite.setFrame(GameScreen.hudSprite, (int)2, (int)GameScreen.frameCounter, (int)this.x, (int)(this.y - 23 - 6 + GameScreen.frameCounter % 3));
				} else if (sheetMode == 5) {
					Sprite.setFrame(GameScreen.hudSprite, (int)7, (int)0, (int)this.x, (int)(this.y - 23 - 6 + GameScreen.frameCounter % 3));
				} else {
				    draw = false;
				}
				if (draw) {
					GameScreen.hudSprite.paint(g);
				}
				if (this.state != 0) {
					g.setClip(0, 0, 128, 104);
					GameScreen.drawProgressBar(g, this.y - GameScreen.cameraY - 23 - 6, this.x - GameScreen.cameraX - 11, this.health, false);
				}
			}
		}
	}

	public final Sprite findTarget() {
		Minion best;
		if (GameScreen.paused) {
			return null;
		}
		best = null;
		// Starting at 1000 means targets at distance 1000 or more are never chosen; -1 marks a
		// rejected target.
		int closest = 1000;
		for (Sprite v = Minion.leader; v != null; v = ((Minion) v).next) {
			if (!v.isAlive()) {
				continue;
			}
			int d = this.evaluateTarget(v, closest);
			if (d < 0 || d >= closest) {
				continue;
			}
			closest = d;
			best = (Minion) v;
		}
		return best;
	}

	public final int evaluateTarget(Sprite s, int maxDist) {
		int dist;
		dx = s.x - this.x;
		dy = s.y - this.y;
		absDx = (dx >= 0) ? dx : -dx;
		absDy = (dy >= 0) ? dy : -dy;
		dist = GameScreen.approxDistance(dx, dy);
		int dir = GameScreen.directionOf(dx, dy);
		int minAbs = (absDx > absDy) ? absDy : absDx;
		// Very close target inside the facing cone (octagonal distance estimate)
		if (dir >= (this.facing + 6 & 7) && dir <= (this.facing + 2 & 7) && (absDx + absDy - (minAbs >> 1) - (minAbs >> 2) + (minAbs >> 4)) < 24 && !GameScreen.lineOfSightBlocked(this.x, this.y, s.x, s.y - 24, 6, Sprite.obstacles)) {
			return dist - 1;
		}
		// The line-of-sight checks below run even after a rejection.
		if (maxDist < dist) {
			dist = -1;
		} else if (dist > sightRange) {
			dist = -1;
		} else if (!GameScreen.canMoveAlong(this.facing + 1 & 7, dx, dy)) {
			dist = -1;
		} else if (!GameScreen.canMoveAlong(this.facing + 7 & 7, dx, dy)) {
			dist = -1;
		}
		// When facing 3 to 5 on these tiles, sight is traced from 12 above. Kind 0 targets get a
		// second check 24 above their feet.
		if (this.facing > 2 && this.facing < 6 && GameScreen.tileFlagsAt(this.x, this.y, true, 247) <= 6) {
            if (GameScreen.lineOfSightBlocked(this.x, this.y - 12, s.x, s.y - 12, 6, Sprite.obstacles)) {
                if (s.kind != 0 || GameScreen.lineOfSightBlocked(this.x, this.y - 12, s.x, s.y - 24, 0, Sprite.obstacles)) {
                    return -1;
                }
            }
        } else {
		    if (GameScreen.lineOfSightBlocked(this.x, this.y, s.x, s.y, 6, Sprite.obstacles)) {
		        if (s.kind != 0 || GameScreen.lineOfSightBlocked(this.x, this.y, s.x, s.y - 24, 0, Sprite.obstacles)) {
		            return -1;
	            }
		    }
		}
		return dist;
	}

    public final void chase() {
    	int i, reposition;
    	Sprite v, s, vparent;
    	i = 0;
    	v = null;
    	s = null;
    	vparent = null;
    	// The target is the sprite at targetIndex, replaced by the linked sprite from params 5
    	// when present, then by the leader. With none alive, the enemy returns to idle.
    	if (this.targetIndex >= 0) {
    		s = GameScreen.sprites[this.targetIndex];
    	}
    	frameIndex = this.params[5];
    	sheetMode = this.params[9];
    	v = s;
    	if (frameIndex >= 0) {
    		if (GameScreen.sprites[frameIndex] != null) {
    			v = GameScreen.sprites[frameIndex];
    		}
    	}
    	if (v == null || !v.isAlive()) {
    		v = Minion.leader;
    	}
    	if (v != null && v.isAlive()) {
    		dx = v.x - this.x;
    		dy = v.y - this.y;
    		absDx = (dx >= 0) ? dx : -dx;
    		absDy = (dy >= 0) ? dy : -dy;
    	} else {
    		i = 1;
    	}
    	if (i != 0) {
    		this.targetIndex = -1;
    		this.action = 5;
    		this.state = 0;
    		return;
    	}
    	reposition = 0;
    	// It repositions when outside attackRange on either axis, when in mode 5 farther than 6,
    	// when sight is blocked, or when params 8 is 1 against a kind 0 target outside mode 5.
    	if (absDx <= attackRange && absDy <= attackRange) {
    		if (sheetMode == 5 && GameScreen.approxDistance(dx, dy) > 6) {
    		    reposition = 1;
    		} else if (!GameScreen.lineOfSightBlocked(v.x, v.y, this.x, this.y, 6, Sprite.obstacles) && (this.params[8] != 1 || v.kind != 0 || sheetMode == 5)) {
    		    // Make room when a linked enemy with a higher id is standing close
    		    for (short vindex = this.params[6]; vindex >= 0 && vindex != this.id; vindex = vparent.params[6]) {
    		        if (null == (vparent = GameScreen.sprites[vindex])) {
    		            break;
    		        }
    		        if (vindex > this.id && this.isNear(vparent.x, vparent.y, 4)) {
    		            reposition = 1;
    		            break;
    		        }
    		    }
    		} else {
    		    reposition = 1;
    		}
    	} else {
    		reposition = 1;
    	}
    	if (reposition != 0) {
    		this.ticks = 40;
    		this.lastX = this.x;
    		this.lastY = this.y;
    		this.action = 15;
    		i = GameScreen.chooseMoveDirection(this, v.x, v.y, (int)v.area);
    		// A negative direction means no way to move, so the enemy stands.
    		if (i < 0) {
    			this.action = 5;
    			return;
    		}
    		this.facing = (byte)i;
    		return;
    	} else if (this.waitCount == 0) {
    		this.attack(v);
    		return;
    	} else {
    		// waitCount counts down the pause after every third strike.
    		if (this.animDone) {
    			this.action = 30;
    		}
    		--this.waitCount;
    		return;
    	}
    }

    public final void propagateEvent(int event, int value1, int value2) {
    	short minion;
    	// The event passes along the params link and stops at -1 or at the originating id, so a
    	// ring of linked enemies is walked only once.
    	if ((minion = this.params[event]) < 0 || minion == value1 || GameScreen.sprites[minion] == null) {
    		return;
    	}
    	((Enemy)GameScreen.sprites[minion]).handleEvent(event, value1, value2);
    }

    public final void handleEvent(int event, int value1, int value2) {
    	switch (event) {
    		case 6: {
    			// Only alive, idle enemies react. Params 8 equal to 1 waits 30 ticks before
    			// chasing; otherwise 5.
    			if (this.isAlive() && this.state == 0) {
    				this.params[7] = 3;
    				if (this.targetIndex < 0) {
    					this.targetIndex = Minion.leader.id;
    				}
    				this.state = 1;
    				if (this.params[8] == 1) {
    					this.timer = 30;
    				} else {
    					this.timer = 5;
    				}
    				this.ticks = 40;
    			}
    			this.propagateEvent((byte)event, value1, value2);
    		    break;
    		}
    	}
    }

    public final void hit(Sprite sprite, int damage) {
    	if (this.isAlive()) {
    	    // The leader kills instantly from a tile with flag 2 when sight is blocked, when this
    	    // enemy is the rally target, or when it is stunned.
    	    if (sprite == Minion.leader && GameScreen.tileFlagsAt(Minion.leader.x, Minion.leader.y, true, 2) == 2) {
    	        if (GameScreen.lineOfSightBlocked(Minion.leader.x, Minion.leader.y, this.x, this.y, 5, Sprite.obstacles)) {
    	            this.health = 0;
    	        }
    	    }
    		if (this.id == targetFlag || (this.cooldown > 0 && sprite == Minion.leader)) {
    			this.health = 0;
    		}
    		// Damage carries flag bits. 512 skips alerting and scaling. 1024 stuns for 48 ticks
    		// and returns before any health loss.
    		if ((damage & 512) == 0) {
    			if (sprite.kind == 0) {
    				this.targetIndex = sprite.id;
    			} else {
    				this.targetIndex = Minion.leader.id;
    			}
    			this.handleEvent(6, (int)this.id, (int)this.id);
    			if ((damage & 1024) != 0) {
    				this.cooldown = 48;
    				Minion.orderFlags |= 512;
    				return;
    			}
    			if ((damage & 2304) == 0) {
    				if (this.state == 1 || this.state == 0) {
    					// Unalerted enemies take four times the damage: 5 becomes 20.
    					damage <<= 2;
    				}
    				if ((Minion.orderFlags & 512) != 0) {
    					damage = 20;
    				}
    			}
    		}
    		// In mode 5 a leader hit becomes 2048, which also sets the face-away flag below.
    		if (this.params[9] == 5 && sprite == Minion.leader && (damage & 512) != 512) {
                damage = 2048;
            }
    		this.health -= damage;
    		if (this.health <= 0) {
    			if (this.params[9] == 5 && (damage & 512) != 512) {
    				this.spawnEffect(this.facing, (int)this.x, (int)this.y, (int)this.id, (byte) 2, true);
    			}
    			GameScreen.playSound(4, 1);
    			if ((damage & 2048) != 0) {
    				// The dying enemy faces directly away from the attacker.
    				this.facing = (byte)(GameScreen.directionOf(sprite.x - this.x, sprite.y - this.y) + 4 & 7);
    			}
    			this.state = 64;
    			// Kills are counted by flag: 256 goes to slot 2 and shows a tip, 512 to slot 1,
    			// everything else to slot 0.
    			if ((damage & 256) != 0) {
    				GameScreen.killCounts[2]++;
    				GameScreen.tipCountdown = 10;
    				GameScreen.tipIndex = 1;
    				this.action = -85;
    			} else if ((damage & 512) != 0) {
    				GameScreen.killCounts[1]++;
    				this.action = -89;
    			} else {
    				GameScreen.killCounts[0]++;
    				this.action = -85;
    			}
    			this.setAnimation((int)this.action, (int)this.facing);
    			return;
    		}
    		this.pendingAction = 20;
    	}
    }

    public final boolean attack(Sprite s) {
        int i;
        // A strike deals 25, or 50 against kind 3. Only the first of each three strikes hurts
        // unless Minion.resting is set.
        i = 25;
        if (sheetMode == 5) {
            this.spawnEffect(this.facing, (int)this.x, (int)this.y, (int)this.id, (byte) 2, true);
        }
        // Ticks are capped at 8 and a strike fires below 0, so strikes come every 9 calls.
        --this.ticks;
        if (this.action != 10 || this.animDone) {
            this.facing = (byte)GameScreen.directionOf(s.x - this.x, s.y - this.y);
            if (this.ticks > 8) {
                this.ticks = 8;
            }
            if (this.ticks < 0) {
                this.action = 10;
                if (this.hitCount != 0 && !Minion.resting) {
                    i = 0;
                } else if (s.kind == 3) {
                    i = 50;
                }
                if (i > 0) {
                    s.hit(this, i);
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
                this.ticks = 8;
                this.lastX = this.x;
                this.lastY = this.y;
                return true;
            }
        } else {
            // While the strike animation plays, it is left running.
            return true;
        }
        this.action = 30;
        return false;
    }

}
