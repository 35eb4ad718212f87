package racer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import z.playw.planet51racer.Mid;

/** A level lost on time: game over, retried, lost again and left for the high scores. */
public class RaceLostTest {
	@Test
	public void timeOutEndsInGameOverWithRetryAndHighScore() throws Exception {
		Game.toMenu();
		Game.toRace();
		// One unit of time left, so the level is lost almost as soon as the race runs.
		Game.set("timeLeft", Integer.valueOf(1));
		Game.waitFor("gameMode", 2, 2000);
		Game.skipDialogueUntil("gameState", 3, 20000);

		Game.press(Game.FIRE); // retry
		Game.waitFor("gameState", 2, 5000);
		assertEquals(0, Game.getInt("gameMode"));
		// A retry starts the level again with health back at 1000.
		assertEquals(1000, PlayerCar.getHealth());
		Game.skipDialogueUntil("gameMode", 1, 20000);
		Game.set("timeLeft", Integer.valueOf(1));
		Game.skipDialogueUntil("gameState", 3, 20000);

		// The score is set just before leaving the game over screen, so this exact value must
		// reach the high scores.
		Game.set("savedScore", Integer.valueOf(12000));
		Game.press(Game.SOFT_RIGHT); // to the menu, where the score enters the high scores
		Game.waitFor("screenId", 100, 5000);
		assertEquals(1, Game.getInt("gameState"));
		assertEquals(12000, Mid.scores[4]);
		// The table entry the score went into is the one the list marks.
		assertEquals("the new entry blinks", 4, Game.getInt("listIndex"));
		assertEquals(0, Game.getInt("level"));
	}
}
