import javax.microedition.lcdui.Graphics;

// A typed object: Leo, a star, a bubble or an obstacle; its look and behaviour come from the
// level data's type table. position is the middle of its bottom edge.
public class Projectile extends GameObject {
	// Type codes
	static final int HERO = 0;
	static final int STAR = 1;
	static final int BUBBLE = 2;
	static final int OBSTACLE = 3;
	public static int[] typeCodes;
	// Width and half height in pixels
	public static int[] typeWidths;
	public static int[] typeHalfHeights;
	// A bubble's bonus: 0 faster, 1 slower, 2 stopped scrolling, 3 extra life, 4 shield
	public static int[] typeBonus;
	// Speeds in world units a second
	public static int[] typeSpeedX;
	public static int[] typeSpeedY;
	public static int[] typeScores;
	public static byte[] typeFlags;
	public static byte[] typeLayers;
	public static int[][] typeFrames;
	public static long[] typeFrameTimes;
	public int type;
	public Enemy target;
	protected long animTime;

	public void init(int x, int y, int _type, Enemy owner) {
		position[0] = x;
		position[1] = y;
		type = _type;
		target = owner;
		animTime = 0L;
		// All of the type's frames are loaded at init, so draw never loads.
		for (int i = 0; i < typeFrames[type].length; i++)
			FFCReloaded.loadImage(typeFrames[type][i]);
	}

	public int getLayer() {
		return typeLayers[type];
	}

	// Leaves the world once the view has scrolled past it
	public void update(long time, long frame) {
		// It is removed once its right edge is behind the view's left edge.
		if (position[0] + typeWidths[type] * 5000 < GameScreen.cameraPos[0])
			GameScreen.removeObject(this);
	}

	public void draw(Graphics g, long frameTime) {
		animTime += frameTime;
		int[] frames = typeFrames[type];
		// For example, 100 ms frames, 3 frames and animTime 250 pick frame 2. typeFrameTimes must
		// not be 0.
		int sprite = frames[(int) (animTime / typeFrameTimes[type] % frames.length)];
		// The sprite is centred on x with its bottom at y.
		FFCReloaded.drawSprite(g, sprite, GameScreen.toScreenX(position[0]) - FFCReloaded.getSpriteWidth(sprite) / 2,
				GameScreen.toScreenY(position[1], 0) - FFCReloaded.getSpriteHeight(sprite));
	}

	public boolean isCollidable() {
		return true;
	}

	public boolean intersects(GameObject other) {
		Projectile that = (Projectile) other;
		// The objects overlap when the x distance is under the sum of the half widths;
		// typeHalfHeights * 20000 is a full height. The other object must also be a Projectile.
		return Math.abs(position[0] - that.position[0]) * 2 < (typeWidths[type] + typeWidths[that.type]) * 10000
				&& position[1] < that.position[1] + typeHalfHeights[that.type] * 20000
				&& that.position[1] < position[1] + typeHalfHeights[type] * 20000;
	}
}
