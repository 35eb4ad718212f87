package racer;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the MIDI files, one at a time.
 * <p>
 * A failure of the media system never reaches the game: the sound just stays silent.
 */
public final class SoundManager {
	private static SoundManager instance;

	/** File names, file contents and players of the loaded sounds, indexed by id. */
	private static final Vector names = new Vector();
	private static final Vector files = new Vector();
	private static final Vector players = new Vector();
	/** Id of the sound played last, -1 when none. */
	private static int current = -1;

	private SoundManager() {
	}

	/** The one sound manager. */
	public static SoundManager getInstance() {
		if (instance == null) {
			instance = new SoundManager();
		}
		return instance;
	}

	/** Loads a MIDI file (once per name); its id, or -1 when the file or the media system fails. */
	public byte load(String name) {
		// players guards all three vectors and current; play is static, so there is no instance
		// lock to share.
		synchronized (players) {
			int id = names.indexOf(name);
			if (id >= 0) {
				return (byte) id;
			}
			byte[] file = ResourceLoader.getInstance().loadBytes(name);
			if (file == null) {
				return -1;
			}
			Player player = createPlayer(file);
			if (player == null) {
				return -1;
			}
			// The three vectors grow together, so one index names the same sound in each.
			names.addElement(name);
			files.addElement(file);
			players.addElement(player);
			return (byte) (players.size() - 1);
		}
	}

	/**
	 * Plays a sound once, stopping the one that plays. The sound played last goes on from where
	 * stop() left it, so stopping and playing it again keeps it running; it starts over once it
	 * has ended. Ids below 0 are ignored.
	 */
	public static void play(int id) {
		synchronized (players) {
			if (id < 0 || id >= players.size()) {
				return;
			}
			try {
				// Playing the current sound again skips the rewind and resumes it.
				boolean other = id != current;
				if (other) {
					stopCurrent();
					current = id;
				}
				Player player = (Player) players.elementAt(id);
				// stopAll closes players; a closed one is rebuilt from the kept file bytes.
				if (player == null || player.getState() == Player.CLOSED) {
					player = createPlayer((byte[]) files.elementAt(id));
					players.setElementAt(player, id);
					if (player == null) {
						return;
					}
				} else if (other) {
					player.setMediaTime(0);
				}
				// Any media exception, start included, is swallowed below.
				player.start();
			} catch (Throwable e) {
			}
		}
	}

	/** Stops the sound that plays. */
	public void stop() {
		synchronized (players) {
			stopCurrent();
		}
	}

	/** Stops every sound and releases its player (focus lost, exit); play makes a new one. */
	public void stopAll() {
		synchronized (players) {
			for (int i = 0; i < players.size(); i++) {
				Player player = (Player) players.elementAt(i);
				if (player != null) {
					try {
						player.close();
					} catch (Throwable e) {
					}
				}
			}
			// Every sound now counts as another, so the next play starts it fresh.
			current = -1;
		}
	}

	private static void stopCurrent() {
		if (current < 0) {
			return;
		}
		try {
			Player player = (Player) players.elementAt(current);
			if (player != null) {
				player.stop();
			}
		} catch (Throwable e) {
		}
	}

	/** A realized MIDI player for the file, or null when the media system cannot make one. */
	private static Player createPlayer(byte[] file) {
		try {
			Player player = Manager.createPlayer(new ByteArrayInputStream(file), "audio/midi");
			// Realizing at load leaves play less setup before start.
			player.realize();
			return player;
		} catch (Throwable e) {
			return null;
		}
	}
}
