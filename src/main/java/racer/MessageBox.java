package racer;

/**
 * A modal text box or yes/no question shown as the canvas's overlay. It runs on the game thread
 * and reads the keys itself, so the game loop stays blocked until the box is answered.
 */
public final class MessageBox {
	/** A scroll key held longer than this repeats every tick, as the menus do. */
	private static final long REPEAT_DELAY = 400L;

	/**
	 * Shows the text until it is answered. Soft key flags 96 label the keys yes/no, 4 only back.
	 * Up/down (arrows, 2, 8) scroll a text taller than the box.
	 *
	 * @return 1 for the left soft key or fire, 0 for the right soft key or when the game loop
	 *         stops
	 */
	public static int show(int type, int background, char[] text, char[] title, BitmapFont font,
			RaceCanvas owner, int softKeys) {
		final MenuScreen screen = new MenuScreen(type, background, new String(title), text, font, owner,
				softKeys);
		// Keys pressed before the box opened must not answer it.
		RaceCanvas.keyMap.reset();
		owner.overlay = screen;
		int answer = -1;
		long pressTime = 0L;
		while (answer == -1 && RaceCanvas.running) {
			while (answer == -1 && RaceCanvas.keyMap.pending) {
				final char key = RaceCanvas.keyMap.nextChar();
				switch (RaceCanvas.keyMap.mode) {
					case 0 :
						switch (key) {
							case '\0' :
							case '\u0002' :
							case '5' :
								answer = 1;
								break;
							case '\u0001' :
								answer = 0;
								break;
							case '\u0005' :
							case '2' :
							case '\u0006' :
							case '8' :
								screen.scrollKey = key;
								pressTime = System.currentTimeMillis();
								scroll(screen, key);
								break;
							default :
								break;
						}
						RaceCanvas.keyMap.mode = -100;
						break;
					case 1 :
						if (key == screen.scrollKey) {
							screen.scrollKey = -1;
						}
						RaceCanvas.keyMap.mode = -100;
						break;
					default :
						break;
				}
			}
			if (answer == -1 && screen.scrollKey != -1
					&& System.currentTimeMillis() - pressTime > REPEAT_DELAY) {
				scroll(screen, screen.scrollKey);
			}
			owner.repaint();
			owner.serviceRepaints();
			try {
				Thread.sleep(80L);
			} catch (InterruptedException e) {
			}
		}
		owner.overlay = null;
		RaceCanvas.keyMap.reset();
		owner.repaint();
		owner.serviceRepaints();
		return answer == 1 ? 1 : 0;
	}

	/**
	 * Moves the text one line up (up arrow, 2) or down (down arrow, 8), staying between the
	 * first and the last full page.
	 */
	private static void scroll(MenuScreen screen, int key) {
		if (!screen.scrollable) {
			return;
		}
		final int pitch = screen.font.lineHeight + screen.font.lineSpacing;
		final int last = (screen.lines.length - screen.visibleLines) * pitch;
		if (key == '\u0005' || key == '2') {
			screen.scrollOffset = Math.max(0, screen.scrollOffset - pitch);
		} else {
			screen.scrollOffset = Math.min(last, screen.scrollOffset + pitch);
		}
	}
}
