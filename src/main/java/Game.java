import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {
	static Image[] screenImages = new Image[1];
	static Graphics[] screenGraphics = new Graphics[1];
	// Starts of the two shuffled blocks of calendarData: 22 teams x 21, then 16 x 15.
	static short[] shuffleOffsets = {144, 606};
	// cp1251 code to glyph number: capitals 0-31 (lower case folds onto them), digits 36-45,
	// Latin a-z 60-85 in the small font; -1 where no glyph is known.
	static byte[] charMap = new byte[256];

	static {
		for (int i = 0; i < 256; i++) {
			charMap[i] = (byte) (i >= 0xc0 ? (i - 0xc0) & 31 : i >= '0' && i <= '9' ? i - '0' + 36
				: i >= 'a' && i <= 'z' ? i - 'a' + 60 : -1);
		}
	}

	Object midlet;
	Random random = new Random();

	short[][] shortTables;
	byte[][] byteTables;
	Image[][] imageSets;
	byte[] stepTable;
	byte[] keyChars;
	short[] menuOffsets;
	short[] menuRows;
	byte[] menuSpacing;
	byte[] menuCounts;
	short[] itemWidths;
	byte[] labelWidths;
	short[] labelPositions;
	byte[] labelShifts;
	short[] layoutSizes;
	short[] columnX;
	short[][] glyphOffsets;
	byte[] groupSizes;
	byte[] groupStarts;
	byte[] groupFlags;
	byte[] tabOffsets;

	// The sizes below are those of the shipped resources.
	byte[] calendarData = new byte[846];
	short[] calendarWords = new short[48];
	// The weighted bit sum of the 48 words in /calendAll.dat.
	int calendarChecksum = 236960;
	boolean calendarValid;
	byte[] cupData = new byte[32];

	// Text sizes count the 0x1f mark in text.dat as the 5 characters of MIDlet-Version.
	byte[] menuText = new byte[25];
	short[] menuIndex = new short[3];
	byte[] wordsText = new byte[14];
	short[] wordsIndex = new short[4];
	byte[] sponsText = new byte[14];
	short[] sponsIndex = new short[3];
	byte[] textData = new byte[21];
	short[] textIndex = new short[3];

	Image[] fonts = new Image[2];
	Image backImage;
	Image headerImage;
}
