/*
 * Plays one MIDI track at a time through static state. play closes any current Player, remembers
 * the path and loop count, and starts a new Player from a classpath resource with one shared
 * listener. stop detaches that listener and closes the Player. restart stops the Player and
 * replays the remembered track, which exists only after some call to play.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayer implements PlayerListener {
	private static Player player = null;
	private static String currentTrack = null;
	private static int loopCount;
	private static PlayerListener listener;

	public final void playerUpdate(Player player, String event,
			Object eventData) {
	}

	public static void play(String path, int loops) {
		if (player != null) {
			stop();
		}

		currentTrack = path;
		loopCount = loops;

		try {
			Thread.sleep(50L);
			// The resource is resolved through the String class, so path is taken from the root of
			// the classpath.
			InputStream fileStream = "".getClass().getResourceAsStream(path);

			player = Manager.createPlayer(fileStream, "audio/midi");

			if (listener == null) {
				listener = new MidiPlayer();
			}

			player.addPlayerListener(listener);
			player.setLoopCount(loops);
			player.start();
			player.getControl("VolumeControl");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void stop() {
		try {
			if (player != null) {
				player.removePlayerListener(listener);
				player.close();
				player = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void stopSafely() {
		try {
			if (player != null) {
				stop();
			}
		} catch (Exception e) {
		}
	}

	public static void restart() {
		try {
			if (player != null) {
				stop();
			}

			// After stop has run, player is null, so the remembered track is replayed with its
			// original loop count.
			if (currentTrack != null && player == null) {
				play(currentTrack, loopCount);
			}
		} catch (Exception e) {
		}
	}
}
