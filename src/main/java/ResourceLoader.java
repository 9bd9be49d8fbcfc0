/*
 * Builds the game's lookup tables, images, text and calendar data at construction and stores each
 * result in fields of the shared Game object. The constructor runs the steps in a fixed order:
 * initTables allocates the arrays, loadTables fills them from "/pd0" in the same order of sizes,
 * createGraphics makes the off-screen buffer, loadImages decodes image set zero, and loadResources
 * reads the calendar, cup, text and picture resources. Read failures are caught and ignored, so a
 * missing resource leaves the affected arrays partly filled and construction still completes.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ResourceLoader {
	Game state;


	/**
	 * Sizes of the 36 tables held in "/pd0", in the order they are read: the first 11 size the
	 * short tables and the last 25 the byte tables.
	 */
	short tableSizes[] = {
		1, 1, 1, 1, 	1, 8, 15,
		1, 1, 143, 386, 1, 1, 1,
		1, 1, 1, 1, 	1, 1, 8, 15,
		15, 1, 1, 1, 	1, 143, 9,
		386, 386, 160, 160, 160, 160, 160
	};
	byte[] imageCounts = {9, 6, 12};
	String[] imagePaths = {"/pi0", "/pi9", "/pi8"};
	byte[] shuffleSizes = {22, 16};
	byte stage;
	byte shuffleBuffer[] = new byte[22];

	public ResourceLoader(Game initState) {
		this.state = initState;
		initTables();
		createGraphics();

		stage = 0;
		loadImages();
		loadTables();
		loadResources();
	}
	private void initTables() {
		System.gc();
		Thread.yield();
		int i = 0;
		state.shortTables = new short[11][];
		state.byteTables = new byte[25][];
		for (int j = 0; j <= 24; j++) {
			// byteTables[j] takes tableSizes[j + 11], skipping the 11 sizes used by shortTables.
			state.byteTables[j] = new byte[tableSizes[i + 10 + 1]];
			// One loop sizes both kinds: all 25 passes size a byte table, and the first 11 also
			// size a short table from tableSizes[j].
			if (j <= 10) state.shortTables[j] = new short[tableSizes[i]];
			i++;
		}
		System.gc();
		Thread.yield();
		state.imageSets = new Image[3][];
		// Only set two gets its array here; loadImages replaces imageSets[stage] with a new array
		// sized from imageCounts.
		state.imageSets[2] = new Image[1];

		state.stepTable = new byte[] {0, 2, 5, 10, 15, 20, 25, 30, 35, 40, 45};
        state.keyChars = new byte[] {
			 48, 32, 49, 46,  44, -64, -63, -62,
			-61, 50, -60, -59, -58, -57,  51, -56,
			-55, -54, -53,  52, -52, -51, -50, -49,
			 53, -48, -47, -46, -45,  54, -44, -43,
			-42, -41,  55, -40, -39, -38, -37,  56,
			-36, -35, -34, -33,  57};
		state.menuOffsets = new short[] {
			67, 67, 41, 67, 93, 67, 67};
		state.menuRows = new short[] {
			42, 49, 57, 65, 73, 81, 89, 97, 105, 113, 120};
		state.menuSpacing = new byte[] {
			  3, 27,  2, 16,  2, 27,  3};
		state.menuCounts = new byte[] {
			  1,  3,  7,  7,  7,  7,  7,  7,
			  7,  3,  1};
		state.itemWidths = new short[] {
			84,   0, 90, 85,  0,  0, 63,  0,
			 0,   0, 58,  0,  0,  0,  0,  0,
			 0,   0,  0, 80,  0, 120, 0,  0,
			 0,  75,  0,  0, 80, 58,  0, 76,
			 0,   0, 90,  0,  0, 58, 80,  0,
			 0,   0,  0,  0,  0,  0,  0, 90,
			80,   0,  0,  0,  0, 80, 100, 80,
			85, 90};
		state.labelWidths = new byte[] {
			41, 35, 35, 53,  13, 37, 36, 15,  35, 35, 40, 43, 33, 13, 38, 38,
			38, 17, 41, 50,  34, 36, 36, 36,  35, 35, 41, 35, 35, 35, 34, 49,
			44, 35, 40, 48,  35, 60};
		state.labelPositions = new short[] {
			 96, 111, 111, 79, 136, 107, 109, 118, 111, 111, 103, 92, 120,  82, 110, 110,
			110, 153, 100, 82, 115, 109, 109, 109, 111, 111, 100, 111, 111, 111, 115,  85,
			 95, 113, 104, 75, 111,  54};
		state.labelShifts = new byte[] {
			29, 19, 0, 29, 29, 0, 0,  0, 0, 0, 19, 10, 29, 29, 0, 0, 0};
		state.layoutSizes = new short[] {
			114, 114, 12, 14, 70, 5, 13, 12, 83, 13, 6, 12, 89,  13, 120, 32,
			105, 9,  48, 10, 10, 10, 24, 12, 105, 9, 65, 40, 9, 88, 13, 13,
			12,  77, 13, 12, 13, 88, 13,  9,  6, 13, 70, 16, 96,  9,  9, 53,
			10,  10, 10, 24, 12, 53, 10, 10, 10, 24, 12};
		state.columnX = new short[] {
			56, 88, 120, 56, 79, 102, 125};

		state.glyphOffsets = new short[][]{
			{
			0, 6, 12, 18, 24, 32, 38, 47, 53, 60,
			67, 73, 80, 88, 94, 100, 106, 112, 118, 125
			},
			{
			0, 6, 15, 21, 28, 34, 43, 53, 60, 69, 75,
			81, 90, 96, 102, 109, 117, 125
			},
			{
			0, 6, 10, 16, 22, 28, 34, 40, 46, 52, 58,
			63, 70, 73, 76, 79, 82, 85, 91, 96, 99,
			108, 116, 125
			},
			{
			0, 3, 6, 9, 12, 16, 19, 24, 27, 30,
			33, 36, 39, 44, 47, 50, 53, 56, 59, 62
			},
			{ 0, 3, 8, 11, 15, 18, 23, 29, 33, 37, 40,
			43, 48, 51, 54, 57, 61, 65
			},
			{ 0, 3, 5, 8, 11, 14, 17, 20, 23, 26, 29,
			32, 35, 36, 37, 38, 39, 40, 43, 46,
			47, 52, 57, 63, 66
			},
			{
			0, 3, 6, 9, 12, 15, 18, 21, 24, 25, 28,
			31, 34, 39, 42, 45, 48, 51, 54, 57, 60
			},
			{ 0, 3, 6, 11, 14, 17, 20
			}};
		state.groupSizes = new byte[] {10,10,11,6,6,6,5,5};
		state.groupStarts = new byte[] {0,10,20,0,6,12,18,23};
		state.groupFlags = new byte[] {0,1,1,0,1,1,1,1};
		state.tabOffsets = new byte[] {0,17,32,0,0,0,0,0,0,0,0};
	}
	private void loadTables() {
		System.gc();
		Thread.yield();
		try {
			DataInputStream dis;
			(dis = new DataInputStream(getClass().getResourceAsStream("/pd0"))).readByte();
			int i = 0;

			// i walks all 36 tableSizes entries in the same order initTables used, so each table
			// reads exactly its allocated length.
			for (int j = 0; j <= 10; j++) {
				for (int k = 0; k < tableSizes[i]; k++) {
					state.shortTables[j][k] = dis.readShort();
				}
				i++;
			}
			for (int j = 0; j <= 24; j++) {
				for (int k = 0; k < tableSizes[i]; k++) {
					state.byteTables[j][k] = dis.readByte();
				}
				i++;
			}
			dis.close();
		} catch (Exception e) {}
	}
	private void createGraphics() {
		for (int i = 0; i < 1; i++) {
			state.screenImages[i] = Image.createImage(128, 160);
			state.screenGraphics[i] = state.screenImages[i].getGraphics();
		}
	}
	private void loadImages() {
		// The constructor sets stage to 0, so set zero gets 9 slots read from "/pi0".
		int count = imageCounts[stage];
		state.imageSets[stage] = new Image[count];
		for (int l = 0; l < 1; l++) {
			try {
				int high;
				DataInputStream dis =
					new DataInputStream(getClass().getResourceAsStream(imagePaths[stage]));
				// each entry: 16-bit length (high byte 255 ends the list), then PNG data
				for (int k = 0; k < count; k++) {
					// Masking gives 0..255 so the end marker compares correctly; bytes 1 and 32
					// give a length of 288.
					if ((high = dis.readByte() & 0xff) == 255) break;
					short size;
					byte imageData[] = new byte[size = (short)
						((high << 8) | dis.readByte() & 0xff)];
					dis.readFully(imageData, 0, size);
					try {
						// Only the first five entries become images; later entries are still read
						// so the stream stays aligned, and their slots stay null.
						if (k < 5 ) {
							state.imageSets[stage][k] = Image.createImage(imageData, 0, size);
						}
					} catch (Exception e) {}
					System.gc();
				}
				dis.close();
				System.gc();
			} catch (Exception e) {}
		}
	}
	private void loadResources() {
		try {
			int i = 0;
			InputStream is;
			// calendarData is filled to its full length first; the 48 words after it in the same
			// stream are little-endian.
			new DataInputStream(is = getClass().getResourceAsStream("/calendAll.dat")).readFully(state.calendarData);
			try {
				for (i = 0; i < 48; i++) {
					state.calendarWords[i] = (short)
						((is.read() & 0xff) + ((is.read() & 0xff) << 8));
				}
				is.close();
				// weighted bit sum of the words, compared with the expected checksum
				i = 0;
				// Weights run 4096 down to 1 and restart, so bit 0 of word 0 counts 4096, bit 12
				// counts 1 and bit 13 counts 4096 again; the sum uses the words before the XOR
				// below.
				int weight = 4096;
				for (int k = 0; k < 48; k++) {
					for (int bit = 0; bit < 16; bit++) {
						i += weight * (state.calendarWords[k] >> bit & 0x1);
						if ((weight >>= 1) == 0) weight = 4096;
					}
				}
				if (i == state.calendarChecksum) {
					state.calendarValid = true;
				}
				// Word i is XORed with the big-endian pair at bytes 48 + 2i and 49 + 2i, so word 0
				// uses bytes 48 and 49.
				for (i = 0; i < 48; i++) {
				state.calendarWords[i] =
					(short)((state.calendarWords[i] & 0xffff) ^ ((state.calendarData[48 + i * 2] & 0xff) << 8 ^
					(state.calendarData[48 + i * 2 + 1] & 0xff)));
				}
			} catch (Exception e) {
				is.close();
			}
			// build a random permutation for each block and remap its values through it
			for (int k = 0; k < 2; k++) {
				int used = 0;
				for (int j1 = 0; j1 < shuffleSizes[k]; j1++) {
					// A value already set in the used mask moves up by one for even j1 and down by
					// one for odd j1, wrapping modulo the size, until a free value is found; an
					// int mask is wide enough because both sizes are at most 22.
					shuffleBuffer[j1] = (byte) (((state.random.nextInt() & 0xffff) % shuffleSizes[k]));
					for(; (used & 1 << shuffleBuffer[j1]) != 0; shuffleBuffer[j1] =
							(byte)((shuffleBuffer[j1]+shuffleSizes[k]+1-(j1&1)*2)%shuffleSizes[k]));
					used |= 1 << shuffleBuffer[j1];
				}
				// The range covers size times (size - 1) bytes, 462 for 22 and 240 for 16; each
				// byte there must be in 0..size-1 to index shuffleBuffer.
				for (int j2 = Game.shuffleOffsets[k];
					j2 < Game.shuffleOffsets[k] + shuffleSizes[k] * (shuffleSizes[k] - 1); j2++) {
					state.calendarData[j2] = shuffleBuffer[state.calendarData[j2]];
				}
			}
			new DataInputStream(is = getClass().getResourceAsStream("/cupRes.dat")).readFully(state.cupData);
			is.close();
			loadText("menu", state.menuText, state.menuIndex);
			loadText("words", state.wordsText, state.wordsIndex);
			loadText("spons", state.sponsText, state.sponsIndex);
			loadText("text", state.textData, state.textIndex);
			state.fonts[0] = Image.createImage("/font.png");
			state.fonts[1] = Image.createImage("/font1.png");
			state.backImage = Image.createImage("/back.png");
			state.headerImage = Image.createImage("/header.png");
		} catch (Exception e) {}
	}
	private void loadText(String s, byte text[], short offsets[]) {
		try {
			InputStream is = getClass().getResourceAsStream("/" + s + ".dat");
			int i = 0;
			short j = 0;
			int k = 0;
			// Each separator records the current length j as the next entry's start, so "ab|c"
			// gives offsets 0 and 2.
			offsets[i] = j;
			// '|' separates entries, 0x1f is replaced with the MIDlet version
			while ( (k = is.read()) != -1) {
				if (k == 0x7c) {
					offsets[++i] = j;
				} else if (k == 0x1f) {
					String appver;
					try {
						appver = ((MIDlet) state.midlet).getAppProperty("MIDlet-Version");
					} catch (Exception e) {
						appver = "1.0.0";
					}
					for (int l = 0; l < appver.length(); l++) {
						char c = appver.charAt(l);
						// Only the call passing the literal "text" maps characters through
						// Game.charMap; the other files keep the raw values.
						text[j++] = (byte) ((s == "text") ? Game.charMap[c] : c);
					}
				}
				else {
					text[j++] = (byte) ((s == "text") ? Game.charMap[k] : k);
				}
			}
			is.close();
		} catch (IOException e) {new StringBuffer().append("Загрузка ").append(s).toString();}
	}
}
