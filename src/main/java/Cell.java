public final class Cell
{
	public int height;
	public byte tileType;
	public IntList occupants = new IntList(0);
	public int cellIndex;

	public final void reset(int index, int h, byte tile)
	{
		cellIndex = h;
		height = index;
		tileType = tile;
		occupants.size = 0;
	}

	public final void removeOccupant(int n)
	{
		occupants.remove(n);
		if (occupants.size == 0) 
		{
			LevelScene.releaseCell(height);
		}
		return;
	}
}
