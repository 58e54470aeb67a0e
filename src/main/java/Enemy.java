import javax.microedition.lcdui.Graphics;

// An object template of the level data. Type 0 is a power line: it starts at its x and runs
// along its waypoints (a path shape, a length and a height each); its points are the types of
// the things that sit on it, one every SLOT from its start (0: nothing).
public class Enemy extends GameObject {
	static final int NONE = Integer.MIN_VALUE;
	static final int SLOT = 500000;
	// Pixels beyond the view's edge where things appear and where the scroll stops before the end
	public static int viewMargin = 20;
	public byte type;
	public Projectile projectile;
	private int startX;
	private byte[] points;
	private byte[] waypointPaths;
	private int[] waypointLengths;
	private int[] waypointHeights;
	private int nextSlot;

	public Enemy(byte _type, int x) {
		type = _type;
		startX = x;
	}

	public void initPoints(byte count) {
		points = new byte[count];
	}

	public void setPoint(int index, byte value) {
		points[index] = value;
	}

	public void initWaypoints(byte count) {
		waypointPaths = new byte[count];
		waypointLengths = new int[count];
		waypointHeights = new int[count];
	}

	public void setWaypoint(int index, byte path, int length, int height) {
		waypointPaths[index] = path;
		waypointLengths[index] = length;
		waypointHeights[index] = height;
	}

	public void reset() {
		position[0] = startX;
		position[1] = waypointHeights[0];
		nextSlot = 0;
	}

	// The line's height at x, or NONE where it does not run
	public int heightAt(int x) {
		int segmentX = position[0];
		for (int i = 0; i < waypointLengths.length; i++) {
			int length = waypointLengths[i];
			if (x >= segmentX && x <= segmentX + length) {
				int[] path = GameScreen.pathTable[waypointPaths[i]];
				long along = (long) (x - segmentX) * (path.length - 1);
				int point = (int) (along / length);
				if (point >= path.length - 1)
					return waypointHeights[i] + path[point];
				return waypointHeights[i] + path[point]
						+ (int) ((path[point + 1] - path[point]) * (along % length) / length);
			}
			segmentX += length;
		}
		return NONE;
	}

	public int getLayer() {
		return 0;
	}

	// The things on the line appear as the view comes near them
	public void update(long time, long frame) {
		int x;
		while (nextSlot < points.length && (x = position[0] + (nextSlot + 1) * SLOT) <= GameScreen.getViewEnd(0)
				+ viewMargin * GameScreen.scale[0]) {
			if (points[nextSlot] != 0 && heightAt(x) != NONE)
				GameScreen.spawnProjectile(x, heightAt(x), points[nextSlot], this);
			nextSlot++;
		}
	}

	public void draw(Graphics g, long frameTime) {
		g.setColor(0x202020);
		int lastY = NONE;
		for (int screenX = 0; screenX <= GameScreen.screenWidth + 4; screenX += 4) {
			int height = heightAt(GameScreen.cameraPos[0] + screenX * GameScreen.scale[0]);
			int y = height == NONE ? NONE : GameScreen.toScreenY(height, 0);
			if (y != NONE && lastY != NONE) {
				g.drawLine(screenX - 4, lastY, screenX, y);
				g.drawLine(screenX - 4, lastY + 1, screenX, y + 1);
			}
			lastY = y;
		}
	}
}
