/**
 * Script record holding byte chunks in append order plus read state; append copies the references
 * into an array one longer on each call.
 */
public final class ByteChunkList
{
	public int depth;
	public int readPos;
	public int progress;
	public int skipMode;
	public int scriptId;
	public static final byte[] scratch = new byte[256];
	public byte[][] entries = new byte[0][];


	public ByteChunkList(int id)
	{
		scriptId = id;
		readPos = 0;
	}

	public final void append(byte[] bytes)
	{
		int count = entries.length;
		byte[][] oldEntries = entries;
		entries = new byte[count + 1][];
		for (int i = 0; i < count; i++) 
		{
			entries[i] = oldEntries[i];
		}
		entries[count] = bytes;
	}
}
