package racer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

import z.playw.planet51racer.Mid;

/**
 * The language files as the game loads them when a language is chosen (RaceCanvas.loadLanguage).
 */
public class LanguageFilesTest
{
	/** String indices the code reads itself (titles, items, soft keys, texts, labels); 127 is the highest. */
	private static final int[] CODE_INDICES =
	{
		0, 1, 2, 4, 5, 6, 7, 8, 9, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29,
		30, 31, 32, 34, 35, 36, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 61,
		67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 126, 127
	};

	/** The strings of language c, loaded by the game's own code. */
	private static String[] load(int c) throws Exception
	{
		// loadLanguage is static, so it is invoked with a null target, and its result is read from
		// the static strings field.
		Method m = RaceCanvas.class.getDeclaredMethod("loadLanguage", new Class[] { int.class, boolean.class });
		m.setAccessible(true);
		m.invoke(null, new Object[] { Integer.valueOf(c), Boolean.TRUE });
		Field f = RaceCanvas.class.getDeclaredField("strings");
		f.setAccessible(true);
		String[] strings = (String[]) f.get(null);
		assertNotNull(Mid.languageCodes[c], strings);
		return strings;
	}

	@Test
	public void everyLanguageHasALineForEachIndexRead() throws Exception
	{
		// Language 0's line count is the one every language must match.
		int count = load(0).length;
		for (int c = 0; c < Mid.languageCodes.length; c++)
		{
			String[] strings = load(c);
			String code = Mid.languageCodes[c];
			assertEquals("lines in lang" + code + ".dat", count, strings.length);
			// There must be at least 128 lines because 127 is the highest index in CODE_INDICES.
			assertTrue(strings.length >= 128);
			for (int i = 0; i < strings.length; i++)
			{
				// a CR that is not part of a CRLF line end, a byte-order mark, or bytes that are not UTF-8
				String line = strings[i];
				assertFalse(code + " line " + i, line.indexOf('\r') >= 0
						|| line.indexOf('\uFEFF') >= 0 || line.indexOf('\uFFFD') >= 0);
			}
			for (int i = 0; i < CODE_INDICES.length; i++)
			{
				assertFalse(code + " index " + CODE_INDICES[i], strings[CODE_INDICES[i]].length() == 0);
			}
			for (int d = 0; d < DialogData.scripts.length; d++)
			{
				for (int l = 0; l < DialogData.scripts[d].length; l++)
				{
					// Entry 1 of each script line is a string index.
					int index = DialogData.scripts[d][l][1];
					// The index is checked against the length first, so a short file fails here
					// rather than throwing.
					assertTrue(code + " dialogue index " + index, index < strings.length);
					assertFalse(code + " dialogue index " + index, strings[index].length() == 0);
				}
			}
		}
	}
}
