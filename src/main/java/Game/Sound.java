/*
 * load fills slots round robin, so the count given to init caps how many tunes stay open. play,
 * stop and close take the returned id, and they ignore negative ids.
 */
package Game;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Music through MMAPI: each loaded tune is a player, its id the player's slot.
public final class Sound {
	/**
	 * init must run before load, because the modulo by this empty array's length would fail.
	 */
	static Player[] players = new Player[0];
	private static int nextSlot;
	private static int volume = 100;
	private static boolean enabled;

	public static void init(int count) {
		players = new Player[count];
		nextSlot = 0;
	}

	public static void setVolume(int level) {
		volume = level;
	}

	public static void setEnabled(boolean on) {
		enabled = on;
	}

	// Loads a MIDI tune into the next slot, closing what was there; returns its id.
	public static int load(byte[] bytes) {
		int id = nextSlot;
		// With init(3), loads get ids 0, 1 and 2, then 0 again, which closes the first tune.
		nextSlot = (nextSlot + 1) % players.length;
		close(id);

		try {
			Player player = Manager.createPlayer(new ByteArrayInputStream(bytes), "audio/midi");
			player.realize();

			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume);
			}

			// If creation fails, the slot stays empty but the id is still returned, so play on
			// that id does nothing.
			players[id] = player;
		} catch (Exception ex) {
		}

		return id;
	}

	public static void play(int id, boolean loop) {
		if (!enabled || id < 0 || players[id] == null) {
			return;
		}

		try {
			// The player is stopped first because setLoopCount is not allowed while it is started.
			// A loop count of -1 repeats forever.
			players[id].stop();
			players[id].setLoopCount(loop ? -1 : 1);
			players[id].start();
		} catch (Exception ex) {
		}
	}

	public static void stop(int id) {
		if (id < 0 || players[id] == null) {
			return;
		}

		try {
			players[id].stop();
		} catch (Exception ex) {
		}
	}

	public static void close(int id) {
		if (id < 0 || players[id] == null) {
			return;
		}

		players[id].close();
		players[id] = null;
	}
}
