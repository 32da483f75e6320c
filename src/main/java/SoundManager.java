import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

class SoundManager implements Runnable
{
    private static int TICK_MILLIS = (1000 / Config.animationFps);

	private static final int MAX_SOUNDS = Config.soundChannels;
	private static int[] mediaTypes;
	private static Player[] players;
	private static Player[] preloadedPlayers;
	private static byte[][] soundData;
	private static boolean initialized = false;
	private static boolean enabled;
	private static int[] currentSounds; // stores current sound index playing in every channel
	private static int[] startCounts;
	private static int[] states; // 0 - none, 1 - primed, 2 - playing, 3 - paused
	private static int[] volumes;
	private static int[] loopCounts;

	private static int currentEvent[]; // event variables for queue
	
	private static int[] queue; // in order of { event1, data1A, ... } { event2, data2A, ... }
	// 0 - none, 1 - prepare, 2 - stop, 3 - play, 4 - stopSFX, 5 - pause, 6 - resume
	
	// queueing system, one queue per channel
	// queue index stores 0-4 data 0 = event id, 1-4 event data
	// so queue needs MAX_SOUNDS * EVENT_SIZE * MAX_EVENTS elements
	private static final int EVENT_SIZE = 5;
	private static int[] queueHead;
	private static int[] queueSize;
	
	private static int volume;
	private static volatile boolean updating;

	private static Thread thread;
	private static SoundManager instance;
	
	private int offsetX;
	private int offsetY;
	SpriteSheet source;
	private int pageIndex;
	private int tickCount;
	private int frameTime;
	private int frameIndex;
	private int repeatsLeft;
	private boolean finished;
	
	SoundManager()
	{
		reset();		
	}
	
	SoundManager(SpriteSheet src, int dx, int dy)
	{
		reset();		
		offsetX = dx;
		offsetY = dy;
		source = src;
		
		setPage(-1, -1);
	}	

	private int frameDuration()
	{
		return pageIndex < 0 ? 0 : source.getFrameSpan(pageIndex, frameIndex) * TICK_MILLIS;
	}
	
	static int getCurrentSound(int channel)
	{
		if (!enabled)
			return -1;
	
		return currentSounds != null ? currentSounds[channel] : -1;
	}	
	
	/**
	 * Start of event slot index in channel c's block; each channel owns MAX_EVENTS * EVENT_SIZE
	 * ints. With 7 events of 5 ints, channel 2 slot 3 starts at 2*35 + 3*5 = 85.
	 */
	private static final int slotIndex(int c, int index)
	{
		// c = channel
		return c * MAX_EVENTS * EVENT_SIZE + index * EVENT_SIZE;		
	}
	
	/**
	 * Folds an index into 0..MAX_EVENTS-1 from either side, so head + size and next - p - 1 both
	 * wrap around the ring.
	 */
	private final static int wrapIndex(int index)
	{		
		while (index >= MAX_EVENTS)
			index -= MAX_EVENTS;
		
		while (index < 0)
			index += MAX_EVENTS;
		
		return index;
	}
	
	/**
	 * Appends an event at the tail of the channel's ring; while MAX_EVENTS are pending, a further
	 * event is dropped.
	 */
	private static synchronized void enqueue(int channel, int event, int d1, int d2, int d3, int d4)
	{
		if (enabled && queueSize[channel] < MAX_EVENTS)
		{
			// append item at the tail, increment size
			int tempHead = queueHead[channel];
			int tempSize = queueSize[channel];
			
			int next = wrapIndex(tempHead + tempSize);

			// clear out any prior events of same type (before we add new one)
			for (int p = 0; p < tempSize; p++)
			{
				// Walks backward from the tail over every pending slot; a matching event is zeroed
				// in place, not removed, so queueSize still counts it.
				int prior = wrapIndex(next - p - 1);				
				int index = slotIndex(channel, prior);
				if (queue[index] == event)
				{
					// prepare and play events are only cleared when the new one has an equal or lower value
					if (event == 3 || event == 1)
					{
						// d2 is the overlap value; an earlier prepare or play is dropped only when
						// its overlap is at least the new one.
						if (queue[index + 2] >= d2)
						{
							queue[index] = 0;
						}
					}
					else
						queue[index] = 0;
				}
			}
			
			int index = slotIndex(channel, next);
			queue[index] = event;
			queue[index + 1] = d1;
			queue[index + 2] = d2;
			queue[index + 3] = d3;
			queue[index + 4] = d4;
			queueSize[channel]++;					
		}
	}

	/**
	 * target[5] receives the size before the read, so a caller sees 0 when nothing was taken and
	 * target[0..4] keeps the old event.
	 */
	private static synchronized void dequeue(int channel, int[] target)
	{
		// read from head
		target[5] = queueSize[channel];
		if (queueSize[channel] > 0)
		{
			int index = slotIndex(channel, queueHead[channel]);
			System.arraycopy(queue, index, target, 0, EVENT_SIZE);
			queueHead[channel] = wrapIndex(queueHead[channel] + 1);
			queueSize[channel]--;
		}	
	}
	
	static void setSoundData(byte[] data, int mediaType, int index, boolean preload) throws IOException, MediaException
	{
		if (Config.soundEnabled == false)
			return;
		
		if (enabled)
		{
			soundData[index] = data;		
			mediaTypes[index] = mediaType;
			
			if (Config.preloadPlayers &&  preload)
			{
				preloadedPlayers[index] = Manager.createPlayer(new ByteArrayInputStream(soundData[index]), Game.getContentType(mediaTypes[index]));			
				soundData[index] = null; // free memory	
			}
		}
	}

	private static void prepareSound(int c, int index, int overlap) throws IOException, MediaException
	{
		if (Config.soundEnabled == false)
			return;
		
		// a playing sound is only replaced by one with an equal or lower overlap value
		if (states[c] != 2 || (startCounts[c] >= overlap))
		{
			// Same sound already primed or playing is kept as is, with no reload.
			if ((currentSounds[c] != index) || states[c] == 0)
			{								
				releasePlayer(c);

				if (Config.preloadPlayers == true)
				{
					// May be null when that sound was not preloaded; the fallback below then
					// builds a player from raw data.
					players[c] = preloadedPlayers[index];
				}
					
				if (players[c] == null)
				{				
					// Preloading set soundData to null, so without a player or data the channel
					// stays released with state 0.
					if (soundData[index] == null)
						return;
								
					players[c] = Manager.createPlayer(new ByteArrayInputStream(soundData[index]), Game.getContentType(mediaTypes[index]));
				}
							
				if (players[c] != null)
				{				
					players[c].realize();
					
					if (Config.skipPrefetch == false)
					{
						players[c].prefetch();
					}					
					
					states[c] = 1;
					
					currentSounds[c] = index;
				}
			}
		} 	
	}

	// queue up a play event for the channel
	static void queuePlay(int channel, int song, int loopCount, int vol, int overlap)
	{
		if (Config.soundEnabled == false)
			return;
		
		if (song >= 0)
		{
			// Event data order is sound, overlap, volume, loop count (0 loops forever).
			enqueueEvent(channel, 3, song, overlap, vol, loopCount);				
		}
	}
	
	static void setVolume(int i)
	{
		if (Config.soundEnabled == false)
			return;
		
		if (enabled)
		{
			volume = 100;		
		}
	}		

	private static final int MAX_EVENTS = 7;
	
	private static void enqueueEvent(int c, int event, int d1, int d2, int d3, int d4)
	{
		enqueue(c, event, d1, d2, d3, d4);
	}
	
	// stops every channel and flushes the queue
	static void updateAll()
	{
		if (Config.stopSoundsEnabled == false)
			return;

		try
		{
			// Queues a stopSFX on every channel; the queued events only take effect once
			// processQueue runs.
			for (int s=0; s < MAX_SOUNDS; s++) 
				stopSfx(s);				
	
			if (Config.soundThreaded == false)
			{
				ensureRunning();
			}
			else
			{
				// While the game is paused the worker may be idle, so the queue is drained here
				// directly.
				if (Game.paused)
					processQueue();
			}
			
			if (Config.soundThreaded)
			{
				if (Game.paused)
					processQueue();				
			}
		}
		catch (Exception e)
		{
	
		}				
	}	
	
	static void ensureRunning()
	{
		if (Config.soundThreaded)
		{			
			// Thread.start throws if called twice. The exception is only avoided because a thread
			// that finished is no longer alive while never being restarted.
			if (thread != null)
				if (!thread.isAlive())
					thread.start();
		}
		else
		{
			processQueue();
		}		
	}
	
	static final void stopAll(int i)
	{
		if (Config.soundEnabled)
			for (int c = 0; c < MAX_SOUNDS; c++)
				enqueueEvent(c, 2, -1, -1, -1, -1);
	}	

	static final void stopSfx(int c)
	{
		if (Config.soundEnabled)
			enqueueEvent(c, 4, -1, -1, -1, -1);
	}	
	
	protected static boolean isPlaying(int channel)
	{
		if (Config.soundEnabled == false)
			return false;

		if (enabled)
		{
			if (channel >= MAX_SOUNDS || players[channel] == null)
				return false;
			
			return players[channel].getState() == Player.STARTED;
		}
		
		return false;
	}
	
	private static void releasePlayer(int i) throws MediaException
	{	
		if (Config.soundEnabled == false)
			return;
		
		if (enabled)
		{
			if (players[i] != null)
			{	
				players[i].stop();							

				if (Config.skipPrefetch == false)
					players[i].deallocate();
				
				int sound = currentSounds[i];
						
				// A preloaded player belongs to its sound slot and is reused, so it is stopped but
				// not closed.
				if (Config.preloadPlayers && sound >= 0 && preloadedPlayers[sound] != null)
				{						
					// preloaded players are kept for reuse
				}
				else
				{
					players[i].close();
				}
											
				players[i] = null;
			}
			
			states[i] = 0;
			
			currentSounds[i] = -1;
		}
	}	

	private static final void processQueue()
	{	
		if (!Config.soundEnabled)
			return;
			
		if (!enabled)
			return;
		
		if (Config.soundThreaded)
		{
			// Guard so the worker thread and a direct call never process the queues at the same
			// time; the check and the set are one step under the class lock.
			synchronized (SoundManager.class)
			{
				if (updating)				
					return;
				
				updating = true;
			}
		}
		
		boolean playing = false;
		
		for (int c=0; c < MAX_SOUNDS; c++)
		{			
			dequeue(c, currentEvent);

			if (currentEvent[5] > 0)
			{			
				playing = false;
				
				// quick player state check
				
				if (states[c] == 2)
				{
					try
					{		
						playing = isPlaying(c);
									
					}
					catch (Exception e)
					{
					}
				
					if (!playing)
					{
						states[c] = 1;
					}
				}			
				
				// Drains the channel fully per pass; zeroed events fall through the switch with no
				// effect.
				while (currentEvent[5] > 0)
				{				
					try
					{
					switch (currentEvent[0])
					{	
					case 1: // process prepare
						prepareSound(c, currentEvent[1], currentEvent[2]);
						break;
						
					case 2: // stop					
						releasePlayer(c);
						break;
						
					case 3: // play
											
						int sound = currentEvent[1];	
						int overlap = currentEvent[2];
						int count = currentEvent[4];
						int vol = currentEvent[3];						
						
						if (Config.soundEnabled)
						{
							if (!Game.paused)
							{
								prepareSound(c, sound, overlap);
																
								// Checked again because prepareSound can take long enough for a
								// pause to come in.
								if (!Game.paused)
								{
									if ((states[c] == 1) && (players[c] != null))
									{
										// a count of 0 loops forever
										if (count == 0)
										{
											// In the player API a loop count of -1 means loop
											// forever.
											players[c].setLoopCount(-1);
										}
										else
										{
											players[c].setLoopCount(count);
										}
										
										players[c].start();
										
										states[c] = 2;
										
										volumes[c] = vol;
										
										loopCounts[c] = count;
										
										startCounts[c] = overlap;
										
										currentSounds[c] = sound;					
									}
								}
							}						
						}						
						
						break;
				
					case 4: // stop sfx
						
						if (players[c] != null)
						{								
							players[c].stop();
														
							states[c] = 1;									
						}
						
						break;
					case 5: // pause
						
						if (states[c] == 2)
							if (players[c] != null)
							{								
								players[c].stop();
															
								states[c] = 3;
							}
						
						break;

					case 6: // resume
						
						if (states[c] == 3)
							if (players[c] != null)
							{								
								players[c].start();
															
								states[c] = 2;
							}		
						
						break;						
					}

					}
					catch (Exception e)
					{
					}
					
					dequeue(c, currentEvent);

				} // while
			}
		} // for
		
		if (Config.soundThreaded)
		{
			updating = false;
		}
	}

	// processes the queue until the thread is cleared
	public void run()
	{
		while (thread != null)
		{		
			processQueue();
									
			try 
			{
				Thread.sleep (1000 / Config.updateRate);
			}
			catch (Exception e)
			{}
		}	
	}	
	
	static void init(int normalVolume)
	{
		if (Config.soundEnabled == false)
			return;
		
		players = new Player[MAX_SOUNDS];
		
		if (Config.preloadPlayers)
		{
			// Fixed 26 sound slots, matching soundData below.
			preloadedPlayers = new Player[26];
		}
		
		currentSounds = new int[MAX_SOUNDS];
		startCounts = new int[MAX_SOUNDS];
		states = new int[MAX_SOUNDS];
		volumes = new int[MAX_SOUNDS];
		loopCounts = new int[MAX_SOUNDS];	
		queue = new int[MAX_SOUNDS * MAX_EVENTS * EVENT_SIZE];
		queueHead = new int[MAX_SOUNDS];
		queueSize = new int[MAX_SOUNDS];
		
		// Slots 0-4 hold one event, slot 5 the queue size seen by dequeue.
		currentEvent = new int[EVENT_SIZE + 1];
		
		for (int i=0; i < MAX_SOUNDS; i++)
		{
			currentSounds[i] = -1;
			queueHead[i] = 0;
			queueSize[i] = 0;
		}
		
		soundCount = 26;
		soundData = new byte[26][];
		mediaTypes = new int[soundCount];
		volume = 100;

		enabled = true;
		
		if (Config.soundThreaded)
		{
			instance = new SoundManager();
			thread = new Thread(instance);
			thread.start();
		}		
	}
	
	

	private static int soundCount;

	private void reset()
	{
		offsetX = 0;
		offsetY = 0;
		pageIndex = -1;
		frameIndex = 0;
		source = null;
		tickCount = 0;
		frameTime = 0;
		repeatsLeft = 1;
		finished = true;
	}

	void advance(int millis)
	{
		if (finished)
		{
			return;
		}
		
		if (pageIndex < 0)
		{
			return;
		}
	
		int duration = frameDuration();
		
		if (Config.stopOnZeroDelay && duration == 0)
		{
			return;
		}
		
		// Each pass uses up one frame's duration and steps on; an endless loop steps at most two
		// laps per call, so zero durations with stopOnZeroDelay off do not spin forever.
		int steps = 2 * source.getAnimFrameCount(pageIndex);
		
		while (frameTime >= duration && (repeatsLeft >= 0 || steps-- > 0))
		{
			frameTime -= duration;
			
			if (frameIndex < source.getAnimFrameCount(pageIndex) - 1)
			{
				frameIndex++;
			}
			else
			{		
				// repeatsLeft 0 ends on the last frame; a negative value loops without end.
				if (repeatsLeft == 0)
				{
					finished = true;
					break;
				}
				
				if (repeatsLeft > 0)
				{
					repeatsLeft--;
				}
					
				frameIndex = 0;
			}
			
			duration = frameDuration();
			
			if (Config.stopOnZeroDelay && duration == 0)
			{
				break;
			}
		}
		
		// Adds a fixed 50 ms per call, whatever millis is.
		frameTime += 50;		
	}

	void draw()
	{
		if (pageIndex < 0)
			return;
		
		if (finished)
			return;
		
		source.drawFrameAt(Game.screenGraphics, pageIndex, frameIndex, offsetX, offsetY, 0, 0, 0);

	}

	final void setPage(int page, int times)
	{
		if (!finished && page == pageIndex)
			return;
			
		pageIndex = page;

		if (pageIndex >= 0)
		{
			int frameCount = -1;
			if (pageIndex >= 0)
			{
				frameCount = source.getAnimFrameCount(pageIndex);
			}

			int frame = 0;
			// frame starts at 0 and frameCount is at least 0, so the loop never runs and the page
			// always starts at frame 0.
			while (frame > frameCount)
			{
				frame -= frameCount;
			}
			frameIndex = frame;
			frameTime = 0;
		}
		
		// times 1 plays once, times 0 or less gives a negative count and loops forever.
		repeatsLeft = times - 1;
		finished = false;
	}

	final boolean isDone()
	{
		if (pageIndex < 0)
			return true;
		
		// Endless loops are never done.
		if (repeatsLeft < 0)
			return false;
		
		return finished;
	}	
}
