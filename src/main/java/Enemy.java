/**
 * The rescue teams, vehicles and objects of the field, anchored on their centre x, y. Types: 0
 * walker, 1 and 2 ground vehicles, 3 and 4 ground patrols, 5 a member of the formation of three,
 * 6 a flier, 7 the carrier, 8 a trap and 9 a mine the carrier drops.
 */
public final class Enemy {

	/** The frame of each type: its size and its hit shape. */
	private static final byte[] FRAMES = { 16, 17, 18, 19, 29, 30, 89, 57, 31, 32 };
	/** Points for wrecking each type with a thrown or dropped object. */
	private static final short[] POINTS = { 50, 100, 100, 150, 200, 150, 200, 500, 100, 100 };
	/** Fuel the UFO loses touching each type. */
	private static final byte[] TOUCH_COST = { 5, 10, 10, 10, 15, 10, 10, 20, 10, 20 };
	/** Damage each type does to a turret it is thrown at. */
	private static final byte[] WEIGHT = { 5, 10, 15, 15, 20, 10, 10, 25, 5, 5 };

	public Enemy(byte type) {
		this.type = type;
		shapeKind = FRAMES[type];
		width = Sprites.extents[shapeKind] << 1;
		height = depth = Sprites.heightTable[shapeKind];
		// Every type rests on the ground at 208 once it is down, fliers only as wrecks.
		groundY = 208 - (height >> 1);
	}

	/**
	 * Types 3 and 4 patrol between min and max; the others cross the field and leave it beyond min
	 * or max. velY is the starting vertical speed.
	 */
	public final void reset(int x, int y, int min, int max, byte speed, byte velY) {
		this.x = x;
		this.y = y;
		minX = min;
		maxX = max;
		this.speed = speed;
		this.velY = velY;
		timer = 0;
		phase = 0;
		points = 0;
		shapeVariant = speed < 0 ? 1 : 0;
	}

	public final void update() {
		switch (state) {
		case 0:
			move();
			break;

		case 11:
			// Leaving: goes on until LevelScreen sees it off screen and sets 13.
			x += speed;
			break;

		case 13:
			// Gone: waits out its timer, then is free for respawnEnemy.
			if (--timer <= 0)
				state = 10;
			break;

		case 14:
			// A type 3 patrol waits parked until aim sees the UFO.
			land();
			break;

		case 8:
			fly();
			break;

		case 23:
			// Dropped by the carrier: falls, harmful from its 16th tick, and lies armed once down.
			timer++;
			velY = Math.min(velY + 1, 6);
			y += velY;
			if (y >= groundY) {
				y = groundY;
				velY = 0;
				setState((byte) 0);
			}
			break;
		}
	}

	private void move() {
		if (type >= 8) {
			// Traps and mines lie where they fell.
			land();
			return;
		}
		x += speed;
		if (type == 3 || type == 4) {
			// Patrols turn at the ends of their beat.
			if (x <= minX) {
				x = minX;
				speed = Math.abs(speed);
			} else if (x >= maxX) {
				x = maxX;
				speed = -Math.abs(speed);
			}
			shapeVariant = speed < 0 ? 1 : 0;
		} else if (x < minX || x > maxX) {
			setState((byte) 11);
		}
		if (type == 6) {
			// Fliers bob 8 px up and down as they go.
			timer++;
			if ((timer & 3) == 0)
				y += (timer & 32) == 0 ? 1 : -1;
		} else if (type < 5) {
			land();
		}
	}

	/**
	 * Ground types: a type 2 turret's stamp lifts them and sets timer 1; they fall back at one
	 * more pixel per tick and timer is 0 again once they are down.
	 */
	private void land() {
		if (y < groundY) {
			y = Math.min(groundY, y + ++velY);
		} else {
			y = groundY;
			velY = 0;
			timer = 0;
		}
	}

	/**
	 * State 8: ballistic under gravity, phase 0 rising and 1 falling. Down on the ground it is
	 * phase 2: it skids to a stop and after 12 ticks lies as a wreck (state 9). An enemy wrecked
	 * by a hit flies in phase 2 from the start and harms nothing.
	 */
	private void fly() {
		timer++;
		x += speed;
		if (y < groundY || velY < 0) {
			velY = Math.min(velY + 1, 10);
			y += velY;
			if (phase < 2)
				phase = velY < 0 ? 0 : 1;
			if (y >= groundY) {
				y = groundY;
				velY = 0;
				phase = 2;
				timer = 0;
			}
			return;
		}
		phase = 2;
		speed /= 2;
		if (timer > 12)
			setState((byte) 9);
	}

	/**
	 * Knocked out: flies off as a harmless wreck (state 8, phase 2), showing points if it earned
	 * the player any.
	 */
	private void wreck(int dir, int score) {
		state = 8;
		phase = 2;
		timer = 0;
		speed = dir;
		velY = -4;
		points = score;
		GameState.score += score;
	}

	/**
	 * This enemy, thrown (8, still flying) or dropped and harmful (23 after 15 ticks), wrecks other
	 * where they touch and scores for it; this one is wrecked too.
	 */
	public final void hitEnemy(Enemy other) {
		if (!(state == 8 && phase < 2 || state == 23 && timer > 15))
			return;
		if (other.state != 0 && other.state != 11 && other.state != 14 && other.state != 23)
			return;
		if (!Sprites.intersects(x, y, width, height, depth, other.x, other.y, other.width, other.height, other.depth))
			return;
		int dir = x < other.x ? 2 : -2;
		other.wreck(dir, POINTS[other.type]);
		wreck(-dir, 0);
	}

	/**
	 * A thrown enemy still flying damages a live turret it touches and falls off it as a wreck.
	 */
	public final void hitTurret(Turret t) {
		if (state == 8 && phase < 2 && t.state == 0
				&& Sprites.intersects(x, y, width, height, depth, t.x, t.y, t.width, t.height, t.height)) {
			t.damage(x, y, WEIGHT[type]);
			wreck(x < t.x ? -3 : 3, 0);
		}
	}

	/**
	 * Touching the UFO costs it fuel; traps and mines lying on the ground catch the open cupule
	 * instead. A mine goes off doing so. Held, gone, parked and newly dropped enemies touch nothing.
	 */
	public final void collidePlayer(GameState player) {
		if (player.state == 26 || state == 5 || state == 13 || state == 22 || state == 23 && timer <= 15)
			return;
		int py = player.playerY;
		int w = GameState.WIDTH;
		int h = GameState.HEIGHT;
		if (type >= 8 && state == 0 && player.mode == 14) {
			py += player.ropeLength;
			w = Sprites.extents[1] << 1;
			h = Sprites.heightTable[1];
		}
		if (Sprites.intersects(x, y, width, height, depth, player.playerX, py, w, h, h)) {
			player.hit(TOUCH_COST[type]);
			if (type == 9)
				wreck(0, 0);
		}
	}

	/** The rescue teams: walkers, patrols, the formation and fliers. */
	private boolean shooter() {
		return type == 0 || type >= 3 && type <= 6;
	}

	/**
	 * A rescue team that sees the UFO turns to it once it is more than 24 px behind; a parked type
	 * 3 patrol sets off.
	 */
	public final void aim(GameState player) {
		if (state == 14)
			setState((byte) 0);
		if (state != 0 || !shooter())
			return;
		int dx = player.playerX - x;
		if (dx * speed < 0 && Math.abs(dx) > 24) {
			speed = -speed;
			shapeVariant = speed < 0 ? 1 : 0;
		}
	}

	/**
	 * A moving rescue team shoots at the UFO: walkers and the formation a bullet, type 3 two,
	 * type 4 a shell, fliers a homing bullet. Never more than two shots.
	 */
	public final Bullet[] fire(GameState player) {
		if (state != 0 || !shooter())
			return null;
		int px = player.playerX;
		int py = player.playerY;
		switch (type) {
		case 3:
			return new Bullet[] { new Bullet(x - 4, y, px - 12, py, 4, false, false),
					new Bullet(x + 4, y, px + 12, py, 4, false, false) };

		case 4:
			return new Bullet[] { new Bullet(x, y - (height >> 1), px, py, 3, true, false) };

		case 6:
			return new Bullet[] { new Bullet(x, y, px, py, 3, false, true) };
		}
		return new Bullet[] { new Bullet(x, y, px, py, type == 5 ? 5 : 4, false, false) };
	}

	public final void draw(Graphics g, int screenX, int screenY, Font font) {
		int flip = shapeVariant;
		switch (state) {
		case 10:
		case 13:
		case 22:
			return;

		case 9:
			flip = 2;
			break;

		case 8:
			// Tumbles while flying; down, it lies overturned and shows what it scored.
			if (phase < 2) {
				flip = (timer & 4) == 0 ? shapeVariant : 2;
				break;
			}
			Sprites.drawSprite(g, 11 + type, screenX, screenY, 0, 0, 2);
			if (points > 0)
				font.drawAligned(g, screenX, screenY - height - 8 - timer, "" + points, (byte) 1);
			return;
		}
		Sprites.drawSprite(g, 11 + type, screenX, screenY, 0, 0, flip);
	}

	/**
	 * 0 moving, 5 held on the rope (GameState moves it), 8 thrown (speed and velY set by the
	 * thrower), 9 wreck, 10 free, 11 leaving the field, 13 gone for a while, 14 a type 3 patrol
	 * parked, 22 parked in the carrier, 23 dropped by it.
	 */
	public final void setState(byte next) {
		switch (next) {
		case 8:
			phase = 0;
			timer = 0;
			points = 0;
			shapeVariant = speed < 0 ? 1 : 0;
			break;

		case 9:
			speed = 0;
			velY = 0;
			break;

		case 13:
			timer = 20 + Pseudo.nextInt(40);
			break;

		case 23:
			timer = 0;
			speed = 0;
			velY = 0;
			break;
		}
		state = next;
	}

	public byte type;
	public byte state;
	public int x;
	public int y;
	public int width;
	public int height;
	public int depth;
	public int speed;
	public int velY;
	public int timer;
	public int phase;
	public int shapeKind;
	public int shapeVariant;
	public int shapePart;
	private int minX;
	private int maxX;
	private int groundY;
	private int points;
}
