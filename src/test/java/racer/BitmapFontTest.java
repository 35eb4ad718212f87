/*
 * Checks how BitmapFont.wrapText breaks text, using the small white font loaded once from the
 * classpath. Each wrapped line's start and end indices are turned back into substrings of the
 * input and compared with the expected lines.
 */
package racer;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class BitmapFontTest {
	private static BitmapFont font;

	@BeforeClass
	public static void setUp() throws Exception {
		// Image.createImage(byte[], int, int) only needs a device whose display decodes the PNG.
		SpriteTest.initDevice();
		InputStream in = BitmapFontTest.class.getResourceAsStream("/smallfont_white.ajofont");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// BitmapFont.create takes the whole resource as one array, so the stream is copied byte by
		// byte until read returns -1.
		for (int b = in.read(); b != -1; b = in.read()) {
			out.write(b);
		}
		font = BitmapFont.create(out.toByteArray());
	}

	/**
	 * Entry 0 of each wrapped line is its start index and entry 1 its end, used as substring's
	 * exclusive end.
	 */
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
		// Entry 2 of the one line "aa bb" makes at width 1000 is taken as the width that text
		// needs. At w it still fits on one line; at w - 1 it must break at every space.
		int w = font.wrapText("aa bb".toCharArray(), 1000)[0][2];
		String s = "aa bb cc\ndd";
		assertArrayEquals(new String[] {"aa bb", "cc", "dd"}, texts(s, w));
		assertArrayEquals(new String[] {"aa", "bb", "cc", "dd"}, texts(s, w - 1));
	}
}
