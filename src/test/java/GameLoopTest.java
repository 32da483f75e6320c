import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import com.ixlelor.GloftSORA.GloftSORAActivity;
import com.miratix.MiraTixActivity;
import com.miratix.achieve.AndroidSystem;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

/** The game loop of the launched app, and the app's vibration. */
@RunWith(BridgeRunner.class)
public class GameLoopTest {

    /**
     * Each test launches its own activity, and the game state it reads is static and shared
     * between tests.
     */
    ActivityController<GloftSORAActivity> app;

    @Before
    public void launch() throws Exception {
        app = TestApp.launch(GloftSORAActivity.class);
        int frames = GameCanvasBase.frameCount;
        // Waits for two frames past the count at launch, so the loop is running and at least one
        // whole frame has been timed.
        waitFor(() -> GameCanvasBase.frameCount > frames + 1);
    }

    @After
    public void stop() throws Exception {
        TestApp.stop();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 2 ms and fails the test once 5 s pass without the condition holding.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(2))
            assertTrue(System.currentTimeMillis() < end);
    }

    /** The game with what each frame sees recorded, and a renderFrame that can throw. */
    static class Probe extends Game {
        final List<int[]> frames = new CopyOnWriteArrayList<>();
        volatile boolean fail, exited;

        Probe() {
            super(MiraTixActivity.currMIDlet, Display.getCurrentDisplayAccess());
        }

        @Override
        void renderFrame() {
            super.renderFrame();
            // Recorded in the order frameDelta, elapsedTime, then pressed, down and released for
            // key 5; first() and keys() read these indices.
            frames.add(new int[] {frameDelta, elapsedTime, isKeyPressed(5) ? 1 : 0, isKeyDown(5) ? 1 : 0,
                    isKeyReleased(5) ? 1 : 0});
            if (fail)
                throw new IllegalStateException();
        }

        @Override
        public void run() {
            try {
                super.run();
            } catch (TestApp.ExitException e) {
                exited = true; // System.exit, where the loop's end took the app
            }
        }
    }

    /** The first frame that saw key 5 down (k = 3) or released (k = 4), or MAX_VALUE - 2. */
    static int first(List<int[]> frames, int k) {
        for (int i = 0; i < frames.size(); i++)
            if (frames.get(i)[k] == 1)
                return i;
        // MAX_VALUE - 2 leaves room for the callers' "+ 1" and "+ 2" without overflowing, so a key
        // not yet seen keeps them waiting.
        return Integer.MAX_VALUE - 2;
    }

    /** Key 5 held (pressed this frame), down and released in a frame. */
    static String keys(int[] frame) {
        return Arrays.toString(Arrays.copyOfRange(frame, 2, 5));
    }

    @Test
    public void loopRendersTimedFrames() throws Exception {
        int frames = GameCanvasBase.frameCount, elapsed = GameCanvasBase.elapsedTime;
        long start = System.currentTimeMillis();
        waitFor(() -> GameCanvasBase.frameCount >= frames + 5);
        long took = System.currentTimeMillis() - start;
        int delta = GameCanvasBase.frameDelta;
        assertTrue(delta > 0 && delta <= 1000);
        int gained = GameCanvasBase.elapsedTime - elapsed;
        // Five frames give at least four whole intervals, hence 4 * 40 = 160 at least; the clock
        // may not run ahead of wall time by more than 500.
        assertTrue(gained + " in " + took, gained >= 4 * 40 && gained <= took + 500);
        // the Game's renderFrame filled the screen buffer with its background
        assertEquals(0xFF1E3C64, AndroidSystem.instance.buff.bitmap.getPixel(239, 319));
    }

    @Test
    public void inputLatchedPerFrameAndAThrowEndsTheLoop() throws Exception {
        // the app's own game ends (and with it the app), and a probe runs the loop in its place
        GameCanvasBase.runState = -1;
        // Only once the app's own loop has ended does the probe's loop alone update the static
        // frame and key state.
        waitFor(() -> app.get().isFinishing());
        Probe probe = new Probe();
        probe.startGame();
        List<int[]> f = probe.frames;
        waitFor(() -> f.size() > 1);
        Display display = Display.getCurrentDisplayAccess();
        display.keyPressed(-5);
        // Two frames past the first down are needed, because down + 1 is read below.
        waitFor(() -> first(f, 3) + 2 < f.size());
        display.keyReleased(-5);
        // One frame past the release is needed, because up + 1 is read below.
        waitFor(() -> first(f, 4) + 1 < f.size());
        // each frame's time is added up; a press is seen from the next frame on, a release once
        for (int i = 1; i < f.size(); i++)
            assertEquals(f.get(i - 1)[1] + f.get(i)[0], f.get(i)[1]);
        int down = first(f, 3), up = first(f, 4);
        // down is at least 1, because the press came after two frames were recorded.
        assertEquals("[0, 0, 0]", keys(f.get(down - 1)));
        assertEquals("[1, 1, 0]", keys(f.get(down)));
        assertEquals("[0, 1, 0]", keys(f.get(down + 1)));
        assertEquals("[0, 0, 1]", keys(f.get(up)));
        assertEquals("[0, 0, 0]", keys(f.get(up + 1)));

        probe.fail = true;
        waitFor(() -> probe.exited);
        // A throw out of renderFrame ends the loop and leaves runState negative.
        assertTrue(GameCanvasBase.runState < 0);
    }

    @Test
    public void vibratesAtMostEvery200Millis() throws Exception {
        // With the game clock stopped, the second call falls inside the 200 ms window.
        app.pause(); // no frames: the game's clock stands
        Vibrator v = (Vibrator) app.get().getSystemService(Context.VIBRATOR_SERVICE);
        GameCanvasBase.vibrate(100);
        assertTrue(shadowOf(v).isVibrating());
        assertEquals(100, shadowOf(v).getMilliseconds());
        // Cancelling first makes the refused call visible as "not vibrating".
        v.cancel();
        GameCanvasBase.vibrate(100);
        assertFalse(shadowOf(v).isVibrating());
    }
}
