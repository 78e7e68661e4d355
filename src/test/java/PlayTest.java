/*
 * Plays the game by keys through Phone, each test from a new game in the hub, and checks the
 * player's cell, elevation and facing, game variables and states, and sampled pixels. Play is
 * state 4, a door's panel is 12 and pages are 8; a finished level reaches 9 and the hazard reaches
 * 10.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 5 to 8: play in the hub and in level 1, the level rules, level select, story pages. */
public class PlayTest
{
	/**
	 * MIDP gives number keys their character codes, so this is the code of the 5 key, 53.
	 */
	static final int JUMP = '5';

	@Test
	public void thePlayerTurnsThenStepsAndTheCameraFollows() throws Exception
	{
		Phone p = Phone.hub();
		assertArrayEquals(new int[] { 4, 4, 24, 0 }, p.player());
		assertEquals(0, p.get("LevelScene", "followUnit"));
		p.call("keyPressed", Phone.RIGHT);
		// The first press only turns the player, so this polls up to 50 times, 10 ms apart, until
		// facing reads 1, the way RIGHT turns it.
		for (int i = 0; i < 50 && p.player()[3] != 1; i++)
			Thread.sleep(10);
		p.call("keyReleased", Phone.RIGHT);
		p.settle();
		assertArrayEquals(new int[] { 4, 4, 24, 1 }, p.player());
		assertTrue(p.walk(Phone.RIGHT));
		assertArrayEquals(new int[] { 5, 4, 24, 1 }, p.player());
		// the HUD: lives icon, crystal icon and the counts beside them
		assertEquals(0xe03030, p.pixel(30, 5));
		assertEquals(0x40e0ff, p.pixel(82, 5));
	}

	@Test
	public void thePlayerClimbsNoHigherThanItsStepUpFallsAndJumps() throws Exception
	{
		Phone p = Phone.hub();
		// From 4,4, up then right lands on 5,3 at elevation 36; each right after that climbs
		// twelve more to 48, then drops to 24 on 7,3.
		p.route(Phone.UP, Phone.RIGHT);
		assertArrayEquals(new int[] { 5, 3, 36, 1 }, p.player());
		p.route(Phone.RIGHT);
		assertArrayEquals(new int[] { 6, 3, 48, 1 }, p.player());
		p.route(Phone.RIGHT);
		assertArrayEquals(new int[] { 7, 3, 24, 1 }, p.player());
		p = Phone.hub();
		p.route(Phone.DOWN, Phone.LEFT, Phone.LEFT);
		// At 2,5 the cell below can't be walked onto, but the failed walk still turns the player
		// to facing 0, so the jump carries it one row down onto 2,6 at 48.
		assertFalse(p.walk(Phone.DOWN));
		p.press(JUMP);
		p.settle();
		assertArrayEquals(new int[] { 2, 6, 48, 0 }, p.player());
	}

	@Test
	public void wallsAndUnitsStopThePlayer() throws Exception
	{
		Phone p = Phone.hub();
		p.route(Phone.DOWN);
		assertFalse(p.walk(Phone.DOWN));
		p.press(JUMP);
		p.settle();
		assertArrayEquals(new int[] { 4, 5, 24, 0 }, p.player());
		p.route(Phone.RIGHT);
		assertFalse(p.walk(Phone.RIGHT));
		assertArrayEquals(new int[] { 5, 5, 24, 1 }, p.player());
	}

	@Test
	public void crystalsAndTheKeyArePickedUpAndTheExitCompletesTheLevel() throws Exception
	{
		Phone p = Phone.hub();
		p.enterLevel1();
		assertEquals(1, p.get("CrocGame", "levelNumber"));
		p.route(Phone.RIGHT, Phone.RIGHT);
		// Two steps right pick up a crystal, counted in var 0; two steps down pick up the key,
		// which sets var 2 and turns the HUD pixel at 160,5 orange.
		assertEquals(1, p.var(0));
		p.route(Phone.DOWN, Phone.DOWN);
		assertEquals(1, p.var(2));
		assertEquals(0xff9900, p.pixel(160, 5));
		p.route(Phone.LEFT, Phone.LEFT);
		assertEquals(2, p.var(0));
		p.route(Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
		p.walk(Phone.RIGHT);
		p.await(8);
		assertEquals(8, p.get("CrocGame", "stageIndex"));
		// Var 13 set to 1 marks level 1 done; the door test sets it by hand to get the star.
		assertEquals(1, p.var(13));
		for (int i = 0; i < 6 && p.state() == 8; i++)
			p.press(Phone.LEFT_SOFT);
		p.await(9);
		// The level's best crystal count, 2, is kept both in bestScores at index 1 and in var 202.
		assertEquals(2, ((byte[]) p.get("CrocGame", "bestScores"))[1]);
		assertEquals(2, p.var(202));
		p.press(Phone.LEFT_SOFT);
		p.await(4);
		assertEquals(0, p.get("CrocGame", "levelNumber"));
		assertArrayEquals(new int[] { 4, 4, 24, 0 }, p.player());
	}

	@Test
	public void theHazardEndsInGameOverAndBackToTheMenu() throws Exception
	{
		Phone p = Phone.hub();
		p.enterLevel1();
		p.route(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
		p.walk(Phone.DOWN);
		p.await(10);
		p.press(Phone.LEFT_SOFT);
		p.await(3);
		assertEquals(0, p.get("CrocGame", "menuId"));
		assertEquals(0, p.get("CrocGame", "levelNumber"));
	}

	@Test
	public void aDoorShowsItsLevelWithBestCrystalsAndAStarWhenDone() throws Exception
	{
		Phone p = Phone.hub();
		p.route(Phone.LEFT, Phone.LEFT, Phone.UP, Phone.UP);
		p.press(Phone.FIRE);
		p.await(12);
		assertEquals(1, p.get("CrocGame", "levelNumber"));
		// The panel for level 1 shows no star until var 13 is set; the right soft key backs out to
		// play.
		assertFalse(starShown(p));
		p.press(Phone.RIGHT_SOFT);
		p.await(4);
		assertEquals(0, p.get("CrocGame", "levelNumber"));
		p.setVar(13, 1);
		// The player still faces the door, so fire opens the panel again, this time with the star.
		p.press(Phone.FIRE);
		p.await(12);
		assertTrue(starShown(p));
		p.press(Phone.LEFT_SOFT);
		p.await(4);
		assertEquals(1, p.get("CrocGame", "levelNumber"));
	}

	@Test
	public void aUnitDrawnAsATilePartShowsThatPartsPictureAndNoUnitIsFoundOffTheMap() throws Exception
	{
		Phone p = Phone.hub();
		Object[] units = (Object[]) p.get("LevelScene", "units");
		// the pillar drawn as tile part 4, whose picture (21) is water
		units[5].getClass().getField("frame").setInt(units[5], 128 + 4);
		assertEquals(0x2060c0, p.pixel(144, 168));
		// the player on the first row, facing off the map
		units[0].getClass().getField("ypos").setInt(units[0], 0);
		units[0].getClass().getField("facing").setInt(units[0], 2);
		// Direction 2 from row 0 points off the map, so no unit index is found.
		assertEquals(-1, units[0].getClass().getMethod("findUnitInDirection", int.class, int.class).invoke(units[0], 2, 1));
	}

	static boolean starShown(Phone p) throws Exception
	{
		// Samples up to ten paints 70 ms apart, so the star has about 0.7 s to appear before false
		// is returned.
		for (int i = 0; i < 10; i++)
		{
			if (p.pixel(150, 5) == 0xffff40)
				return true;
			Thread.sleep(70);
		}
		return false;
	}

	@Test
	public void aSignShowsItsPagesWithThePortraitsInTurn() throws Exception
	{
		Phone p = Phone.hub();
		p.route(Phone.UP, Phone.UP, Phone.RIGHT, Phone.RIGHT);
		assertFalse(p.walk(Phone.UP));
		p.press(Phone.FIRE);
		p.await(8);
		assertEquals(0, p.get("CrocGame", "menuItem"));
		assertEquals(0x3060ff, p.pixel(10, 10));
		for (int i = 0; i < 4 && p.get("CrocGame", "menuItem").equals(0); i++)
			p.press(Phone.LEFT_SOFT);
		assertEquals(1, p.get("CrocGame", "menuItem"));
		assertEquals(0xa040c0, p.pixel(180, 170));
		for (int i = 0; i < 4 && p.state() == 8; i++)
			p.press(Phone.LEFT_SOFT);
		p.await(4);
		p.press(Phone.FIRE);
		p.await(8);
		p.press(Phone.RIGHT_SOFT);
		p.await(4);
	}
}
