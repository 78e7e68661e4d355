/*
 * Checks the cell bookkeeping on a 4x2 grid where only index 5 holds tile type 3: placing a unit
 * claims a cell slot and marks the grid -2 while occupied, and removing the last occupant frees
 * the slot and restores the tile.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** The cell bookkeeping that movement rests on: LevelScene.placeUnit, findCell and Cell.removeOccupant. */
public class CellTest
{
	@Before
	public void map()
	{
		Actor.typeStats = new byte[] { 36, 12, 4, 0, 0 };
		Actor.frameTable = new byte[][] { { 0, 0, 0, 0 } };
		LevelScene.mapWidth = 4;
		LevelScene.cellGrid = new byte[] { 1, 1, 1, 1, 1, 3, 1, 1 };
		// cellCount is reset so no slot from an earlier test carries over and the slot numbers
		// start fresh.
		LevelScene.cellCount = 0;
		LevelScene.units = new Actor[] { new Actor(1, 1, 24, 0, 0), new Actor(1, 1, 0, 1, 0) };
	}

	@Test
	public void aPlacedUnitIsFoundOnItsCell()
	{
		int slot = LevelScene.placeUnit(0, 5);
		assertEquals(slot, LevelScene.findCell(5));
		assertEquals(-2, LevelScene.cellGrid[5]);
		assertEquals(3, LevelScene.cells[slot].tileType);
		// A cell with nobody on it has no slot, so findCell gives -1.
		assertEquals(-1, LevelScene.findCell(6));
	}

	@Test
	public void theLastUnitLeavingFreesTheCellAndGivesItsTileBack()
	{
		int slot = LevelScene.placeUnit(0, 5);
		LevelScene.placeUnit(1, 5);
		int other = LevelScene.placeUnit(0, 6);
		LevelScene.cells[slot].removeOccupant(0);
		assertEquals(slot, LevelScene.findCell(5));
		assertEquals(-2, LevelScene.cellGrid[5]);
		LevelScene.cells[slot].removeOccupant(1);
		assertEquals(3, LevelScene.cellGrid[5]);
		assertEquals(-1, LevelScene.findCell(5));
		assertEquals(other, LevelScene.findCell(6));
		// The slot freed above is given out again to the next unit placed, here on cell 2.
		assertEquals(slot, LevelScene.placeUnit(1, 2));
	}

	@Test
	public void twoUnitsShareACellLowestFirst()
	{
		int slot = LevelScene.placeUnit(0, 5);
		assertEquals(slot, LevelScene.placeUnit(1, 5));
		// Placing a unit that is already on the cell is refused with -1.
		assertEquals(-1, LevelScene.placeUnit(1, 5));
		IntList occupants = LevelScene.cells[slot].occupants;
		assertEquals(2, occupants.size);
		// Unit 1, placed second, is expected to come first in the list.
		assertEquals(1, occupants.items[0]);
		assertEquals(0, occupants.items[1]);
	}
}
