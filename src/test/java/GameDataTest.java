/*
 * Reads the built data files with the game's own loaders, in the order MakeData writes them, and
 * checks that each one is used up to its last byte. It also runs small hand-built scripts through
 * LevelScene.runScript to check how a failed condition skips forward. The reflection helper
 * reaches CrocGame's loaders, and check reruns one script with different inputs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The data files as the game's own loaders read them, and the script engine's conditions. */
public class GameDataTest
{
	@BeforeClass
	public static void phone() throws Exception
	{
		Phone.start(true);
	}

	static DataInputStream open(String name) throws Exception
	{
		// The files are read from target/classes, where the build has MakeData write them, so
		// MakeData must have run first.
		return new DataInputStream(new FileInputStream("target/classes/" + name));
	}

	static Object call(String method, DataInputStream in) throws Exception
	{
		// setAccessible lets the test call the loader whatever its access.
		Method m = CrocGame.class.getDeclaredMethod(method, DataInputStream.class);
		m.setAccessible(true);
		return m.invoke(null, in);
	}

	@Test
	public void gameDataIsReadWholeToItsLastByte() throws Exception
	{
		DataInputStream in = open("g.dat");
		// These calls follow writeGame's order: both tune tables, the four plain pictures and the
		// sheet, the twelve sprites, the type stats, then the animation, operand, script and stage
		// tables. Reading -1 afterwards shows that no byte was left unread.
		call("loadSounds", in);
		for (int i = 0; i < 5; i++)
			assertNotNull(call("readImage", in));
		assertEquals(12, LevelScene.readSpriteTable(in, 0));
		LevelScene.loadTypeStats(in);
		LevelScene.loadTables(in);
		assertEquals(-1, in.read());
		assertEquals(8, SoundManager.players.length);
		assertEquals(26, CrocGame.levelCounts.length);
		assertEquals(0, Actor.typeStats.length % 5);
		assertEquals(1, LevelScene.scripts.length);
		for (int i = 0; i < 12; i++)
			assertNotNull(LevelScene.spriteImages[i]);
	}

	@Test
	public void eachWorldsTilesAreReadToTheirLastByte() throws Exception
	{
		for (int world = 1; world <= 2; world++)
		{
			CrocGame.worldId = world;
			DataInputStream in = open("g" + world + ".dat");
			// The first sprite index, 35 for world 1 and 37 for world 2, matches the first sprite
			// of the two pillar types; b.dat's boss sprites start at 39.
			assertEquals(1, LevelScene.readSpriteTable(in, 33 + 2 * world));
			LevelScene.loadFrame(in);
			assertEquals(-1, in.read());
			for (int i = 2; i <= 8; i++)
				assertNotNull("world " + world + " picture " + i, LevelScene.frameImages[world - 1][i]);
		}
		DataInputStream in = open("b.dat");
		assertEquals(3, LevelScene.readSpriteTable(in, 39));
		assertEquals(-1, in.read());
	}

	static ByteChunkList script(int[]... ops)
	{
		ByteChunkList s = new ByteChunkList(0);
		s.append(new byte[] { 0 });
		for (int[] op : ops)
		{
			byte[] b = new byte[op.length];
			for (int i = 0; i < op.length; i++)
				b[i] = (byte) op[i];
			s.append(b);
		}
		return s;
	}

	/** Runs the script with scratch[5] = a and checks what it wrote to scratch[6] and scratch[7]. */
	static void check(ByteChunkList s, int a, int six, int seven)
	{
		ByteChunkList.scratch[5] = (byte) a;
		ByteChunkList.scratch[6] = ByteChunkList.scratch[7] = 0;
		// Rewinding readPos lets one script run once per check. Clearing scratch[6] and scratch[7]
		// means that only this run's writes are seen.
		s.readPos = 0;
		LevelScene.runScript(-1, s);
		assertEquals(six, ByteChunkList.scratch[6]);
		assertEquals(seven, ByteChunkList.scratch[7]);
	}

	@Test
	public void aFailedConditionSkipsToItsElseOrItsEnd()
	{
		// if scratch[5] == 1 then scratch[6] = 1 else scratch[6] = 2 end; scratch[7] = 1
		ByteChunkList s = script(new int[] { 22, 5, 1 }, new int[] { 9 }, new int[] { 14, 6, 1 }, new int[] { 24 },
			new int[] { 14, 6, 2 }, new int[] { 10 }, new int[] { 14, 7, 1 });
		check(s, 1, 1, 1);
		check(s, 0, 2, 1);
		// if scratch[5] < 3 then (if scratch[5] == 1 then scratch[6] = 1 end) scratch[7] = 1 end
		s = script(new int[] { 26, 5, 3 }, new int[] { 9 }, new int[] { 22, 5, 1 }, new int[] { 9 },
			new int[] { 14, 6, 1 }, new int[] { 10 }, new int[] { 14, 7, 1 }, new int[] { 10 });
		// With 4 the outer test fails, and the skip must pass over the inner THEN and END pair to
		// reach the outer END, which leaves both values 0. With 2 only the inner test fails, so
		// scratch[7] still becomes 1.
		check(s, 4, 0, 0);
		check(s, 2, 0, 1);
	}
}
