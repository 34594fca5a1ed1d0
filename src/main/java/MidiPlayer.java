/*
 * Plays MIDI tracks from resources named by track number through one shared static Player.
 * queueTrack only records a request; startQueued then loads and starts it if settingFlags[0] is
 * on, and stopPlayback or releasePlayer tears the player down. Track 4 plays once, and its
 * end-of-media event queues the next track.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayer implements PlayerListener {

	static Player player = null;

	/**
	 * -1 means none: currentTrack is the track playing, queuedTrack the pending request.
	 */
	static int currentTrack = -1;

	static int queuedTrack = -1;

	public static boolean enabled;

	public final synchronized void stopPlayback() {

		if (player != null && currentTrack != -1) {
			try {
				player.stop();
			} catch (Exception e) {
			}

			try {
				releasePlayer();
			} catch (Exception e) {
			}

			currentTrack = -1;

		}

	}

	public final void queueTrack(int which) {
		queuedTrack = which;
	}

	public final synchronized void startQueued() {

		if (queuedTrack == -1) {
			return;
		}

		int which = queuedTrack;

		// The queue is cleared at the end either way, so a request made with the flag off or for
		// the playing track is dropped; track 3 loads "/3.mid".
		if (GameCanvas.settingFlags[0] == true && which != currentTrack) {

			stopPlayback();

			InputStream input = null;

			try {
				System.gc();
				input = getClass().getResourceAsStream(
						"" + new StringBuffer("/").append(which).append(".mid")
								+ "");
				player = Manager.createPlayer(input, "audio/midi");
				player.addPlayerListener(this);
			} catch (Exception e) {
			}
			// Each step has its own try, so one failure does not skip the later steps.
			try {
				player.realize();
				player.prefetch();
			} catch (Exception e) {
			}
			try {
				input.close();
				input = null;
			} catch (Exception e) {
			}

			try {
				// Track 4 plays once; every other track plays 255 times.
				if (which != 4)
					player.setLoopCount(255);
				else
					player.setLoopCount(1);
			} catch (Exception e) {
			}
			try {
				player.setMediaTime(0L);
			} catch (Exception e) {
			}
			try {
				player.start();
			} catch (Exception e) {
			}
			currentTrack = which;
		}
		queuedTrack = -1;
	}

	/**
	 * The player parameter shadows the static field, and releasePlayer acts on the field.
	 */
	public synchronized void playerUpdate(Player player, String event, Object eventData) {
		if (event.equals("stopped")) {
		}
		// After track 4 the next track is GameLogic.musicTrack, unless it is 3 and
		// unlockedLevels[0][0] to [0][3] are all unset: then track 0 if unlockedLevels[1][0] to
		// [1][3] are unset too, nothing in chapter 1 (both music fields cleared), otherwise
		// musicTrack.
		if (event.equals("endOfMedia") && currentTrack == 4) {
			releasePlayer();
			currentTrack = -1;
			if (GameLogic.musicTrack != 3)
				queueTrack(GameLogic.musicTrack);
			else if ((!GameCanvas.unlockedLevels[0][0])
					&& (!GameCanvas.unlockedLevels[0][1])
					&& (!GameCanvas.unlockedLevels[0][2])
					&& (!GameCanvas.unlockedLevels[0][3])) {
				if ((!GameCanvas.unlockedLevels[1][0])
						&& (!GameCanvas.unlockedLevels[1][1])
						&& (!GameCanvas.unlockedLevels[1][2])
						&& (!GameCanvas.unlockedLevels[1][3])) {
					queueTrack(0);
				} else if (GameCanvas.chapter == 1) {
					GameLogic.musicTrack = -1;
					GameLogic.levelTrack = -1;
				} else {
					queueTrack(GameLogic.musicTrack);
				}

			} else
				queueTrack(GameLogic.musicTrack);
		}
	}

	public synchronized void releasePlayer() {

		if (player != null) {

			try {
				player.removePlayerListener(this);
			} catch (Exception e) {
			}

			try {
				player.deallocate();
			} catch (Exception e) {
			}
			try {
				player.close();
				player = null;
			} catch (Exception e) {
			}

			System.gc();

		}

	}

}
