/**
 * A shot of the rescue teams and the turrets, in field coordinates. It flies straight at a steady
 * speed toward where the UFO was; a homing one steers after the UFO for its first 40 ticks. State
 * 0 gone, 1 flying, 3 hit (a short burst).
 */
public final class Bullet {

	/**
	 * A shot from x, y toward targetX, targetY at speed px per tick. A shell is the bigger shot
	 * and costs more fuel.
	 */
	public Bullet(int x, int y, int targetX, int targetY, int speed, boolean shell, boolean homing) {
		this.x = x;
		this.y = y;
		fx = x << 8;
		fy = y << 8;
		this.speed = speed;
		this.shell = shell;
		this.homing = homing;
		frame = shell ? 4 : 3;
		steer(targetX, targetY, 8);
		state = 1;
	}

	/**
	 * Turns the velocity share/8 of the way toward the line to tx, ty (in 1/256 px per tick).
	 */
	private void steer(int tx, int ty, int share) {
		int dx = tx - x;
		int dy = ty - y;
		int d = Math.max(1, (int) Math.sqrt(dx * dx + dy * dy));
		vx += ((dx * speed << 8) / d - vx) * share >> 3;
		vy += ((dy * speed << 8) / d - vy) * share >> 3;
	}

	/** Where the bullet is on screen; a bullet that has left the view is gone on its update. */
	public final void setView(int screenX, int screenY) {
		viewX = screenX;
		viewY = screenY;
	}

	public final void update() {
		age++;
		if (state == 3) {
			if (age > 6)
				state = 0;
			return;
		}
		if (offScreen(viewX, viewY)) {
			state = 0;
			return;
		}
		fx += vx;
		fy += vy;
		x = fx >> 8;
		y = fy >> 8;
	}

	public final void track(GameState player) {
		if (homing && state == 1 && age < 40)
			steer(player.playerX, player.playerY, 1);
	}

	/** A bullet touching the UFO costs it 5 fuel, a shell 10, and bursts. */
	public final void hitPlayer(GameState player) {
		int w = Sprites.extents[frame] << 1;
		int h = Sprites.heightTable[frame];
		if (Sprites.intersects(x, y, w, h, h, player.playerX, player.playerY, GameState.WIDTH, GameState.HEIGHT,
				GameState.HEIGHT)) {
			player.hit(shell ? 10 : 5);
			state = 3;
			spent = true;
			age = 0;
		}
	}

	public final void draw(Graphics g, int screenX, int screenY, Font font) {
		if (state == 3) {
			int r = 2 + age;
			g.setColor((age & 2) == 0 ? 0xFFFF00 : 0xFF8000);
			g.drawRect(screenX - r, screenY - r, r << 1, r << 1);
			return;
		}
		Sprites.drawSprite(g, shell ? 26 : 25, screenX, screenY, 0, 0, 0);
	}

	/** True when the screen point lies outside the 176x208 view. */
	public static boolean offScreen(int screenX, int screenY) {
		return screenX < 0 || screenX >= 176 || screenY < 0 || screenY >= 208;
	}

	public int x;
	public int y;
	public byte state;
	public boolean spent;
	private int fx;
	private int fy;
	private int vx;
	private int vy;
	private int viewX;
	private int viewY;
	private int age;
	private final int speed;
	private final int frame;
	private final boolean shell;
	private final boolean homing;
}
