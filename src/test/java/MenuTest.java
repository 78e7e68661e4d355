/*
 * Drives the game through the Phone harness by pressing keys, waiting for game states and reading
 * CrocGame and SoundManager fields by name. It covers the main, pause, options, question and about
 * menus, a new game, saving on exit, restoring progress and sound, and pausing on hide. The
 * awaited states are 3 for a menu, 4 for play, 5 for the about pages and 11 before play in a new
 * game. Variable 13 is set and read as the saved progress.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 3, 4 and 11 to 17: the menus, new game, pause, options, about, exit, saving, sound, hiding. */
public class MenuTest
{
	/**
	 * This is 53, the code that MakeData's key table gives the phone's 5 key.
	 */
	static final int JUMP = '5';

	int menu(Phone p) throws Exception
	{
		return (Integer) p.get("CrocGame", "menuId");
	}

	int item(Phone p) throws Exception
	{
		return (Integer) p.get("CrocGame", "menuItem");
	}

	byte[] items(Phone p, int menu) throws Exception
	{
		// menuItems holds, for each menu, the text indices of its items, which p.text turns into
		// strings.
		return ((byte[][]) p.get("CrocGame", "menuItems"))[menu];
	}

	/** From play in the hub: the main menu, Options, sound off. */
	void soundOff(Phone p) throws Exception
	{
		// Left soft opens the main menu. Then DOWN and FIRE pick Options, and DOWN and FIRE flip
		// the sound.
		p.press(Phone.LEFT_SOFT);
		p.await(3);
		p.press(Phone.DOWN);
		p.press(Phone.FIRE);
		p.press(Phone.DOWN);
		p.press(Phone.FIRE);
		assertFalse((Boolean) p.get("CrocGame", "soundEnabled"));
	}

	@Test
	public void theMainMenuMovesAndSelectsUnderTheTitle() throws Exception
	{
		Phone p = Phone.start(true);
		p.toMenu(0);
		assertEquals("An isometric adventure", p.text(20));
		// These are the colours MakeData gives the title picture t.png and two of g.dat's plain
		// 12x12 pictures.
		assertEquals(0xe0a020, p.pixel(104, 40));
		assertEquals(0x40e0ff, p.pixel(108, 5));
		assertEquals(0xffff40, p.pixel(17, 5));
		p.press(Phone.DOWN);
		assertEquals(1, item(p));
		p.press(Phone.UP);
		p.press(Phone.UP);
		// From item 1, UP goes to 0 and then wraps to the last item, 3.
		assertEquals(3, item(p));
		p.press(Phone.FIRE);
		// Item 3 opens the exit question, menu 4, with item 1 chosen. FIRE on that item returns to
		// the main menu with item 3 kept.
		assertEquals(4, menu(p));
		assertEquals(1, item(p));
		p.press(Phone.FIRE);
		assertEquals(0, menu(p));
		assertEquals(3, item(p));
	}

	@Test
	public void aNewGameShowsTheHelpFirstThenContinues() throws Exception
	{
		Phone p = Phone.start(true);
		p.toMenu(0);
		assertEquals("New game", p.text(items(p, 0)[0]));
		p.press(Phone.FIRE);
		p.await(11);
		p.press(Phone.LEFT_SOFT);
		p.await(4);
		// Level 0 is the hub. After a game has started, the first main-menu item reads Continue
		// game.
		assertEquals(0, p.get("CrocGame", "levelNumber"));
		p.press(Phone.LEFT_SOFT);
		p.await(3);
		assertEquals(0, menu(p));
		assertEquals("Continue game", p.text(items(p, 0)[0]));
		p.press(Phone.FIRE);
		p.await(4);
	}

	@Test
	public void pauseInALevelResumesSwitchesSoundAndLeavesToTheHub() throws Exception
	{
		Phone p = Phone.hub();
		p.enterLevel1();
		p.press(Phone.LEFT_SOFT);
		p.await(3);
		// In a level the pause key opens menu 1, not the main menu. Its item 1 switches the sound,
		// and that item's label follows the setting.
		assertEquals(1, menu(p));
		p.press(Phone.FIRE);
		p.await(4);
		p.press(Phone.LEFT_SOFT);
		p.press(Phone.DOWN);
		p.press(Phone.FIRE);
		assertFalse((Boolean) p.get("CrocGame", "soundEnabled"));
		assertEquals("Sound off", p.text(items(p, 1)[1]));
		p.press(Phone.DOWN);
		p.press(Phone.FIRE);
		p.await(4);
		// The next item leaves the level and resumes play in the hub, level 0, whose menu is again
		// menu 0.
		assertEquals(0, p.get("CrocGame", "levelNumber"));
		p.press(Phone.LEFT_SOFT);
		p.await(3);
		assertEquals(0, menu(p));
	}

	@Test
	public void optionsSwitchSoundAndResetProgressAfterAQuestion() throws Exception
	{
		Phone p = Phone.hub();
		soundOff(p);
		assertEquals(2, menu(p));
		p.press(Phone.FIRE);
		assertTrue((Boolean) p.get("CrocGame", "soundEnabled"));
		p.press(Phone.DOWN);
		p.press(Phone.FIRE);
		assertEquals(3, menu(p));
		// FIRE on the question's first choice returns to Options without a reset. The second time,
		// UP picks the other choice, which sets the progress back to 0 and returns to the main
		// menu.
		p.press(Phone.FIRE);
		assertEquals(2, menu(p));
		p.setVar(13, 4);
		p.press(Phone.FIRE);
		p.press(Phone.UP);
		p.press(Phone.FIRE);
		assertEquals(0, menu(p));
		assertEquals(0, p.var(13));
		assertEquals("New game", p.text(items(p, 0)[0]));
	}

	@Test
	public void aboutShowsTheVersionPageByPage() throws Exception
	{
		Phone p = Phone.start(true);
		p.toMenu(0);
		p.press(Phone.DOWN);
		p.press(Phone.DOWN);
		p.press(Phone.FIRE);
		p.await(5);
		byte[] about = (byte[]) p.get("CrocGame", "versionText");
		assertTrue(p.decode(about, 0, about.length).contains("Version 1.0.0"));
		// Each left soft press turns a page, and the loop stops once the state leaves 5.
		for (int i = 0; i < 5 && p.state() == 5; i++)
			p.press(Phone.LEFT_SOFT);
		p.await(3);
		p.press(Phone.FIRE);
		p.await(5);
		// The right soft key leaves the about pages at once.
		p.press(Phone.RIGHT_SOFT);
		p.await(3);
	}

	@Test
	public void exitAsksThenSavesAndEndsTheMidlet() throws Exception
	{
		Phone p = Phone.start(true);
		p.toMenu(0);
		p.setVar(13, 2);
		// UP from item 0 wraps to the exit item, and UP in the question picks the confirming
		// choice.
		p.press(Phone.UP);
		p.press(Phone.FIRE);
		assertEquals(4, menu(p));
		p.press(Phone.UP);
		p.press(Phone.FIRE);
		// The sleep gives the emulator time to end the MIDlet before it is checked.
		Thread.sleep(300);
		assertTrue((Boolean) p.get("CrocGame", "stopped"));
		assertNotEquals("CrocA", MIDletBridge.getCurrentMIDlet().getClass().getName());
		byte[] record = MIDletBridge.getRecordStoreManager().openRecordStore("croc2_data", false).getRecord(1);
		// Byte 4 of the saved record carries the progress value of 2 set above.
		assertEquals(2, record[4]);
	}

	@Test
	public void progressAndTheSoundSettingComeBackAtTheNextStart() throws Exception
	{
		Phone p = Phone.hub();
		soundOff(p);
		p.setVar(13, 3);
		// The second start, with false, is expected to bring back both the progress and the sound
		// setting from the earlier run.
		p = Phone.start(false);
		p.toMenu(0);
		assertEquals(3, p.var(13));
		assertFalse((Boolean) p.get("CrocGame", "soundEnabled"));
		assertEquals("Continue game", p.text(items(p, 0)[0]));
	}

	@Test
	public void soundPlaysTunesAndEffectsOnlyWhenSwitchedOn() throws Exception
	{
		Phone p = Phone.start(true);
		p.toMenu(0);
		// Track 6 is the menu tune and track 7 the jump, as in MakeData's sound ids.
		assertEquals(6, p.get("SoundManager", "requestedTrack"));
		p.press(Phone.FIRE);
		p.press(Phone.LEFT_SOFT);
		p.await(4);
		p.press(JUMP);
		assertEquals(7, p.get("SoundManager", "requestedTrack"));
		soundOff(p);
		// Setting the request to -1 shows whether anything asks for a track while the sound is
		// off. The two UP and FIRE pairs go back through the menus into play.
		p.field("SoundManager", "requestedTrack").set(null, -1);
		p.press(Phone.UP);
		p.press(Phone.FIRE);
		p.press(Phone.UP);
		p.press(Phone.FIRE);
		p.await(4);
		p.press(JUMP);
		assertEquals(-1, p.get("SoundManager", "requestedTrack"));
	}

	@Test
	public void hidingTheGamePausesItLikeThePauseKey() throws Exception
	{
		Phone p = Phone.hub();
		// Hiding the canvas acts like the pause key: it opens the main menu in the hub and the
		// pause menu in a level.
		p.canvas.getClass().getMethod("hideNotify").invoke(p.canvas);
		p.await(3);
		assertEquals(0, menu(p));
		p.press(Phone.FIRE);
		p.await(4);
		p.enterLevel1();
		p.canvas.getClass().getMethod("hideNotify").invoke(p.canvas);
		p.await(3);
		assertEquals(1, menu(p));
		// A currentTrack of -1 means no track is left playing while the game is hidden.
		assertEquals(-1, p.get("SoundManager", "currentTrack"));
	}
}
