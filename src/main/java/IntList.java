/**
 * Growable int list whose first size entries are live; insertAt shifts entries to make room,
 * reallocating to exactly size when full, and remove deletes every occurrence.
 */
public final class IntList
{
	public int size = 0;
	public int[] items;

	public IntList(int n)
	{
		items = new int[n];
	}


	public final void insertAt(int val, int i)
	{
		int[] oldItems = items;
		size++;
		if (items.length <= size) 
		{
			items = new int[size];
			System.arraycopy(oldItems, 0, items, 0, i);
		}
		System.arraycopy(oldItems, i, items, i + 1, size - i - 1);
		items[i] = val;
	}

	public final void remove(int x) 
	{
		int i = size;
		while (--i >= 0) 
		{
			if (items[i] == x) 
			{
				size--;
				System.arraycopy(items, i + 1, items, i, size - i);
			}
		}
	}
}
