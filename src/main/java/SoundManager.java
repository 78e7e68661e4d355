/*
 * Loads length-prefixed MIDI tracks into players, capped at 999, and keeps a one-slot ring of
 * prefetched track indices. play starts a queued track directly; otherwise a background thread
 * prefetches it into the ring, evicting the previous one, and starts it. Exceptions are swallowed,
 * so a failed track stays silent.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager
{
	public static Player[] players;
	private static VolumeControl[] volumeControls;	
	private static int trackCount;
	public static int queueHead;
	public static int requestedTrack;
	public static int[] queue;
	public static int requestedLoops;
	public static int currentTrack = -1;
	
	public static void loadTracks(DataInputStream stream)
	{
		try
		{
			int count = stream.readInt();
			trackCount = 1;
			queue = new int[trackCount];
			clearQueue();
			// Tracks beyond 999 are still read, to keep the stream aligned, but are not played.
			if (count > 999) 
			{
				players = new Player[999];
				volumeControls = new VolumeControl[999];
			} 
			else 
			{
				players = new Player[count];
				volumeControls = new VolumeControl[count];
			}
			for (int i = 0; i < count; i++) 
			{
				byte[] data = new byte[stream.readInt()];
				System.out.println("tune " + i + " size " + data.length);
				stream.readFully(data);
				ByteArrayInputStream in = new ByteArrayInputStream(data);
				if (i < 999) {
					try
					{
						players[i] = Manager.createPlayer(in, "audio/midi");
						players[i].realize();
						volumeControls[i] = (VolumeControl) players[i].getControl("VolumeControl");
						volumeControls[i].setLevel(50);
					}
					catch(Exception e)
					{
					}
				}
				in.close();
			}
			// With at most one track, everything is prefetched up front.
			if (trackCount >= count) 
			{
				for (int i = 0; i < count; i++) 
				{
					enqueue(i, queueHead);
				}
			}
		}
		catch(Exception e)
		{
		}
	}




	public static void play(int track, int loops)
	{
		if (track >= 0 && track < 999)
		{
			stopCurrent();
			// Loop count 0 becomes -1, which in MMAPI repeats without end.
			if (loops == 0) { loops = -1; }
			try
			{
				requestedTrack = track;
				requestedLoops = loops;
				boolean found = false;
				int i = trackCount;
				while (--i >= 0) 
				{
					if (requestedTrack == queue[i]) 
					{
						found = true;
						break;
					}
				}
	
				if (found) 
				{
					if (players[requestedTrack].getState() != Player.STARTED) 
					{
						players[requestedTrack].setLoopCount(requestedLoops);
					}
					players[requestedTrack].start();
					currentTrack = requestedTrack;
					return;
				}		

				// Values are copied into finals for the thread, because the shared fields may
				// change before it runs.
				final int newTrack = requestedTrack, newLoops = requestedLoops, newHead = queueHead;
				Thread t = new Thread() 
				{
					public void run() 
					{
						try 
						{
							enqueue(newTrack, newHead);
							if (players[newTrack].getState() != Player.STARTED) 
							{
		 						players[newTrack].setLoopCount(newLoops);
							}
							players[newTrack].start();
							currentTrack = newTrack;
						} 
						catch (Exception e) 
						{
						}
					}
				};
				t.start();				
			}
			catch(Exception e)
			{
			}
			return;
		}
	}

	public static void enqueue(int track, int sndQueueIndex) 
	{
		try 
		{
			// The slot's previous track is stopped if playing and deallocated; the new track is
			// then written at queueHead, which wraps at trackCount.
			int oldTrack = queue[sndQueueIndex];
			if (oldTrack >= 0) 
			{
				if (oldTrack == currentTrack) 
				{
					stopCurrent();
				}
				players[oldTrack].deallocate();
			}
			players[track].prefetch();
			queue[queueHead++] = track;
			if (queueHead >= trackCount) 
			{
				queueHead = 0;
			}
		} 
		catch (Exception e) 
		{
		}
	}

	public static void stopCurrent()
	{
		if (currentTrack >= 0 && currentTrack < players.length) 
		{
			try 
			{
				players[currentTrack].stop();
				// Once the player has stopped, its loop count is reset to 1.
				if (!(players[currentTrack].getState() == Player.STARTED)) 
				{
					players[currentTrack].setLoopCount(1);
				}
				currentTrack = -1;          
			} 
			catch (Exception e) 
			{
			}
		}
	}

	public static void clearQueue() 
	{
		int i = trackCount;
		while (--i >= 0) 
		{
			queue[i] = -1;
		}
		queueHead = 0;
	}
}
