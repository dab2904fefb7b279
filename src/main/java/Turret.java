/**
 * The large foe at the end of a level, anchored on its centre. Type 0 walks the ground, the twins
 * of type 1 drift and hover up and down sharing one health, type 2 hops along the ground and
 * stamps it, type 3 flies a figure of eight. It shoots volleys at the UFO and is worn down by what
 * the UFO throws or swings at it. State 0 alive, 3 and 36 dying (36 falls to the ground first),
 * 6 and 19 finished.
 */
public final class Turret {

	private static final short[] HEALTH = { 60, 80, 80, 100 };
	/** Points for destroying one; each twin scores half. */
	private static final int POINTS = 5000;

	public static int sharedHealth;

	public Turret(byte type) {
		this.type = type;
		width = Sprites.extents[40 + type] << 1;
		height = Sprites.heightTable[40 + type];
	}

	/**
	 * radius: the signed walking or hopping speed of types 0 and 2, the drift of a twin, the swing
	 * speed of type 3 (degrees per tick of its up and down beat, half that across). velY: a twin's
	 * hovering speed.
	 */
	public final void setup(int x, int y, int radius, int velY) {
		this.x = homeX = x;
		this.y = homeY = y;
		speed = radius;
		this.velY = velY;
		health = HEALTH[type];
		if (type == 1)
			sharedHealth = health;
		reload = 30 + Pseudo.nextInt(30);
		angle = 0;
		state = 0;
	}

	public final void update(GameState player) {
		impact = 0;
		if (flash > 0)
			flash--;
		if (type == 2 && LevelScreen.scrollTick > 0)
			LevelScreen.scrollTick--;
		switch (state) {
		case 0:
			if (reload > 0)
				reload--;
			move(player);
			break;

		case 3:
			if (++timer > 30)
				state = 6;
			break;

		case 36:
			if (y < 208 - (height >> 1)) {
				y = Math.min(208 - (height >> 1), y + ++velY);
			} else if (++timer > 30) {
				state = 19;
			}
			break;
		}
	}

	private void move(GameState player) {
		int dx = player.playerX - x;
		flip = dx < 0 ? 1 : 0;
		switch (type) {
		case 0:
			// Walks, turning back once the UFO is 64 px behind.
			if (dx * speed < 0 && Math.abs(dx) > 64)
				speed = -speed;
			x += speed;
			break;

		case 1:
			// Drifts up to 120 px either side of its start and hovers between 60 and 168.
			x += speed;
			if (Math.abs(x - homeX) >= 120)
				speed = -speed;
			y += velY;
			if (y <= 60 || y >= 168)
				velY = -velY;
			break;

		case 2:
			// Rests 12 ticks, jumps toward the UFO, every third jump a high one, and stamps on
			// landing: impact 8, or 16 after a high jump, signed as it moves, and the view shakes.
			if (y < homeY || velY < 0) {
				x += speed;
				y += velY++;
				if (y >= homeY) {
					y = homeY;
					velY = 0;
					timer = 0;
					impact = (jump < -5 ? 16 : 8) * (speed < 0 ? -1 : 1);
					LevelScreen.scrollTick = (byte) (jump < -5 ? 9 : 5);
				}
			} else if (++timer > 12) {
				if (dx * speed < 0)
					speed = -speed;
				jump = ++hops % 3 == 0 ? -9 : -5;
				velY = jump;
			}
			break;

		case 3:
			angle += speed;
			x = homeX + (int) (160 * Math.sin(Math.toRadians(angle / 2.0)));
			y = homeY + (int) (48 * Math.sin(Math.toRadians(angle)));
			break;
		}
		x = Math.max(width >> 1, Math.min(1408 - (width >> 1), x));
	}

	/** Touching a live turret costs the UFO 15 fuel. */
	public final void collidePlayer(GameState player) {
		if (state == 0 && player.state != 26 && Sprites.intersects(x, y, width, height, height, player.playerX,
				player.playerY, GameState.WIDTH, GameState.HEIGHT, GameState.HEIGHT))
			player.hit(15);
	}

	/**
	 * A blow at x, y. A twin loses shared health and LevelScreen finishes both; the others die
	 * at 0 health, types 2 and 3 falling to the ground first.
	 */
	public final void damage(int x, int y, int amount) {
		hitX = x - this.x;
		hitY = y - this.y;
		flash = 8;
		if (type == 1) {
			sharedHealth -= amount;
			return;
		}
		if ((health -= amount) <= 0)
			setState(type == 0 ? (byte) 3 : (byte) 36);
	}

	/**
	 * A volley at the UFO when it is within 100 px across and the guns are loaded: type 0 three
	 * bullets, a twin one homing bullet, type 2 two shells, type 3 five bullets.
	 */
	public final Bullet[] fire(GameState player) {
		if (state != 0 || reload > 0 || Math.abs(player.playerX - x) > 100)
			return null;
		switch (type) {
		case 0:
			reload = 36;
			return fan(player, 3, 4, false, false);

		case 1:
			reload = 50;
			return fan(player, 1, 3, false, true);

		case 2:
			reload = 45;
			return fan(player, 2, 3, true, false);
		}
		reload = 60;
		return fan(player, 5, 4, false, false);
	}

	/** n shots fanned 7 degrees apart about the line to the UFO. */
	private Bullet[] fan(GameState player, int n, int speed, boolean shell, boolean homing) {
		Bullet[] shots = new Bullet[n];
		int dx = player.playerX - x;
		int dy = player.playerY - y;
		for (int i = 0; i < n; i++) {
			int k = 2 * i - (n - 1);
			shots[i] = new Bullet(x, y, player.playerX - dy * k / 8, player.playerY + dx * k / 8, speed, shell, homing);
		}
		return shots;
	}

	public final void draw(Graphics g, int screenX, int screenY, Font font) {
		if (state == 6 || state == 19)
			return;
		if (state != 0) {
			Sprites.drawSprite(g, 21 + type, screenX, screenY, 0, 0, state == 36 && type == 3 ? 2 : flip);
			font.drawAligned(g, screenX, screenY - (height >> 1) - 16 - timer,
					"" + (type == 1 ? POINTS / 2 : POINTS), (byte) 1);
			return;
		}
		// Blinks while hit; a bar above shows the health left.
		if ((flash & 2) == 0)
			Sprites.drawSprite(g, 21 + type, screenX, screenY, 0, 0, flip);
		int left = type == 1 ? sharedHealth : health;
		g.setColor(0x000000);
		g.fillRect(screenX - (width >> 1), screenY - (height >> 1) - 6, width, 4);
		g.setColor(0xFF2020);
		g.fillRect(screenX - (width >> 1) + 1, screenY - (height >> 1) - 5,
				Math.max(0, (width - 2) * left / HEALTH[type]), 2);
	}

	/** Drawn over everything: the spark of a blow and the blasts of a dying turret. */
	public final void drawOverlay(Graphics g, int screenX, int screenY) {
		if (flash > 0) {
			int r = 10 - flash;
			g.setColor(0xFFFFFF);
			g.drawRect(screenX + hitX - r, screenY + hitY - r, r << 1, r << 1);
		}
		if (state == 3 || state == 36) {
			g.setColor((timer & 2) == 0 ? 0xFFA000 : 0xFFFF00);
			for (int i = 0; i < 3; i++) {
				int r = 2 + Pseudo.nextInt(5);
				g.fillRect(screenX - (width >> 1) + Pseudo.nextInt(width) - r,
						screenY - (height >> 1) + Pseudo.nextInt(height) - r, r << 1, r << 1);
			}
		}
	}

	/** Dying (3 or 36) scores the kill. */
	public final void setState(byte next) {
		state = next;
		timer = 0;
		if (next == 3 || next == 36) {
			velY = 0;
			GameState.score += type == 1 ? POINTS / 2 : POINTS;
		}
	}

	public byte type;
	public byte state;
	public int x;
	public int y;
	public int width;
	public int height;
	public int impact;
	private int homeX;
	private int homeY;
	private int speed;
	private int velY;
	private int health;
	private int timer;
	private int reload;
	private int flash;
	private int hitX;
	private int hitY;
	private int angle;
	private int hops;
	private int jump;
	private int flip;
}
