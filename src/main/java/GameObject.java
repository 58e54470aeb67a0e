import javax.microedition.lcdui.Graphics;

// A thing in the world: position in world units (x, y, z; y up), drawn on one of three layers
public abstract class GameObject {
	public int[] position = new int[3];
	public boolean inactive = true;

	public abstract int getLayer();

	public abstract void update(long time, long frame);

	public abstract void draw(Graphics g, long frameTime);

	public boolean isCollidable() {
		return false;
	}

	// Whether it looks for collisions with the objects after it, and handles them
	public boolean checksCollisions() {
		return false;
	}

	public boolean handlesCollisions() {
		return false;
	}

	public boolean intersects(GameObject other) {
		return false;
	}

	public void collide(GameObject other) {
	}

	public int getCoordinate(int axis) {
		return position[axis];
	}
}
