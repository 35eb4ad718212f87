package racer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MessageBox runs on the test thread as it does on the game thread; another thread plays the
 * keys once the box is showing. The canvas is never on a display, so nothing is drawn.
 */
public class MessageBoxTest {
	private static RaceCanvas canvas;
	private static BitmapFont font;

	@BeforeClass
	public static void setUp() throws Exception {
		// The canvas and the font's image only need a device, not a running MIDlet.
		SpriteTest.initDevice();
		canvas = new RaceCanvas();
		InputStream in = MessageBoxTest.class.getResourceAsStream("/smallfont_white.ajofont");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1; b = in.read()) {
			out.write(b);
		}
		font = BitmapFont.create(out.toByteArray());
	}

	@Test(timeout = 5000)
	public void leftSoftKeyIsYes() throws Exception {
		assertEquals(1, answer(Game.SOFT_LEFT));
	}

	@Test(timeout = 5000)
	public void rightSoftKeyIsNo() throws Exception {
		assertEquals(0, answer(Game.SOFT_RIGHT));
	}

	/** Key code 0 stands for no key: the game loop stops instead. */
	@Test(timeout = 5000)
	public void stoppedGameIsNo() throws Exception {
		assertEquals(0, answer(0));
	}

	/** Asks a question and, once it shows, presses and releases keyCode from another thread. */
	private static int answer(final int keyCode) throws Exception {
		// No MIDlet runs here, and show waits only while running is true.
		RaceCanvas.running = true;
		final Thread player = new Thread() {
			public void run() {
				try {
					// A non-null overlay means the box is showing and can take keys.
					while (canvas.overlay == null) {
						Thread.sleep(10L);
					}
					// A scroll key first: it must not end the box.
					RaceCanvas.keyMap.pressKey(Game.DOWN);
					RaceCanvas.keyMap.releaseKey(Game.DOWN);
					Thread.sleep(200L);
					if (keyCode == 0) {
						// Stopping the loop must end the box with 0, the same answer as no.
						RaceCanvas.running = false;
					} else {
						RaceCanvas.keyMap.pressKey(keyCode);
						RaceCanvas.keyMap.releaseKey(keyCode);
					}
				} catch (InterruptedException e) {
				}
			}
		};
		player.start();
		// show blocks this thread until answered and returns 1 for yes and 0 for no.
		final int result = MessageBox.show(1, 1, "QUIT?".toCharArray(), "EXIT".toCharArray(), font,
				canvas, 96);
		// The join keeps this player's keys from reaching the next test's box.
		player.join();
		// The box takes its overlay down when it ends.
		assertNull(canvas.overlay);
		return result;
	}
}
