import java.util.Enumeration;

// Leo: he walks along the power line he stands on, jumps higher the longer up is held, drops to
// the line beneath, collects stars and bubbles and loses a life on obstacles and falls
public class Hero extends Projectile {
	// Gravity in world units per ms², the speed of the lowest jump in world units per ms,
	// the longest charge in ms, how high above a line Leo comes in, how long a bonus lasts
	static final int GRAVITY = 6;
	static final int JUMP_SPEED = 1550;
	static final int MAX_CHARGE = 600;
	static final int DROP_HEIGHT = 1500000;
	static final int BONUS_TIME = 8000;
	// Bonuses
	static final int FASTER = 0;
	static final int SLOWER = 1;
	static final int STOPPED = 2;
	static final int EXTRA_LIFE = 3;
	static final int SHIELD = 4;
	public static int charge;
	public static int bonusType = -1;
	public static int bonusTime = -1;
	public static long bonusBlinkTimer;
	// 0 under the keys, 1 coming in from above onto his target line
	public int mode;
	public boolean alive;
	private boolean standing;
	private int speedY;
	private int facing = 1;

	public void reset() {
		init(400000, 0, 0, null);
		alive = true;
		mode = 1;
		standing = false;
		speedY = 0;
		charge = 0;
		bonusType = -1;
		bonusTime = -1;
	}

	public int getAxis() {
		return 1;
	}

	public void setTarget(Enemy line) {
		target = line;
	}

	public void moveTo(int value, int axis) {
		position[axis] = value;
		standing = false;
		speedY = 0;
	}

	public boolean isCameraUnbounded() {
		return !alive;
	}

	// The right key's move (actionKeys' order): Leo walks right while it is held
	public void moveRight(long frame) {
		facing = 1;
	}

	// The left key's move: Leo walks left while it is held
	public void moveLeft(long frame) {
		facing = -1;
	}

	// Up: the jump charges while it is held
	public void pressPrimary(long time, int frame) {
		// frame + 1 keeps charge above 0 even on a 0 ms frame, because 0 means not charging.
		if (standing && charge == 0)
			charge = frame + 1;
	}

	public void releasePrimary(long time) {
		if (standing && charge > 0)
			jump(charge);
	}

	// Down: Leo drops off his line
	public void pressSecondary() {
		if (standing) {
			standing = false;
			speedY = 0;
			// One unit below the line makes the landing search, which looks strictly beneath lastY
			// + 1, skip the line he left.
			position[1]--;
		}
	}

	private void jump(int strength) {
		standing = false;
		// Speed grows with the charge: strength 300 gives 1550 + 775 = 2325, and a full 600 gives
		// 3100.
		speedY = JUMP_SPEED + JUMP_SPEED * strength / MAX_CHARGE;
	}

	// The nearest line beneath (-1) or above (1) Leo
	public Enemy getItem(int direction) {
		return nearestLine(position[1], direction);
	}

	private Enemy nearestLine(int y, int direction) {
		Enemy found = null;
		int foundHeight = 0;
		Enumeration lines = GameScreen.spawnedEnemies.elements();
		while (lines.hasMoreElements()) {
			Enemy line = (Enemy) lines.nextElement();
			int height = line.heightAt(position[0]);
			// A candidate must be an active type-0 line that covers Leo's x and lies strictly
			// beyond y. A nearer one replaces the earlier find; on a tie the first found is kept.
			if (!line.inactive && line.type == 0 && height != Enemy.NONE && (long) (height - y) * direction > 0
					&& (found == null || (long) (height - foundHeight) * direction < 0)) {
				found = line;
				foundHeight = height;
			}
		}
		return found;
	}

	public void update(long time, long frame) {
		int dt = (int) frame;
		// bonusTime -1 means no bonus. Only a running timer counts down, and the bonus ends on the
		// frame it reaches 0 or below.
		if (bonusTime > 0 && (bonusTime -= dt) <= 0)
			bonusType = -1;
		if (mode == 0 && alive) {
			// Left or right held moves him the way the last of the two pressed set facing. The
			// per-second speed is divided by 1000 before the multiply, e.g. 250000 gives 250 per
			// ms, or 10000 in a 40 ms frame.
			if (GameScreen.actionStates[4] || GameScreen.actionStates[8])
				position[0] += facing * typeSpeedX[type] / 1000 * dt;
			// The charge grows by the frame's ms while up is held, up to MAX_CHARGE.
			if (GameScreen.actionStates[1] && charge > 0)
				charge = Math.min(charge + dt, MAX_CHARGE);
		}
		// Leo does not stay behind the scrolling view, nor leave it on the right
		int half = typeWidths[type] * 5000;
		// half is half his width in position units; the factor 5000 matches the one intersects
		// uses.
		if (alive)
			position[0] = Math.max(GameScreen.cameraPos[0] + half, Math.min(position[0], GameScreen.getViewEnd(0) - half));
		// A dead Leo falls, and his fall starts with a hop
		if (!alive && standing) {
			// The hop's height comes from whatever charge was left.
			jump(charge);
			charge = 0;
		}
		int height;
		// A standing Leo follows his line's height; where the line ends under him he falls.
		if (standing && (height = target.heightAt(position[0])) != Enemy.NONE)
			position[1] = height;
		else
			standing = false;
		// In mode 1 with no target line he hangs still.
		if (!standing && (mode == 0 || target != null)) {
			int lastY = position[1];
			speedY -= GRAVITY * dt;
			position[1] += speedY * dt;
			Enemy line;
			// He lands only while falling, and only on the nearest line beneath where he was that
			// is now at or above him. Checking the crossing stops a fast fall from passing through
			// a line.
			if (alive && speedY < 0 && (line = nearestLine(lastY + 1, -1)) != null
					&& line.heightAt(position[0]) >= position[1]) {
				target = line;
				standing = true;
				position[1] = line.heightAt(position[0]);
				speedY = 0;
				mode = 0;
			} else if (alive && position[1] < GameScreen.cameraPos[1]) {
				// A fall with no line beneath costs a life; Leo comes in again on the top line
				GameScreen.loseLife();
				// loseLife can end the game, so alive is checked again. Integer.MAX_VALUE finds
				// the highest line.
				if (alive && (line = nearestLine(Integer.MAX_VALUE, -1)) != null) {
					setTarget(line);
					mode = 1;
					moveTo(line.heightAt(position[0]) + DROP_HEIGHT, 1);
				}
			}
		}
	}

	public boolean checksCollisions() {
		return true;
	}

	public boolean handlesCollisions() {
		return true;
	}

	public void collide(GameObject other) {
		if (!alive)
			return;
		Projectile thing = (Projectile) other;
		GameScreen.removeObject(thing);
		GameScreen.addScore(typeScores[thing.type]);
		// Any thing touched is removed and scored first. A bubble then starts its bonus, and an
		// obstacle costs a life unless a shield bonus is running.
		if (typeCodes[thing.type] == BUBBLE) {
			bonusType = typeBonus[thing.type];
			bonusTime = BONUS_TIME;
			if (bonusType == EXTRA_LIFE)
				GameScreen.addLife();
		} else if (typeCodes[thing.type] == OBSTACLE && !(hasBonus() && bonusType == SHIELD)) {
			GameScreen.loseLife();
		}
	}

	public static boolean isCharged() {
		return charge >= MAX_CHARGE;
	}

	public static boolean hasBonus() {
		return bonusType >= 0 && bonusTime > 0;
	}

	public static boolean bonusBlinkOn() {
		// It toggles every 200 ms of bonus time, e.g. 7999 to 7800 on, 7799 to 7600 off.
		return bonusTime / 200 % 2 == 0;
	}

	public static boolean isStopped() {
		return hasBonus() && bonusType == STOPPED;
	}

	public static boolean isBoosting() {
		return hasBonus() && bonusType == FASTER;
	}

	public static boolean isSlowed() {
		return hasBonus() && bonusType == SLOWER;
	}
}
