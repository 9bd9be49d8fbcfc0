/*
 * Runs the man2 MIDlet once under a headless emulator, then checks what its start-up left behind:
 * the splash screen, the tables and images from the packed resources, the checked and remapped
 * calendar, the cup data and the split texts. A second Game is built through a class loader that
 * defines Game and ResourceLoader afresh and caps each resource read at 3 bytes, so the same
 * values must come out when streams return short reads. That copy's fields are read by reflection,
 * because its classes are not the ones the test compiled against.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class Man2Test {
	static man2 midlet;
	static Game game;
	// a Game loaded by its own ResourceLoader, whose resource streams give at most 3 bytes a read
	static Object shortReads;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		// The cast to man2 on the next line works only when the MIDlet's class comes from the
		// loader the test itself uses.
		Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "src/main/midlet.mf", "man2"});
		midlet = (man2) MIDletBridge.getCurrentMIDlet();
		game = midlet.game;
		// Game and ResourceLoader are defined here from their class files instead of being
		// delegated, so the copy gets its own statics and this loader's resource streams; every
		// other class still comes from the parent.
		ClassLoader loader = new ClassLoader(Man2Test.class.getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.equals("Game") && !name.equals("ResourceLoader")) return super.loadClass(name, resolve);
				try {
					byte[] b = resource("/" + name + ".class");
					return defineClass(name, b, 0, b.length);
				} catch (Exception e) {
					throw new ClassNotFoundException(name, e);
				}
			}
			public InputStream getResourceAsStream(String name) {
				return new FilterInputStream(super.getResourceAsStream(name)) {
					public int read(byte[] b, int off, int len) throws IOException {
						// Caps each bulk read at 3 bytes, so a reader must keep reading until its
						// buffer is full to load what the normal game loads.
						return super.read(b, off, Math.min(len, 3));
					}
				};
			}
		};
		Class<?> state = loader.loadClass("Game");
		shortReads = state.newInstance();
		// Constructing the loader with the copy does the whole load into it, as startApp does for
		// the shared game.
		loader.loadClass("ResourceLoader").getConstructor(state).newInstance(shortReads);
	}

	/**
	 * A cast is impossible here because the copy's Game class differs from the test's Game.
	 */
	static Object shortReadsField(String name) throws Exception {
		Field f = shortReads.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(shortReads);
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Alpha is masked off so colours compare as 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}

	static byte[] resource(String name) throws Exception {
		InputStream is = Man2Test.class.getResourceAsStream(name);
		// The size of available() is taken as the whole resource; readFully throws EOFException if
		// fewer bytes arrive.
		byte[] data = new byte[is.available()];
		new DataInputStream(is).readFully(data);
		return data;
	}

	@Test
	public void startShowsTheSplashAndKeepsTheLoadedGame() {
		Object current = Display.getDisplay(midlet).getCurrent();
		assertTrue(((SplashCanvas) current).initialized);
		assertSame(midlet, game.midlet);
		assertNotNull(game.headerImage);
	}

	@Test
	public void splashPaintsNothingBeforeShowSplashThenL0CentredOnWhite() {
		SplashCanvas splash = new SplashCanvas(midlet);
		Image screen = Image.createImage(128, 160);
		Graphics g = screen.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);
		splash.paint(g);
		// Before showSplash, paint leaves the black fill untouched.
		assertEquals(0, pixel(screen, 0, 0));

		splash.showSplash();
		splash.paint(g);
		// /l0 is 64x48, so it covers 32..95 x 56..103.
		assertEquals(0xffffff, pixel(screen, 0, 0));
		assertEquals(0xffffff, pixel(screen, 31, 56));
		assertEquals(0xc80000, pixel(screen, 32, 56));
		assertEquals(0xc80000, pixel(screen, 95, 103));
		assertEquals(0xffffff, pixel(screen, 96, 104));

		// A later call redraws into the same buffer; without its image it stays white.
		Image buffer = Game.screenImages[0];
		splash.lang = 1;
		splash.showSplash();
		assertSame(buffer, Game.screenImages[0]);
		assertEquals(0xffffff, pixel(buffer, 64, 80));
	}

	@Test
	public void tablesAreReadFromPd0InTableSizesOrder() {
		// A fresh loader supplies the expected lengths: the first 11 sizes are the short tables,
		// the next 25 the byte tables, and in the test data every entry of table j holds j + 1.
		short[] sizes = new ResourceLoader(new Game()).tableSizes;
		for (int j = 0; j < 11; j++) {
			assertEquals(sizes[j], game.shortTables[j].length);
			for (short v : game.shortTables[j]) assertEquals(j + 1, v);
		}
		for (int j = 0; j < 25; j++) {
			assertEquals(sizes[j + 11], game.byteTables[j].length);
			for (byte v : game.byteTables[j]) assertEquals(j + 1, v);
		}
		assertEquals(125, game.glyphOffsets[0][19]);
	}

	@Test
	public void imagesDecodeOnlyTheFirstFiveEntriesOfPi0() throws Exception {
		// Set 0 has 9 slots, and only slots 0 to 4 are decoded, with widths 1 to 5, also under
		// short reads.
		assertEquals(9, game.imageSets[0].length);
		Image[][] shortReadSets = (Image[][]) shortReadsField("imageSets");
		for (int k = 0; k < 9; k++) {
			if (k < 5) {
				assertEquals(k + 1, game.imageSets[0][k].getWidth());
				assertEquals(k + 1, shortReadSets[0][k].getWidth());
			} else assertNull(game.imageSets[0][k]);
		}
		assertEquals(1, game.imageSets[2].length);
		assertEquals(128, Game.screenImages[0].getWidth());
		assertEquals(160, Game.screenImages[0].getHeight());
	}

	@Test
	public void calendarIsCheckedDecodedAndRemappedByAPermutation() throws Exception {
		byte[] file = resource("/calendAll.dat");
		assertTrue(game.calendarValid);
		assertEquals(true, shortReadsField("calendarValid"));
		assertArrayEquals(game.calendarWords, (short[]) shortReadsField("calendarWords"));
		for (int i = 0; i < 48; i++) {
			// The stored words are little-endian from offset 846 and are XORed with big-endian
			// words from offset 48; for example, bytes 01 02 against 00 03 give 0x0202.
			int raw = (file[846 + 2 * i] & 0xff) | (file[847 + 2 * i] & 0xff) << 8;
			int xor = (file[48 + 2 * i] & 0xff) << 8 | file[49 + 2 * i] & 0xff;
			assertEquals((short) (raw ^ xor), game.calendarWords[i]);
		}
		// The 144 bytes before the shuffled blocks are copied unchanged.
		for (int i = 0; i < 144; i++) assertEquals(file[i], game.calendarData[i]);
		// Each team's row lists all teams but one: the one its own number was mapped to.
		int[] starts = {144, 606}, sizes = {22, 16};
		for (int k = 0; k < 2; k++) {
			int n = sizes[k], used = 0;
			int[] map = new int[n];
			for (int t = 0; t < n; t++) {
				int seen = 0;
				// Row t holds n - 1 entries, which are collected as a bit mask.
				for (int d = 0; d < n - 1; d++) seen |= 1 << game.calendarData[starts[k] + t * (n - 1) + d];
				// The lowest clear bit is the one missing number; for example, with n = 4, row {0,
				// 2, 3} gives seen 0b1101 and maps t to 1.
				map[t] = Integer.numberOfTrailingZeros(~seen);
				used |= 1 << map[t];
			}
			// Having all n bits set means the mapped numbers are distinct, so the map is a
			// permutation.
			assertEquals((1 << n) - 1, used);
			for (int i = starts[k]; i < starts[k] + n * (n - 1); i++) assertEquals(map[file[i]], game.calendarData[i]);
		}
	}

	@Test
	public void calendarWithAnotherChecksumIsNotValidAndLoadingGoesOn() {
		Game other = new Game();
		// A checksum off by one marks the calendar invalid, yet loading still reaches the header
		// image.
		other.calendarChecksum++;
		new ResourceLoader(other);
		assertFalse(other.calendarValid);
		assertNotNull(other.headerImage);
	}

	@Test
	public void cupDataIsLoaded() throws Exception {
		assertArrayEquals(resource("/cupRes.dat"), game.cupData);
		assertArrayEquals(game.cupData, (byte[]) shortReadsField("cupData"));
	}

	@Test
	public void textsSplitAtBarsWithTheVersionAndOnlyTextThroughCharMap() throws Exception {
		assertEquals("Новая играПродолжитьВыход", new String(game.menuText, "Cp1251"));
		assertArrayEquals(new short[] {0, 10, 20}, game.menuIndex);
		assertEquals("голматчочкитур", new String(game.wordsText, "Cp1251"));
		assertArrayEquals(new short[] {0, 3, 7, 11}, game.wordsIndex);
		assertEquals("СпортБанкРадио", new String(game.sponsText, "Cp1251"));
		assertArrayEquals(new short[] {0, 5, 9}, game.sponsIndex);
		// "Тур 10|Версия \u001f|abz" with MIDlet-Version 1.0.0, as glyph numbers
		assertArrayEquals(new byte[] {18, 19, 16, -1, 37, 36, 2, 5, 16, 17, 8, 31, -1,
			37, -1, 36, -1, 36, 60, 61, 85}, game.textData);
		// The third piece starts at 18, which is the 6 characters of the first piece plus 7 of
		// "Версия " and the 5 of the version.
		assertArrayEquals(new short[] {0, 6, 18}, game.textIndex);
	}

	@Test
	public void fontsAndArtAreLoaded() {
		assertEquals(128, game.fonts[0].getWidth());
		assertEquals(64, game.fonts[1].getWidth());
		assertEquals(160, game.backImage.getHeight());
		assertEquals(20, game.headerImage.getHeight());
	}
}
