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
		int[] navarr = items;
		size++;
		if (items.length <= size) 
		{
			items = new int[size];
			System.arraycopy(navarr, 0, items, 0, i);
		}
		System.arraycopy(navarr, i, items, i + 1, size - i - 1);
		items[i] = val;
		return;
	}

	public final void remove(int x) 
	{
		int i = size;
		while (--i >= 0) 
		{
			int tst = items[i];
			if (tst == x) 
			{
				int[] navarr = items;
				size--;
				System.arraycopy(navarr, i + 1, items, i, size - i);
			}
		}
		return;
	}
}
