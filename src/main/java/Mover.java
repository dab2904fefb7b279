/**
 * Moves one actor per tick as a state machine keyed by type: types 0 and 1 walk between minX and
 * maxX, and type 2 flies. update first runs updateStage, which advances animation or counts timer
 * down and may change state, then the type's movement step. Within this class state changes only
 * through setState, which also picks the animation sequence and applies side effects such as
 * adding to GameState.fuel. checkHit knocks a walker into state 6 or 7 from an enemy's hit boxes,
 * and reset places the mover and sets its bounds.
 */
public final class Mover {

	public Mover(int type) {
		direction = 1;
		velocityY = 0;
		timer = 0;
		sequence = 0;
		frame = 0;
		delay = 0;
		flipped = false;
		this.type = (byte) type;
	}

	/**
	 * targetY starts at y, so a state 1 entered right after reset ends at once and falls back to
	 * state 0.
	 */
	public final void reset(int x, int y, int min, int max, int dir, int vspeed) {
		this.x = x;
		this.y = y;
		minX = min;
		maxX = max;
		direction = (byte) dir;
		velocityY = (byte) vspeed;
		targetY = y;
	}

	public final void update(GameState world) {
		updateStage(world);
		updateByType(world);
	}

	private void updateByType(GameState world) {
		switch (type) {
		case 0:
			updateType0(world);
			return;

		case 1:
			updateType1(world);
			return;

		case 2:
			updateType2(world);
			break;
		}
	}

	private void updateType0(GameState w) {
		switch (state) {
		case 0:
			// Steps only when delay is 0, by the current frame's entry in walkStep0, and turns
			// around at either bound.
			if (delay == 0)
				if (direction > 0) {
					x += Sprites.walkStep0[frame];
					if (x >= maxX)
						direction = -1;
				} else {
					x -= Sprites.walkStep0[frame];
					if (x <= minX)
						direction = 1;
				}
			// Entering state 5 within 60 pixels but leaving only beyond 120 keeps the walker from
			// switching back and forth each tick.
			if (Math.abs(w.playerX - x) <= 60) {
				setState((byte) 5);
				return;
			}
			break;

		case 5:
			// The walker waits while updateAnimState counts timer up to 4 and turns it away from
			// the player; from timer 5 it moves at twice the walking step.
			if (timer > 4 && delay == 0)
				if (direction > 0)
					x += Sprites.walkStep0[frame] << 1;
				else
					x -= Sprites.walkStep0[frame] << 1;
			if (Math.abs(w.playerX - x) > 120) {
				setState((byte) 0);
				return;
			}
			break;

		case 6:
		case 7:
			x += direction;
			// Direction holds the horizontal kick set in checkHit. With velocityY -10 and +2 per
			// tick, the mover rises 10+8+6+4+2 = 30 pixels before falling. On landing, direction
			// is cut back to one pixel per step.
			y += velocityY;
			// Landing is fixed at y 208.
			if (y >= 208) {
				y = 208;
				velocityY = 0;
				direction = (byte) (direction > 0 ? 1 : -1);
				setState((byte) 0);
				return;
			}
			// Gravity of 2 per tick; state 7's -20 rises 20+18+...+2 = 110 pixels.
			velocityY += 2;
			break;

		case 1:
			// y grows by up to 3 per tick, clamped to targetY: from 200 toward 208 it goes 203,
			// 206, 208, then state 0.
			if (y < targetY) {
				y = Math.min(targetY, y + 3);
				return;
			}
			setState((byte) 0);
			return;

		case 2:
			// x moves one pixel toward playerX plus playerSpeed, clamped so it never ends past
			// playerX; once equal the mover latches in state 3.
			if (x > w.playerX) {
				x = Math.max(w.playerX, w.playerSpeed + x - 1);
			} else if (x < w.playerX) {
				x = Math.min(w.playerX, w.playerSpeed + x + 1);
			}
			if (x == w.playerX)
				setState((byte) 3);
			// y is held at least half of heightTable[22] below playerY, plus timer while timer is
			// larger, so as timer drops 3 per tick y closes in.
			y = Math.max(w.playerY + timer, w.playerY + (Sprites.heightTable[22] >> 1));
			return;

		case 3:
			// updateAnimState ends this state through state 4 when timer runs out.
			x = w.playerX;
			y = Math.max(w.playerY + timer, w.playerY + (Sprites.heightTable[22] >> 1));
			break;
		}
	}

	/**
	 * Same as updateType0, with walkStep1 and heightTable[27].
	 */
	private void updateType1(GameState w) {
		switch (state) {
		case 0:
			if (delay == 0)
				if (direction > 0) {
					x += Sprites.walkStep1[frame];
					if (x >= maxX)
						direction = -1;
				} else {
					x -= Sprites.walkStep1[frame];
					if (x <= minX)
						direction = 1;
				}
			if (Math.abs(w.playerX - x) <= 60) {
				setState((byte) 5);
				return;
			}
			break;

		case 5:
			if (timer > 4 && delay == 0)
				if (direction > 0)
					x += Sprites.walkStep1[frame] << 1;
				else
					x -= Sprites.walkStep1[frame] << 1;
			if (Math.abs(w.playerX - x) > 120) {
				setState((byte) 0);
				return;
			}
			break;

		case 6:
		case 7:
			x += direction;
			y += velocityY;
			if (y >= 208) {
				y = 208;
				velocityY = 0;
				direction = (byte) (direction > 0 ? 1 : -1);
				setState((byte) 0);
				return;
			}
			velocityY += 2;
			break;

		case 1:
			if (y < targetY) {
				y = Math.min(targetY, y + 3);
				return;
			}
			setState((byte) 0);
			return;

		case 2:
			if (x > w.playerX) {
				x = Math.max(w.playerX, w.playerSpeed + x - 1);
			} else if (x < w.playerX) {
				x = Math.min(w.playerX, w.playerSpeed + x + 1);
			}
			if (x == w.playerX)
				setState((byte) 3);
			y = Math.max(w.playerY + timer, w.playerY + (Sprites.heightTable[27] >> 1));
			return;

		case 3:
			x = w.playerX;
			y = Math.max(w.playerY + timer, w.playerY + (Sprites.heightTable[27] >> 1));
			break;
		}
	}

	private void updateType2(GameState w) {
		switch (state) {
		case 2:
			if (x > w.playerX) {
				x = Math.max(w.playerX, w.playerSpeed + x - 1);
			} else if (x < w.playerX) {
				x = Math.min(w.playerX, w.playerSpeed + x + 1);
			}
			if (x == w.playerX)
				setState((byte) 3);
			y = Math.max(w.playerY + timer, w.playerY + (Sprites.heightTable[14] >> 1));
			return;

		case 1:
			if (direction > 0)
				x = Math.min(maxX, x + direction);
			else if (direction < 0)
				x = Math.max(x + direction, minX);
			// Vertical motion stays within y 56 to 137 and stops once y meets targetY.
			if (velocityY > 0)
				y = Math.min(137, y + velocityY);
			else if (velocityY < 0)
				y = Math.max(y + velocityY, 56);
			if (targetY == y)
				velocityY = 0;
			// Each time x crosses a multiple of 150, a random draw sets a new target 30 pixels
			// down or up with velocity 3 or -3.
			if (x / 150 != (x - direction) / 150)
				if (Pseudo.nextInt(2) == 0) {
					targetY = Math.min(178, y + 30);
					velocityY = 3;
				} else {
					targetY = Math.max(0, y - 30);
					velocityY = -3;
				}
			// Reaching either bound ends the flight in state 11.
			if (x == maxX) {
				setState((byte) 11);
				return;
			}
			if (x == minX) {
				setState((byte) 11);
				return;
			}
			break;

		case 3:
			x = w.playerX;
			y = Math.max(w.playerY + timer, w.playerY + (Sprites.heightTable[14] >> 1));
			break;
		}
	}

	private void updateStage(GameState w) {
		switch (type) {
		case 0:
		case 1:
			updateAnimState(w);
			return;

		case 2:
			tickTimer();
			break;
		}
	}

	private void updateAnimState(GameState w) {
		switch (state) {
		case 2:
		case 3:
			loadSequence();
			// Timer drops 3 per tick while held, and at 0 state 4 adds 5 fuel.
			timer -= 3;
			if (timer <= 0) {
				setState((byte) 4);
				return;
			}
			break;

		case 5:
			loadSequence();
			// timer counts 0 to 4; at 4 the walk sequence restarts, direction points away from the
			// player, and timer moves to 5, where it stays and lets the walker move.
			if (timer < 4) {
				timer++;
				return;
			}
			if (timer == 4) {
				if (type == 0) {
					setSequence((byte) 4, false);
					if (x < w.playerX)
						direction = -1;
					else
						direction = 1;
				} else if (type == 1) {
					setSequence((byte) 6, false);
					if (x < w.playerX)
						direction = -1;
					else
						direction = 1;
				}
				timer++;
			}
			break;

		case 0:
		case 1:
		case 6:
		case 7:
			loadSequence();
			break;
		}
	}

	/**
	 * Flyer countdown: held states 2 and 3 lose 3 per tick and end in state 11, which loses 1 per
	 * tick and ends in state 4.
	 */
	private void tickTimer() {
		switch (state) {
		case 2:
		case 3:
			timer -= 3;
			if (timer <= 0) {
				setState((byte) 11);
				return;
			}
			break;

		case 11:
			timer--;
			if (timer <= 0) {
				timer = 0;
				setState((byte) 4);
			}
			break;
		}
	}

	/**
	 * Passes the current frame, delay and flip to Sprites.loadFrame, then reads all three back
	 * from Sprites' tables for this sequence.
	 */
	private void loadSequence() {
		Sprites.loadFrame(sequence, frame, delay, flipped, false);
		frame = (byte) Sprites.frameTable[sequence];
		delay = (byte) Sprites.delayTable[sequence];
		flipped = Sprites.flipTable[sequence];
	}

	public final void draw(Graphics g, int screenX, int screenY) {
		// A negative direction draws the sprite flipped.
		int flip = direction < 0 ? 1 : 0;
		switch (type) {
		case 0:
		case 1:
			drawFrame(g, screenX, screenY, flip);
			return;

		case 2:
			drawFlying(g, screenX, screenY, flip);
			break;
		}
	}

	private void drawFrame(Graphics g, int screenX, int screenY, int flip) {
		switch (state) {
		case 0:
		case 1:
		case 5:
			Sprites.drawSprite(g, sequence, screenX, screenY, frame, delay, flip);
			return;

		case 2:
		case 3:
		case 6:
		case 7:
			// Held and knocked walkers are raised by the sequence's offsetY and drawn with flip
			// argument 2 whatever their direction.
			Sprites.drawSprite(g, sequence, screenX, screenY - Sprites.offsetY[sequence], frame, delay, 2);
			break;
		}
	}

	private void drawFlying(Graphics g, int screenX, int screenY, int flip) {
		switch (state) {
		case 1:
		case 2:
		case 3:
			// Sequence 8 while rising, 10 while falling, 9 when level.
			if (velocityY < 0) {
				Sprites.drawSprite(g, 8, screenX, screenY, frame, delay, flip);
			} else if (velocityY > 0) {
				Sprites.drawSprite(g, 10, screenX, screenY, frame, delay, flip);
			} else {
				Sprites.drawSprite(g, 9, screenX, screenY, frame, delay, flip);
			}
			break;
		}
	}

	public final void setState(byte state) {
		switch (type) {
		case 0:
			setStateType0(state);
			return;

		case 1:
			setStateType1(state);
			return;

		case 2:
			setStateType2(state);
			break;
		}
	}

	private void setStateType0(byte next) {
		switch (next) {
		case 0:
			setSequence((byte) 4, false);
			state = next;
			return;

		case 1:
			setSequence((byte) 5, false);
			state = next;
			return;

		case 2:
		case 3:
			setSequence((byte) 5, false);
			state = next;
			return;

		case 5:
			setSequence((byte) 5, false);
			timer = 0;
			state = next;
			return;

		case 4:
			// Fuel is shared through GameState and capped at 100.
			GameState.fuel = (byte) Math.min(GameState.fuel + 5, 100);
			state = next;
			return;

		case 6:
			setSequence((byte) 5, false);
			// State 6 starts at -10 and state 7 at -20, a higher arc.
			velocityY = -10;
			state = next;
			break;

		case 7:
			setSequence((byte) 5, false);
			velocityY = -20;
			state = next;
			return;
		}
	}

	private void setStateType1(byte next) {
		switch (next) {
		case 0:
			setSequence((byte) 6, false);
			state = next;
			return;

		case 1:
			setSequence((byte) 7, false);
			state = next;
			return;

		case 2:
		case 3:
			setSequence((byte) 7, false);
			state = next;
			return;

		case 5:
			setSequence((byte) 7, false);
			timer = 0;
			state = next;
			return;

		case 4:
			GameState.fuel = (byte) Math.min(GameState.fuel + 5, 100);
			state = next;
			return;

		case 6:
			setSequence((byte) 7, false);
			velocityY = -10;
			state = next;
			break;

		case 7:
			setSequence((byte) 7, false);
			velocityY = -20;
			state = next;
			return;
		}
	}

	public final void checkHit(Enemy enemy, byte nextState, GameState w) {
		// Flyers and movers in state 4 or 11 cannot be hit.
		if (type == 2 || state == 4 || state == 11)
			return;
		short attackShape[];
		if ((attackShape = Sprites.hitShapes(enemy.shapeKind, enemy.shapeVariant, enemy.shapePart)) == null)
			return;
		// The mover's box comes from its sequence's offset and box size; the attack shape holds
		// groups of four shorts, x, y, width and height, relative to the enemy.
		int left = x - Sprites.offsetX[sequence];
		int top = y - Sprites.offsetY[sequence];
		int mostRight = -1000;
		int mostLeft = 1000;
		for (int i = 0; i < attackShape.length; i += 4) {
			// The first box that overlaps the mover applies nextState, and later boxes
			// are not checked.
			if (Sprites.boxOverlap(enemy.x + attackShape[i], enemy.y + attackShape[i + 1], attackShape[i + 2],
					attackShape[i + 3], left, top, Sprites.boxWidth[sequence], Sprites.boxHeight[sequence])) {
				if (nextState == 7) {
					for (int j = 0; j < attackShape.length; j += 4) {
						int n;
						if ((n = enemy.x + attackShape[j]) < mostLeft)
							mostLeft = n;
						if ((n += attackShape[j + 2]) > mostRight)
							mostRight = n;
					}

					// The kick points away from the centre of all attack boxes: boxes spanning 100
					// to 140 centre on 120, so a mover at x 110 gets direction -6.
					if (mostRight + mostLeft >> 1 > x)
						direction = -6;
					else
						direction = 6;
				} else if (nextState == 6)
					if (w.playerVelocity < w.playerSpeed)
						direction = -10;
					else
						direction = 10;
				setState(nextState);
				return;
			}
		}
	}

	private void setStateType2(byte next) {
		switch (next) {
		case 1:
			setSequence((byte) 9, true);
			state = next;
			return;

		case 2:
		case 3:
			state = next;
			return;

		case 4:
			state = next;
			return;

		case 11:
			// Only leaving state 2 or 3 grants 20 fuel.
			if (state == 3 || state == 2)
				GameState.fuel = (byte) Math.min(GameState.fuel + 20, 100);
			state = next;
			// Level 4 with a draw of 7 gives min(20+7, 120)*10 = 270 ticks; the cap allows at most
			// 1200.
			timer = Math.min((LevelScreen.level >> 1) * 10 + Pseudo.nextInt(20), 120) * 10;
			break;
		}
	}

	/**
	 * The new sequence starts at frame 0 with no delay.
	 */
	private void setSequence(byte sequence, boolean flipped) {
		this.sequence = sequence;
		frame = 0;
		delay = 0;
		this.flipped = flipped;
	}

	public byte type;
	public int x;
	public int y;
	public int targetY;
	public int minX;
	public int maxX;
	/**
	 * The sign gives facing and walking way; while knocked it holds the horizontal speed until
	 * landing.
	 */
	private byte direction;
	private byte velocityY;
	public byte state;
	/**
	 * Counts up in state 5, down while held, and down again in state 11.
	 */
	public int timer;
	private byte sequence;
	private byte frame;
	private byte delay;
	private boolean flipped;
}
