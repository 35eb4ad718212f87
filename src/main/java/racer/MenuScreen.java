package racer;

/**
 * The box RaceCanvas.paint draws over the whole screen while it is the canvas's overlay: a
 * title, a block of wrapped text that scrolls when it is taller than its viewport, the scroll
 * arrows and the soft key labels. It only holds what paint reads; MessageBox builds it and moves
 * the scroll offset.
 */
public final class MenuScreen {
	/** 0 clears to black the owner's size for type 9, 208x208 otherwise; others clear 208x208. */
	public int backgroundType;
	/** 0, 1, 2 text (2 without soft keys), 3 text and input box, 9 full-screen text. */
	public int listType;
	/** The canvas the box is shown on; paint casts it to Displayable. */
	public Object owner;
	public String title;
	public String text;
	public BitmapFont font;
	/** The text wrapped to clipWidth, one entry per line. */
	public short[][] lines;
	/** The text viewport. */
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;
	/** True when the text has more lines than the viewport shows. */
	public boolean scrollable;
	/** Pixels scrolled, 0 up to (lines - visibleLines) times the line pitch. */
	public int scrollOffset;
	/** Whole lines that fit in the viewport. */
	public int visibleLines;
	/** Top of the input box of type 3. */
	public int inputY;
	/** The text typed into the input box of type 3. */
	public StringBuffer input = new StringBuffer();
	/** Scroll arrows: rows 1 to arrowWidth pixels wide, arrowHeight rows tall. */
	public int arrowWidth;
	public int arrowHeight;
	/** The up arrow fills [arrowTopY, arrowTopY + arrowHeight). */
	public int arrowTopY;
	/** The down arrow fills [arrowBottomY - arrowHeight, arrowBottomY). */
	public int arrowBottomY;
	/** Soft key label flags for RaceCanvas.drawStatusText. */
	public int softKeys;
	/** The scroll key held down for repeating, -1 for none. */
	public int scrollKey = -1;

	/**
	 * Lays the text out below the 15-pixel title strip and above the soft key labels, which
	 * are centred on y = 200.
	 */
	public MenuScreen(int listType, int backgroundType, String title, char[] text, BitmapFont font,
			Object owner, int softKeys) {
		this.listType = listType;
		this.backgroundType = backgroundType;
		this.title = title;
		this.text = new String(text);
		this.font = font;
		this.owner = owner;
		this.softKeys = softKeys;
		arrowHeight = 4;
		// 4 rows give an arrow 7 px wide at its widest row.
		arrowWidth = arrowHeight * 2 - 1;
		clipX = 4;
		// The 15 px title, the up arrow and a 4 px gap put the text top at y = 23.
		clipY = 15 + arrowHeight + 4;
		clipWidth = 200;
		// 186 - 23 = 163 px of text area above the soft key labels.
		clipHeight = 186 - clipY;
		lines = font.wrapText(text, clipWidth);
		final int pitch = font.lineHeight + font.lineSpacing;
		// With a 12 px pitch, 13 lines fit in 156 px.
		visibleLines = clipHeight / pitch;
		scrollable = lines.length > visibleLines;
		if (scrollable) {
			// Whole lines only, so the last line ends on the viewport's bottom edge.
			clipHeight = visibleLines * pitch;
		}
		// The up arrow ends 2 px above the text: rows 17..20 for the values above.
		arrowTopY = clipY - arrowHeight - 2;
		// The down arrow starts 2 px below the text.
		arrowBottomY = clipY + clipHeight + arrowHeight + 2;
	}
}
