/*
 * Maps numeric ids to the program's fixed texts and resource file names through two parallel
 * arrays, and get finds an id with a linear scan. The id at index i of IDS pairs with the text at
 * the same index of TEXTS. Both arrays must therefore keep the same length, 112 entries, and stay
 * in step: a new text needs its id and its string inserted at matching positions.
 */
package util;

/**
 * The program's texts and resource names by id. Menu items start with their key and a space.
 */
public final class Strings
{
	/**
	 * The ids are ascending, but get does not rely on that order. Each id must appear only once,
	 * since the first match wins.
	 */
	private static final int[] IDS = {
		1, 10, 19, 28, 37, 46, 55, 64, 73, 82, 90,
		99, 109, 119, 129, 141, 153,
		165, 179, 184, 190, 196, 212, 214, 219,
		221, 237, 251, 267,
		282, 291, 298, 309, 319, 324, 330, 337,
		342, 356, 366, 376, 381, 397, 408, 414, 429, 442,
		457, 461, 466, 470, 474, 478, 482, 488, 495, 506, 512,
		521, 538, 553, 570, 583, 598, 603, 617, 623,
		629, 633, 641, 648, 662, 672, 678, 682, 686, 694, 701, 709,
		717, 724, 731, 739, 747, 755, 762, 767, 773, 778,
		785, 799, 810, 822, 831, 839, 846, 853, 859,
		877, 891, 905, 911, 923, 940, 960, 970,
		990, 994, 1002, 1007, 1009, 1023 };

	/**
	 * Some texts repeat under different ids, such as the three course names, so a text does not
	 * identify a single id. For example, id 196 sits at index 21 and maps to "Vector resource
	 * missing".
	 */
	private static final String[] TEXTS = {
		"1 Driver", "2 3 Wood", "3 5 Wood", "4 3 Iron", "5 4 Iron", "6 5 Iron", "7 6 Iron", "8 7 Iron",
		"9 9 Iron", "W Wedge", "P Putter",
		"card1.shp", "card2.shp", "card3.shp", "card4.shp", "card5.shp", "card6.shp",
		"Widget frame ", "sprites", "swing", "arrow.shp", "Vector resource missing", "/", ".wav", "_",
		"That code is not right.", "Check the player id", "and the code you were given,", "then try again.",
		"R Resume", "N New game", "Sound: off", "Sound: on", "H Help", "A About", "U Enter code", "E Exit",
		"example", "golf", "user.home", ".sav", "000  Lakeside course  ", "Best rounds", "-",
		"Parkland", "Lakeside", "Hillside",
		"hit", "Par ", "  Stroke ", "course1_", "course2_", "course3_", "Feet ", "Yards ", "Loading...",
		"fanfare", "help.txt",
		"Parkland", "Lakeside", "Hillside", "Player: 1", "Player: 2", "Back", "Out of bounds", "holed",
		"splash",
		"Par", "Birdie!", "Eagle!", "Albatross!", "Holed out", "Hole ", "  under ", "  over ", "To par ",
		"portal", "small.fnt", "large.fnt",
		"5 Swing", "4 Left", "1 Club", "6 Right", "7 Map", "9 Back", "1 Zoom in", "3 Zoom out", "2 Up",
		"8 Down",
		"Hole 18  under 10", "Strokes ", "To par +100", "Total ", "Par 0  Stroke ", "Total ", "Club", "Wind ",
		"arcade.example.com games.example.net",
		"This copy is locked.", "Enter your unlock code.", "Player id ", "Code ",
		"GOLF", "Three courses of eighteen holes.", "Aim, swing and mind the wind.", "Version 1.0",
		"Font file truncated", "desktop", ".bin", "display", "Cannot create ", "Golf" };

	public static String get(int id)
	{
		// The scan checks every id in turn; get(196) stops at index 21.
		for (int i = 0; i < IDS.length; i++)
			if (IDS[i] == id) return TEXTS[i];
		// An unknown id gives null, so callers must handle that case.
		return null;
	}
}
