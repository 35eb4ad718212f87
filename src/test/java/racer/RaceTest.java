package racer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

import z.playw.planet51racer.Mid;

/** A level of rings won: the result screen, progress saved, the next level started. */
public class RaceTest {
	@Test
	public void ringLevelWonSavesAndStartsNext() throws Exception {
		Game.toMenu();
		Game.toRace();
		assertEquals(0, Game.getInt("level"));
		// paused, the car is put before the last ring, then drives on through it
		Game.press(Game.SOFT_RIGHT);
		// Index 2 makes the ring the car is placed before the last one of level 0.
		Game.set("checkpointIndex", Integer.valueOf(2));
		PlayerCar.getInstance().placeAt(168, 1160, 180, 0);
		Game.choose(46);
		// FIRE is held until gameMode 3, so the car keeps driving through the ring.
		Game.canvas.keyPressed(Game.FIRE);
		Game.waitFor("gameMode", 3, 5000);
		Game.canvas.keyReleased(Game.FIRE);
		Game.skipDialogueUntil("gameState", 4, 20000);
		assertEquals(1500, Game.getInt("score"));

		Game.press(Game.FIRE);
		Game.waitFor("gameState", 2, 10000);
		assertEquals(1, Game.getInt("level"));
		assertEquals(0, Game.getInt("gameMode"));
		// The "sg" record holds two ints in this order: the level to play next, then the score.
		DataInputStream saved = Mid.openRecord("sg");
		assertEquals(1, saved.readInt());
		assertEquals(1500, saved.readInt());
		assertEquals(1, Mid.unlockedLevels);
	}
}
