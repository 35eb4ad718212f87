package racer;

import z.playw.planet51racer.Mid;

/**
 * Queue of key events passed from the UI thread to the game loop.
 * <p>
 * Each event is a character and a mode: 0 for a press, 1 for a release. Digit, '*' and '#'
 * keys give their own character, the last one of their group in the table the map is built
 * with; negative (device) key codes give the control character of Mid.mapKey.
 */
public final class KeypadMap {
	private static final int PRESS = 0;
	private static final int RELEASE = 1;
	/** Mode when no event is being handled. */
	private static final int NONE = -100;

	/** True while events are queued. */
	public volatile boolean pending;
	/** Mode of the event nextChar returned last; the game loop sets it to -100 once handled. */
	public volatile int mode = NONE;

	/** Characters of the keys '0'..'9', '*' and '#', one group each. */
	private final String[] groups;
	/** Queued events, oldest at head: the character in the low 16 bits, the mode above. */
	private final int[] events = new int[32];
	private int head;
	private int count;

	/** Builds the map from the key groups of table, separated by '^': '0'..'9', '*', '#'. */
	public KeypadMap(String table) {
		int size = 1;
		// Each '^' adds a group; toChar needs twelve groups: '0'..'9', '*' and '#'.
		for (int i = table.indexOf('^'); i >= 0; i = table.indexOf('^', i + 1)) {
			size++;
		}
		groups = new String[size];
		int start = 0;
		for (int i = 0; i < size; i++) {
			int end = table.indexOf('^', start);
			if (end < 0) {
				end = table.length();
			}
			groups[i] = table.substring(start, end);
			start = end + 1;
		}
	}

	/** Queues the press of a key (called from Canvas.keyPressed). */
	public void pressKey(int keyCode) {
		add(toChar(keyCode), PRESS);
	}

	/** Queues the release of a key (called from Canvas.keyReleased). */
	public void releaseKey(int keyCode) {
		add(toChar(keyCode), RELEASE);
	}

	/** Takes the oldest event and sets mode to its kind; '\b' with mode -100 when none is queued. */
	public synchronized char nextChar() {
		if (count == 0) {
			mode = NONE;
			// '\b', as toChar gives for unknown keys.
			return 8;
		}
		int event = events[head];
		head = (head + 1) % events.length;
		count--;
		// Cleared once the last event is taken; volatile lets the game loop poll it without the
		// lock.
		pending = count > 0;
		mode = event >> 16;
		return (char) (event & 0xFFFF);
	}

	/** Drops every queued event. */
	public synchronized void reset() {
		head = 0;
		count = 0;
		pending = false;
		mode = NONE;
	}

	private synchronized void add(char c, int kind) {
		if (count == events.length) {
			// full: the oldest event is lost
			head = (head + 1) % events.length;
			count--;
		}
		// A char is 0..65535, so it never spills into the mode bits above bit 16.
		events[(head + count) % events.length] = kind << 16 | c;
		count++;
		pending = true;
	}

	/** The character a key code stands for; '\b' for keys the game does not know. */
	private char toChar(int keyCode) {
		if (keyCode < 0) {
			return Mid.mapKey(keyCode);
		}
		int group;
		if (keyCode >= '0' && keyCode <= '9') {
			group = keyCode - '0';
		} else if (keyCode == '*') {
			group = 10;
		} else if (keyCode == '#') {
			group = 11;
		} else {
			return 8;
		}
		// The last character of the group; a group must not be empty.
		return groups[group].charAt(groups[group].length() - 1);
	}
}
