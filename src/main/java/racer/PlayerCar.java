package racer;

import javax.microedition.lcdui.Graphics;

import z.playw.planet51racer.Mid;

/**
 * The player's car: position, heading, speed, surface physics, health, timed pickup effects and
 * caught cars. There is one car; its state is static.
 */
public final class PlayerCar {

	/** Degrees in half a sector: heading h is in sector (h / angleStep + 1) % 24 >> 1 of 12. */
	public static final int angleStep = 15;

	/** Modes: stopped and deaf, no throttle, braking to a stop, braking then reversing, throttle, recovery. */
	private static final int STOPPED = 0;
	private static final int COASTING = 1;
	private static final int BRAKING = 2;
	private static final int REVERSING = 3;
	private static final int ACCELERATING = 4;
	private static final int RECOVERING = 5;

	/** Physics indices set per surface by RaceCanvas. */
	private static final int ACCELERATION = 0;
	private static final int DRAG = 1;
	private static final int FRICTION = 2;
	private static final int GRIP = 3;
	private static final int TOP_SPEED = 4;

	/** Road values: acceleration, drag, friction, grip, top speed (32 is full). */
	private static final int[] ROAD = {16, 1, 1, 1, 24};

	/** Speed lost per tick while braking, and while rolling without throttle. */
	private static final int BRAKE = 16;
	private static final int COAST = 2;

	/** Ticks a pickup effect lasts (8 s), and ticks of recovery after a crash (about 1 s). */
	static final int FLAG_TICKS = 100;
	static final int RECOVER_TICKS = 12;

	/** The flag each pickup kind starts: speed up, slow down, grip. */
	private static final int[] PICKUP_FLAGS = {0, 1, 3};
	private static final int[] PICKUP_COLOURS = {0x00FF00, 0xFF0000, 0x00BFFF};

	/** Effect records: type, x, y (16.16), colour, start time. */
	private static final int CRASH = 1;
	private static final int RING = 2;
	private static final int EFFECTS = 8;
	private static final int RING_TIME = 480;

	private static PlayerCar instance;

	/** The car's centre in 16.16 pixels. */
	public static int[] position = new int[2];
	/** Heading in degrees, 0 up, clockwise. */
	public static int rotation;
	/** Signed speed in 1/32 pixel per tick, forward positive; 256 is full speed. */
	public static int speed;
	/** Held steering: -1 left, 0 none, 1 right. */
	public static int steering;
	private static int turnRate;

	private static int mode;
	private static int resumeMode;
	private static int recoverTicks;

	private static int[] physics = new int[5];
	private static int[] flagTicks = new int[4];

	private static int health = 1000;
	private static int pendingDamage;
	private static int collected;

	/** Ten recent (x, y) positions on good ground; RaceCanvas fills the ring and rewinds to it. */
	public static int[] history = new int[20];
	public static int historyIndex;
	public static int historyStart;
	public static int stuckTicks;

	/**
	 * The car's box per 30 degree sector: left, top, right, bottom offsets from its centre, the
	 * box of the cabrio frame drawn for the sector (sectors 7..11 mirror frames 5..1).
	 */
	public static final int[] frameOffsets = {
			-10, -14, 10, 14, -14, -16, 15, 16, -16, -14, 16, 15, -14, -10, 14, 10,
			-16, -14, 16, 15, -14, -16, 15, 16, -10, -14, 10, 14, -15, -16, 14, 16,
			-16, -14, 16, 15, -14, -10, 14, 10, -16, -14, 16, 15, -15, -16, 14, 16
			};

	private static int[] effects = new int[EFFECTS * 5];
	private static int nextEffect;

	static {
		// The road values hold before the first reset.
		System.arraycopy(ROAD, 0, physics, 0, 5);
	}

	private PlayerCar() {
	}

	public static PlayerCar getInstance() {
		if (instance == null) {
			instance = new PlayerCar();
		}
		return instance;
	}

	/** A new race: full health, nothing caught, no effects, stopped at the origin. */
	public static void reset() {
		health = 1000;
		pendingDamage = 0;
		collected = 0;
		speed = 0;
		rotation = 0;
		steering = 0;
		turnRate = 0;
		mode = STOPPED;
		resumeMode = STOPPED;
		recoverTicks = 0;
		System.arraycopy(ROAD, 0, physics, 0, 5);
		for (int i = 0; i < flagTicks.length; i++) {
			flagTicks[i] = 0;
		}
		position[0] = 0;
		position[1] = 0;
		for (int i = 0; i < history.length; i++) {
			history[i] = 0;
		}
		historyIndex = 0;
		historyStart = 0;
		stuckTicks = 0;
		clearEffects();
	}

	/** Puts the car at (x, y) in whole pixels, and fills the history with that spot. */
	public void placeAt(int x, int y, int angle, int speed) {
		position[0] = x << 16;
		position[1] = y << 16;
		rotation = angle;
		PlayerCar.speed = speed;
		// Every history slot gets the start spot, so a rewind never lands on an older position.
		for (int i = 0; i < history.length; i += 2) {
			history[i] = position[0];
			history[i + 1] = position[1];
		}
		historyIndex = 0;
		historyStart = 0;
		stuckTicks = 0;
		clearEffects();
	}

	public int getAngle() {
		return rotation;
	}

	public int getSpeed() {
		return speed;
	}

	/** 1 moving forward, -1 reversing, 0 standing. */
	public int getTravelDirection() {
		return speed > 0 ? 1 : speed < 0 ? -1 : 0;
	}

	/** Turns dir (-1, 0, 1) by rate degrees a tick while the car moves. */
	public void steer(int rate, int dir) {
		turnRate = rate;
		steering = dir;
	}

	/** During recovery a driving mode is kept for its end; stopping and braking act at once. */
	public void setMode(int newMode) {
		if (mode == RECOVERING && newMode != STOPPED && newMode != BRAKING) {
			resumeMode = newMode;
		} else {
			mode = newMode;
			recoverTicks = 0;
		}
	}

	public int getMode() {
		return mode;
	}

	/** One 80 ms tick: turn, move, then the speed for the next tick. */
	public void update() {
		for (int i = 0; i < flagTicks.length; i++) {
			if (flagTicks[i] > 0) {
				flagTicks[i]--;
			}
		}
		// Recovery ends after 12 ticks, and the mode kept in resumeMode takes over.
		if (mode == RECOVERING && --recoverTicks <= 0) {
			mode = resumeMode;
		}
		if (mode == STOPPED) {
			speed = 0;
			return;
		}
		if (speed != 0) {
			// Only a moving car turns. Adding 360 keeps the sum positive for %, which holds while
			// one tick's turn stays within 360 degrees.
			rotation = (rotation + steering * turnRate * physics[GRIP] + 360) % 360;
		}
		// speed / 32 px along the heading: speed * sin / 1024 / 32 << 16
		position[0] += (int) (speed * RaceCanvas.sin(rotation) << 1);
		// Screen y grows downward and heading 0 is up, hence the minus; sin(h + 90) is the cosine.
		position[1] -= (int) (speed * RaceCanvas.sin(rotation + 90) << 1);

		// The move above uses the speed set last tick; the mode changes it only for the next one.
		switch (mode) {
			case ACCELERATING:
				// Throttle while rolling backwards brakes first, then accelerates.
				speed += speed < 0 ? BRAKE : physics[ACCELERATION];
				break;
			case REVERSING:
				speed -= speed > 0 ? BRAKE : physics[ACCELERATION];
				break;
			case BRAKING:
				speed = towardZero(speed, BRAKE);
				break;
			default:
				// On the road the car loses 2 + 2 * 1 = 4 per tick.
				speed = towardZero(speed, COAST + (physics[DRAG] << 1));
				break;
		}
		// Friction takes friction/16 of the speed. With friction 1 and division toward zero,
		// speeds under 16 lose nothing.
		speed -= speed * physics[FRICTION] / 16;
		// Road top speed is 24 << 3 = 192; reversing is held to half, -96.
		int top = physics[TOP_SPEED] << 3;
		speed = Math.max(-top / 2, Math.min(top, speed));
	}

	private static int towardZero(int value, int step) {
		return value > 0 ? Math.max(0, value - step) : Math.min(0, value + step);
	}

	/** 0 acceleration, 1 drag without throttle, 2 friction (/16), 3 grip, 4 top speed (32 is full). */
	public void setPhysics(int index, int value) {
		physics[index] = value;
	}

	/** Pickup effect n running: 0 speed up, 1 slow down, 3 grip. */
	public boolean hasFlag(int n) {
		return flagTicks[n] > 0;
	}

	/** Starts the effect of pickup kind at screen (x, y), without the HUD strip. */
	public void pickup(int kind, int x, int y) {
		int flag = PICKUP_FLAGS[kind];
		flagTicks[flag] = FLAG_TICKS;
		if (flag < 2) {
			// speed up and slow down end each other
			flagTicks[1 - flag] = 0;
		}
		addEffect(RING, (x << 16) + RaceCanvas.cameraPos[0], (y << 16) + RaceCanvas.cameraPos[1],
				PICKUP_COLOURS[kind]);
	}

	/** Pushes the car amount px away from probe point probe of Mid.probeOffsets. */
	public void nudge(int amount, int probe) {
		// 16 ints per sector in Mid.probeOffsets: eight (x, y) probe points.
		int offset = (sector() << 4) + (probe << 1);
		// Only the signs are used, so the push is amount px on each axis, not along the probe's
		// direction. A zero offset leaves that axis alone.
		position[0] -= sign(Mid.probeOffsets[offset]) * (amount << 16);
		position[1] -= sign(Mid.probeOffsets[offset + 1]) * (amount << 16);
	}

	private static int sign(int n) {
		return n > 0 ? 1 : n < 0 ? -1 : 0;
	}

	private static int sector() {
		// Sectors are centred on multiples of 30: 0..14 and 345..359 give 0, 15..44 give 1.
		return (rotation / angleStep + 1) % 24 >> 1;
	}

	public void stop() {
		speed = 0;
	}

	/** True when a crash may cost health. */
	public boolean isDriving() {
		return mode == COASTING || mode == REVERSING || mode == ACCELERATING;
	}

	/** Adds delta (thousandths of the health bar) to the damage of the crash being counted. */
	public void addDamage(int delta) {
		pendingDamage += delta;
	}

	/** Applies the counted damage and starts recovery; nothing while already recovering. */
	public void applyImpact() {
		// A crash during recovery costs no health, yet its counted damage is still cleared below.
		if (mode != RECOVERING) {
			// Deltas add as given, and health stops at 0.
			health = Math.max(0, health + pendingDamage);
			resumeMode = mode;
			mode = RECOVERING;
			recoverTicks = RECOVER_TICKS;
		}
		pendingDamage = 0;
	}

	/** Knocks the car amount px against its travel (turned by dir degrees), back at half speed. */
	public void bounce(int dir, int amount) {
		if (mode == RECOVERING) {
			return;
		}
		// Moving forward pushes the car backward; reversing pushes it along the heading.
		int angle = (speed < 0 ? rotation : rotation + 180) + dir;
		position[0] += (int) (RaceCanvas.sin(angle) * (amount << 16) >> 10);
		position[1] -= (int) (RaceCanvas.sin(angle + 90) * (amount << 16) >> 10);
		// The car rebounds at half speed: 200 becomes -100.
		speed = -speed / 2;
	}

	/** 1 crash at probe point arg, 2 checkpoint, 3 goal. */
	public void triggerEvent(int type, int arg) {
		if (type == 1) {
			int offset = (sector() << 4) + (arg << 1);
			addEffect(CRASH, position[0] + (Mid.probeOffsets[offset] << 16), position[1] + (Mid.probeOffsets[offset + 1] << 16),
					0);
		} else {
			addEffect(RING, position[0], position[1], type == 2 ? 0xFFFF00 : 0xFFFFFF);
		}
	}

	/** Traffic does not collide with the car while it recovers or stands stopped. */
	public static boolean isCovered() {
		return mode == RECOVERING || mode == STOPPED;
	}

	/** 0..1000. */
	public static int getHealth() {
		return health;
	}

	public static int getCollected() {
		return collected;
	}

	/** One more car caught; value is its score weight, counted by RaceCanvas. */
	public void collect(int value) {
		collected++;
	}

	/** The car where the camera puts it, hidden on odd ticks while recovering. */
	public void draw(Graphics g) {
		// The test flips every 80 ms, so the car blinks while recovering.
		if (mode == RECOVERING && RaceCanvas.currentTime / 80 % 2 == 1) {
			return;
		}
		drawPose(g);
	}

	/** The wreck: the car under the looping wreck smoke (crash animation 1). */
	public void drawFinished(Graphics g) {
		drawPose(g);
		RaceCanvas.crashSprite.drawAnimationTransformed(g, 1, RaceCanvas.currentTime, screenX(position[0]),
				screenY(position[1]), 0, true);
	}

	/** Pose 0 (up) to 6 (down) for the right half; the left half mirrors them. */
	private static void drawPose(Graphics g) {
		int pose = sector();
		int transform = 0;
		if (pose > 6) {
			pose = 12 - pose;
			transform = 2;
		}
		RaceCanvas.cabrio.drawAnimationTransformed(g, pose, RaceCanvas.currentTime, screenX(position[0]),
				screenY(position[1]), transform, true);
	}

	/** Crash puffs and the rings of pickups, checkpoints and goals. */
	public static void drawEffects(Graphics g) {
		for (int i = 0; i < effects.length; i += 5) {
			if (effects[i] == 0) {
				continue;
			}
			int x = screenX(effects[i + 1]);
			int y = screenY(effects[i + 2]);
			int age = (int) RaceCanvas.currentTime - effects[i + 4];
			if (effects[i] == CRASH) {
				// The crash record is freed once its one-shot animation returns -1.
				if (RaceCanvas.crashSprite.drawAnimationTransformed(g, 0, age, x, y, 0, false) == -1) {
					effects[i] = 0;
				}
			} else if (age > RING_TIME) {
				effects[i] = 0;
			} else {
				// From 4 px the ring grows 1 px per 24 ms, reaching 24 px at 480 ms, when it ends.
				int r = 4 + age / 24;
				g.setColor(effects[i + 3]);
				g.drawArc(x - r, y - r, r << 1, r << 1, 0, 360);
			}
		}
	}

	private static int screenX(int x) {
		return x - RaceCanvas.cameraPos[0] >> 16;
	}

	private static int screenY(int y) {
		return (y - RaceCanvas.cameraPos[1] >> 16) + 48;
	}

	private static void addEffect(int type, int x, int y, int colour) {
		effects[nextEffect] = type;
		effects[nextEffect + 1] = x;
		effects[nextEffect + 2] = y;
		effects[nextEffect + 3] = colour;
		effects[nextEffect + 4] = (int) RaceCanvas.currentTime;
		// Eight slots are used in turn: a ninth effect overwrites the oldest, ended or not.
		nextEffect = (nextEffect + 5) % effects.length;
	}

	private static void clearEffects() {
		for (int i = 0; i < effects.length; i++) {
			effects[i] = 0;
		}
		nextEffect = 0;
	}
}
