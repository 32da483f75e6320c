/*
 * Checks which animation frame the player draws, and when it finishes, by painting at offset 4,4
 * into a 12 by 8 screen image and sampling two pixels through shown(). The first test collects the
 * frame seen before and after each advance into a string and checks it, then checks that a page
 * set with a second argument of 0 still runs after 20 advances. The second test builds a sheet
 * inline and needs two advances on a page of zero spans to return within ten seconds, with the
 * static stop flag cleared and then restored.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(BridgeRunner.class)
public class AnimationPlayerTest {
    private SoundManager player;

    /** What draw shows at offset (4, 4): frame 0 or 1 of animation 0, or "-" for nothing. */
    private String shown() {
        Image img = SheetBytes.screen(12, 8);
        player.draw();
        // Pixel 7,5 is tested first, so it decides "0" even if pixel 4,5 is also red; with neither
        // red the player drew nothing there.
        return SheetBytes.pixels(img, 7, 5, 1, 1)[0] == SheetBytes.R ? "0"
                : SheetBytes.pixels(img, 4, 5, 1, 1)[0] == SheetBytes.R ? "1" : "-";
    }

    @Test
    public void playsAPageByItsFrameSpans() {
        player = new SoundManager(SheetBytes.basic(0x8888), 4, 4);
        assertTrue(player.isDone());
        // spans 1 and 2, twice; each advance adds 50 ms, one tick
        player.setPage(0, 2);
        // The string starts with the frame seen before any advance, so seven advances give eight
        // characters.
        StringBuilder seen = new StringBuilder(shown());
        for (int i = 0; i < 7; i++) {
            assertFalse(player.isDone());
            player.advance(0);
            seen.append(shown());
        }
        // The last character is "-" because nothing is drawn once the page is done after the
        // seventh advance.
        assertEquals("0011011-", seen.toString());
        assertTrue(player.isDone());
        // With 0 as the second argument the page is not done after 20 advances, and it is left
        // showing frame 1.
        player.setPage(0, 0);
        for (int i = 0; i < 20; i++)
            player.advance(0);
        assertFalse(player.isDone());
        assertEquals("1", shown());
    }

    @Test
    public void anEndlessPageOfZeroSpansStillAdvances() throws InterruptedException {
        boolean stop = Config.stopOnZeroDelay;
        // The static flag is shared by every test in the run, so its old value is kept and put
        // back in finally even when an assertion fails.
        Config.stopOnZeroDelay = false;
        try {
            player = new SoundManager(SheetBytes.load(SheetBytes.sheet(new int[][] {{0, 3, 2}},
                    new int[][] {{0, 1, 1, 0}, {0, 0, 0, 1}}, new int[][] {{1, 0}, {1, 1}},
                    new int[][] {{0, 0, 2, 0, 0}, {1, 0, 0, 0, 0}}, new int[][] {{2, 0}}, 0x8888,
                    new int[][] {SheetBytes.PAL}, 0x1600, SheetBytes.ENCODED[3])), 4, 4);
            player.setPage(0, 0);
            Thread t = new Thread(() -> {
                player.advance(0);
                player.advance(0);
            });
            t.setDaemon(true); // without an end it spins on
            t.start();
            // The join waits at most 10 s, so a spinning advance makes the isAlive check fail
            // rather than blocking the run.
            t.join(10000);
            assertFalse(t.isAlive());
            assertFalse(player.isDone());
        } finally {
            Config.stopOnZeroDelay = stop;
        }
    }
}
