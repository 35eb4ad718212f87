package racer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * KeypadMap turns key presses and releases into the characters and modes the game loop reads.
 */
public class KeypadMapTest {
	private final KeypadMap keys = new KeypadMap("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");

	/** Takes the next event and checks its character and mode (0 press, 1 release). */
	private void expect(char c, int mode) {
		assertTrue(keys.pending);
		assertEquals(c, keys.nextChar());
		assertEquals(mode, keys.mode);
	}

	@Test
	public void digitKeysGiveTheirDigit() {
		for (char d = '0'; d <= '9'; d++) {
			keys.pressKey(d);
			keys.releaseKey(d);
			expect(d, 0);
			expect(d, 1);
		}
		assertFalse(keys.pending);
	}

	@Test
	public void deviceKeysGiveTheGameCharacters() {
		int[] codes = {Game.SOFT_LEFT, Game.SOFT_RIGHT, Game.FIRE, Game.LEFT, Game.RIGHT, Game.UP, Game.DOWN};
		char[] chars = {'\0', '\u0001', '\u0002', '\u0003', '\u0004', '\u0005', '\u0006'};
		for (int i = 0; i < codes.length; i++) {
			keys.pressKey(codes[i]);
		}
		for (int i = 0; i < codes.length; i++) {
			keys.releaseKey(codes[i]);
		}
		for (int i = 0; i < codes.length; i++) {
			expect(chars[i], 0);
		}
		for (int i = 0; i < codes.length; i++) {
			expect(chars[i], 1);
		}
		assertFalse(keys.pending);
	}
}
