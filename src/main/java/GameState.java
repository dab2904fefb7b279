/**
 * The player's UFO: its movement under the keys, the cupule on its rope that catches humans and
 * enemies, the fuel it lives on and the score.
 */
public final class GameState {

	/** The UFO's hit box around its centre. */
	public static final int WIDTH = 32;
	public static final int HEIGHT = 14;

	public static int score;
	public static byte fuel;
	public static short timeLimit;

	public int playerX;
	public int playerY;
	public int velX;
	public int velY;
	public int playerSpeed;
	public int playerVelocity;
	public int fireDelay;
	public int reloadTimer;
	public Enemy lockedTarget;
	public byte mode;
	public byte state;
	public int swingAngle;
	public int ropeLength;

	private int swingSpeed;
	private int keys;
	private int stateTimer;

	private static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8;

	/**
	 * Lets go of every held key, as after a pause or an interruption.
	 */
	public final void reset() {
		keys = 0;
	}

	public final void setState(byte next) {
		switch (next) {
		case 0:
			reset();
			mode = 0;
			ropeLength = 0;
			swingAngle = 0;
			swingSpeed = 0;
			break;

		case 24: // out of fuel: drops what it holds and falls
			if (lockedTarget != null)
				release();
			mode = 0;
			velY = 0;
			break;

		case 26: // hit: no collisions while it blinks
			stateTimer = 20;
			break;
		}
		state = next;
	}

	public final void pressKey(int code) {
		keys |= keyBit(code);
		if ((code == -5 || code == 53) && fireDelay == 0 && state != 24 && state != 25) {
			fireDelay = 4;
			if (mode == 15) {
				release();
			} else if (mode == 14) {
				mode = 0;
			} else if (reloadTimer == 0) {
				mode = 14;
			}
		}
	}

	public final void releaseKey(int code) {
		keys &= ~keyBit(code);
	}

	private static int keyBit(int code) {
		switch (code) {
		case -1: // up
		case 50: // key 2
			return UP;
		case -2: // down
		case 56: // key 8
			return DOWN;
		case -3: // left
		case 52: // key 4
			return LEFT;
		case -4: // right
		case 54: // key 6
			return RIGHT;
		}
		return 0;
	}

	/**
	 * The loose enemy flies off with the speed it had on the rope.
	 */
	private void release() {
		lockedTarget.setState((byte) 8);
		lockedTarget = null;
		mode = 0;
		reloadTimer = 15;
	}

	public final void update() {
		if (fireDelay > 0)
			fireDelay--;
		if (reloadTimer > 0)
			reloadTimer--;
		// The rope runs out while the cupule is open and winds in once it is closed.
		if (mode == 14)
			ropeLength = Math.min(ropeLength + 6, 208 - playerY);
		else if (mode == 0)
			ropeLength = Math.max(0, ropeLength - 12);
		switch (state) {
		case 24:
			playerSpeed -= playerSpeed / 4;
			playerX += playerSpeed;
			velY = Math.min(velY + 1, 8);
			playerY += velY;
			if (playerY >= 208 - (HEIGHT >> 1)) {
				playerY = 208 - (HEIGHT >> 1);
				setState((byte) 25);
			}
			return;

		case 25:
			return;

		case 26:
			if (--stateTimer <= 0)
				state = 14;
			break;
		}
		if (timeLimit > 0)
			timeLimit--;
		velX = steer(velX, LEFT, RIGHT, 6);
		velY = steer(velY, UP, DOWN, 4);
		int x = playerX;
		playerX = Math.max(WIDTH >> 1, Math.min(1408 - (WIDTH >> 1), playerX + velX));
		playerY = Math.max(32, Math.min(150, playerY + velY));
		playerSpeed = playerX - x;
		playerVelocity = playerSpeed;
	}

	/**
	 * Speeds up one step a tick toward max in the held direction and slows down when neither is
	 * held.
	 */
	private int steer(int v, int less, int more, int max) {
		if ((keys & less) != 0)
			return Math.max(-max, v - 1);
		if ((keys & more) != 0)
			return Math.min(max, v + 1);
		return v > 0 ? v - 1 : v < 0 ? v + 1 : 0;
	}

	/**
	 * A human (or flying mover) that the open cupule reaches is pulled up; timer is how far below
	 * the UFO it starts.
	 */
	public final void collide(Mover m) {
		if (mode != 14 || m.state == 2 || m.state == 3 || m.state == 4 || m.state == 11)
			return;
		if (Math.abs(m.x - playerX) <= 10 && m.y > playerY && m.y - 14 <= playerY + ropeLength) {
			m.timer = m.y - playerY;
			m.setState((byte) 2);
		}
	}

	/**
	 * A vehicle on the ground that the open cupule touches is caught on the rope.
	 */
	public final void acquireTarget(Enemy e) {
		if (mode != 14 || e.state != 0 || e.type < 1 || e.type > 4)
			return;
		int cupY = playerY + ropeLength;
		if (Math.abs(e.x - playerX) <= e.width >> 1 && Math.abs(e.y - cupY) <= e.height >> 1) {
			e.setState((byte) 5);
			lockedTarget = e;
			mode = 15;
			swingAngle = 0;
			swingSpeed = 0;
			ropeLength = e.y - playerY;
		}
	}

	/**
	 * Swings the held enemy under the UFO: flying pushes it back, and it swings through when the
	 * UFO stops or turns.
	 */
	public final void holdTarget() {
		Enemy e = lockedTarget;
		if (e.state != 5) {
			// knocked loose by what it hit
			lockedTarget = null;
			mode = 0;
			return;
		}
		swingSpeed += (-playerSpeed * 8 - swingAngle) / 6;
		swingSpeed -= swingSpeed / 8;
		swingAngle = Math.max(-80, Math.min(80, swingAngle + swingSpeed));
		ropeLength += ropeLength > 60 ? -4 : ropeLength < 60 ? 4 : 0;
		double a = Math.toRadians(swingAngle);
		int x = playerX + (int) (Math.sin(a) * ropeLength);
		int y = Math.min(208 - (e.height >> 1), playerY + (int) (Math.cos(a) * ropeLength));
		playerVelocity = x - e.x;
		e.speed = playerVelocity;
		e.velY = y - e.y;
		e.x = x;
		e.y = y;
	}

	public final void draw(Graphics g, int x, int y) {
		if (ropeLength > 0) {
			double a = Math.toRadians(swingAngle);
			for (int r = 6; r < ropeLength; r += 6)
				Sprites.drawSprite(g, 2, x + (int) (Math.sin(a) * r), y + (int) (Math.cos(a) * r), 0, 0, 0);
			if (mode != 15)
				Sprites.drawSprite(g, 1, x + (int) (Math.sin(a) * ropeLength), y + ropeLength, 0, 0, 0);
		}
		// blinks while hit
		if (state != 26 || (stateTimer & 2) == 0)
			Sprites.drawSprite(g, 0, x, y, 0, 0, 0);
	}

	/**
	 * The UFO is hit and loses cost fuel.
	 */
	public final void hit(int cost) {
		fuel = (byte) Math.max(0, fuel - cost);
		if (state != 24 && state != 25)
			setState((byte) 26);
	}
}
