/**
 * Map cell slot holding a tile code and occupant ids; reset reuses it, and removing the last
 * occupant releases its slot through LevelScene.releaseCell.
 */
public final class Cell
{
	public int slot;
	public byte tileType;
	public IntList occupants = new IntList(0);
	public int cellIndex;

	public final void reset(int slot, int index, byte tile)
	{
		cellIndex = index;
		this.slot = slot;
		tileType = tile;
		occupants.size = 0;
	}

	public final void removeOccupant(int n)
	{
		occupants.remove(n);
		if (occupants.size == 0) 
		{
			LevelScene.releaseCell(slot);
		}
	}
}
