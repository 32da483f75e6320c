/*
 * SoundManager keeps one ring of queued events for each channel: queuePlay, stopSfx and stopAll
 * add events, and without the threaded switch ensureRunning drains them on the calling thread,
 * while with it a static worker thread drains them. Its private static fields (the queue, the
 * players, the preloaded players, the sound data and the worker thread) are read through
 * reflection. Config switches and Game.paused are static, so each test's changes are undone in
 * tearDown, and the worker is stopped so it does not run into the next test. The tests cover
 * playing and stopping, reuse of preloaded players, the worker, the queue's replace and wrap
 * rules, a two-thread queue run, and pausing.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(BridgeRunner.class)
public class SoundManagerTest {

    /**
     * Read when JUnit makes the instance for each test, before any test changes them, so tearDown
     * can put back those values.
     */
    private final boolean threaded = Config.soundThreaded, preload = Config.preloadPlayers;

    @Before
    public void setUp() {
        // Every sound reports a 1000 ms duration.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Game.paused = false;
    }

    @After
    public void tearDown() throws Exception {
        // The worker thread is static and keeps running after a test until its field is cleared.
        stopWorker();
        Config.soundThreaded = threaded;
        Config.preloadPlayers = preload;
        Game.paused = false;
    }

    private static Field field(String name) throws Exception {
        Field f = SoundManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object get(String name) throws Exception {
        return field(name).get(null);
    }

    /** The worker runs while the static thread is set; clearing it is the only way to end it. */
    private static void stopWorker() throws Exception {
        Thread t = (Thread) get("thread");
        field("thread").set(null, null);
        // The field is null when no test started a worker.
        if (t != null)
            t.join(2000);
    }

    /** Sets the switches, inits and gives sounds 0..2 four bytes each, preloaded or not. */
    private static void init(boolean threaded, boolean preload) throws Exception {
        Config.soundThreaded = threaded;
        Config.preloadPlayers = preload;
        SoundManager.init(100);
        for (int i = 0; i < 3; i++)
            SoundManager.setSoundData(new byte[] {1, 2, 3, 4}, 1, i, preload);
    }

    private static void play(int c, int sound, int overlap) {
        // The last argument is the overlap value that decides whether a new play replaces one
        // already queued.
        SoundManager.queuePlay(c, sound, 0, 100, overlap);
    }

    private static boolean poll(BooleanSupplier cond) throws InterruptedException {
        // Waits at most 200 times 10 ms, about 2 s, for the worker, then returns whatever the last
        // check gives.
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++)
            Thread.sleep(10);
        return cond.getAsBoolean();
    }

    @Test
    public void playThenStopOnChannels() throws Exception {
        init(false, false);
        play(1, 2, 5);
        // The play waits in the queue until ensureRunning drains it.
        assertFalse(SoundManager.isPlaying(1));
        SoundManager.ensureRunning();
        assertTrue(SoundManager.isPlaying(1));
        assertEquals(2, SoundManager.getCurrentSound(1));
        SoundManager.stopSfx(1);
        SoundManager.ensureRunning();
        assertFalse(SoundManager.isPlaying(1));

        play(0, 1, 5);
        SoundManager.ensureRunning();
        Player p = ((Player[]) get("players"))[0];
        assertEquals(Player.STARTED, p.getState());
        SoundManager.stopAll(0);
        SoundManager.ensureRunning();
        // stopAll closes channel 0's player and sets its current sound to -1.
        assertEquals(Player.CLOSED, p.getState());
        assertEquals(-1, SoundManager.getCurrentSound(0));
    }

    @Test
    public void preloadedPlayerIsReused() throws Exception {
        init(false, true);
        Player p = ((Player[]) get("preloadedPlayers"))[1];
        // The preloaded sound keeps no raw bytes in soundData.
        assertNull(((byte[][]) get("soundData"))[1]);
        play(0, 1, 5);
        SoundManager.ensureRunning();
        assertEquals(Player.STARTED, p.getState());
        SoundManager.stopAll(0);
        SoundManager.ensureRunning();
        // A preloaded player stops to REALIZED instead of being closed, so the next play of that
        // sound starts the same Player again.
        assertEquals(Player.REALIZED, p.getState());
        assertFalse(SoundManager.isPlaying(0));
        play(0, 1, 5);
        SoundManager.ensureRunning();
        assertSame(p, ((Player[]) get("players"))[0]);
        assertEquals(Player.STARTED, p.getState());
    }

    @Test
    public void workerThreadRunsTheQueue() throws Exception {
        init(true, false);
        play(2, 0, 5);
        // The worker plays the queued sound without ensureRunning, so the test polls instead of
        // checking at once.
        assertTrue(poll(() -> SoundManager.isPlaying(2)));
        SoundManager.stopSfx(2);
        assertTrue(poll(() -> !SoundManager.isPlaying(2)));
        play(2, 0, 5);
        assertTrue(poll(() -> SoundManager.isPlaying(2)));

        // with the worker gone, updateAll drains the queue itself only while paused
        stopWorker();
        SoundManager.updateAll();
        // Not paused, so updateAll leaves the sound playing.
        assertTrue(SoundManager.isPlaying(2));
        Game.paused = true;
        SoundManager.updateAll();
        assertFalse(SoundManager.isPlaying(2));
    }

    @Test
    public void queueReplacesKeepsAndWraps() throws Exception {
        init(false, false);
        int[] q = (int[]) get("queue");
        int b = 3 * 7 * 5; // channel 3's ring: 7 slots of 5 ints
        play(3, 0, 5);
        play(3, 1, 5); // equal overlap: replaces the play in slot 0
        play(3, 2, 9); // higher overlap: slot 1 is kept
        assertEquals(0, q[b]);
        assertEquals(3, q[b + 5]);
        SoundManager.ensureRunning();
        assertEquals(1, SoundManager.getCurrentSound(3)); // playing at overlap 5, not replaced by 9
        // A new play at overlap 5 replaces the running sound.
        play(3, 2, 5);
        SoundManager.ensureRunning();
        assertEquals(2, SoundManager.getCurrentSound(3));

        SoundManager.stopSfx(3);
        SoundManager.stopSfx(3); // any other event: always replaced
        assertEquals(0, q[b + 20]);
        SoundManager.ensureRunning();
        // head is at slot 6: the next play goes to slot 0 and clears slot 6 across the wrap
        play(3, 0, 5);
        play(3, 1, 5);
        assertEquals(0, q[b + 30]);
        // Slot 6 was cleared, and slot 0 holds sound 1 because the second play at equal overlap
        // replaced the first.
        assertEquals(1, q[b + 1]);
        SoundManager.ensureRunning();
        assertEquals(1, SoundManager.getCurrentSound(3));
        assertTrue(SoundManager.isPlaying(3));
    }

    @Test
    public void gameThreadQueuesWhileWorkerTakes() throws Exception {
        init(false, false);
        // enqueueEvent and dequeue are private, so reflection runs them as producer and consumer
        // on two threads.
        java.lang.reflect.Method ev = SoundManager.class.getDeclaredMethod("enqueueEvent",
                int.class, int.class, int.class, int.class, int.class, int.class),
                dq = SoundManager.class.getDeclaredMethod("dequeue", int.class, int[].class);
        ev.setAccessible(true);
        dq.setAccessible(true);
        // The producer waits while queueSize[0] is above four, so at most five events are queued
        // and the seven-slot ring never fills.
        int[] size = (int[]) get("queueSize"), e = new int[6];
        int n = 30000, next = 1;
        // The deadline ends both loops, so a stuck thread fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 20000;
        Thread game = new Thread(() -> {
            for (int i = 1; i <= n; i++) {
                while (size[0] > 4 && System.currentTimeMillis() < end)
                    Thread.yield();
                try {
                    ev.invoke(null, 0, 3, i, i, 0, 0); // rising overlaps: none replaced
                } catch (Exception x) {
                    throw new RuntimeException(x);
                }
            }
        });
        game.start();
        while (next <= n && System.currentTimeMillis() < end) {
            dq.invoke(null, 0, e);
            // When an event is taken, e[5] is above zero and e[1] must be the next number, so no
            // event is lost, repeated or taken out of order.
            if (e[5] > 0)
                assertEquals(next++, e[1]);
        }
        game.join();
        // All 30000 events arrived before the deadline.
        assertEquals(n + 1, next);
    }

    @Test
    public void pauseResumeAndUpdateAllWhilePaused() throws Exception {
        init(false, false);
        java.lang.reflect.Method ev = SoundManager.class.getDeclaredMethod("enqueueEvent",
                int.class, int.class, int.class, int.class, int.class, int.class);
        ev.setAccessible(true);
        play(0, 0, 5);
        play(1, 1, 5);
        SoundManager.ensureRunning();
        // Event type 5 stops channel 0's sound and type 6 starts it again.
        ev.invoke(null, 0, 5, -1, -1, -1, -1);
        SoundManager.ensureRunning();
        assertFalse(SoundManager.isPlaying(0));
        ev.invoke(null, 0, 6, -1, -1, -1, -1);
        SoundManager.ensureRunning();
        assertTrue(SoundManager.isPlaying(0));

        Game.paused = true;
        SoundManager.updateAll(); // not threaded: every channel stopped at once
        assertFalse(SoundManager.isPlaying(0));
        assertFalse(SoundManager.isPlaying(1));
        play(2, 2, 5);
        SoundManager.ensureRunning();
        assertFalse(SoundManager.isPlaying(2)); // a play while paused is dropped
        Game.paused = false;
        // Channel 1 was stopped by updateAll while paused, not by a type 5 event.
        ev.invoke(null, 1, 6, -1, -1, -1, -1);
        SoundManager.ensureRunning();
        assertFalse(SoundManager.isPlaying(1)); // resume only continues a paused channel
    }
}
