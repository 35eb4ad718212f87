package racer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class PlayerCarTest {

	private PlayerCar car;

	@Before
	public void setUp() {
		// PlayerCar keeps static state such as position, so it is reset before each test.
		PlayerCar.reset();
		car = PlayerCar.getInstance();
	}

	/** Speed 256 is 8 px a tick along the heading; the speed changes only after the move. */
	@Test
	public void movesAlongHeadingBySpeed() {
		car.placeAt(100, 100, 90, 256);
		car.setMode(1);
		car.update();
		// Positions are 16.16 fixed point. Heading 90 moves along +x, and speed 256 gives 256 / 32
		// = 8 px.
		assertEquals(108 << 16, PlayerCar.position[0]);
		assertEquals(100 << 16, PlayerCar.position[1]);
		assertTrue(car.getSpeed() < 256);

		car.placeAt(100, 100, 180, -64);
		car.update();
		// Speed -64 gives -2 px, so heading 180 in reverse moves y from 100 to 98.
		assertEquals(98 << 16, PlayerCar.position[1]);
		assertEquals(-1, car.getTravelDirection());

		car.setMode(0);
		car.placeAt(100, 100, 90, 256);
		car.update();
		// In mode 0 the car does not move.
		assertEquals(100 << 16, PlayerCar.position[0]);
	}

	/** A crash costs health once, however often it is reported, and health stops at 0. */
	@Test
	public void damageOncePerCrashUntilWrecked() {
		car.placeAt(100, 100, 0, 0);
		car.setMode(4);
		for (int crash = 1; crash <= 12; crash++) {
			// The second report within the same crash costs nothing, so each crash costs exactly
			// 100.
			car.addDamage(-100);
			car.applyImpact();
			car.addDamage(-50);
			car.applyImpact();
			assertFalse(car.isDriving());
			assertTrue(PlayerCar.isCovered());
			// Twelve crashes would take 1200, but health stops at 0 from crash 10 on.
			assertEquals(Math.max(0, 1000 - 100 * crash), PlayerCar.getHealth());
			// After RECOVER_TICKS the car is back in mode 4, ready for the next crash.
			for (int i = 0; i < PlayerCar.RECOVER_TICKS; i++) {
				car.update();
			}
			assertEquals(4, car.getMode());
		}
		assertEquals(0, PlayerCar.getHealth());
	}

	/** Full throttle: the road's top speed, lower on a rough surface, lowest on surface 7. */
	@Test
	public void slowSurfaceLowersTopSpeed() {
		car.placeAt(100, 100, 0, 0);
		car.setMode(4);
		// Each entry is set by its index. 75 * 32 / 100 = 24 and 75 * 4 / 100 = 3.
		int road = drive(new int[] {16, 1, 1, 1, 75 * 32 / 100});
		assertEquals(192, road);
		int rough = drive(new int[] {16, 3, 3, 1, 75 * 32 / 100});
		assertTrue(rough < road / 2);
		int surface7 = drive(new int[] {4, 3, 2, 1, 75 * 4 / 100});
		assertTrue(surface7 > 0 && surface7 <= 24);
	}

	private int drive(int[] physics) {
		for (int i = 0; i < physics.length; i++) {
			car.setPhysics(i, physics[i]);
		}
		// 60 updates are taken to be enough to reach top speed.
		for (int i = 0; i < 60; i++) {
			car.update();
		}
		return car.getSpeed();
	}

	/** Pickups 0, 1 and 2 start flags 0, 1 and 3, which end after their time. */
	@Test
	public void pickupEffectsEnd() {
		car.placeAt(100, 100, 0, 0);
		car.pickup(0, 50, 50);
		car.pickup(2, 50, 50);
		assertTrue(car.hasFlag(0));
		assertTrue(car.hasFlag(3));
		// After FLAG_TICKS - 1 updates flag 0 is still set, and the next update ends it.
		for (int i = 1; i < PlayerCar.FLAG_TICKS; i++) {
			car.update();
		}
		assertTrue(car.hasFlag(0));
		car.update();
		assertFalse(car.hasFlag(0));
		assertFalse(car.hasFlag(3));
		car.pickup(1, 50, 50);
		assertTrue(car.hasFlag(1));
	}
}
