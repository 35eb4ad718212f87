package racer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import z.playw.planet51racer.Mid;

/** More games with pg_server in the JAD: it asks, then opens the games page and ends the game. */
public class MoreGamesTest {
	private static String request;

	@Test
	public void moreGamesAsksThenOpensGamesPageAndEnds() throws Exception {
		// MicroEmulator reports the platformRequest URL as a message.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				request = text;
			}
		});
		// This must be set before toMenu reads it. Game allows only one game per JVM, so this
		// class has its own JVM.
		Game.jad = "src/test/resources/pgserver.jad";
		Game.toMenu();
		Game.choose(14);
		assertEquals("the question", "MORE GAMES", Game.canvas.overlay.title);
		// No to the question.
		Game.press(Game.SOFT_RIGHT);
		assertNull(Game.canvas.overlay);
		assertTrue("no: the game goes on", RaceCanvas.running);

		Game.choose(14);
		Game.press(Game.SOFT_LEFT);
		// This waits up to 5 s for both the MIDlet to end and the platformRequest message.
		for (int i = 0; i < 100 && (Mid.instance != null || request == null); i++) {
			Thread.sleep(50);
		}
		assertTrue(Mid.gameUrl.startsWith("http://127.0.0.1:8080/pg/dg?"));
		// the JAD's optextendeddata is the last parameter, once
		assertTrue(Mid.gameUrl, Mid.gameUrl.endsWith("&ext"));
		assertTrue(request, request.endsWith(Mid.gameUrl));
		assertNull("the game ended", Mid.instance);
	}
}
