package racer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font read from an .ajofont file: a glyph table and a PNG glyph sheet.
 * <p>
 * File layout (big-endian): u8 lineHeight, s8 lineSpacing, s8 letterSpacing, u8 spaceWidth,
 * u16 glyphCount, then glyphCount entries {u16 char, u16 x, u16 y, u8 width} sorted by char,
 * then the PNG sheet up to the end of the file. A glyph is the lineHeight-high cell at (x, y)
 * of the sheet. The space and characters missing from the font advance by spaceWidth.
 * <p>
 * Text is laid out in lines: a line is a short[] {start, end, width}, end exclusive, width in
 * pixels.
 */
public final class BitmapFont {
	/** Glyph cell height. */
	public int lineHeight;
	/** Extra pixels between lines; the line pitch is lineHeight + lineSpacing. */
	public int lineSpacing;
	/** Extra pixels after each glyph. */
	public int letterSpacing;
	/** ARGB colour the callers set; the glyph sheet is drawn as it is. */
	public int color = 0xFFFFFFFF;

	private int spaceWidth;
	private char[] codes;
	private short[] glyphX;
	private short[] glyphY;
	private byte[] glyphW;
	private Image sheet;

	private BitmapFont() {
	}

	/** Reads a font from the bytes of an .ajofont file. */
	public static BitmapFont create(byte[] data) {
		BitmapFont font = new BitmapFont();
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			font.lineHeight = in.readUnsignedByte();
			font.lineSpacing = in.readByte();
			font.letterSpacing = in.readByte();
			font.spaceWidth = in.readUnsignedByte();
			int count = in.readUnsignedShort();
			font.codes = new char[count];
			font.glyphX = new short[count];
			font.glyphY = new short[count];
			font.glyphW = new byte[count];
			for (int i = 0; i < count; i++) {
				font.codes[i] = in.readChar();
				font.glyphX[i] = in.readShort();
				font.glyphY[i] = in.readShort();
				font.glyphW[i] = in.readByte();
			}
			// A 6-byte header and 7 bytes per glyph (2 + 2 + 2 + 1) come before the PNG; 10 glyphs
			// put it at byte 76.
			int offset = 6 + count * 7;
			font.sheet = Image.createImage(data, offset, data.length - offset);
		} catch (IOException e) {
			// Only a truncated file reaches here; it becomes unchecked so callers need no try.
			throw new IllegalArgumentException(e.toString());
		}
		return font;
	}

	/** Index of the glyph for c; -1 if the font lacks it. */
	private int glyph(char c) {
		int lo = 0;
		int hi = codes.length - 1;
		while (lo <= hi) {
			// codes must be sorted ascending, or characters the font has come back as -1.
			int mid = (lo + hi) >> 1;
			if (codes[mid] < c) {
				lo = mid + 1;
			} else if (codes[mid] > c) {
				hi = mid - 1;
			} else {
				return mid;
			}
		}
		return -1;
	}

	/** Pixels the pen moves after c, letterSpacing included. */
	private int advance(char c) {
		// A space never looks up a glyph, so it always advances spaceWidth.
		int i = c == ' ' ? -1 : glyph(c);
		return (i < 0 ? spaceWidth : glyphW[i] & 0xFF) + letterSpacing;
	}

	/**
	 * Word-wraps text to width pixels: one entry {start, end, width} per line. Lines break at
	 * '\n' and at the last space that fits (the space is dropped); a word wider than width is
	 * cut.
	 */
	public short[][] wrapText(char[] text, int width) {
		Vector out = new Vector();
		int start = 0;
		int n = text.length;
		while (true) {
			int w = 0;
			int lastSpace = -1;
			int i = start;
			while (i < n && text[i] != '\n') {
				int adv = advance(text[i]);
				if (text[i] == ' ') {
					lastSpace = i;
				}
				// The spacing after the last glyph does not count against width. The i > start
				// test keeps at least one character per line, so a width below one glyph still
				// moves on. Example: 4 px glyphs, spacing 1, width 10: a third glyph would need 10
				// + 5 - 1 = 14.
				if (i > start && w + adv - letterSpacing > width) {
					break;
				}
				w += adv;
				i++;
			}
			// The '\n' belongs to no line; empty text gives one line {0, 0, 0}.
			if (i >= n || text[i] == '\n') {
				out.addElement(line(text, start, i));
				if (i >= n) {
					break;
				}
				start = i + 1;
			} else if (text[i] == ' ' || lastSpace > start) {
				int end = text[i] == ' ' ? i : lastSpace;
				out.addElement(line(text, start, end));
				start = end + 1;
			} else {
				out.addElement(line(text, start, i));
				// There is no space to break at, so the word is cut and the character that did not
				// fit opens the next line.
				start = i;
			}
		}
		short[][] lines = new short[out.size()][];
		out.copyInto(lines);
		return lines;
	}

	private short[] line(char[] text, int start, int end) {
		int w = 0;
		for (int i = start; i < end; i++) {
			w += advance(text[i]);
		}
		if (end > start) {
			w -= letterSpacing;
		}
		return new short[] {(short) start, (short) end, (short) w};
	}

	/**
	 * Draws s at (x, y). HCENTER and RIGHT are relative to the widest line, VCENTER and BOTTOM
	 * (BASELINE too) to the text height; '\n' starts a new line.
	 */
	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		char[] text = s.toCharArray();
		// An unbounded width breaks only at '\n'; the empty box makes HCENTER and VCENTER centre
		// the text on (x, y).
		drawWrapped(g, text, x, y, 0, 0, anchor, wrapText(text, Integer.MAX_VALUE));
	}

	/** Wraps s to w as wrapText does and draws it aligned by anchor inside the box. */
	public void drawStringInBox(Graphics g, String s, int x, int y, int w, int h, int anchor) {
		char[] text = s.toCharArray();
		drawWrapped(g, text, x, y, w, h, anchor, wrapText(text, w));
	}

	/**
	 * Draws lines of text inside the box: the block is placed by the vertical part of anchor
	 * (TOP, VCENTER, BOTTOM), each line by the horizontal part (LEFT, HCENTER, RIGHT).
	 */
	public void drawWrapped(Graphics g, char[] text, int x, int y, int w, int h, int anchor, short[][] lines) {
		int pitch = lineHeight + lineSpacing;
		// n lines have n - 1 gaps: 3 lines with lineHeight 10 and lineSpacing 2 give 34.
		int height = lines.length * pitch - lineSpacing;
		if ((anchor & Graphics.VCENTER) != 0) {
			y += (h - height) / 2;
		} else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
			y += h - height;
		}
		for (int i = 0; i < lines.length; i++) {
			drawLine(g, text, lines[i], x, y + i * pitch, w, anchor);
		}
	}

	/**
	 * Draws count lines from line first on, one per pitch from y down, each aligned in
	 * [x, x + w) by align (LEFT, HCENTER or RIGHT).
	 */
	public void drawLines(Graphics g, String text, short[][] lines, int x, int y, int w, int align, int first,
			int count) {
		char[] chars = text.toCharArray();
		int pitch = lineHeight + lineSpacing;
		int end = Math.min(first + count, lines.length);
		// Rows keep counting from first, so a negative first leaves rows empty above y.
		for (int i = Math.max(first, 0); i < end; i++) {
			drawLine(g, chars, lines[i], x, y + (i - first) * pitch, w, align);
		}
	}

	private void drawLine(Graphics g, char[] text, short[] line, int x, int y, int w, int align) {
		if ((align & Graphics.HCENTER) != 0) {
			x += (w - line[2]) / 2;
		} else if ((align & Graphics.RIGHT) != 0) {
			x += w - line[2];
		}
		for (int i = line[0]; i < line[1]; i++) {
			char c = text[i];
			int k = c == ' ' ? -1 : glyph(c);
			if (k >= 0) {
				g.drawRegion(sheet, glyphX[k], glyphY[k], glyphW[k] & 0xFF, lineHeight, 0, x, y,
						Graphics.TOP | Graphics.LEFT);
			}
			x += advance(c);
		}
	}
}
