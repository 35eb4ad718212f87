/*
 * Loads sprite files into Sprite and checks them against a windowless MicroEmulator device, which
 * initDevice installs once before the tests because Image and Graphics need one. load reads a
 * classpath resource into bytes, and painted measures what a draw left on a black 208×208 image.
 * The tests check three things: a non-looping animation ends with -1 while a looping one keeps
 * returning non-negative values; a frame drawn with transform 0 or 2 keeps its size and place; and
 * each listed sprite has the frames and animations named beside it.
 */
package racer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

public class SpriteTest {

	/** Gives javax.microedition.lcdui a MicroEmulator device without a window. */
	@BeforeClass
	public static void initDevice() throws Exception {
		// The context gives no display component and no input method, only a J2SE display and font
		// manager, and it serves resources from the test classpath.
		EmulatorContext context = new EmulatorContext() {
			private DeviceDisplay display = new J2SEDeviceDisplay(this);
			private FontManager fonts = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return null; }
			public InputMethod getDeviceInputMethod() { return null; }
			public DeviceDisplay getDeviceDisplay() { return display; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) { return SpriteTest.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		// TrackTest calls this same method before it builds a RaceCanvas.
		DeviceFactory.setDevice(DeviceImpl.create(context, SpriteTest.class.getClassLoader(),
				DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
	}

	/**
	 * Reads the whole resource in 1 KB chunks until read returns -1, then builds the Sprite from
	 * those bytes with 0 as the second argument.
	 */
	private static Sprite load(String name) throws Exception {
		InputStream in = SpriteTest.class.getResourceAsStream("/" + name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return new Sprite(out.toByteArray(), 0);
	}

	/** Bounding box {left, top, right, bottom} of the pixels painted over black. */
	private static int[] painted(Image image) {
		// Pixels come back row by row with a scan length of 208, so index i is column i % 208 and
		// row i / 208; for example, i = 2100 is column 20, row 10.
		int[] rgb = new int[208 * 208];
		image.getRGB(rgb, 0, 208, 0, 0, 208, 208);
		// The box starts inverted so that the first painted pixel sets all four sides; right and
		// bottom are exclusive, hence the +1, and an unpainted image keeps {208, 208, -1, -1}.
		int[] box = {208, 208, -1, -1};
		for (int i = 0; i < rgb.length; ++i) {
			// Alpha is masked off, so only a non-black colour counts as painted.
			if ((rgb[i] & 0xFFFFFF) != 0) {
				box[0] = Math.min(box[0], i % 208);
				box[1] = Math.min(box[1], i / 208);
				box[2] = Math.max(box[2], i % 208 + 1);
				box[3] = Math.max(box[3], i / 208 + 1);
			}
		}
		return box;
	}

	@Test
	public void onceEndsWithMinusOneWhileLoopGoesOn() throws Exception {
		Sprite countdown = load("countdown.ajo");
		Graphics g = Image.createImage(208, 208).getGraphics();
		// Time steps by 80 ms until the non-looping draw returns -1; the 10000 ms bound turns an
		// animation that never ends into a failure instead of a hang.
		long time = 0;
		while (countdown.drawAnimation(g, 0, time, 104, 104, false) != -1) {
			time += 80;
			assertTrue(time < 10000);
		}
		assertTrue(time > 0);
		// Well past the end, the non-looping call still returns -1, while with looping on the same
		// times, and one past three times the length, give non-negative values.
		assertEquals(-1, countdown.drawAnimation(g, 0, time + 5000, 104, 104, false));
		assertTrue(countdown.drawAnimation(g, 0, time, 104, 104, true) >= 0);
		assertTrue(countdown.drawAnimation(g, 0, time * 3 + 40, 104, 104, true) >= 0);
	}

	@Test
	public void mirroredFrameKeepsItsSize() throws Exception {
		Sprite rival = load("car_rival.ajo");
		// The loop runs only transform 0 and then 2.
		for (int transform = 0; transform <= 2; transform += 2) {
			Image image = Image.createImage(208, 208);
			Graphics g = image.getGraphics();
			g.setColor(0);
			g.fillRect(0, 0, 208, 208);
			// The painted box must match frameWidth and frameHeight of frame 1; drawFrame at 20,
			// 30 must also put the top-left corner exactly there.
			rival.drawAnimationTransformed(g, 1, 0L, 100, 100, transform, true);
			int[] box = painted(image);
			assertEquals(rival.frameWidth(1), box[2] - box[0]);
			assertEquals(rival.frameHeight(1), box[3] - box[1]);
			// g still holds colour 0, so this turns the image back to black before the second
			// draw.
			g.fillRect(0, 0, 208, 208);
			rival.drawFrame(g, 1, 20, 30, transform);
			box = painted(image);
			assertEquals(20, box[0]);
			assertEquals(30, box[1]);
			assertEquals(rival.frameWidth(1), box[2] - box[0]);
			assertEquals(rival.frameHeight(1), box[3] - box[1]);
		}
	}

	@Test
	public void everySpriteHasWhatItsCallersIndex() throws Exception {
		// name, frames, animations the game indexes
		Object[][] needs = {
			{"power_up_nok.ajo", 13, 6}, {"ship.ajo", 1, 1}, {"obstacles.ajo", 6, 0},
			{"cabrio.ajo", 7, 7}, {"car_rival.ajo", 7, 7}, {"jeep_rival.ajo", 7, 7},
			{"gear.ajo", 3, 7}, {"countdown.ajo", 1, 1}, {"crash.ajo", 1, 2},
			{"car_traffic.ajo", 5, 5}, {"police.ajo", 5, 5}, {"jeep.ajo", 5, 5}, {"game_over.ajo", 1, 1},
		};
		Graphics g = Image.createImage(208, 208).getGraphics();
		for (int i = 0; i < needs.length; ++i) {
			Sprite sprite = load((String) needs[i][0]);
			int frames = ((Integer) needs[i][1]).intValue();
			int animations = ((Integer) needs[i][2]).intValue();
			// Frame f's parts lie from ranges[f] up to ranges[f + 1], so a table with one more
			// entry than frames covers them all.
			assertTrue((String) needs[i][0], sprite.ranges.length - 1 >= frames);
			for (int f = 0; f < frames; ++f) {
				assertTrue(sprite.frameWidth(f) > 0 && sprite.frameHeight(f) > 0);
			}
			for (int a = 0; a < animations; ++a) {
				// Each animation the game indexes must return 0 at time 0.
				assertEquals(0, sprite.drawAnimation(g, a, 0L, 104, 104, false));
			}
			// RaceCanvas measures frame 0's height part by part
			int top = Integer.MAX_VALUE;
			int bottom = Integer.MIN_VALUE;
			// Parts are 3-byte records: byte k feeds extent and byte k + 2 is a signed top. For
			// example, tops -10 and 0 with extents 12 and 8 give a bottom of 8 and a height of 18.
			for (int k = sprite.ranges[0]; k < sprite.ranges[1]; k += 3) {
				top = Math.min(top, Sprite.readSignedByte(sprite.data, k + 2));
				bottom = Math.max(bottom, Sprite.readSignedByte(sprite.data, k + 2) + sprite.extent(Sprite.readUnsignedByte(sprite.data, k)));
			}
			assertEquals(sprite.frameHeight(0), bottom - top);
		}
		// the HUD icon shows another frame at 110 ms than at 0
		Sprite gear = load("gear.ajo");
		// At 110 ms, animation 6 must return a positive value, where at time 0 it returned 0.
		assertTrue(gear.drawAnimation(g, 6, 110L, 0, 0, false) > 0);
	}
}
