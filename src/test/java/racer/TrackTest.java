/*
 * Builds one RaceCanvas on the windowless device from SpriteTest and reaches its private fields
 * and methods by reflection, reading the shipped track and the per-level tables. Tests share that
 * canvas and RaceCanvas's static fields such as level and gameMode, so each one sets the level it
 * needs before reading or running anything. The checks cover the map cells, the warp pairs, where
 * each level starts and its targets, and a rival driven only by updateAi.
 */
package racer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped track and the eight levels' data, read by RaceCanvas itself. */
public class TrackTest {
	/**
	 * Set once in load and read by every test.
	 */
	private static RaceCanvas canvas;

	@BeforeClass
	public static void load() throws Exception {
		// The device must exist before RaceCanvas is built, since loading the sprites and images
		// needs it.
		SpriteTest.initDevice();
		canvas = new RaceCanvas();
		call("loadAssets"); // loadLevel(0) and the sprites, then startRace for level 0
	}

	/**
	 * Reads a private field of the shared canvas by name; setAccessible lets it reach private
	 * members.
	 */
	private static Object get(String name) throws Exception {
		Field f = RaceCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(canvas);
	}

	private static void set(String name, Object value) throws Exception {
		Field f = RaceCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(canvas, value);
	}

	/**
	 * Only methods without arguments can be called this way.
	 */
	private static Object call(String name) throws Exception {
		Method m = RaceCanvas.class.getDeclaredMethod(name, new Class[0]);
		m.setAccessible(true);
		return m.invoke(canvas, new Object[0]);
	}

	/**
	 * cellAt is invoked with a null target, so it must be static; it returns a Short, and its
	 * third argument is always 2 here.
	 */
	private static int cellAt(int x, int y) throws Exception {
		Method m = RaceCanvas.class.getDeclaredMethod("cellAt", new Class[] {int.class, int.class, int.class});
		m.setAccessible(true);
		return ((Short) m.invoke(null, new Object[] {Integer.valueOf(x), Integer.valueOf(y), Integer.valueOf(2)}))
				.intValue();
	}

	@Test
	public void shippedTrackLoads() throws Exception {
		assertEquals(445, ((byte[]) get("cellFlags")).length);
		assertEquals(16, ((short[]) get("tileIndices")).length);
		assertNotNull("tiles_0.png", get("tileSheet"));
		assertEquals("a wall at the corner", 5, cellAt(0, 0));
		assertEquals("road", 0, cellAt(200, 200));
		// one pair of warp hotspots, each leading into the other
		assertEquals(2, ((Integer) get("hotspotCount")).intValue());
		int[] h = (int[]) get("hotspots");
		// The high nibble of each hotspot's third int must equal the low nibble of its partner's,
		// and the other way round.
		assertEquals(h[2] >> 4 & 0xF, h[6] & 0xF);
		assertEquals(h[6] >> 4 & 0xF, h[2] & 0xF);
	}

	@Test
	public void eachLevelStartsOnTheRoadWithTheTargetsOfItsType() throws Exception {
		int[] start = (int[]) get("carStarts");
		byte[][] objects = (byte[][]) get("tileObjects");
		short[] blocks = (short[]) get("tileIndices");
		int[] counts = (int[]) get("ringCounts");
		int[] cars = (int[]) get("carsToCatch");
		for (int level = 0; level < 8; level++) {
			// carStarts holds x, y and a count of quarter turns for each level, so a count of 1
			// means 90 degrees.
			int x = start[level * 3], y = start[level * 3 + 1], heading = start[level * 3 + 2] * 90;
			assertEquals("level " + level + " start", 0, cellAt(x, y));
			// Checks a point 96 px ahead; the >> 10 undoes sin's fixed-point scale, sin(heading +
			// 90) serves as the cosine, and y is subtracted.
			assertEquals("level " + level + " heads along the road", 0,
					cellAt(x + (int) (RaceCanvas.sin(heading) * 96 >> 10), y - (int) (RaceCanvas.sin(heading + 90) * 96 >> 10)));
			RaceCanvas.level = level;
			int type = RaceCanvas.levelTypes[level];
			if (type == 0) {
				int found = 0;
				for (int b = 0; b < 16; b++) {
					for (int i = 0; i < objects[blocks[b]].length; i += 7) {
						byte[] o = objects[blocks[b]];
						// Objects are 7-byte records whose bytes 0–1 and 2–3 give big-endian x and
						// y within a 384 px block, with 4 blocks to a row; for example, in block 5
						// the bytes 0x01 and 0x10 give x = 384 + 272 = 656.
						int cx = b % 4 * 384 + ((o[i] << 8) + (o[i + 1] & 0xFF));
						int cy = b / 4 * 384 + ((o[i + 2] << 8) + (o[i + 3] & 0xFF));
						// Only objects whose byte 4 equals level << 4 and that stand on road cells
						// count.
						if (o[i + 4] == (level << 4) && cellAt(cx, cy) == 0) {
							found++;
							// none is caught where the car stands at the start
							assertTrue("level " + level + " car at the start", Math.abs(x - cx) > 36 || y - cy > 24 || y - cy < -36);
						}
					}
				}
				assertTrue("level " + level + " cars to catch", found >= cars[level]);
			} else {
				call("rebuildTable"); // ordered gates (type 2) or rings (type 3) by ordinal
				int[] points = (int[]) get("checkpoints");
				int slot = ((Integer) get("currentSlot")).intValue();
				// The points are x, y pairs with a 16-bit fraction; their count comes from
				// ringCounts at currentSlot.
				for (int n = 0; n < counts[slot]; n++) {
					assertEquals("level " + level + " target " + n, 0, cellAt(points[n * 2] >> 16, points[n * 2 + 1] >> 16));
					assertTrue("level " + level + " target " + n, points[n * 2] != 0);
				}
			}
		}
	}

	@Test
	public void rivalReachesItsFinishOnLevelOne() throws Exception {
		RaceCanvas.level = 1;
		call("startRace");
		set("gameMode", Byte.valueOf((byte) 1));
		int ticks = 0;
		// The 2000-tick cap makes a rival that never arrives fail instead of hanging.
		while (RaceCanvas.gameMode == 1 && ticks++ < 2000) {
			call("updateAi");
		}
		assertEquals("rival at the finish", 2, RaceCanvas.gameMode);
		assertEquals(DialogData.rivalWon[1], ((Integer) get("scriptIndex")).intValue());
	}
}
