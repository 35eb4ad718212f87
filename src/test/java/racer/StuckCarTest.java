package racer;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A car driven off the road onto sand is put back where it last drove on good ground. */
public class StuckCarTest {
	@Test
	public void carStuckOnSandIsPutBack() throws Exception {
		Game.toMenu();
		Game.toRace();
		// paused, the car is put on the grass west of the sand at x 912..1007, heading east
		Game.press(Game.SOFT_RIGHT);
		PlayerCar.getInstance().placeAt(800, 912, 90, 0);
		Game.choose(46);
		Game.canvas.keyPressed(Game.FIRE);
		int furthest = 0;
		long end = System.currentTimeMillis() + 10000;
		int x;
		// The loop ends when x falls more than 10 px behind the furthest point reached, or after
		// 10 s. Positions are 16.16 fixed point.
		while ((x = PlayerCar.position[0] >> 16) > furthest - 10 && System.currentTimeMillis() < end) {
			furthest = Math.max(furthest, x);
			Thread.sleep(10);
		}
		// Both checks give the same 18 px margin against the sand's edge at 912.
		assertTrue("onto the sand: " + furthest, furthest + 18 >= 912);
		assertTrue("put back before it: " + x, x + 18 < 912);
	}
}
