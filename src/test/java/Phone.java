import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The game as a player meets it: CrocA started by MicroEmulator's headless phone in this JVM, in
 * MicroEmulator's own class loader (which serves the jar's resources), keys pressed on the canvas.
 * Game state is read by name from that class loader. The phone's record store lasts for the whole JVM.
 */
final class Phone
{
	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	/**
	 * Headless.main boots the emulator only once per JVM; every later start restarts the MIDlet
	 * through Common instead.
	 */
	private static boolean booted;
	/**
	 * The previous start's phone, whose game classes must be reached to stop the ended game from
	 * saving.
	 */
	private static Phone last;

	final ClassLoader loader;
	final Object canvas;

	private Phone() throws Exception
	{
		Object midlet = MIDletBridge.getCurrentMIDlet();
		// The game's classes live in this loader, not the test's, so all state is read through it.
		loader = midlet.getClass().getClassLoader();
		canvas = field("CrocA", "canvas").get(null);
	}

	/** Starts CrocA afresh, as the phone does; with fresh, the saved game is deleted first. */
	static Phone start(boolean fresh) throws Exception
	{
		if (!booted)
		{
			booted = true;
			Headless.main(new String[] { "--resizableDevice", "208", "208", "--propertiesjad", "target/croc.jad", "CrocA" });
		}
		else
		{
			// recordLoaded is cleared before initMIDlet ends the running game, or its save would
			// undo the deletion.
			if (fresh)
			{
				// the game being ended saves on its way out: not this time
				last.field("CrocGame", "recordLoaded").set(null, false);
				deleteRecord();
			}
			// Common keeps its instance private, so reflection reaches it to restart the MIDlet
			// inside the running emulator.
			Field common = Common.class.getDeclaredField("instance");
			common.setAccessible(true);
			((Common) common.get(null)).initMIDlet(true);
		}
		// The new phone reads the current MIDlet, so it is built after the start.
		return last = new Phone();
	}

	static void deleteRecord()
	{
		MIDletBridge.getRecordStoreManager().deleteStores();
	}

	Field field(String cls, String name) throws Exception
	{
		Field f = loader.loadClass(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	Object get(String cls, String name) throws Exception
	{
		return field(cls, name).get(null);
	}

	int state() throws Exception
	{
		return (Integer) get("CrocGame", "gameState");
	}

	byte var(int i) throws Exception
	{
		return ((byte[]) get("ByteChunkList", "scratch"))[i];
	}

	void setVar(int i, int value) throws Exception
	{
		((byte[]) get("ByteChunkList", "scratch"))[i] = (byte) value;
	}

	/** The player's unit: its col, row, elevation, facing. */
	int[] player() throws Exception
	{
		Object unit = ((Object[]) get("LevelScene", "units"))[0];
		Class<?> actor = unit.getClass();
		return new int[] { actor.getField("xpos").getInt(unit), actor.getField("ypos").getInt(unit),
			actor.getField("zpos").getInt(unit), actor.getField("facing").getInt(unit) };
	}

	int unit(int index, String name) throws Exception
	{
		Object unit = ((Object[]) get("LevelScene", "units"))[index];
		return unit.getClass().getField(name).getInt(unit);
	}

	/**
	 * Holds a direction key until the player has stepped (a first press only turns it) and lets it go
	 * when the step is done; false if it did not get off its cell.
	 */
	boolean walk(int keyCode) throws Exception
	{
		int[] from = player();
		call("keyPressed", keyCode);
		// Up to 60 × 20 ms = 1.2 s for the press to change col, row, elevation or facing.
		for (int i = 0; i < 60 && java.util.Arrays.equals(from, player()); i++)
			Thread.sleep(20);
		int[] turned = player();
		// If that change was only a turn, the key stays held up to another 1.2 s, until the unit
		// leaves its cell or hasMoved is set.
		for (int i = 0; i < 60 && turned[0] == from[0] && turned[1] == from[1] && unit(0, "hasMoved") == 0; i++)
			Thread.sleep(20);
		call("keyReleased", keyCode);
		settle();
		int[] now = player();
		return now[0] != from[0] || now[1] != from[1];
	}

	/** Waits until the player stands still on a cell. */
	void settle() throws Exception
	{
		// Still means hasMoved is 0, speedZ is 0 and zpos equals bestLimit; after 100 × 20 ms it
		// gives up without failing, then waits 150 ms more.
		for (int i = 0; i < 100 && (unit(0, "hasMoved") != 0 || unit(0, "speedZ") != 0 || unit(0, "zpos") != unit(0,
			"bestLimit")); i++)
			Thread.sleep(20);
		Thread.sleep(150);
	}

	/** Entry i of the loaded texts (CrocGame.textData), or of the level texts, as characters. */
	String text(int i) throws Exception
	{
		return decode((byte[]) get("CrocGame", "textData"), (short[]) get("CrocGame", "textOffsets"), i);
	}

	String levelText(int i) throws Exception
	{
		return decode((byte[]) get("CrocGame", "levelText"), (short[]) get("CrocGame", "levelOffsets"), i);
	}

	private String decode(byte[] text, short[] offsets, int i) throws Exception
	{
		// offsets[i + 1] ends entry i, so the offsets hold one entry more than there are texts.
		return decode(text, offsets[i], offsets[i + 1]);
	}

	/** Text bytes as the font's characters; a 254 marker as a backslash and its letter. */
	String decode(byte[] text, int from, int to) throws Exception
	{
		java.io.DataInputStream font = new java.io.DataInputStream(loader.getResourceAsStream("f.dat"));
		// The three bytes ahead of the character list are passed over.
		font.skipBytes(3);
		String chars = font.readUTF();
		StringBuilder b = new StringBuilder();
		for (int k = from; k < to; k++)
		{
			int c = text[k] & 255;
			// 254 takes the next byte as a letter, 255 is a space, and any other value indexes the
			// font's characters.
			if (c == 254)
				b.append('\\').append((char) text[++k]);
			else
				b.append(c == 255 ? ' ' : chars.charAt(c));
		}
		return b.toString();
	}

	/** Holds a key down for about three game ticks, then lets it go. */
	void press(int keyCode) throws Exception
	{
		call("keyPressed", keyCode);
		Thread.sleep(350);
		call("keyReleased", keyCode);
		Thread.sleep(250);
	}

	void call(String method, int arg) throws Exception
	{
		Method m = canvas.getClass().getMethod(method, int.class);
		m.invoke(canvas, arg);
	}

	/** Waits until the game is in the state, or fails. */
	void await(int state) throws Exception
	{
		// Up to 200 × 50 ms = 10 s.
		for (int i = 0; i < 200 && state() != state; i++)
			Thread.sleep(50);
		if (state() != state)
			throw new AssertionError("state " + state() + ", not " + state);
	}

	/** From the start to the main menu of a language (0 English ... 4 Spanish). */
	void toMenu(int language) throws Exception
	{
		// 13 is the language menu, where DOWN moves the cursor once per language; 3 is the main
		// menu.
		await(13);
		for (int i = 0; i < language; i++)
			press(DOWN);
		press(FIRE);
		await(3);
	}

	/** A new game, in English, past the help panel: play in the hub. */
	static Phone hub() throws Exception
	{
		Phone p = start(true);
		p.toMenu(0);
		// FIRE on the first main-menu item gives 11, the help panel; LEFT_SOFT leaves it for 4,
		// play.
		p.press(FIRE);
		p.await(11);
		p.press(LEFT_SOFT);
		p.await(4);
		return p;
	}

	/** Walks the given way, each step asserted. */
	void route(int... keys) throws Exception
	{
		for (int key : keys)
			if (!walk(key))
				throw new AssertionError("blocked at " + java.util.Arrays.toString(player()));
	}

	/** From the hub through the door to level 1. */
	void enterLevel1() throws Exception
	{
		// From the start cell this reaches the level-1 door, whose panel is state 12.
		route(LEFT, LEFT, UP, UP);
		press(FIRE);
		await(12);
		press(LEFT_SOFT);
		await(4);
	}

	/** The screen as the canvas paints it now. */
	int pixel(int x, int y) throws Exception
	{
		// 208 × 208 matches the --resizableDevice size given to Headless.
		Image image = Image.createImage(208, 208);
		Graphics g = image.getGraphics();
		canvas.getClass().getMethod("paint", Graphics.class).invoke(canvas, g);
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Alpha is masked off, so callers compare 0xRRGGBB values.
		return rgb[0] & 0xffffff;
	}
}
