package racer;

/**
 * Dialogues of the race: the scripts and, per level 0..7, the script shown at each event.
 * -1 means a level has no dialogue for that event.
 */
public final class DialogData
{
	/**
	 * Scripts. Each line is {speaker, string index}; the speaker indexes
	 * RaceCanvas.characterIndex (0..25), the string index the language file.
	 * A script ends after its last line.
	 */
	public static final int[][][] scripts =
	{
		/* 0: level 0 start, 3 rings */
		{ { 5, 128 }, { 0, 129 } },
		/* 1: ring level, time out */
		{ { 5, 130 } },
		/* 2: ring level won */
		{ { 5, 131 } },
		/* 3: car wrecked */
		{ { 5, 132 } },
		/* 4: level 1 start, 7 gates against the rival */
		{ { 14, 133 }, { 0, 134 } },
		/* 5: the rival reached the finish first */
		{ { 14, 135 } },
		/* 6: race against the rival won */
		{ { 14, 136 } },
		/* 7: level 2 start, 6 cars to catch */
		{ { 5, 137 }, { 0, 138 } },
		/* 8: catch level, time out */
		{ { 5, 139 } },
		/* 9: catch level won */
		{ { 5, 140 } },
		/* 10: level 3 start, 5 gates against the rival */
		{ { 14, 141 }, { 0, 142 } },
		/* 11: level 4 start, 5 rings */
		{ { 5, 143 } },
		/* 12: level 5 start, 6 cars to catch */
		{ { 5, 144 } },
		/* 13: level 6 start, 4 rings */
		{ { 5, 145 } },
		/* 14: level 7 start, 6 cars to catch */
		{ { 5, 146 }, { 0, 147 } },
		/* 15: level 7 won, the last level */
		{ { 5, 148 } }
	};

	/** Script started during the countdown, per level. */
	public static final int[] levelStart = { 0, 4, 7, 10, 11, 12, 13, 14 };

	/** Script when the time runs out, per level (levels 1 and 3 have no timer). */
	public static final int[] timeOut = { 1, -1, 8, -1, 1, 8, 1, 8 };

	/** Script when the car is wrecked, per level. */
	public static final int[] wrecked = { 3, 3, 3, 3, 3, 3, 3, 3 };

	/** Script when the level is won, per level. */
	public static final int[] levelWon = { 2, 6, 9, 6, 2, 9, 2, 15 };

	/** Script when the rival reaches the finish first, per level. */
	public static final int[] rivalWon = { -1, 5, -1, 5, -1, -1, -1, -1 };
}
