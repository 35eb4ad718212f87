package racer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.Vector;

import org.junit.Test;

/**
 * The language files as RaceCanvas.readLines reads them.
 */
public class LanguageFilesTest
{
	private static final String[] CODES = { "en", "fr", "de", "it", "es" };

	/** String indices the code reads itself (titles, items, soft keys, texts, labels); 127 is the highest. */
	private static final int[] CODE_INDICES =
	{
		0, 1, 2, 4, 5, 6, 7, 8, 9, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29,
		30, 31, 32, 34, 35, 36, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 61,
		67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 126, 127
	};

	private static byte[] load(String name) throws Exception
	{
		InputStream in = LanguageFilesTest.class.getResourceAsStream("/" + name);
		assertNotNull(name, in);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1; b = in.read())
		{
			out.write(b);
		}
		in.close();
		return out.toByteArray();
	}

	/** Decodes strictly and splits at CRLF; fails on a malformed file. */
	private static String[] lines(String code) throws Exception
	{
		String name = "lang" + code + ".dat";
		byte[] data = load(name);
		String text = Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString();
		assertFalse(name + " starts with a BOM", text.startsWith("\uFEFF"));
		assertTrue(name + " last line not ended", text.endsWith("\r\n"));
		Vector result = new Vector();
		int start = 0;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '\r' || c == '\n')
			{
				assertTrue(name + " has a line end other than CRLF at " + i,
						c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n');
				result.addElement(text.substring(start, i));
				start = i + 2;
				i++;
			}
		}
		String[] array = new String[result.size()];
		result.copyInto(array);
		return array;
	}

	@Test
	public void everyFileHasALineForEachIndexRead() throws Exception
	{
		int count = lines(CODES[0]).length;
		for (int c = 0; c < CODES.length; c++)
		{
			String[] strings = lines(CODES[c]);
			assertEquals("lines in lang" + CODES[c] + ".dat", count, strings.length);
			assertTrue(strings.length >= 128);
			for (int i = 0; i < CODE_INDICES.length; i++)
			{
				assertFalse(CODES[c] + " index " + CODE_INDICES[i], strings[CODE_INDICES[i]].length() == 0);
			}
			for (int d = 0; d < DialogData.scripts.length; d++)
			{
				for (int l = 0; l < DialogData.scripts[d].length; l++)
				{
					int index = DialogData.scripts[d][l][1];
					assertTrue(CODES[c] + " dialogue index " + index, index < strings.length);
					assertFalse(CODES[c] + " dialogue index " + index, strings[index].length() == 0);
				}
			}
		}
	}
}
