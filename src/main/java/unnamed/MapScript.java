package unnamed;

public final class MapScript {
	static int[] lengths = new int[1];
	static int[] positions = new int[1];

	static void open(String path, FrameTimer game) {
	}

	static void setState(byte trigger) {
	}

	static void requestAction(byte trigger) {
	}

	static void play(byte trigger) {
	}

	static void stop() {
	}

	static void reset() {
	}
}
