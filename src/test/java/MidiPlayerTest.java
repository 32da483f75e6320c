/*
 * MidiPlayer collects play and stop requests in a queue and acts on them only when update runs,
 * using one static Player that the tests read by reflection. Before each test every media source
 * reports a 1000 ms duration, so ending and looping can be driven by idling the main looper.
 * Sounds 0 and 1 act as music and sounds 12 and 13 as WAV: a different music sound replaces the
 * one playing, while a WAV that is still started keeps playing over later requests.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(BridgeRunner.class)
public class MidiPlayerTest {

    private MidiPlayer m;

    @Before
    public void setUp() {
        // Every sound lasts 1000 ms, which the looper idles in loopFlagLoopsAndWavTakesOverMusic
        // depend on.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        m = new MidiPlayer(26, false);
        for (int i : new int[] {0, 1, 12, 13})
            MidiPlayer.setSound(i, new byte[] {1, 2, 3}, MidiPlayer.mediaTypeOf(i));
    }

    @After
    public void tearDown() {
        m.queueStop(); // the player is static
        m.update();
    }

    /**
     * The player field is private and static, so reflection is the way to check which Player is
     * running and its state.
     */
    private static Player player() throws Exception {
        Field f = MidiPlayer.class.getDeclaredField("player");
        f.setAccessible(true);
        return (Player) f.get(null);
    }

    @Test
    public void playThenStop() {
        m.play(0, 1, false);
        // play only queues the request, and update starts it.
        assertFalse(MidiPlayer.isPlaying());
        m.update();
        assertTrue(MidiPlayer.isPlaying());
        assertEquals(0, m.currentSound);
        m.queueStop();
        m.update();
        assertFalse(MidiPlayer.isPlaying());
        assertEquals(-1, m.currentSound);
    }

    @Test
    public void eightEventsPerPass() {
        // One update pass takes eight events, so seven stops and a play are all handled; after
        // eight stops, the ninth event, the play, is lost.
        for (int i = 0; i < 7; i++)
            m.queueStop();
        m.play(0, 1, false); // the eighth is taken
        m.update();
        assertTrue(MidiPlayer.isPlaying());
        for (int i = 0; i < 8; i++)
            m.queueStop();
        m.play(1, 1, false); // the ninth is dropped
        m.update();
        assertFalse(MidiPlayer.isPlaying());
    }

    @Test
    public void sameSoundOrStartedWavKeepsRunning() throws Exception {
        m.play(0, 1, false);
        m.update();
        Player p = player();
        m.play(0, 1, false);
        m.update();
        // Asking again for the sound that is playing keeps the same Player, while a different
        // music sound closes it.
        assertSame(p, player());
        m.play(1, 1, false);
        m.update();
        assertEquals(Player.CLOSED, p.getState());
        assertEquals(1, m.currentSound);

        m.queueStop();
        m.play(12, 1, false);
        m.update();
        p = player();
        m.play(13, 1, false);
        m.update();
        // WAV 13 does not replace WAV 12 while 12 is still started.
        assertSame(p, player());
        assertEquals(Player.STARTED, p.getState());
        p.stop(); // no longer started: the next sound replaces it
        m.play(13, 1, false);
        m.update();
        assertEquals(13, m.currentSound);
        assertTrue(MidiPlayer.isPlaying());
    }

    @Test
    public void loopFlagLoopsAndWavTakesOverMusic() {
        m.play(0, 5, true);
        m.update();
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS); // sounds last 1 s
        // Each sound lasts 1 s, so still playing after 3 s shows that the loop flag restarted it.
        assertTrue(MidiPlayer.isPlaying());
        m.play(12, 1, false); // a WAV replaces the music, and music waits for a started WAV
        m.update();
        m.play(1, 1, false);
        m.update();
        assertEquals(12, m.currentSound);
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        // The music request made while the WAV played was not kept, so nothing plays after the WAV
        // ends.
        assertFalse(MidiPlayer.isPlaying());
    }

    @Test(expected = IllegalArgumentException.class)
    public void setSoundRejectsUnknownType() {
        // setSound throws for a media type byte it does not handle.
        MidiPlayer.setSound(2, new byte[] {1}, (byte) 2);
    }
}
