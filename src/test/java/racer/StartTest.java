package racer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import z.playw.planet51racer.Mid;

/** The first start in MicroEmulator: the intro's logos, the language list, the sound question, the cover. */
public class StartTest {
	@Test
	public void firstStartPlaysIntroAndReachesMainMenu() throws Exception {
		Game.start();
		Thread.sleep(1500);
		assertEquals(0, Game.getInt("gameState"));
		assertTrue("the logo phases run", Game.getInt("phase") > 0);
		Game.waitFor("gameState", 1, 20000);
		assertEquals("the language list", 3, Game.getInt("levelIndex"));

		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(1, Mid.languageIndex);
		Game.waitFor("levelIndex", 4, 5000);
		Game.press(Game.SOFT_LEFT);
		Game.waitFor("gameState", 5, 5000);
		Game.press(Game.FIRE);
		Game.waitFor("gameState", 1, 5000);
		assertEquals("the main menu", 0, Game.getInt("levelIndex"));
		Thread.sleep(2000);
		assertEquals(1, Game.getInt("gameState"));
	}
}
