/*
 * Drives the main menu, options, back stack, high scores, help, about, more games and the play and
 * pause menus of one running game. It reads and sets RaceCanvas fields through Game's reflection
 * helpers. A wrapped System.out counts paint failures, and an @After check fails any test once one
 * has appeared. Screens, sound, language and record stores carry from test to test, so each test
 * relies on the one before it leaving the main menu.
 */
package racer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.planet51racer.Mid;

/**
 * The menus as a player runs them, all in one game started with test.jad (More games on, no
 * pg_server). The tests run in name order; each leaves the game on the main menu, and the last
 * one exits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	/**
	 * Never reset, so after one paint failure every later test also fails in paintedWithoutError.
	 */
	private static int paintErrors;

	@BeforeClass
	public static void startGame() throws Exception {
		// paint reports what it throws on System.out
		System.setOut(new PrintStream(System.out) {
			public void println(String s) {
				// Only println(String) is overridden, and only a line that is exactly this text is
				// counted.
				if ("Error painting".equals(s)) {
					paintErrors++;
				}
				super.println(s);
			}
		});
		Game.toMenu();
	}

	@After
	public void paintedWithoutError() {
		assertEquals("paint threw", 0, paintErrors);
	}

	@Test
	public void m1MainMenuMovesCursorAndExitAsks() throws Exception {
		assertArrayEquals("Play, Options, High scores, More games, Help, About", new short[] {11, 12, 26, 14, 15, 16},
				(short[]) Game.get("currentItems"));
		Game.press(Game.DOWN);
		assertEquals(1, Game.getInt("cursor"));
		// From cursor 1 the first UP goes to 0 and the second wraps to 5, the last of the six
		// items.
		Game.press(Game.UP);
		Game.press(Game.UP);
		assertEquals("up from the first item wraps to the last", 5, Game.getInt("cursor"));
		Game.press(Game.SOFT_RIGHT);
		assertEquals("the exit question", "EXIT", Game.canvas.overlay.title);
		// The right soft key answers no, closing the question and leaving the game running.
		Game.press(Game.SOFT_RIGHT);
		assertNull(Game.canvas.overlay);
		assertTrue("no: the game goes on", RaceCanvas.running);
		assertEquals(0, Game.getInt("screenId"));
	}

	@Test
	public void m2OptionsSwitchSoundAndLanguage() throws Exception {
		Game.choose(12);
		Game.choose(21);
		// After item 21, item 25 turns the sound off and item 24 turns it back on, as the asserts
		// show.
		Game.choose(25);
		assertFalse(Mid.soundEnabled);
		// Zeroed first so the assert can tell whether showNotify started the menu music; with
		// sound off it stays 0.
		Game.set("soundStartTime", Long.valueOf(0L));
		Game.call("showNotify");
		assertEquals("no menu music while the sound is off", 0L, ((Long) Game.get("soundStartTime")).longValue());
		Game.choose(21);
		Game.choose(24);
		assertTrue(Mid.soundEnabled);
		assertTrue("the menu music starts", ((Long) Game.get("soundStartTime")).longValue() > 0L);
		assertEquals("back on the options", 2, Game.getInt("screenId"));

		Game.choose(22);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(2, Mid.languageIndex);
		assertEquals("the title in the new language", line("de", 2), ((String[]) Game.get("strings"))[2]);
		// The record ud holds three byte-counted fields (a count byte, then that many bytes), then
		// a long, then the language index as an int.
		DataInputStream ud = Mid.openRecord("ud");
		for (int i = 0; i < 3; i++) {
			ud.skipBytes(ud.readByte());
		}
		ud.readLong();
		assertEquals("stored in ud", 2, ud.readInt());
		Game.choose(22);
		// FIRE without moving the cursor selects language 0, restoring the start state; SOFT_RIGHT
		// then leaves options.
		Game.press(Game.FIRE);
		assertEquals(0, Mid.languageIndex);
		Game.press(Game.SOFT_RIGHT);
	}

	/** The back stack: each screen returns to the one it came from, cursor and scroll as they were. */
	@Test
	public void m3BackReturnsToPreviousScreens() throws Exception {
		// Taken on the main menu before leaving it, so it can be compared once the back key has
		// returned there.
		final int offset = Game.getInt("scrollOffset");
		Game.choose(12);
		Game.choose(22);
		assertEquals("the language list", 3, Game.getInt("screenId"));
		// backStackTop is the index of the top saved screen, so 1 means two screens and -1 means
		// none.
		assertEquals("two screens stacked", 1, Game.getInt("backStackTop"));
		Game.press(Game.SOFT_RIGHT);
		assertEquals(2, Game.getInt("screenId"));
		assertEquals("on Language", 1, Game.getInt("cursor"));
		Game.press(Game.SOFT_RIGHT);
		assertEquals(0, Game.getInt("screenId"));
		assertEquals("on Options", 1, Game.getInt("cursor"));
		assertEquals(offset, Game.getInt("scrollOffset"));
		assertEquals("the stack is empty", -1, Game.getInt("backStackTop"));
		Game.press(Game.SOFT_RIGHT);
		assertEquals("the main menu's back key asks to exit", "EXIT", Game.canvas.overlay.title);
		// The right soft key answers no, so the game stays on the main menu for the next test.
		Game.press(Game.SOFT_RIGHT);
	}

	/** Five score rows, one a place in Mid's table. */
	@Test
	public void m4HighScoresShowFiveScoreRows() throws Exception {
		Game.choose(26);
		assertEquals(100, Game.getInt("screenId"));
		assertArrayEquals(new short[] {0, 1, 2, 3, 4}, (short[]) Game.get("currentItems"));
		assertEquals("score rows", 2, Game.getInt("listMode"));
		Game.press(Game.SOFT_RIGHT);
		assertEquals(0, Game.getInt("screenId"));
	}

	@Test
	public void m5HelpShowsTwoTextsAndPickupList() throws Exception {
		// Captured once, so both help texts are compared with the same string array entries 34 and
		// 43.
		final String[] strings = (String[]) Game.get("strings");
		Game.choose(15);
		Game.choose(30);
		assertEquals(strings[34], Game.canvas.overlay.text);
		assertEquals("a back key", 4, Game.canvas.overlay.softKeys);
		Game.press(Game.SOFT_RIGHT);
		assertNull(Game.canvas.overlay);
		Game.choose(31);
		assertEquals(strings[43], Game.canvas.overlay.text);
		Game.press(Game.SOFT_RIGHT);
		Game.choose(32);
		assertEquals(9, Game.getInt("screenId"));
		assertEquals("icons and texts", 3, Game.getInt("listMode"));
		assertArrayEquals("a row for each pickup line", new short[] {0, 1, 2, 3}, (short[]) Game.get("currentItems"));
		// The pickup list returns to the help screen 6, and a second back returns to the main
		// menu.
		Game.press(Game.SOFT_RIGHT);
		assertEquals(6, Game.getInt("screenId"));
		Game.press(Game.SOFT_RIGHT);
	}

	@Test
	public void m6AboutShowsVersion() throws Exception {
		Game.choose(16);
		assertTrue(Game.canvas.overlay.text.indexOf("V.1.0.0") >= 0);
		Game.press(Game.SOFT_RIGHT);
		assertNull(Game.canvas.overlay);
	}

	@Test
	public void m7MoreGamesWithoutServerShowsInfoUrl() throws Exception {
		Game.choose(14);
		// The text must contain the URL from test.jad, with the $MGINFOURL placeholder replaced.
		assertTrue(Game.canvas.overlay.text.indexOf("127.0.0.1/games") >= 0);
		assertTrue(Game.canvas.overlay.text.indexOf("$MGINFOURL") < 0);
		Game.press(Game.SOFT_RIGHT);
		assertNull(Game.canvas.overlay);
		assertEquals(0, Game.getInt("screenId"));
	}

	/** No saved progress: a new game; then the pause menu, by the right soft key and by focus loss. */
	@Test
	public void m8PlayStartsNewGameAndPauseMenuWorks() throws Exception {
		Game.toRace();
		Game.press(Game.SOFT_RIGHT);
		assertEquals("paused", 4, Game.getInt("gameMode"));
		assertArrayEquals(new short[] {46, 47, 48, 49}, (short[]) Game.get("currentItems"));
		Game.choose(47);
		assertFalse(Mid.soundEnabled);
		// Item 47 toggles the sound, so choosing it twice restores it.
		Game.choose(47);
		assertTrue(Mid.soundEnabled);
		Game.choose(46);
		assertEquals("resumed", 1, Game.getInt("gameMode"));

		// Called directly to stand for focus loss; it must pause the race and show the pause
		// screen 8.
		Game.canvas.hideNotify();
		assertEquals(4, Game.getInt("gameMode"));
		assertEquals(8, Game.getInt("screenId"));
		Game.choose(48);
		assertEquals("restarted", 0, Game.getInt("gameMode"));
		Game.skipToRace();
		Game.press(Game.SOFT_RIGHT);
		Game.choose(49);
		assertEquals("the quit question", ((String[]) Game.get("strings"))[49], Game.canvas.overlay.title);
		// The left soft key answers yes, ending the race and returning to the main menu.
		Game.press(Game.SOFT_LEFT);
		assertEquals(1, Game.getInt("gameState"));
		assertEquals(0, Game.getInt("screenId"));
	}

	/** Saved progress: Continue plays the saved level; New game asks and starts over at level 0. */
	@Test
	public void m9PlayWithSaveOffersContinueAndNewGame() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The saved level, 2, as the later check on RaceCanvas.level shows, followed by a second
		// int, 5000.
		out.writeInt(2);
		out.writeInt(5000);
		Mid.writeRecord("sg", bytes);
		Game.choose(11);
		assertArrayEquals("Continue, New game", new short[] {19, 18}, (short[]) Game.get("currentItems"));
		Game.choose(18);
		// New game asks first; the right soft key answers no and leaves the Continue/New game
		// screen 1.
		Game.press(Game.SOFT_RIGHT);
		assertEquals("no: still on Continue/New game", 1, Game.getInt("screenId"));
		Game.choose(19);
		Game.waitFor("gameState", 2, 10000);
		assertEquals("the saved level", 2, RaceCanvas.level);
		Game.skipToRace();
		Game.press(Game.SOFT_RIGHT);
		Game.choose(49);
		Game.press(Game.SOFT_LEFT);

		Game.choose(11);
		Game.choose(18);
		// This time yes: the new game starts at level 0 and the first int of sg is rewritten to 0.
		Game.press(Game.SOFT_LEFT);
		Game.waitFor("gameState", 6, 5000);
		assertEquals(0, Mid.openRecord("sg").readInt());
		Game.skipToRace();
		Game.press(Game.SOFT_RIGHT);
		Game.choose(49);
		Game.press(Game.SOFT_LEFT);
	}

	@Test
	public void mZExitYesEndsGameAndDestroysMidlet() throws Exception {
		Game.press(Game.SOFT_RIGHT);
		Game.press(Game.SOFT_LEFT);
		// The MIDlet shuts down on another thread, so this polls for up to 100 sleeps of 50 ms
		// until Mid.instance is cleared.
		for (int i = 0; i < 100 && Mid.instance != null; i++) {
			Thread.sleep(50);
		}
		assertFalse(RaceCanvas.running);
		assertNull("run ended after destroyApp and notifyDestroyed", Mid.instance);
	}

	/** Line n of a language file. */
	private static String line(String code, int n) throws Exception {
		BufferedReader in = new BufferedReader(
				new InputStreamReader(MenuTest.class.getResourceAsStream("/lang" + code + ".dat"), "UTF-8"));
		// Skips n lines, so n counts from 0; the file is read as UTF-8.
		for (int i = 0; i < n; i++) {
			in.readLine();
		}
		return in.readLine();
	}
}
