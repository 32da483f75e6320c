package javax.microedition.media;

import android.media.MediaDataSource;
import android.media.MediaPlayer;

/**
 * A MIDP player on an Android MediaPlayer over the sound's bytes. The states map as: REALIZED
 * is a MediaPlayer with its data source, PREFETCHED a prepared one, STARTED a playing one.
 */
public class Player {

	/**
	 * These are compared by order (deallocate uses <), so CLOSED < UNREALIZED < REALIZED <
	 * PREFETCHED < STARTED must hold.
	 */
	public static final int CLOSED = 0;
	public static final int UNREALIZED = 100;
	public static final int REALIZED = 200;
	public static final int PREFETCHED = 300;
	public static final int STARTED = 400;

	private final MediaDataSource source;

	private MediaPlayer player;

	/**
	 * Changed by the completion listener on the main thread, read by the game's threads.
	 */
	private volatile int state = UNREALIZED;

	private int loopCount = 1;

	private int playsLeft = 1;

	Player(final byte[] data) {
		source = new MediaDataSource() {
			@Override
			public int readAt(long position, byte[] buffer, int offset, int size) {
				// -1 tells MediaPlayer that the end of the data has been reached.
				if (position >= data.length)
					return -1;
				// size is an int, so the minimum always fits in an int.
				int n = (int) Math.min(size, data.length - position);
				System.arraycopy(data, (int) position, buffer, offset, n);
				return n;
			}

			@Override
			public long getSize() {
				return data.length;
			}

			@Override
			public void close() {
			}
		};
	}

	public int getState() {
		return state;
	}

	public void realize() throws MediaException {
		// A closed player (state 0) is never realized again, and so every later call returns
		// early.
		if (state != UNREALIZED)
			return;
		try {
			player = new MediaPlayer();
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// A count of 3 plays three times. After the last play the count is restored,
					// so a later start plays three more times.
					if (--playsLeft > 0)
						mp.start();
					else {
						playsLeft = loopCount;
						state = PREFETCHED;
					}
				}
			});
			player.setDataSource(source);
		} catch (RuntimeException e) {
			throw new MediaException(e.toString());
		}
		state = REALIZED;
	}

	public void prefetch() throws MediaException {
		// start chains to prefetch and realize; each returns early once past its own state, so a
		// start while already playing does nothing.
		realize();
		if (state != REALIZED)
			return;
		try {
			player.prepare();
		} catch (Exception e) {
			throw new MediaException(e.toString());
		}
		state = PREFETCHED;
	}

	public void start() throws MediaException {
		prefetch();
		if (state != PREFETCHED)
			return;
		try {
			// A count of -1 loops forever, so playback never completes.
			player.setLooping(loopCount < 0);
			player.start();
		} catch (RuntimeException e) {
			throw new MediaException(e.toString());
		}
		state = STARTED;
	}

	/**
	 * Pauses; a later start goes on from here.
	 */
	public void stop() throws MediaException {
		if (state != STARTED)
			return;
		try {
			// playsLeft is kept, so a later start continues the same loop count.
			player.pause();
		} catch (RuntimeException e) {
			throw new MediaException(e.toString());
		}
		state = PREFETCHED;
	}

	/**
	 * Gives back what prefetch took: the MediaPlayer is reset to just its data source.
	 */
	public void deallocate() {
		if (state < PREFETCHED)
			return;
		// reset drops the prepared state, so the data source is set again for a later prefetch.
		player.reset();
		player.setDataSource(source);
		playsLeft = loopCount;
		state = REALIZED;
	}

	public void close() {
		if (player != null)
			player.release();
		player = null;
		state = CLOSED;
	}

	public void setLoopCount(int count) {
		// A count of 0 or 1 plays once, and any negative count loops forever, not only -1.
		loopCount = playsLeft = count;
	}
}
