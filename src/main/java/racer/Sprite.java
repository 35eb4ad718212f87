package racer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite read from an .ajo resource: one picture, rectangles
 * (modules) cut from it, frames made of modules placed around the frame's
 * origin (parts), and animations that show frames for a number of
 * milliseconds each.
 *
 * The .ajo layout, big-endian:
 * <pre>
 * int  pictureLength, then that many bytes of PNG
 * u8   moduleCount, then per module: u16 x, u16 y, u8 width, u8 height (rectangle in the picture)
 * u8   frameCount, then u8 partCount per frame,
 *      then the parts of every frame one after another: u8 module, s8 x, s8 y (3 bytes each;
 *      x, y = the part's top-left relative to the frame origin)
 * u8   animationCount, then per animation: u8 stepCount, then per step: u8 frame, u16 ms
 * </pre>
 */
public class Sprite {

	/** The .ajo bytes. */
	public byte[] data;
	/** Frame f's parts lie in data from ranges[f] up to ranges[f + 1], 3 bytes apart. */
	public int[] ranges;

	/** The picture the modules are cut from. */
	private Image image;
	/** x, y, width and height of each module, 4 ints a module. */
	private int[] modules;
	/** Offset in data of each animation's step count. */
	private int[] animations;
	/** Length of each animation in ms. */
	private int[] lengths;

	/** Reads the sprite that starts at offset in data. */
	public Sprite(byte[] data, int offset) {
		this.data = data;
		int k = offset;
		// The picture length is a big-endian int read as two shorts. For example, bytes 00 00 01
		// 2C give 300.
		int length = readUnsignedShort(data, k) << 16 | readUnsignedShort(data, k + 2);
		image = Image.createImage(data, k + 4, length);
		// This skips the 4 length bytes and the PNG, so k lands on the module count.
		k += 4 + length;
		int count = readUnsignedByte(data, k++);
		// Each module takes 4 ints here but 6 bytes in data. Modules are indexed by module << 2.
		modules = new int[count << 2];
		for (int m = 0; m < count; ++m) {
			modules[m << 2] = readUnsignedShort(data, k);
			modules[(m << 2) + 1] = readUnsignedShort(data, k + 2);
			modules[(m << 2) + 2] = readUnsignedByte(data, k + 4);
			modules[(m << 2) + 3] = readUnsignedByte(data, k + 5);
			k += 6;
		}
		count = readUnsignedByte(data, k++);
		ranges = new int[count + 1];
		// The parts start right after the per-frame part counts. For example, with k = 100 and 3
		// frames, the first part is at 103.
		ranges[0] = k + count;
		for (int f = 0; f < count; ++f) {
			// Each part is 3 bytes. For example, part counts 2 and 1 starting at 103 give ranges
			// 103, 109, 112.
			ranges[f + 1] = ranges[f] + 3 * readUnsignedByte(data, k + f);
		}
		// The animation block follows the last frame's parts.
		k = ranges[count];
		count = readUnsignedByte(data, k++);
		animations = new int[count];
		lengths = new int[count];
		for (int a = 0; a < count; ++a) {
			// This points at the step count, which drawAnimationTransformed skips with + 1.
			animations[a] = k;
			int steps = readUnsignedByte(data, k++);
			for (int s = 0; s < steps; ++s) {
				// Each step is frame, then ms, so the ms is 1 byte past the step start.
				lengths[a] += readUnsignedShort(data, k + 1);
				k += 3;
			}
		}
	}

	/** Reads an unsigned byte (a part's module, a count). */
	public static int readUnsignedByte(byte[] d, int off) {
		return d[off] & 0xFF;
	}

	/** Reads a part's signed offset; offsets are stored in one byte. */
	public static int readSignedByte(byte[] d, int off) {
		return d[off];
	}

	/** Reads an unsigned 16-bit big-endian value. */
	private static int readUnsignedShort(byte[] d, int off) {
		return (d[off] & 0xFF) << 8 | d[off + 1] & 0xFF;
	}

	/** Height in pixels of a module. */
	public int extent(int module) {
		return modules[(module << 2) + 3];
	}

	/** Width in pixels of frame f's bounding box. */
	public int frameWidth(int f) {
		// The width is the largest far edge minus the smallest near edge. For example, parts at x
		// -4 width 8 and x 2 width 6 give low -4 and flipped low -8, so the width is 12.
		return -low(f, 0, true) - low(f, 0, false);
	}

	/** Height in pixels of frame f's bounding box. */
	public int frameHeight(int f) {
		return -low(f, 1, true) - low(f, 1, false);
	}

	/**
	 * Smallest offset of frame f's parts along an axis (0 x, 1 y) from the origin;
	 * flipped, it is minus the largest far edge.
	 */
	private int low(int f, int axis, boolean flip) {
		// A frame with no parts leaves Integer.MAX_VALUE.
		int low = Integer.MAX_VALUE;
		for (int k = ranges[f]; k < ranges[f + 1]; k += 3) {
			int p = readSignedByte(data, k + 1 + axis);
			if (flip) {
				p = -(p + modules[(readUnsignedByte(data, k) << 2) + 2 + axis]);
			}
			low = Math.min(low, p);
		}
		return low;
	}

	/**
	 * Draws frame f with its origin at (x, y). Transform is 0 or 2 (TRANS_MIRROR,
	 * mirrored about the origin's vertical line).
	 */
	private void drawAt(Graphics g, int f, int x, int y, int transform) {
		boolean mirror = transform == 2;
		for (int k = ranges[f]; k < ranges[f + 1]; k += 3) {
			int m = readUnsignedByte(data, k) << 2;
			int px = readSignedByte(data, k + 1);
			if (mirror) {
				// A part spanning px to px + width becomes one spanning -(px + width) to -px. For
				// example, px 2 with width 6 becomes -8.
				px = -(px + modules[m + 2]);
			}
			g.drawRegion(image, modules[m], modules[m + 1], modules[m + 2], modules[m + 3],
					mirror ? 2 : 0, x + px, y + readSignedByte(data, k + 2), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the frame animation anim shows at time ms, with the frame origin at (x, y).
	 * A looping animation repeats; one that does not draws nothing once time has
	 * reached its length and returns -1. Otherwise returns the step shown.
	 */
	public int drawAnimationTransformed(Graphics g, int anim, long time, int x, int y, int transform,
			boolean loop) {
		if (loop) {
			// For example, with a length of 300, time 750 becomes 150.
			time %= lengths[anim];
		} else if (time >= lengths[anim]) {
			return -1;
		}
		int k = animations[anim] + 1;
		// The loop has no bound because time is below the sum of the step times, so some step
		// always matches.
		for (int s = 0; ; ++s) {
			int ms = readUnsignedShort(data, k + 1);
			if (time < ms) {
				drawAt(g, readUnsignedByte(data, k), x, y, transform);
				return s;
			}
			time -= ms;
			k += 3;
		}
	}

	/** drawAnimationTransformed without a transform. */
	public int drawAnimation(Graphics g, int anim, long time, int x, int y, boolean loop) {
		return drawAnimationTransformed(g, anim, time, x, y, 0, loop);
	}

	/** Draws frame f with the top-left of its bounding box at (x, y). */
	public void drawFrame(Graphics g, int f, int x, int y, int transform) {
		drawFrameAnchored(g, f, x, y, transform, Graphics.TOP | Graphics.LEFT);
	}

	/** Draws frame f with its bounding box placed at (x, y) by a Graphics anchor. */
	public void drawFrameAnchored(Graphics g, int f, int x, int y, int transform, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= frameWidth(f) >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= frameWidth(f);
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= frameHeight(f) >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= frameHeight(f);
		}
		// When mirrored, the left edge of the box is the flipped low. Frames are never flipped
		// vertically, so y always uses the plain low.
		drawAt(g, f, x - low(f, 0, transform == 2), y - low(f, 1, false), transform);
	}
}
