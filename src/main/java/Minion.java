/*
 * Runs the player's squad: units join a doubly linked list headed by the static leader, and the
 * head unit (queueIndex 0) is driven by key input while the others follow it or fight. Static
 * fields hold the shared cursor, the hovered and ordered targets, the order bit set and the input
 * counters. Each frame tick plays pending animations and then calls updateLeader or
 * updateFollower, which return a move direction. updateLeader calls handleInput, which moves the
 * cursor and, through confirmAction or issueOrder, commits a destination and puts every member
 * into state 1. Arrival and regroup then hand each follower a formation spot from placeBehind, and
 * followers in state 0 pick up visible enemies through assignTargets.
 */
import javax.microedition.lcdui.Graphics;

// Minion — follower unit or player-controlled unit

public final class Minion extends Sprite {

	/**
	 * One entry per slot, holding the member's id. All entries are reset to -1 when a new leader
	 * activates, and bit 0x800 is ORed in when that member dies.
	 */
	public static short[] slotFlags = new short[3];
    /**
     * Number of linked members. activate increments it and deactivate decrements it, and it also
     * becomes the queueIndex of the next unit to join.
     */
    public static int activeCount;
    public static int nextSlot;
	/**
	 * Ammunition for weapons 2 and 3, indexed by weapon - 2. shoot decrements an entry and fires
	 * only while it is above zero.
	 */
	public static int[] ammoCounts = new int[2];

	/**
	 * Head of the squad list. tick treats the unit with queueIndex 0 as the one that reads input.
	 */
	public static Minion leader;

	/**
	 * Both are children of the cursor, created when the first leader activates. The marker is
	 * shown while its flag 0x200 is set, and paint keeps the ring on the leader.
	 */
	public static Sprite selectionMarker;
	public static Sprite focusRing;

	public static Sprite cursor;
	public static Sprite attackTarget;
	public static Sprite hoverTarget;
	/**
	 * Input mode used by handleInput. Key 16 switches between 0 and 1, and mode 1 forces lastOrder
	 * to 5.
	 */
	public static byte interactionState;
	/**
	 * While true, updateLeader calls handleInput each frame. activate sets it.
	 */
	public static boolean updatePending;
	public static byte reserveByte;
	/**
	 * Cursor acceleration counters kept within -2..2. They are added to the base step of 6, so a
	 * key held left moves the cursor -7, then -8, then -8 per frame, and releasing the key resets
	 * the counter to 0.
	 */
	public static byte dragX;
	public static byte dragY;
	/**
	 * Frames before a new order is accepted. It is set to 5 after the leader attacks and counts
	 * down only while the leader has no target. Any cursor movement sets it back to 0, and
	 * issueOrder refuses orders while it is above 0.
	 */
	public static byte cooldown;
	/**
	 * True while the leader walks toward attackTarget for an action-5 attack. It is set in input
	 * mode 1 and cleared on arrival, when the target is lost, or when the mode is left.
	 */
	public static boolean holdingTarget;
	/**
	 * Passed as the action code to attack and copied into the cursor animation for type-1 targets.
	 * Input mode 1 sets it to 5.
	 */
	public static byte lastOrder;
	/**
	 * issueOrder sets it to -1. updateLeader sets it to 10 so that the 0x40 trigger fires a frame
	 * later. issueOrder rejects re-ordering the same target while it is above 0.
	 */
	public static short pauseTimer;
	/**
	 * Order bits. 0x01 means the order is still walking and is cleared on arrival. 0x40 means
	 * trigger attackTarget. 0x08 and 0x04 mean fire weapon 2 or 3 on arrival. 0x100 means regroup.
	 * 0x200 means followers pick their own targets. 0x400 means the squad enters state 5 on
	 * arrival.
	 */
	public static int orderFlags;

/**
 * Each row lists direction offsets added to the facing (mod 8) by placeBehind. A row is tried from
 * its last entry to its first, and the row index comes from regroup.
 */
private static final byte[][] searchOffsets = {{5, 3, 4}, {4, 2, 3}, {4, 6, 5}};

	/**
	 * Point this unit walks to in states 1, 2 and 4, together with the map cell pathStep needs for
	 * it. On leader handoff both arrays are passed on by reference.
	 */
	public short[] destination = new short[2];
	public byte[] destinationCell = new byte[2];
	public Minion next;
	public Minion prev;
	/**
	 * Approach direction chosen by issueOrder. It aims the bonus shots in updateLeader, sets the
	 * formation facing in regroup and sets the body facing on arriving in state 4.
	 */
	private static byte selectedDirection;
	public int queueIndex;           // position in follower list (0 = front)

	/**
	 * When set, the leader's arrival in state 1 replaces orderFlags with 512 (0x200, automatic
	 * targeting) and clears this flag.
	 */
	public static boolean autoMoveLock = false;
	/**
	 * Makes followers in state 0 call assignTargets(false), which leaves the leader out. The flag
	 * clears itself once nothing more can be assigned.
	 */
	public static boolean reissueFlag = false;
	/**
	 * True in states 4 and 5 (see setAllStates). tick then shows animation 39 with body animation
	 * 30 instead of the standing pose.
	 */
	public boolean waiting;
	public static boolean resting;
	public static boolean skipDragReset = false; // suppresses drag counter reset in handleInput
	public static boolean frozen = false;      // suppresses cursor movement
	/**
	 * Set by confirmAction for a type-7 target. handleInput consumes it once the leader is within
	 * 6 of its destination.
	 */
	public static boolean attackRequested = false;
	/**
	 * Target chosen in command mode. While it is set, followers in state 0 force bit 0x200, and
	 * assignTargets hands this target to every idle follower.
	 */
	public static Sprite rallyTarget = null;


	/**
	 * -1 until activate assigns a slot. takeDamage only runs the squad-death handling for a unit
	 * with a slot of 0 or more.
	 */
	public int slot;
	public Sprite body;
	/**
	 * States handled: 0 idle, 1 walking an order or following, 2 walking to a formation spot
	 * (followers only), 4 walking then 5 waiting.
	 */
	public byte state;
	public Sprite interactTarget;

	/**
	 * Keeps the body sprite and the cached map cell in step with the new position, so later path
	 * queries start from the right cell.
	 */
	public void setPosition(short x, short y) {
		super.setPosition(x, y);
		this.body.posX = x;
		this.body.posY = y;
		byte[] cell = GameScreen.cellAt(this.posX, this.posY, null);
		cellInfo[0] = cell[0];
		cellInfo[1] = cell[1];
	}

	public void spawnBody() {
		// A slot of -1 marks the unit as outside the squad until activate runs.
		this.slot = -1;
		this.body = GameScreen.bodyTemplate.createChild(this.posX, this.posY, 0,
				GameScreen.bodyTemplate.lastAnim);
		super.spawnBody();
		this.hp = 100;
		// Animation 39 pairs with body animation 30, the same pairing tick uses for the waiting
		// pose.
		this.body.anim = (this.anim == 39) ? 30 : 0;
		this.body.setAnimation(this.body.anim, this.dir);
	}

	public void activate() {
		// The first unit to activate becomes leader and resets all shared squad state. Later units
		// are appended at the tail.
		if (leader == null) {
			leader = this;
			this.next = null;
			this.prev = null;
			slotFlags[2] = -1;
			slotFlags[1] = -1;
			slotFlags[0] = -1;

			cursor.anim = 8;
			cursor.playAnim(cursor.anim);

			// Places the cursor 16 times the leader's direction step away, in front of it.
			cursor.posX = (short) (leader.posX + 16 * Sprite.dirX[leader.dir]);
			cursor.posY = (short) (leader.posY + 16 * Sprite.dirY[leader.dir]);
			cursor.activate();
			selectionMarker = cursor.createChild(cursor.posX, cursor.posY, 8, cursor.anim);
			if (focusRing == null) {
				focusRing = cursor.createChild(leader.posX, leader.posY, 8, 19);
			}

			// Reset all interaction state
			dragX = 0;
			dragY = 0;
			attackTarget = null;
			holdingTarget = false;
			interactionState = 0;
			updatePending = true;
			hoverTarget = null;
			ammoCounts[0] = 0;
			ammoCounts[1] = 0;
			activeCount = 0;
			nextSlot = 0;

			GameScreen.applyStatus(0, 0, 0);
		} else {
			// Walk to tail of linked list
			Minion tail = leader;
			while (tail.next != null) {
				tail = tail.next;
			}
			tail.next = this;
			this.prev = tail;
			this.next = null;
		}
		// Every new member faces the cursor. It receives the next slot and its queueIndex equals
		// the member count before it joins.
		this.dir = GameScreen.directionTo(cursor.posX - this.posX, cursor.posY - this.posY);
		setAnimation(this.anim, this.dir);
		this.slot = nextSlot;
		this.queueIndex = activeCount;
		this.interactTarget = null;
		slotFlags[this.slot] = this.id;
		nextSlot++;
		activeCount++;
		super.activate();
		GameScreen.applyStatus(3, this.slot, this.hp);
	}

	// Unlinks this unit from the squad and renumbers the remaining queue
	public void deactivate() {
		// The counter is decremented here even in the early return below.
		super.activate();
		activeCount--;
		if (this == leader) {
			// When the leader is the only member, the method returns without unlinking, so leader
			// still refers to this unit.
			if (leader.next == null) {
				return;
			}
			// The new head receives the old leader's destination arrays, so an order in progress
			// carries on.
			leader.next.destination = leader.destination;
			leader.next.destinationCell = leader.destinationCell;
			leader = leader.next;
		}
		if (this.next != null) {
			this.next.prev = this.prev;
		}
		if (this.prev != null) {
			this.prev.next = this.next;
		}
		// Renumbering from the head gives the new leader queueIndex 0, which is what tick checks
		// to run leader behaviour.
		Minion member = leader;
		int index = 0;
		for (; member != null; member = member.next) {
			member.queueIndex = index++;
		}
	}

	private void attack(Sprite target, int action) {
		// The base damage is the first player's params[2]. Against type-1 targets the action code
		// overrides it: 0 and 4 deal nothing, 3 deals 356, and 5 deals 612 only when the leader
		// attacks, plays pending animation 30 and returns without damage for followers. Action 5
		// skips the sound.
		this.pendingAnim = 15;
		if (target != null) {
			short damage = GameScreen.players[0].params[2];
			if (action != 5) {
				this.pendingAnim = 15;
				GameScreen.playSound(7, 1);
			}
			if (target.type == 1) {
				switch (action) {
					case 0:
					case 4:
						damage = 0;
						break;
					case 3:
						damage = 356;
						break;
					case 5:
						if (this == leader) {
							damage = 612;
							this.pendingAnim = 30;
							break;
						}
						return;
					default:
						break;
				}
			}
			target.takeDamage(this, damage);
		}
	}

	public void takeDamage(Sprite attacker, int amount) {
		// Damage is ignored when the unit stands on terrain 2 with the line to the attacker
		// blocked, or when the amount has bit 0x400 set.
		if ((GameScreen.terrainAt(this.posX, this.posY, true) != 2
				|| !GameScreen.isBlocked(this.posX, this.posY, attacker.posX, attacker.posY, 5, Sprite.hitPoint))
				&& (amount & 0x400) == 0) {
			this.hp -= amount;
			if (this.hp <= 0) {
				this.hp = 0;
				// Death queues animation 547, marks the slot 0x800 and unlinks the unit. The delay
				// is 40 when this was the last member and 20 otherwise.
				this.pendingAnim = 547;
				if (this.slot >= 0) {
					slotFlags[this.slot] |= 0x800;
					GameScreen.messageTimer = 10;
					GameScreen.messageId = 3;
					deactivate();
					if (activeCount == 0) {
						GameScreen.deathDelay = 40;
					} else {
						GameScreen.deathDelay = 20;
					}
					GameScreen.applyStatus(3, this.slot, this.hp);
					return;
				}
			} else {
				// A survivable hit plays animation 20, updates the status display and spawns an
				// effect 12 pixels above the unit.
				this.pendingAnim = 20;
				GameScreen.applyStatus(3, this.slot, this.hp);
				GameScreen.spawnEffect(this.posX, this.posY - 12, 0);
				GameScreen.playSound(13, 1);
			}
		}
	}

	// Moves the cursor from key input and handles select / confirm actions
	public void handleInput() {
		// Resolves an attack request once the leader is within 6 of its destination. A type-7
		// target with animation 0 starts the action phase. Linked sprites are followed through
		// params[2] for at most two hops, and each hop must be type 2 with flag 8.
		if (attackRequested && isNear(this.destination[0], this.destination[1], 6) && !GameScreen.commandMode) {
			if (attackTarget != null && attackTarget.type == 7 && attackTarget.anim == 0) {
				GameScreen.actionPhase = 1;
				GameScreen.busy = false;
				GameScreen.screenState = 4;
				GameScreen.beginAction();
				short linkedIndex;
				if ((linkedIndex = attackTarget.params[2]) >= 0 && GameScreen.sprites[linkedIndex].type == 2
						&& (GameScreen.sprites[linkedIndex].flags & 8) != 0) {
					GameScreen.linked = GameScreen.sprites[linkedIndex];
					if (GameScreen.linked != null) {
						short nextIndex = GameScreen.linked.params[2];
						GameScreen.linkedNext = null;
						Sprite candidate;
						if (nextIndex >= 0 && (candidate = GameScreen.sprites[nextIndex]).type == 2
								&& (candidate.flags & 8) != 0) {
							GameScreen.linkedNext = candidate;
						}
					}
					GameScreen.actionTarget = attackTarget;
				}
			}
			attackRequested = false;
		}
		cursor.animate();
		selectionMarker.animate();
		int stepX = 0;
		int stepY = 0;
		if (GameScreen.isKey(260, false)) {
			stepX = -6;
			if (dragX > -2) {
				dragX--;
			}
		}
		if (GameScreen.isKey(1032, false)) {
			stepX = 6;
			if (dragX < 2) {
				dragX++;
			}
		}
		// Upward movement is suppressed while hovering a type-1 target whose frame is 13 or 14.
		if (GameScreen.isKey(65, false) && (hoverTarget == null || hoverTarget.type != 1
				|| hoverTarget.frame <= 12 || hoverTarget.frame >= 15)) {
			stepY = -6;
			if (dragY > -2) {
				dragY--;
			}
		}
		if (GameScreen.isKey(4098, false)) {
			stepY = 6;
			if (dragY < 2) {
				dragY++;
			}
		}
		// skipDragReset keeps the counters for one frame only, because it is cleared right after.
		if (!skipDragReset) {
			if (stepX == 0) {
				dragX = 0;
			} else {
				stepX += dragX;
			}
			if (stepY == 0) {
				dragY = 0;
			} else {
				stepY += dragY;
			}
		}
		skipDragReset = false;
		if (frozen) {
			stepX = 0;
			stepY = 0;
		}
		if (stepX != 0 || stepY != 0) {
			cooldown = 0;
		}
		int newX = stepX + cursor.posX;
		int newY = stepY + cursor.posY;
		// Outside command mode, a move that would leave the view is dropped. If the cursor is
		// already outside the view, it is pulled back to the nearest edge.
		if (!GameScreen.inRect(GameScreen.viewRect, newX, newY) && !GameScreen.commandMode) {
			if (!GameScreen.inRect(GameScreen.viewRect, cursor.posX, cursor.posY)) {
				// Clamp the cursor back into the visible area
				if (cursor.posX < GameScreen.cameraX) {
					cursor.posX = GameScreen.cameraX;
				} else if (cursor.posX > GameScreen.cameraX + GameScreen.VIEW_WIDTH) {
					cursor.posX = (short) (GameScreen.cameraX + GameScreen.VIEW_WIDTH);
				}
				if (cursor.posY < GameScreen.cameraY) {
					cursor.posY = GameScreen.cameraY;
				} else if (cursor.posY > GameScreen.cameraY + GameScreen.VIEW_HEIGHT) {
					cursor.posY = (short) (GameScreen.cameraY + GameScreen.VIEW_HEIGHT);
				}
			}
		} else {
			cursor.posX = (short) newX;
			cursor.posY = (short) newY;
		}
		boolean canAct = false;
		// A type-1 target can always be acted on. Any other target must accept this unit and have
		// an unblocked line from the leader.
		if (hoverTarget != null) {
			if (hoverTarget.type == 1) {
				canAct = true;
			} else if (hoverTarget.canTarget(this)
					&& !GameScreen.isBlocked(hoverTarget.posX, hoverTarget.posY, leader.posX, leader.posY, 6, Sprite.hitPoint)) {
				canAct = true;
			}
		}
		// In automatic-targeting mode only this unit's target is dropped, so followers keep the
		// targets assignTargets gave them.
		if ((orderFlags & 0x200) != 0) {
			this.interactTarget = null;
		} else {
			setAllTargets(null);
		}
		switch (interactionState) {
			case 0:
				if (GameScreen.commandMode) {
					updateCursor(false, 8);
				}
				if (!GameScreen.commandMode && GameScreen.isKey(16, true)) {
					cursor.anim = 5;
					interactionState = 1;
					GameScreen.modeChanged = true;
				}
				// With nothing to act on, animation 0 means updateCursor found the ground invalid,
				// which shows message 0. Any other animation confirms a move.
				if (GameScreen.isKey(262656, true)) {
					if (canAct) {
						this.interactTarget = hoverTarget;
						// Type-1 targets turn order 4 into order 2. When lastOrder is 5, only the
						// leader takes the target.
						if (5 != lastOrder) {
							if (this.interactTarget.type == 1) {
								if (lastOrder == 4) {
									lastOrder = 2;
								}
								setAllTargets(hoverTarget);
							} else {
								setAllTargets(hoverTarget);
							}
						}
					} else if (cursor.anim != 0) {
						confirmAction();
					} else {
						GameScreen.messageTimer = 10;
						GameScreen.messageId = 0;
					}
				}
				if (!GameScreen.commandMode) {
					updateCursor(false, 8);
				}
				break;
			case 1:
				lastOrder = 5;
				if (!GameScreen.commandMode) {
					updateCursor(false, 5);
				}
				// Leaving mode 1 while holding a target drops the hold and returns the whole squad
				// to state 0.
				if (!GameScreen.commandMode && GameScreen.isKey(16, true)) {
					interactionState = 0;
					GameScreen.modeChanged = true;
					if (holdingTarget) {
						holdingTarget = false;
						setAllStates((byte) 0);
						selectionMarker.flags &= ~0x200;
					}
				} else if (canAct) {
					cursor.anim = 11;
					if (GameScreen.isKey(262656, true) && issueOrder(hoverTarget.posX, hoverTarget.posY)) {
						orderFlags = 1;
						holdingTarget = true;
					}
				} else if (GameScreen.isKey(262656, true)) {
					confirmAction();
				}
				// The marker follows a held type-1 target while it stays active. Otherwise the
				// hold is released.
				if (holdingTarget) {
					if (attackTarget != null && attackTarget.isActive() && attackTarget.type == 1) {
						selectionMarker.posX = attackTarget.posX;
						selectionMarker.posY = attackTarget.posY;
						break;
					}
					holdingTarget = false;
					selectionMarker.flags &= ~0x200;
				}
				break;
			default:
				break;
		}
		if (cursor.anim != cursor.lastAnim) {
			cursor.playAnim(cursor.anim);
		}
		// The vertical scroll target is min(midpoint, leader.posY + 28). With leader y 100 and
		// cursor y 40 the midpoint is 70 and wins. With cursor y 200 the midpoint is 150, so the
		// view stops at 128.
		if (GameScreen.cameraLock < 0) {
			if (leader.posY > (leader.posY + cursor.posY >> 1) - 52 + 24) {
				GameScreen.scrollTo(leader.posX + cursor.posX >> 1, leader.posY + cursor.posY >> 1, 1, 2);
				return;
			}
			GameScreen.scrollTo(leader.posX + cursor.posX >> 1, leader.posY - 24 + 52, 1, 2);
		}
	}

	public static void confirmAction() {
		// A type-7 target whose params[6] names an active sprite is refused with message 2.
		// Otherwise the attack request is set even when the walk order fails.
		if (hoverTarget != null && hoverTarget.type == 7) {
			if (hoverTarget.params[6] > 0 && GameScreen.sprites[hoverTarget.params[6]] != null
					&& GameScreen.sprites[hoverTarget.params[6]].isActive()) {
				GameScreen.messageTimer = 10;
				GameScreen.messageId = 2;
				return;
			}
			if (issueOrder(cursor.posX, cursor.posY)) {
				orderFlags = 1;
			}
			attackRequested = true;
		} else if (issueOrder(cursor.posX, cursor.posY)) {
			computeOrderFlags();
			return;
		}
	}

	// Picks the cursor animation for what lies under it and optionally shows the marker
	public static void updateCursor(boolean showMarker, int anim) {
		int markerAnim = -1;
		if (hoverTarget == null) {
			if (GameScreen.commandMode) {
				cursor.anim = 17;
			} else {
				if (showMarker) {
					markerAnim = 9;
				} else {
					cursor.anim = anim;
				}
				byte terrain;
				// Terrain above 4, or terrain 4 above the horizon line, gives animation 0, which
				// other methods treat as invalid ground. Terrain 2 gives animation 14, which
				// computeOrderFlags turns into a 0x400 order.
				if ((terrain = GameScreen.terrainAt(cursor.posX, cursor.posY, true)) <= 4
						&& (terrain != 4 || cursor.posY - GameScreen.cameraY >= GameScreen.horizonY)) {
					if (terrain == 2) {
						cursor.playAnim(14);
						cursor.anim = 14;
					}
				} else {
					cursor.playAnim(0);
					cursor.anim = 0;
				}
			}
		} else {
			switch (hoverTarget.type) {
				case 1:
					if (GameScreen.commandMode) {
						cursor.anim = 16;
						// In command mode, confirming on a type-1 target with more than one member
						// toggles it as the rally target. The marker is placed 29 pixels above the
						// target and created on first use.
						if (GameScreen.isKey(262656, true) && activeCount > 1) {
							GameScreen.selectionChanged = true;
							if (Enemy.rallyTargetId == hoverTarget.id) {
								Enemy.rallyTargetId = -1;
								Enemy.rallyMarker.posX = 0;
								Enemy.rallyMarker.posY = 0;
								rallyTarget = null;
								GameScreen.hintId = 56;
								break;
							}
							Enemy.rallyTargetId = hoverTarget.id;
							rallyTarget = hoverTarget;
							GameScreen.hintId = 58;
							if (Enemy.rallyMarker == null) {
								Enemy.rallyMarker = cursor.createChild(rallyTarget.posX, rallyTarget.posY - 24 - 5, 4, 18);
								break;
							}
							Enemy.rallyMarker.setPosition(rallyTarget.posX, (short) (rallyTarget.posY - 24 - 5));
						}
						break;
					}
					if (lastOrder != 5) {
						cursor.anim = lastOrder;
						break;
					}
					cursor.anim = lastOrder;
					markerAnim = 11;
					break;
				case 3:
					// A type-3 target shows animation 10 unless it is already the locked target.
					if (GameScreen.lockedTarget != hoverTarget) {
						cursor.anim = 10;
						break;
					}
					cursor.anim = anim;
					break;
				case 5:
					cursor.anim = 7;
					break;
				case 7:
					cursor.anim = 6;
					break;
				case 22:
					cursor.anim = 12;
					break;
				case 23:
					cursor.anim = 13;
					break;
				default:
					break;
			}
		}
		if (GameScreen.commandMode && hoverTarget != null && hoverTarget.type != 1) {
			cursor.anim = 17;
		}
		// The marker is shown only for a markerAnim set above: 9 on open ground, 11 for type-1
		// targets under order 5.
		if (showMarker && !GameScreen.commandMode) {
			if (markerAnim >= 0) {
				selectionMarker.posX = cursor.posX;
				selectionMarker.posY = cursor.posY;
				selectionMarker.anim = markerAnim;
				selectionMarker.playAnim(markerAnim);
				selectionMarker.flags |= 0x200;
				return;
			}
			selectionMarker.flags &= ~0x200;
		}
	}

	// Finds a free spot around (x, y) for this follower, trying the offsets of the given row
	public void placeBehind(int x, int y, byte facing, int row) {
		int targetX = x;
		int targetY = y;
		// Each try steps 8 pixels (<< 3) in the rotated direction. With facing 0 and row 0 the
		// directions tried are 4, then 3, then 5. The first reachable spot wins, and if none is
		// reachable the last one tried is kept.
		for (int k = searchOffsets[row].length - 1; k >= 0; k--) {
			targetX = x + (Sprite.dirX[facing + searchOffsets[row][k] & 7] << 3);
			targetY = y + (Sprite.dirY[facing + searchOffsets[row][k] & 7] << 3);
			if (GameScreen.pathStep(this, targetX, targetY, this.destinationCell) >= 0) {
				break;
			}
		}
		this.destination[0] = (short) targetX;
		this.destination[1] = (short) targetY;
		// The destination cell is looked up relative to the leader's cell.
		byte[] cell = GameScreen.cellAt(targetX, targetY, leader.cellInfo);
		this.destinationCell[0] = cell[0];
		this.destinationCell[1] = cell[1];
	}

	public static void regroup() {
		for (Minion follower = leader.next; follower != null; follower = follower.next) {
			// The row is activeCount + queueIndex - 3. With three members the followers get rows 1
			// and 2; with two members the single follower gets row 0.
			follower.placeBehind(leader.posX, leader.posY, selectedDirection, activeCount + follower.queueIndex - 3);
			follower.state = 2;
		}
		leader.state = 0;
		selectionMarker.flags &= ~0x200;
	}

	public void shoot(int facing, short x, short y, byte weapon, boolean manual) {
		int remaining = -1;
		boolean blocked = GameScreen.isBlocked(this.posX, this.posY, x, y, 6, Sprite.hitPoint);
		if (cursor.anim != 0 && !GameScreen.commandMode) {
			// A blocked line fired under order bit 8 or 4 is retried toward the point where the
			// line was stopped. Manual fire gets message 0 instead.
			if (blocked) {
				if ((orderFlags & 8) != 0 || (orderFlags & 4) != 0) {
					shoot(facing, (short) Sprite.hitPoint[0], (short) Sprite.hitPoint[1], weapon, manual);
					return;
				}
				GameScreen.messageTimer = 10;
				GameScreen.messageId = 0;
				return;
			}
			int ammoIndex;
			// Only weapons 2 and 3 consume ammunition. remaining stays -1 when the counter is
			// empty, so nothing is fired and no message is shown.
			if ((ammoIndex = weapon - 2) < 2 && ammoCounts[ammoIndex] > 0) {
				remaining = --ammoCounts[ammoIndex];
			}
			if (remaining >= 0) {
				GameScreen.applyStatus(2, weapon, remaining);
				super.fireProjectile(facing, x, y, this.id, weapon, false);
				this.pendingAnim = 25;
				return;
			}
		} else {
			GameScreen.messageTimer = 10;
			GameScreen.messageId = 0;
		}
	}

	public static void setAllTargets(Sprite target) {
		for (Minion member = leader; member != null; member = member.next) {
			member.interactTarget = target;
		}
	}

	public void tick() {
		// A newly queued animation is applied this frame, and the body is matched to it: animation
		// 20 pairs with body animation 25 and animation 15 with body animation 0. Movement resumes
		// on a later frame.
		if (this.pendingAnim != -1 && this.anim != this.pendingAnim) {
			this.anim = this.pendingAnim;
			setAnimation(this.anim, this.dir);
			if (this.anim == 20) {
				this.body.anim = 25;
				this.body.dir = this.dir;
				this.body.setAnimation(this.body.anim, this.body.dir);
				return;
			}
			if (this.anim == 15) {
				this.body.anim = 0;
				this.body.dir = this.dir;
				this.body.setAnimation(this.body.anim, this.body.dir);
				return;
			}
			this.body.animate();
			return;
		}
		animate();
		this.body.animate();
		this.pendingAnim = -1;
		// Animations 15 to 547 block movement until they finish. A finished 547 moves on to 549,
		// sets flag 0x40 and toggles flag 8.
		if (this.anim >= 15 && this.anim <= 547) {
			if (!this.animDone) {
				if (this.anim == 547) {
					destroy();
				}
				return;
			}
			if (this.anim == 547) {
				this.anim = 549;
				setAnimation(this.anim, this.dir);
				this.flags |= 0x40;
				this.flags ^= 8;
				return;
			}
		}
		// Leader or follower is decided by queue position, so the new head takes over input right
		// after deactivate renumbers.
		boolean isLeader = this.queueIndex == 0;
		this.dir = GameScreen.directionTo(cursor.posX - this.posX, cursor.posY - this.posY);
		int moveDir;
		if (isLeader) {
			moveDir = updateLeader();
		} else {
			moveDir = updateFollower();
		}
		if (moveDir >= 0) {
			this.body.dir = moveDir;
			this.anim = 5;
			this.body.anim = 10;
			// The Y velocity reads the same table shifted by 6 directions, so moveDir 3 takes its
			// X from entry 3 and its Y from entry 1.
			this.velX = Sprite.stepTable[moveDir];
			this.velY = Sprite.stepTable[(moveDir + 6) % 8];
		} else {
			if (!this.waiting) {
				this.body.dir = this.dir;
				this.body.anim = 0;
				this.anim = 0;
			} else {
				this.body.dir = this.dir;
				this.body.anim = 30;
				this.anim = 39;
			}
			this.velX = 0;
			this.velY = 0;
		}
		if (holdingTarget && isLeader) {
			this.dir = GameScreen.directionTo(attackTarget.posX - this.posX, attackTarget.posY - this.posY);
			// Resetting lastAnim forces the aim animation to be reapplied every frame while the
			// leader faces the held target.
			this.lastAnim = -1;
			setAnimation(30, this.dir);
		} else {
			setAnimation(this.anim, this.dir);
		}
		this.body.setAnimation(this.body.anim, this.body.dir);
		if (this.velX != 0 || this.velY != 0) {
			move();
			this.body.posX = this.posX;
			this.body.posY = this.posY;
		}
		super.deactivate();
		super.activate();
	}

	// Leader behaviour; returns the move direction or -1 to stand still
	public int updateLeader() {
		if (updatePending) {
			handleInput();
		}
		int moveDir = -1;
		if (this.interactTarget != null) {
			if (cursor.anim != 0 && !GameScreen.commandMode) {
				// The target is attacked with the current order code. An attack from state 1 stops
				// the whole squad, and both branches then clear the order and start the 5-frame
				// cooldown.
				attack(this.interactTarget, lastOrder);
				if (this.state == 1) {
					setAllStates((byte) 0);
				}
				if ((orderFlags & 0x200) != 0) {
					selectionMarker.flags &= ~0x200;
					cooldown = 5;
					attackTarget = null;
					orderFlags = 0;
				} else {
					selectionMarker.flags &= ~0x200;
					cooldown = 5;
					attackTarget = null;
					orderFlags = 0;
				}
			} else {
				GameScreen.messageId = 0;
				GameScreen.messageTimer = 10;
			}
		} else if (cooldown > 0) {
			cooldown--;
		}
		// Key 8192 fires weapon 2 and key 2048 fires weapon 3 at the cursor. Either one cancels
		// the current order.
		if (GameScreen.isKey(8192, true)) {
			shoot(this.dir, cursor.posX, cursor.posY, (byte) 2, true);
			attackTarget = null;
			orderFlags = 0;
		} else if (GameScreen.isKey(2048, true)) {
			shoot(this.dir, cursor.posX, cursor.posY, (byte) 3, true);
			attackTarget = null;
			orderFlags = 0;
		}
		switch (this.state) {
			case 0:
				if (orderFlags != 0) {
					// Order bits are handled one per frame, in priority 0x40, 0x08, 0x04, 0x100.
					// For a target other than types 22 and 23, the first frame only sets
					// pauseTimer from -1 to 10, and the trigger fires on the next frame.
					if ((orderFlags & 0x40) != 0) {
						if (pauseTimer < 0 && attackTarget.type != 23 && attackTarget.type != 22) {
							if (attackTarget.type == 5) {
								pauseTimer = 10;
								break;
							}
							pauseTimer = 10;
							break;
						}
						orderFlags &= ~0x40;
						attackTarget.trigger(true, false);
						break;
					}
					if ((orderFlags & 8) != 0 && GameScreen.actionPhase != 2) {
						// The shot aims 50 times the direction step beyond the destination. No
						// shot is fired while the action phase is 2.
						short aimX = (short) (this.destination[0] + Sprite.dirX[selectedDirection] * 50);
						short aimY = (short) (this.destination[1] + Sprite.dirY[selectedDirection] * 50);
						shoot(GameScreen.directionTo(aimX - this.posX, aimY - this.posY), aimX, aimY, (byte) 2, true);
						orderFlags &= ~8;
						setAllStates((byte) 0);
						break;
					}
					if ((orderFlags & 4) != 0 && GameScreen.actionPhase != 2) {
						short aimX = (short) (this.destination[0] + Sprite.dirX[selectedDirection] * 50);
						short aimY = (short) (this.destination[1] + Sprite.dirY[selectedDirection] * 50);
						shoot(GameScreen.directionTo(aimX - this.posX, aimY - this.posY), aimX, aimY, (byte) 3, true);
						orderFlags &= ~4;
						setAllStates((byte) 0);
						break;
					}
					if ((orderFlags & 0x100) != 0) {
						orderFlags &= ~0x100;
						regroup();
					}
				}
				break;
			case 1:
				if (GameScreen.commandMode && (attackTarget == null || attackTarget.type != 7)) {
					break;
				}
				this.waiting = false;
				if (holdingTarget) {
					// A held target is walked to until within 12, then the leader regroups the
					// squad and attacks it with action 5.
					if (attackTarget != null && !isNear(attackTarget.posX, attackTarget.posY, 12)) {
						moveDir = GameScreen.pathStep(this, attackTarget.posX, attackTarget.posY, attackTarget.cellInfo);
						break;
					}
					orderFlags &= ~1;
					regroup();
					selectionMarker.flags &= ~0x200;
					attack(attackTarget, 5);
					holdingTarget = false;
					break;
				}
				if (isNear(this.destination[0], this.destination[1], 6)) {
					// Arrival within 6 either puts the whole squad into state 5 (bit 0x400) or
					// ends the order and regroups.
					if ((orderFlags & 0x400) != 0) {
						orderFlags &= ~0x400;
						setAllStates((byte) 5);
						break;
					}
					orderFlags &= ~1;
					regroup();
					if (autoMoveLock) {
						orderFlags = 512;
						autoMoveLock = false;
					}
					break;
				}
				// An unreachable destination cancels the order completely.
				if ((moveDir = GameScreen.pathStep(this, this.destination[0], this.destination[1], this.destinationCell)) < 0) {
					orderFlags = 0;
					regroup();
				}
				break;
			case 4:
				if (!isNear(this.destination[0], this.destination[1], 4)
						&& (moveDir = GameScreen.pathStep(this, this.destination[0], this.destination[1], this.destinationCell)) >= 0) {
					break;
				}
				this.state = 5;
				interactionState = 0;
				this.body.dir = selectedDirection;
				break;
			case 5:
				// Without a queued animation the unit waits in pose 39. With one, it stands and
				// resting is set.
				if (-1 == this.pendingAnim) {
					this.waiting = true;
					resting = false;
					this.anim = 39;
					this.body.anim = 30;
					break;
				}
				this.waiting = false;
				this.body.anim = 0;
				resting = true;
				break;
			default:
				break;
		}
		return moveDir;
	}

	// Follower behaviour; returns the move direction or -1 to stand still
	public int updateFollower() {
		int moveDir = -1;
		// In automatic mode an idle follower attacks with action 1 only on every tenth frame and
		// only when its target is visible. Otherwise it attacks every frame with lastOrder and
		// starts the cooldown.
		if (this.interactTarget != null && cursor.anim != 0 && !GameScreen.commandMode) {
			if (this.state == 0 && (orderFlags & 0x200) != 0) {
				if (0 == GameScreen.frameCount % 10) {
					if (GameScreen.isVisible(this.interactTarget)) {
						attack(this.interactTarget, 1);
					}
					cooldown = 0;
				} else if (!this.waiting) {
					this.pendingAnim = 0;
				}
			} else {
				attack(this.interactTarget, lastOrder);
				cooldown = 5;
			}
			// A target with no hp left is dropped so assignTargets can replace it.
			if (this.interactTarget.hp <= 0) {
				this.interactTarget = null;
			}
		}
		switch (this.state) {
			case 0:
				if (rallyTarget != null) {
					orderFlags |= 0x200;
				}
				if ((orderFlags & 0x200) != 0) {
					if (reissueFlag) {
						if (!assignTargets(false)) {
							orderFlags &= ~0x200;
							reissueFlag = false;
						}
						break;
					}
					if (!assignTargets(true)) {
						orderFlags &= ~0x200;
					}
				}
				break;
			case 1:
				if (GameScreen.commandMode && (attackTarget == null || attackTarget.type != 7)) {
					break;
				}
				this.waiting = false;
				// In state 1 a follower trails the member in front of it, stopping within 12. Only
				// the head has no prev, and the head never runs this method.
				if (!isNear(this.prev.posX, this.prev.posY, 12)) {
					moveDir = GameScreen.pathStep(this, this.prev.posX, this.prev.posY, this.prev.cellInfo);
				}
				break;
			case 2:
				if (!isNear(this.destination[0], this.destination[1], 6)
						&& (moveDir = GameScreen.pathStep(this, this.destination[0], this.destination[1], this.destinationCell)) >= 0) {
					break;
				}
				this.state = 0;
				break;
			case 4:
				if (!isNear(this.destination[0], this.destination[1], 4)
						&& (moveDir = GameScreen.pathStep(this, this.destination[0], this.destination[1], this.destinationCell)) >= 0) {
					break;
				}
				this.state = 5;
				interactionState = 0;
				this.body.dir = selectedDirection;
				break;
			case 5:
				if (-1 == this.pendingAnim) {
					this.waiting = true;
					this.anim = 39;
					this.body.anim = 30;
					break;
				}
				this.waiting = false;
				this.body.anim = 0;
				break;
			default:
				break;
		}
		return moveDir;
	}

	// Spreads the visible enemies over the followers; true if anything was assigned
	public boolean assignTargets(boolean includeLeader) {
		// Relies on a null entry after the last enemy, because the loop reads one index ahead.
		// With enemies A and B and two idle followers, the first follower takes B, the second also
		// takes B because the next entry is null, and A is left to the leader.
		Sprite[] enemies = GameScreen.visibleEnemies();
		boolean assigned = false;
		int index = 0;
		if (includeLeader && enemies[0] != null && leader != null) {
			attack(enemies[0], 1);
			assigned = true;
		}
		Minion follower = leader.next;
		while (follower != null && enemies[index] != null) {
			if (follower.interactTarget == null) {
				if (rallyTarget != null) {
					follower.interactTarget = rallyTarget;
				} else if (enemies[index + 1] == null) {
					follower.interactTarget = enemies[index];
				} else {
					index++;
					follower.interactTarget = enemies[index];
				}
			}
			// The follower faces enemies[index] even when it kept an earlier target.
			follower.dir = GameScreen.directionTo(enemies[index].posX - follower.posX, enemies[index].posY - follower.posY);
			follower = follower.next;
			assigned = true;
		}
		return assigned;
	}

	public void paint(Graphics graphics) {
		if (this == leader) {
			focusRing.posX = leader.posX;
			focusRing.posY = leader.posY;
			focusRing.animate();
			focusRing.draw(graphics, false);
		}
		if ((this.flags & 0x200) != 0) {
			draw(graphics, false);
			// The body is hidden for a dead unit whose animation is 547 or 549.
			if (this.anim != 549 && this.anim != 547 || this.hp > 0) {
				this.body.draw(graphics, false);
			}
		}
	}

	public static void setAllStates(byte newState) {
		for (Minion member = leader; member != null; member = member.next) {
			member.state = newState;
			// States 4 and 5 count as waiting, which tick shows with the rest pose.
			member.waiting = newState == 4 || newState == 5;
		}
	}

	private static void computeOrderFlags() {
		// Bit 0x01 is always set. Type 3 adds 0x20 and 0x40 (97). Type 5 adds 0x10 and 0x40 (81).
		// Type 7 adds 0x02 and 0x40 (67). Types 22 and 23 add 0x40 (65). Open ground with cursor
		// animation 14 adds 0x400 (1025).
		orderFlags = 1;
		if (hoverTarget != null) {
			switch (hoverTarget.type) {
				case 3:
					orderFlags = 97;
					return;
				case 5:
					orderFlags = 81;
					return;
				case 7:
					orderFlags = 67;
					return;
				case 22:
				case 23:
					orderFlags = 65;
					break;
				default:
					break;
			}
			return;
		}
		if (cursor.anim == 14) {
			orderFlags = 1025;
		}
	}

	// Sends the leader towards (x, y) or the hovered target; false if no path exists
	public static boolean issueOrder(short x, short y) {
		// Orders are refused during the cooldown, and when the path check fails message 0 is
		// shown.
		if (cooldown > 0) {
			return false;
		}
		byte[] cell;
		if (hoverTarget == null) {
			cell = GameScreen.cellAt(x, y, null);
			if (GameScreen.pathStep(leader, x, y, cell) == -1) {
				GameScreen.messageId = 0;
				GameScreen.messageTimer = 10;
				return false;
			}
			leader.destination[0] = x;
			leader.destination[1] = y;
			// A move to open ground keeps the leader's current facing as the approach direction.
			selectedDirection = (byte) leader.dir;
		} else {
			switch (hoverTarget.type) {
				case 3:
				case 5:
				case 7:
					// Targets of types 3, 5 and 7 are approached from the side given by their
					// params[5]. A type-7 target is approached at 18 for directions divisible by 4
					// and at 9 for the others. Other targets are approached at 4, and the stored
					// direction is then rotated by 4.
					selectedDirection = (byte) hoverTarget.params[5];
					if (hoverTarget.type == 7) {
						int distance = selectedDirection % 4 == 0 ? 18 : 9;
						leader.destination[0] = (short) (hoverTarget.posX + Sprite.dirX[selectedDirection] * distance);
						leader.destination[1] = (short) (hoverTarget.posY + Sprite.dirY[selectedDirection] * distance);
					} else {
						if (hoverTarget == attackTarget && pauseTimer > 0) {
							return false;
						}
						leader.destination[0] = (short) (hoverTarget.posX + (Sprite.dirX[selectedDirection] << 2));
						leader.destination[1] = (short) (hoverTarget.posY + (Sprite.dirY[selectedDirection] << 2));
					}
					selectedDirection = Sprite.rotateDir(selectedDirection, 4);
					break;
				case 22:
				case 23:
					leader.destination[0] = hoverTarget.posX;
					leader.destination[1] = hoverTarget.posY;
					break;
				default:
					leader.destination[0] = x;
					leader.destination[1] = y;
					break;
			}
			cell = GameScreen.cellAt(leader.destination[0], leader.destination[1], null);
			if (GameScreen.pathStep(leader, leader.destination[0], leader.destination[1], cell) == -1) {
				GameScreen.messageId = 0;
				GameScreen.messageTimer = 10;
				return false;
			}
		}
		updateCursor(true, cursor.anim);
		// Ordering a different target during action phase 2 ends that phase and releases the
		// locked target.
		if (hoverTarget != attackTarget && GameScreen.actionPhase == 2) {
			GameScreen.lockedTarget = null;
			GameScreen.actionPhase = 0;
		}
		// Squad state is committed only after the path check passes. cell comes from whichever
		// cellAt call ran above.
		attackTarget = hoverTarget;
		pauseTimer = -1;
		attackRequested = false;
		setAllStates((byte) 1);
		leader.destinationCell[0] = cell[0];
		leader.destinationCell[1] = cell[1];
		return true;
	}
}
