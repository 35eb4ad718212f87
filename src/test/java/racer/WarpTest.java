package racer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A warp hotspot takes the car out of the view and back in at its partner. */
public class WarpTest {
	@Test
	public void hotspotTakesCarToItsPartner() throws Exception {
		Game.toMenu();
		Game.toRace();
		// paused, the car is put 24 px west of the first hotspot's strip (direction 1: east)
		int[] spot = (int[]) Game.get("hotspots");
		// Records are 4 ints long: x and y at 0 and 1, and direction at 3. The partner's x and y
		// are at 4 and 5.
		assertEquals(1, spot[3]);
		Game.press(Game.SOFT_RIGHT);
		PlayerCar.getInstance().placeAt(spot[0] - 24, spot[1] + 48, 90, 0);
		Game.choose(46);
		Game.canvas.keyPressed(Game.FIRE);
		// FIRE is held until the warp starts (mode 6). Mode 1 then shows the car is back in the
		// race.
		Game.waitFor("gameMode", 6, 5000);
		Game.canvas.keyReleased(Game.FIRE);
		Game.waitFor("gameMode", 1, 10000);
		// out at the partner's strip, shifted as far as it went into the first one
		assertEquals(spot[4] + 100, PlayerCar.position[0] >> 16);
		// The 48 px offset along the strip is kept through the warp.
		assertEquals(spot[5] + 48, PlayerCar.position[1] >> 16);
	}
}
