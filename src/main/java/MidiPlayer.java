/*
 * Buffers play and stop requests in an eight-row queue under the object lock and carries them out
 * in order in processQueue. processQueue is called either by update when no worker thread is set
 * or by run's timed loop. Sound bytes and their type codes live in static slots filled by
 * setSound. One static Player is shared, so at most one sound plays at a time. Each play request
 * tears down the current player and builds a new one, unless a WAV or the same sound is still
 * running.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer implements Runnable
{

	private static Player player;							

	private static byte[][] soundData;
	private static byte[] mediaTypes;	
		
	/**
	 * Sleep between queue passes; for example, an update rate of 20 gives 50 ms, and integer
	 * division truncates.
	 */
	private static final int tickMillis = (1000 / Config.updateRate);

	private Thread thread;						
	private int queueSize;
	
	public int currentSound = -1;
	/**
	 * Each row holds the command (1 play, 2 stop), the sound index and the loop count.
	 */
	private int[][] queue;


	public MidiPlayer(int numSounds, boolean disableMIDI)
	{
		soundData = new byte[26][];
		mediaTypes = new byte[26];
		queue = new int[8][4];
	}
	
	
	public static byte mediaTypeOf(int snd)
	{
		// sounds from index 12 on are WAV
		return (byte) (snd >= 12 ? 1 : 0);
	}
	
	public static void setSound(int index, byte[] data, byte type)
	{		
		// Rejecting other type codes keeps processQueue's media-type switch down to its two cases.
		if (data == null || (type != 0 && type != 1))
		{
			throw new IllegalArgumentException();
		}

		soundData[index] = data;
		mediaTypes[index] = type;	
	}
	


	public static boolean isPlaying() 
	{
		return player != null && player.getState() == Player.STARTED;
	}

	
	/**
	 * Errors from stop and close are swallowed, so the player and currentSound are reset in every
	 * case.
	 */
	private void stopPlayer()
	{
		
		if (player == null)
		{
			currentSound = -1;
			
			return;
		}
		
		if (player.getState() == Player.STARTED)
		{
			try {
				player.stop();
			} catch (Exception ex) {
			}
		}

		try {
			player.close();
		} catch (Exception ex){
		}
		
		player = null;
		
		currentSound = -1;
	}
	
	
	private synchronized void processQueue()
	{
		for (int i = 0; i < queueSize; i++)
		{	
			switch (queue[i][0])
			{							
				case 1: // play
					int snd = queue[i][1];
					int loops = queue[i][2];
					
					if (player != null)
					{						
						// keep a started WAV or an already playing sound running
						if ((currentSound >= 12 || currentSound == snd) && player.getState() == Player.STARTED)
						{						
							// The request is dropped; for example, play(3) while sound 14 is
							// started leaves 14 running.
							break;
						}
						
						stopPlayer();
					}
					
					if (currentSound == snd)
					{							
						
						if (player != null)
						{	
							try
							{
								player.start();
							}
							catch (Exception ex)
							{
							}
						}
						
						break;
					}
					
					ByteArrayInputStream input = null;
								
					if (soundData[snd] != null)
					{						
						try
						{																							
							input = new ByteArrayInputStream(soundData[snd]);
							
							if (soundData[snd] != null)
							{									
								switch(mediaTypes[snd])
								{
									case 0:
										player = Manager.createPlayer(input, "audio/midi");
										break;
	
									case 1:
										player = Manager.createPlayer(input, "audio/x-wav");										
										break;
								}								
									
								if (player != null)
								{						
									try
									{
										player.realize();
									}
									catch (Exception ex2)
									{							
									}
									
									try
									{
										player.prefetch();
									}
									catch (Exception ex2)
									{
									}
									
									// A loop count of -1 repeats endlessly, and 1 plays once.
									player.setLoopCount(loops);
									
									player.start();
								}
								
								input.close();
								
								
							}
							
							currentSound = snd;
							
							
						}
						catch (Exception ex)
						{
							currentSound = -1;
							
							try
							{
								input.close();
							}
							catch (IOException ex2)
							{
								ex2.printStackTrace();
							}
							
							ex.printStackTrace();
						}
					}
					
					break;						
				
				case 2: // stop
				
					stopPlayer();
								
					break;
			}
		}				
						
		// Every queued entry is consumed in one pass, so the queue restarts at row zero.
		queueSize = 0;
	}
	

	public final void update()
	{
		if (thread == null)
		{						
			processQueue();						
		}
	}	
		
	
	public final synchronized void play(int snd, int priority, boolean loop)
	{
		// A ninth pending request is silently dropped until the next drain.
		if (queueSize < 8)
		{
			queue[queueSize][0] = 1;
			queue[queueSize][1] = snd;
			queue[queueSize][3] = 1;
			queue[queueSize][2] = loop ? -1 : 1;
			queueSize++;			
		}				
	}
	
	
	public final synchronized void queueStop()
	{
		if (queueSize < 8)
		{
			queue[queueSize][0] = 2;			
			queueSize++;			
		}				
	}

	public final void run()
	{
		try
		{
			// The loop ends once the thread field no longer refers to the running thread, and an
			// interrupt exits through the catch.
			while (Thread.currentThread() == thread)
			{
				processQueue();
				Thread.sleep(tickMillis);
			}		
		}
		catch (Exception ex)
		{
		}
	}
}
