package racer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class BitmapFontTest {
	private static BitmapFont font;

	/** Records the glyph positions instead of drawing. */
	private static class Recorder extends Graphics {
		Vector calls = new Vector();

		public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
			calls.addElement(x + "," + y + "," + w);
		}
	}

	@BeforeClass
	public static void setUp() throws Exception {
		// Image.createImage(byte[], int, int) only needs a device whose display decodes the PNG.
		SpriteTest.initDevice();
		InputStream in = BitmapFontTest.class.getResourceAsStream("/smallfont_white.ajofont");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1; b = in.read()) {
			out.write(b);
		}
		font = BitmapFont.create(out.toByteArray());
	}

	private static String[] texts(String s, int width) {
		short[][] lines = font.wrapText(s.toCharArray(), width);
		String[] result = new String[lines.length];
		for (int i = 0; i < lines.length; i++) {
			result[i] = s.substring(lines[i][0], lines[i][1]);
		}
		return result;
	}

	@Test
	public void wrapsAtSpacesAndNewlines() {
		int w = font.wrapText("aa bb".toCharArray(), 1000)[0][2];
		String s = "aa bb cc\ndd";
		assertArrayEquals(new String[] {"aa bb", "cc", "dd"}, texts(s, w));
		assertArrayEquals(new String[] {"aa", "bb", "cc", "dd"}, texts(s, w - 1));
	}

	@Test
	public void drawStringInBoxWrapsLikeWrapText() {
		String s = "THE QUICK BROWN FOX\nJUMPS OVER THE LAZY DOG AGAIN AND AGAIN";
		Recorder boxed = new Recorder();
		font.drawStringInBox(boxed, s, 0, 0, 60, 200, 20);
		Recorder wrapped = new Recorder();
		font.drawWrapped(wrapped, s.toCharArray(), 0, 0, 60, 200, 20, font.wrapText(s.toCharArray(), 60));
		assertTrue(font.wrapText(s.toCharArray(), 60).length > 2);
		assertEquals(wrapped.calls, boxed.calls);
	}
}
