package racer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

import z.playw.planet51racer.Mid;

/**
 * The first start in MicroEmulator: the intro's logos, the language list, the sound question, the cover;
 * then the next start, which reads the stored language and skips the list.
 */
public class StartTest {
	@Test
	public void firstStartPlaysIntroAndReachesMainMenu() throws Exception {
		Game.start();
		// After 1.5 s the intro is still playing.
		Thread.sleep(1500);
		assertEquals(0, Game.getInt("gameState"));
		assertTrue("the logo phases run", Game.getInt("phase") > 0);
		Game.waitFor("gameState", 1, 20000);
		assertEquals("the language list", 3, Game.getInt("screenId"));

		// DOWN then FIRE picks the second entry, index 1.
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(1, Mid.languageIndex);
		// The strings are swapped as soon as the language is chosen.
		assertArrayEquals("the French strings", langLines("fr"), (String[]) Game.get("strings"));
		Game.waitFor("screenId", 4, 5000);
		Game.press(Game.SOFT_LEFT);
		Game.waitFor("gameState", 5, 5000);
		Game.press(Game.FIRE);
		Game.waitFor("gameState", 1, 5000);
		assertEquals("the main menu", 0, Game.getInt("screenId"));
		// The menu must still be showing 2 s later.
		Thread.sleep(2000);
		assertEquals(1, Game.getInt("gameState"));

		// the next start: Mid reads the "ud" record, and the end of the intro skips the list
		Mid.languageIndex = -1;
		// loadData is private and static, so it is called by reflection with no instance.
		Method load = Mid.class.getDeclaredMethod("loadData", new Class[0]);
		load.setAccessible(true);
		load.invoke(null, new Object[0]);
		assertEquals("the stored choice", 1, Mid.languageIndex);
		// The phase is set before gameState returns to 0, so the intro resumes at its end.
		Game.set("phase", Integer.valueOf(8));
		Game.set("gameState", Byte.valueOf((byte) 0));
		Game.waitFor("gameState", 1, 5000);
		assertEquals("the sound question, not the list", 4, Game.getInt("screenId"));
		assertArrayEquals(langLines("fr"), (String[]) Game.get("strings"));
	}

	/** The lines of lang<code>.dat, split at CRLF, with '^' as a line break. */
	private static String[] langLines(String code) throws Exception {
		InputStream in = StartTest.class.getResourceAsStream("/lang" + code + ".dat");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1; b = in.read()) {
			out.write(b);
		}
		// A limit of -1 keeps the empty piece after the final CRLF. The file must end with CRLF,
		// or the copy below drops a real line.
		String[] lines = new String(out.toByteArray(), "UTF-8").replace('^', '\n').split("\r\n", -1);
		return Arrays.copyOf(lines, lines.length - 1);
	}
}
