/*
 * Walks through the hub's portal to the second world and back, and plays the boss level to its
 * end, checking the world number, the picture set in use and the unit types loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 9 and 10: the portal to the other world and back, and the boss level. */
public class WorldTest
{
	static void awaitWorld(Phone p, int world) throws Exception
	{
		// Polls up to 200 times, 50 ms apart, until both the world number and play state 4 are
		// reached.
		for (int i = 0; i < 200 && !(p.get("CrocGame", "worldId").equals(world) && p.state() == 4); i++)
			Thread.sleep(50);
		assertEquals(world, p.get("CrocGame", "worldId"));
		p.await(4);
	}

	@Test
	public void aPortalLoadsTheOtherWorldAndBack() throws Exception
	{
		Phone p = Phone.hub();
		p.route(Phone.LEFT, Phone.LEFT);
		p.press(Phone.FIRE);
		awaitWorld(p, 2);
		assertEquals("Ice Gate", p.levelText(0));
		Object[][] pictures = (Object[][]) p.get("LevelScene", "frameImages");
		// The scene draws from the second picture set, the same array object as frameImages[1].
		assertSame(pictures[1], p.get("LevelScene", "currentImages"));
		assertEquals(2, p.var(19));
		assertEquals(9, p.unit(2, "type"));
		p.route(Phone.LEFT);
		p.press(Phone.FIRE);
		awaitWorld(p, 1);
		assertEquals("Green Meadow", p.levelText(0));
		assertSame(pictures[0], p.get("LevelScene", "currentImages"));
		assertEquals(8, p.unit(5, "type"));
	}

	/** Walks on once the boss is out of the way. */
	static void past(Phone p, int key) throws Exception
	{
		// The boss may stand on the next cell, so the step is retried up to 30 times, 100 ms
		// apart.
		for (int i = 0; i < 30 && !p.walk(key); i++)
			Thread.sleep(100);
	}

	@Test
	public void theBossLevelLoadsItsPicturesAndGoesStraightToLevelComplete() throws Exception
	{
		Phone p = Phone.hub();
		p.route(Phone.UP, Phone.UP);
		assertFalse(p.walk(Phone.UP));
		p.press(Phone.FIRE);
		p.await(12);
		assertEquals(9, p.get("CrocGame", "levelNumber"));
		// Level 9's name is level text entry 8.
		assertEquals("Dragon Den", p.levelText(8));
		p.press(Phone.LEFT_SOFT);
		p.await(4);
		assertNotNull(((Object[]) p.get("LevelScene", "spriteImages"))[41]);
		assertEquals(10, p.unit(1, "type"));
		p.route(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.DOWN);
		assertTrue("the boss walks its path", p.unit(1, "xpos") > 1 || p.unit(1, "offsetX") > 0);
		past(p, Phone.DOWN);
		past(p, Phone.DOWN);
		p.walk(Phone.DOWN);
		// The boss level goes from play to state 9 directly.
		p.await(9);
		p.press(Phone.LEFT_SOFT);
		p.await(4);
		assertEquals(0, p.get("CrocGame", "levelNumber"));
		assertEquals(5, p.unit(2, "type"));
	}
}
