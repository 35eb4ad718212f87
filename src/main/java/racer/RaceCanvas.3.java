package racer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import racer.playw.planet51racer.Mid;

// Planet 51 racer — main game Canvas.
public final class RaceCanvas extends Canvas
{
	private static String[] vehicleFiles =
	{
		"car_traffic.ajo",
		"police.ajo",
		"jeep.ajo"
	};

	private static int trackIndex = 0;

	private static int[] mapPixelWidth = { RaceCanvas.mapCols[0]*384 };

	private static byte gameState = 0;
	private static byte levelIndex = 0;
	public static byte gameMode = 0;
	private static byte lastMode = 0;

	private int[] pulseRadii = new int[2];
	private int[] fadeRadii = new int[2];

	// Glow colour used by buildGlowImage
	private static int highlightColor = 0xFF00FF00;
	// 70×70 ARGB glow frames
	private static int[][] frameBuffers = new int[2][];
	// Pixel buffer filled row by row in fillLineBuffer
	private static int[] backBuffer;
	private static int imageX;
	private static int imageY;
	private static int bufferHeight;
	private static long animationStart;
	private static int phase = 0;

	private static int backgroundColor = 0xFF95ED03;
	private static int centerOffsetX = 43;
	private static int centerOffsetY = 23;
	private static int bufferSize = 85; // row width of backBuffer

	// String table
	private static String[] strings;

	public static KeypadMap keyMap = new KeypadMap("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");

	private static BitmapFont smallFont;
	public static BitmapFont    display;
	private static BitmapFont   fontBigRed;
	private static BitmapFont   labelFont;

	private static Sprite iconSet = null;

	// Flags of the current menu screen
	private static byte menuSelection;
	public static short[][] screenItems;

	// Per-screen item list and layout state
	private short[] currentItems;
	// Back stack of menu screens, 10 bytes per entry
	private byte[] laneBuffer = new byte[100];
	private int selectedItem = -1;
	private int[] laneStates = new int[4];

	// Set when state 5 is entered
	private static long lastIdleTime;

	private int listIndex = 0;
	private int margin = 8;
	private int arrowGap = 2;
	/**
	 * 8 − 2·2 = 4, so gap, arrow and gap exactly fill the 8-pixel margin.
	 */
	private int arrowSize = margin - (arrowGap << 1);
	private int arrowPadding = 12;
	private int listMode;

	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;
	private int[] itemHeights;
	private int contentHeight;
	private int itemGap;
	private short[] itemGroups;
	private int menuTab;
	private int pendingKey = -1;

	private long lastTime;

	private boolean scrollEnabled;
	private boolean highlightEnabled;

	private int cursor;
	private int firstVisible;
	private int lastVisible;
	private int scrollOffset = -1;

	public static long currentTime;

	// While set, layoutList keeps the current cursor
	private static boolean busy;

	private boolean[] laneBlocked = {
		false, false, false, false
	};

	// Last time a sound was started
	private static long lastInputTime;

	private void drawPulse(Graphics g, int lifeIndex, long elapsedTime, int baseAlpha) {
		// Darkens by 0.8 per ms after animationStart. Example: 200 ms with baseAlpha 0 darkens the
		// colour by 170.
		int shade = (int)(320L * (elapsedTime - animationStart) / 400L) + 10 + baseAlpha;
		int borderColor = adjustBrightness(backgroundColor, -shade);
		g.setColor(borderColor);

		for (int s = 0; s < 1; s++)
		{
			// pulseRadii is used as the box size; offsetting by half of it plus 1 centres the ring
			// on imageX + centerOffsetX, imageY + centerOffsetY.
			g.drawArc(
				imageX + centerOffsetX - (this.pulseRadii[lifeIndex] >> 1) - 1,
				imageY + centerOffsetY - (this.pulseRadii[lifeIndex] >> 1) - 1,
				this.pulseRadii[lifeIndex] + 2,
				this.pulseRadii[lifeIndex] + 2,
				0, 360);
		}
	
		// Second ring, drawn once it has a radius
		if (this.fadeRadii[lifeIndex] > 0)
		{
			// The second ring's shade starts counting 150 ms after the first.
			int secondShade = (int)(350L * (elapsedTime - animationStart - 150L) / 200L) + 50 + baseAlpha;
			int c2 = adjustBrightness(backgroundColor, -secondShade);
			g.setColor(c2);
			for (int s = 0; s < 1; s++)
				{
				g.drawArc(
					imageX + centerOffsetX - (this.fadeRadii[lifeIndex] >> 1) - 1,
					imageY + centerOffsetY - (this.fadeRadii[lifeIndex] >> 1) - 1,
					this.fadeRadii[lifeIndex] + 2,
					this.fadeRadii[lifeIndex] + 2,
					0, 360);
				}
		}
	}

	// Adjust brightness of a 0xAARRGGBB color
	private static int adjustBrightness(int colorVal, int lifeIndex) {
		// The low byte goes in as "red" and comes back out at the same position, as does each
		// other channel, so the colour keeps its layout. Example: 0xFF95ED03 with -40 becomes
		// 0xFF6DC500.
		int red = (colorVal & 255) + lifeIndex;
		int green = ((colorVal & 0xFF00) >> 8) + lifeIndex;
		int blue = ((colorVal & 16711680) >> 16) + lifeIndex;
		// The arithmetic shift sign-extends a high alpha; the mask below keeps only its 8 bits.
		int alpha = (colorVal & -16777216) >> 24;
	
		if (red > 255) red = 255;
		if (red < 0) red = 0;
		if (green > 255) green = 255;
		if (green < 0) green = 0;
		if (blue > 255) blue = 255;
		if (blue < 0) blue = 0;
		alpha = alpha & 255;
		red = red & 255;
		green = green & 255;
		blue = blue & 255;
		int result = (alpha << 24) | (blue << 16) | (green << 8) | red;
		return result;
	}

	// Draws the labels in the bottom-left and bottom-right corners chosen by the flag bits.
	public static void drawStatusText(Graphics g, int y) {
		BitmapFont f = labelFont;
		String s1 = "";
		String s2 = "";

		// Bit 1 takes precedence over bit 32 on the left. On the right the order is 2, 4, 8, 16,
		// then 64, and only one label is drawn.
		if ((y & 1) == 1) {
			f.drawString(g, strings[50] + s1, 2, 200, 6);
		} else if ((y & 32) == 32) {
			f.drawString(g, strings[24] + s1, 2, 200, 6);
		}

		if ((y & 2) == 2) {
			f.drawString(g, strings[51] + s2, 206, 200, 10);
		} else if ((y & 4) == 4) {
			f.drawString(g, strings[52] + s2, 206, 200, 10);
		} else if ((y & 8) == 8) {
			f.drawString(g, strings[53] + s2, 206, 200, 10);
		} else if ((y & 16) == 16) {
			f.drawString(g, strings[17] + s2, 206, 200, 10);
		} else if ((y & 64) == 64) {
			f.drawString(g, strings[25] + s2, 206, 200, 10);
		}
	}

	/**
	 * Lays out a list of equally tall items. While busy, the current
	 * cursor is kept; otherwise the cursor starts at the first item.
	 */
	private void layoutList(
		int mode,
		int[] lineStates,
		int itemCount,
		int itemHeight,
		int gap3,
		boolean clickable,
		int fill,
		short[] colors2)
	{
		// fill goes on to become menuTab: 0 moves a cursor, 1 scrolls freely. Offset -1 lets
		// setupList place the list.
		if (busy)
		{
			this.layoutListSized(mode, lineStates, itemCount, itemHeight, gap3, clickable, fill, this.cursor, -1, null);
			return;
		}
	
		this.layoutListSized(mode, lineStates, itemCount, itemHeight, gap3, clickable, fill, 0, -1, null);
	}

	/**
	 * Builds a uniform height table and passes it on to setupList.
	 */
	private void layoutListSized(int type, int[] lineStates, int itemCount, int itemHeight, int gap3, boolean centered,
			int startIndex, int cursorIndex, int bright, short[] groups) {
			// itemCount must be at least 1; setupList reads heights[0].
			int[] heights = new int[itemCount];
			for (int idx = 0; idx < heights.length; idx++) {
				heights[idx] = itemHeight;
			}
			setupList(type, lineStates, heights, gap3, centered, startIndex, cursorIndex, bright, groups);
		}
	
	/**
	 * Lays the item heights out at gap intervals inside rect and sets up
	 * the scroll bounds and the scrollable flag. An offset of -1 places the
	 * list at its first visible item.
	 */
	private void setupList(
		int type,
		int[] rect,
		int[] heights,
		int gap,
		boolean centered,
		int tab,
		int cursorIndex,
		int offset,
		short[] arrows)
	{
		this.listMode = type;
		this.clipX = rect[0];
		this.clipY = rect[1] + this.margin;
		this.clipWidth = rect[2];
		this.clipHeight = rect[3] - (this.margin << 1);
		this.itemGroups = arrows;
	
		if (this.itemGroups != null)
		{
			this.clipY += this.arrowPadding;
			this.clipHeight -= this.arrowPadding << 1;
		}
	
		this.itemHeights = heights;
		this.itemGap = gap;
		this.menuTab = tab;
		this.highlightEnabled = true;
		if (this.menuTab == 1)
		{
			this.highlightEnabled = true;
		}
	
		this.cursor = cursorIndex;
		this.firstVisible = 0;
		this.scrollOffset = offset;
		this.scrollEnabled = true;
		this.contentHeight = this.measureItems(this.itemHeights.length - 1, true);
		boolean sameHeight = true;
		int firstHeight = this.itemHeights[0];
	
		for (int idx = 1; idx < this.itemHeights.length && sameHeight; idx++)
		{
			if (firstHeight != this.itemHeights[idx])
			{
				sameHeight = false;
			}
		}
	
		if (this.contentHeight <= this.clipHeight)
		{
			// Shift binds looser than minus, so this is (clipHeight - contentHeight) / 2; a short
			// list is centred in the clip and scrolling is turned off.
			this.scrollOffset = this.clipY + (this.clipHeight - this.contentHeight >> 1);
			this.scrollEnabled = false;
		}
		else
		{
			int fitHeight;
			if (centered && sameHeight)
			{
				// Shrink the clip to whole rows and center it
				int ncol = this.clipHeight / (this.itemHeights[0] + gap);
				// Trims the clip to whole rows. Example: clipHeight 210, rows 20 high, gap 8: 7
				// rows take 196, and 196 + 20 > 210, so fitHeight is 188 and clipY moves down 11.
				int rowsHeight = ncol * (this.itemHeights[0] + gap);
	
				if (rowsHeight + this.itemHeights[0] <= this.clipHeight)
				{
					fitHeight = rowsHeight + this.itemHeights[0];
				}
				else
				{
					fitHeight = rowsHeight - gap;
				}
	
				this.clipY += this.clipHeight - fitHeight >> 1;
				this.clipHeight = fitHeight;
			}
	
			if (this.scrollOffset == -1)
			{
				// firstVisible is 0 here, so this is clipY: the list starts at its first item.
				this.scrollOffset = this.clipY - this.measureItems(this.firstVisible - 1, true);
			}
		}
	
		this.updateVisibleRange();
	}

	private void updateVisibleRange()
	{
		this.firstVisible = -1;
		this.lastVisible = this.itemHeights.length - 1;
		int cumY = this.scrollOffset;
	
		for (int idx = 0; idx < this.itemHeights.length; idx++)
		{
			// firstVisible is the first item whose bottom passes clipY; lastVisible is the last
			// one that starts above the clip's bottom.
			if (this.firstVisible == -1 && cumY + this.itemHeights[idx] > this.clipY)
			{
				this.firstVisible = idx;
			}
	
			if (cumY >= this.clipY + this.clipHeight)
			{
				this.lastVisible = idx - 1;
				return;
			}
	
			cumY += this.itemHeights[idx] + this.itemGap;
		}
	}

	// Total height of items 0..target; the gap after target counts only when measure is set
	private int measureItems(int target, boolean measure)
	{
		int total = 0;
	
		// A target of -1 gives 0. The gap after the last item is never counted. Example: heights
		// {20,20,20}, gap 8: (1,false) is 48, (1,true) is 56, (2,true) is 76.
		for (int idx = 0; idx <= target && idx < this.itemHeights.length; idx++)
		{
			total += this.itemHeights[idx];
	
			if (idx < this.itemHeights.length - 1 && (idx < target || measure))
			{
				total += this.itemGap;
			}
		}
	
		return total;
	}

	private void scrollByKey(int key)
	{
		this.lastTime = currentTime;
		this.pendingKey = key;
	
		if (this.menuTab == 0)
		{
			int bottomY;
	
			if (this.pendingKey == 0)
			{
				this.cursor = (this.cursor + 1) % this.itemHeights.length;
	
				if (!this.scrollEnabled)
				{
					return;
				}
	
				if (this.cursor != 0 && (this.contentHeight <= this.clipHeight || this.cursor < this.lastVisible))
				{
					if (this.cursor < this.lastVisible - 1 || this.scrollOffset + this.measureItems(this.lastVisible, false) <= this.clipY + this.clipHeight)
					{
						return;
					}
				}
				else
				{
					// Aims to leave the item after the cursor in view; when the cursor wrapped to
					// 0 the offset is pinned to clipY below, which returns the list to its top.
					this.lastVisible = this.cursor + 1;
	
					if (this.lastVisible > this.itemHeights.length - 1)
					{
						this.lastVisible = this.itemHeights.length - 1;
					}
				}
	
				this.scrollOffset = this.clipY + this.clipHeight - this.measureItems(this.lastVisible, false);
				bottomY = this.measureItems(this.cursor - 1, true);
	
				if (this.scrollOffset + bottomY < this.clipY)
				{
					this.scrollOffset = this.clipY - bottomY;
				}
	
				if (this.scrollOffset > this.clipY)
				{
					this.scrollOffset = this.clipY;
				}
			}
			else if (this.pendingKey == 1)
			{
				// Adding the length before the modulo keeps the index non-negative: with 5 items,
				// cursor 0 wraps to 4.
				this.cursor = (this.cursor + this.itemHeights.length - 1) % this.itemHeights.length;
	
				if (!this.scrollEnabled)
				{
					return;
				}
	
				if (this.cursor == this.itemHeights.length - 1)
				{
					bottomY = this.clipY + this.clipHeight;
					this.firstVisible = this.cursor;
	
					// Walks back from the last item until the clip is filled; the loop stops one
					// index above the topmost item it counted.
					while (bottomY > this.clipY && this.firstVisible >= 0)
					{
						bottomY -= this.itemHeights[this.firstVisible] + this.itemGap;
						--this.firstVisible;
					}
				}
				else if (this.contentHeight <= this.clipHeight || this.cursor > this.firstVisible)
				{
					if (this.cursor != this.firstVisible + 1 || this.scrollOffset + this.measureItems(this.firstVisible - 1, false) >= this.clipY)
					{
						return;
					}
				}
				else
				{
					// Keeps the item before the cursor in view above it, never below index 0.
					this.firstVisible = this.cursor - 1;
	
					if (this.firstVisible < 0)
					{
						this.firstVisible = 0;
					}
				}
	
				this.scrollOffset = this.clipY - this.measureItems(this.firstVisible - 1, true);
				bottomY = this.measureItems(this.cursor, false);
	
				if (this.scrollOffset + bottomY > this.clipY + this.clipHeight)
				{
					this.scrollOffset = this.clipY + this.clipHeight - bottomY;
				}
	
				if (this.scrollOffset + this.contentHeight < this.clipY + this.clipHeight)
				{
					this.scrollOffset = this.clipY;
				}
			}
		}
		else if (this.menuTab == 1)
		{
	
			if (this.listMode == 2)
			{
				return;
			}
	
			if (!this.scrollEnabled)
			{
				return;
			}
	
			if (this.pendingKey == 0)
			{
				// Free scrolling moves 16 pixels per key and is clamped so the content never
				// leaves a gap at the clip's bottom or top.
				this.scrollOffset -= 16;
	
				if (this.scrollOffset + this.contentHeight < this.clipY + this.clipHeight)
				{
					this.scrollOffset = this.clipY + this.clipHeight - this.contentHeight;
				}
			}
			else if (this.pendingKey == 1)
			{
				this.scrollOffset += 16;
	
				if (this.scrollOffset > this.clipY)
				{
					this.scrollOffset = this.clipY;
				}
			}
		}
	
		this.updateVisibleRange();
	}

	private void paintList(Graphics g)
	{
		int itemY = this.scrollOffset;
	
		// Skips the heights of items above the visible range to find the first drawn row.
		for (int idx = 0; idx < this.firstVisible; idx++)
		{
			itemY += this.itemHeights[idx] + this.itemGap;
		}
	
		for (int index = this.firstVisible; index <= this.lastVisible; index++)
		{
			// The clip is reset for every item because the mode 3 case narrows it.
			g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
			boolean selected = false;
	
			if (this.highlightEnabled)
			{
				selected = index == this.cursor;
			}
	
			String label;
	
			switch (this.listMode)
			{
				case 0:
					if (levelIndex == 3)
					{
						label = Mid.labels[this.currentItems[index]];
					}
					else if (levelIndex == 8)
					{
						label = strings[this.currentItems[index]];
						// Item 47 gets one of two suffix labels, chosen by Mid.enabled
						if (this.currentItems[index] == 47)
						{
							if (Mid.enabled) label += " " + strings[24];
							else label += " " + strings[25];
						}
					}
					else
					{
						label = strings[this.currentItems[index]];
					}
	
					if (selected)
					{
						fontBigRed.drawString(g, label, 104, itemY, 17);
					}
					else
					{
						display.drawString(g, label, 104, itemY, 17);
					}
	
					break;
	
				case 2:
					if (this.listMode == 2)
					{
						boolean blink = false;
	
						if (index == this.listIndex)
						{
							// (t / 80) >> 1 toggles every 160 ms, so the selected track blinks in
							// a 320 ms cycle.
							blink = (currentTime / 80L >> 1) % 2L == 0L;
						}
	
						if (blink)
						{
							fontBigRed.drawString(g, (index + 1) + ". " + Mid.trackNames[index], 104, itemY, 17);
						}
						else
						{
							display.drawString(g, (index + 1) + ". " + Mid.trackNames[index], 104, itemY, 17);
						}
					}
	
					break;
	
				case 3:
				case 4:
					int boxWidth = this.listMode == 3 ? 208 : Math.min(87, 87);
					int boxX = 52 - (boxWidth >> 1);
	
					if (this.listMode == 3)
					{
						g.setClip(0, this.clipY, 208, this.clipHeight);
	
						if (index != 3)
						{
							iconSet.drawFrame(g, index, 26, itemY, 0, 17);
						}
						else
						{
							// Item 3 is drawn with an animated sprite instead of an iconSet frame.
							Sprite.drawAnimated(g, 1, currentTime, 26, itemY + (Sprite.frameHeight(1) >> 1), 0, true);
						}
	
						// Item i shows strings[i + 35].
						labelFont.drawText(g, strings[index + 35], 52, itemY, 156, this.itemHeights[index], 20);
					}
					else
					{
						int top = Math.max(this.clipY, itemY);
						int visibleHeight = Math.min(itemY + this.itemHeights[index], this.clipY + this.clipHeight) - top;
						g.setClip(boxX, top, boxWidth, visibleHeight);
	
						g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
						labelFont.drawText(g, strings[index + 35], 104, itemY, 104, this.itemHeights[index], 20);
					}
	
					break;
	
				default:
					break;
			}
	
			itemY += this.itemHeights[index] + this.itemGap;
		}
	
		// Clears the list clip; the arrows and group labels sit in the margins outside it.
		g.setClip(0, 0, 208, 208);
	
		// The up arrow shows while content lies above the clip, the down arrow while it runs past
		// the clip's bottom.
		if (this.scrollOffset < this.clipY)
		{
			drawArrow(g, this.clipX + (this.clipWidth >> 1), this.clipY - this.margin + this.arrowGap, this.arrowSize, true, -1);
	
			if (this.itemGroups != null && this.firstVisible > 0)
			{
				display.drawString(g, strings[this.itemGroups[this.firstVisible - 1]], this.clipX + (this.clipWidth >> 1), this.clipY - this.margin - (this.arrowPadding >> 1), 3);
			}
		}
	
		if (this.contentHeight + this.scrollOffset - this.clipY > this.clipHeight)
		{
			drawArrow(g, this.clipX + (this.clipWidth >> 1), this.clipY + this.clipHeight + this.arrowGap, this.arrowSize, false, -1);
	
			if (this.itemGroups != null && this.lastVisible < this.itemGroups.length - 1)
			{
				display.drawString(g, strings[this.itemGroups[this.lastVisible + 1]], this.clipX + (this.clipWidth >> 1), this.clipY + this.clipHeight + this.margin + (this.arrowPadding >> 1), 3);
			}
		}
	
		g.setColor(-16777216);
	}

	// White triangle, one line per row; points up or down
	private static void drawArrow(Graphics g, int x, int y, int size, boolean up, int flip)
	{
		g.setColor(-1);
		int dir = 0;
	
		if (!up)
		{
			dir = size - 1;
		}
	
		for (int j = 0; j < size; j++)
		{
			// Row j spans 2·|dir − j| + 1 pixels: an up arrow widens from its apex down, a down
			// arrow narrows. With size 4 the rows are 1, 3, 5, 7 wide.
			g.drawLine(x - (dir - j), y + j, x + (dir - j), y + j);
		}
	}

	private static void startAnimation(int index)
	{
		animationStart = currentTime;
		phase++;
	}

	// Build ARGB int array for flash state: a growing radial glow
	private static void buildGlowImage(int state, long idleTime)
	{
		// Both values grow with the time since startAnimation: the radius reaches 35, half of 70,
		// at 150 ms, and fadeIn reaches 255 at 255 ms. At 0 ms the radius is 0, no pixel passes
		// the test, and the division below is never reached.
		int fadeIn = (int)(150L * (idleTime - animationStart) / 150L);
		int width = (int)(35L * (idleTime - animationStart) / 150L);
		if (fadeIn > 255)
		{
			fadeIn = 255;
		}
	
		int glow = adjustBrightness(highlightColor, fadeIn);
		int fade = 200 - fadeIn;
	
		int size = 70;
		for (int row = 0; row < size; row++)
		{
			for (int col = 0; col < size; col++)
			{
				// Distance from center for radial gradient
				int dx = col - 35;
				int dy = row - 35;
				int distSq = dx * dx + dy * dy;
				int radius = width;
	
				// Pixels outside the radius are left as they were. frameBuffers[state] must hold
				// 70 × 70 = 4900 ints.
				if (distSq < radius * radius)
				{
					// bright at center, dark at edges
					int intensity = 255 - (distSq * 255) / (radius * radius);
					// Example at 100 ms: fadeIn 100, so fade is 100, and the centre pixel gets
					// alpha (255 + 100) / 2 = 177.
					int alpha = (intensity + fade) / 2;
					if (alpha > 255) alpha = 255;
	
					int pixel = (alpha << 24) | (glow & 0x00FFFFFF);
					frameBuffers[state][row * size + col] = pixel;
				}
			}
		}
	}

	private static void fillLineBuffer(int color)
	{
		// Fills the first row, then copies it into each later row; backBuffer must hold bufferSize
		// × bufferHeight ints.
		for (int fillIdx = 0; fillIdx < bufferSize; fillIdx++)
		{
			backBuffer[fillIdx] = color;
		}
	
		// Fill in remaining rows
		for (int v = 1; v < bufferHeight; v++)
		{
			System.arraycopy(backBuffer, 0, backBuffer, v * bufferSize, bufferSize);
		}
	}

	private static void setScreen(byte state)
	{
		keyMap.reset();
		gameState = state;
		if (state == 5) lastIdleTime = currentTime;
	}

	private void changeState(byte mode, long time)
	{
		// lastMode is saved only on first entry to mode 4, so re-entering does not overwrite the
		// mode to go back to.
		if (mode == 4 && gameMode != 4)
		{
			keyMap.reset();
			lastMode = gameMode;
		}
	
		CameraController.getInstance().setPosition(0, 0);
	
		if (mode == 1)
		{
			CameraController.getInstance().setMode(1);
		}
	
		gameMode = mode;
	}

	private void changeScreen(byte newScreenId, byte restoreScreenId2)
	{
		keyMap.reset();
		pendingKey = -1;

		// Going to screen 0 empties the back stack.
		if (newScreenId == 0) selectedItem = -1;

		// Push the current screen on the back stack when flag 4 is set
		if (newScreenId != levelIndex && (restoreScreenId2 & 0x4) == 4 && this.selectedItem < 9)
		{
			this.selectedItem++;
			int ptr = this.selectedItem * 10;
			this.laneBuffer[ptr++] = levelIndex;
			this.laneBuffer[ptr++] = menuSelection;
			writeInt2(this.laneBuffer, ptr, this.cursor);
			ptr += 4;
			writeInt2(this.laneBuffer, ptr, this.scrollOffset);
		}

		levelIndex = newScreenId;
		menuSelection = restoreScreenId2;
		loadScreenItems();

		if (newScreenId == 100)
		{
			this.layoutList(2, this.laneStates, this.currentItems.length, display.lineHeight, display.lineHeight, false, 1, null);
		}
		else if (newScreenId == 9)
		{
			int[] titleLengths = new int[this.currentItems.length];

			for (short len = 0; len < titleLengths.length; len++)
			{
				String title = strings[len + 35];
				// Row height is the wrapped line count at 156 px times the line pitch, at least
				// 21.
				titleLengths[len] = (labelFont.splitLines(title.toCharArray(), 156).length * (labelFont.lineSpacing + labelFont.lineHeight));

				if (titleLengths[len] < 21)
				{
					titleLengths[len] = 21;
				}
			}

			this.setupList(3, this.laneStates, titleLengths, labelFont.lineHeight, false, 1, 0, -1, null);
		}
		else
		{
			this.layoutList(0, this.laneStates, this.currentItems.length, display.lineHeight, 8, true, 0, null);
		}
	}


	private void restoreState()
	{
		// Pops the top entry; selectedItem must be at least 0. The stored cursor and offset are
		// reused, so the list does not re-centre.
		int ptr = this.selectedItem * 10;
		levelIndex = this.laneBuffer[ptr++];
		menuSelection = this.laneBuffer[ptr++];
		this.cursor = readInt(this.laneBuffer, ptr);
		ptr += 4;
		this.scrollOffset = readInt(this.laneBuffer, ptr);
		this.selectedItem--;
		this.loadScreenItems();
		if (levelIndex == 100)
		{
			this.layoutList(2, this.laneStates, this.currentItems.length, display.lineHeight, display.lineHeight, false, 1, null);
		}
		else
		{
			this.layoutListSized(0, this.laneStates, this.currentItems.length, display.lineHeight, 8, true, 0, this.cursor, this.scrollOffset, null);
		}
	}

	private void loadScreenItems()
	{
		switch (levelIndex)
		{
		case 3: this.currentItems = Mid.mainItems; break;
		case 9:
			{
				this.currentItems = new short[2];
				for (short idx = 0; idx < this.currentItems.length; idx++) this.currentItems[idx] = idx;
				break;
			}
		case 10:
			{
				this.currentItems = new short[4];
				for (short idx = 0; idx < this.currentItems.length; idx++) this.currentItems[idx] = idx;
				break;
			}
		case 100: case 101: case 102:
			{
				this.currentItems = new short[5];
				for (short idx = 0; idx < 5; idx++) this.currentItems[idx] = idx;
				break;
			}
		default: this.currentItems = screenItems[levelIndex]; break;
		}
		switch (levelIndex)
		{
		case 0:
			this.laneStates[0] = 0;
			this.laneStates[1] = -33;
			this.laneStates[2] = 208;
			this.laneStates[3] = 226;
			break;
		case 8:
			this.laneStates[0] = 0;
			this.laneStates[1] = -10;
			this.laneStates[2] = 208;
			this.laneStates[3] = 226;
			break;
		case 9:
			this.laneStates[0] = 0;
			this.laneStates[1] = 20;
			this.laneStates[2] = 208;
			this.laneStates[3] = 178;
			break;
		case 10:
			this.laneStates[0] = 0;
			this.laneStates[1] = 15;
			this.laneStates[2] = 208;
			this.laneStates[3] = 178;
			break;
		default:
			this.laneStates[0] = 0;
			this.laneStates[1] = -33;
			this.laneStates[2] = 208;
			this.laneStates[3] = 226;
		}
	}

	// Big-endian int store
	private static void writeInt2(byte[] result, int offset, int value)
	{
		result[offset] = (byte)(value >> 24);
		result[offset + 1] = (byte)(value >> 16 & 0xFF);
		result[offset + 2] = (byte)(value >> 8 & 0xFF);
		result[offset + 3] = (byte)(value & 0xFF);
	}

	// Big-endian int load
	private static int readInt(byte[] data, int offset)
	{
		// Masking each byte keeps sign extension out of the result; -1 written by writeInt2 reads
		// back as -1.
		int v0 = (data[offset] & 0xFF) << 24;
		int v1 = (data[offset + 1] & 0xFF) << 16;
		int v2 = (data[offset + 2] & 0xFF) << 8;
		int v3 = data[offset + 3] & 0xFF;
		int result = v0 | v1 | v2 | v3;
		return result;
	}

	private static void updateSound(byte mode, int flags)
	{
		// Blocks only a second call within the same millisecond. The current sound is stopped
		// before a new one plays, and nothing plays unless Mid.enabled is set.
		if (Mid.enabled && System.currentTimeMillis() - lastInputTime > 0L)
		{
			SoundManager.getInstance().stop();
			SoundManager.getInstance();
			SoundManager.play(mode);
			lastInputTime = System.currentTimeMillis();
		}
	}

}
