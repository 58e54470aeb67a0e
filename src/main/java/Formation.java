// Spawns object templates over a scene's time: each path is a delay in tenths of a second
// after the scene's start, then the templates that appear at that time
public class Formation {
	private int[][] paths;
	private int next;
	private long startTime;

	public Formation(int[][] _paths) {
		paths = _paths;
	}

	public void start() {
		next = 0;
		startTime = -1L;
	}

	public void update(long time) {
		if (startTime < 0L)
			startTime = time;
		while (next < paths.length && time - startTime >= paths[next][0] * 100L) {
			for (int i = 1; i < paths[next].length; i++)
				GameScreen.spawnTemplate(paths[next][i]);
			next++;
		}
	}
}
