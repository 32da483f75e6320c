/*
 * Key presses and releases reach the game through its Display, and GameCanvasBase shows them only
 * after a frame, which these tests run by calling the game's paint directly. Key state, the pause
 * flag and the Config switches are static, so setUp builds a new game and clears the key state,
 * and restore puts back the switches a test changed. The tests cover the plain per-frame latch,
 * the table from key codes to game keys, and the mode that counts frames held.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Keys reach the game through its Display and are latched by each frame; the frames are
 * painted here, on the test thread, so that no loop runs.
 */
@RunWith(BridgeRunner.class)
public class KeysTest {

    Display display;
    Game game;
    /**
     * A 1x1 image is enough as the paint target, because the tests read only key state and never
     * pixels.
     */
    final Graphics screen = Image.createImage(1, 1).getGraphics();

    @Before
    public void setUp() throws Exception {
        MIDlet midlet = new GameMIDlet();
        display = Display.getDisplay(midlet);
        game = new Game(midlet, display);
        Statics.set("painting", false); // as the loop leaves it between frames
        GameCanvasBase.paused = false;
        // Key state is static and outlives a test, so each test starts with nothing held, pressed
        // or released.
        GameCanvasBase.resetKeyState();
    }

    @After
    public void restore() {
        // Both switches are static and tests change them, so they go back to the values the other
        // tests expect.
        Config.countKeyFrames = false;
        Config.swapSoftKeys = true;
    }

    void frame() {
        // One paint is one frame, and only here do queued key events become the pressed, down and
        // released state.
        game.paint(screen);
    }

    @Test
    public void keysAreLatchedPerFrame() {
        display.keyPressed(-5);
        // The press is only queued until the next frame latches it.
        assertFalse(GameCanvasBase.isKeyDown(5));
        frame();
        assertTrue(GameCanvasBase.isKeyPressed(5));
        assertTrue(GameCanvasBase.isKeyDown(5));
        // highestPressedKey reports keys pressed in this frame, so one frame later it gives -1
        // while the key is still down.
        assertEquals(5, GameCanvasBase.highestPressedKey());
        frame();
        assertFalse(GameCanvasBase.isKeyPressed(5));
        assertTrue(GameCanvasBase.isKeyDown(5));
        assertEquals(-1, GameCanvasBase.highestPressedKey());
        display.keyReleased(-5);
        frame();
        assertFalse(GameCanvasBase.isKeyDown(5));
        // A release shows for exactly one frame, and the frame after it reports -1.
        assertTrue(GameCanvasBase.isKeyReleased(5));
        assertEquals(5, GameCanvasBase.highestReleasedKey());
        frame();
        assertFalse(GameCanvasBase.isKeyReleased(5));
        assertEquals(-1, GameCanvasBase.highestReleasedKey());

        // Key code '5' now gives game key 8, and resetKeyState clears the held key at once,
        // without waiting for a frame.
        GameCanvasBase.putKeyMapping(false, '5', 8);
        display.keyPressed('5');
        frame();
        assertTrue(GameCanvasBase.isKeyDown(8));
        GameCanvasBase.resetKeyState();
        assertFalse(GameCanvasBase.isKeyDown(8));
    }

    @Test
    public void keyCodesMapToGameKeys() throws Exception {
        // Each code is paired with the game key at the same index in keys; code 99 is expected to
        // give 0.
        int[] codes = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#', -1, -2, -3, -4, -6, -7, 99};
        int[] keys = {6, 7, 1, 9, 3, 5, 4, 13, 2, 15, 16, 17, 1, 2, 3, 4, 18, 19, 0};
        for (int i = 0; i < codes.length; i++) {
            display.keyPressed(codes[i]);
            frame();
            assertEquals("code " + codes[i], keys[i], GameCanvasBase.highestPressedKey());
            // Releasing and running a frame between codes makes each press a new press.
            display.keyReleased(codes[i]);
            frame();
        }
        // several keys in one frame: the highest wins
        display.keyPressed(-1);
        display.keyPressed('#');
        frame();
        // From the table, -1 gives 1 and '#' gives 17, so 17 is reported.
        assertEquals(17, GameCanvasBase.highestPressedKey());
        // the soft keys change places without swapSoftKeys
        Config.swapSoftKeys = false;
        // setUp runs again, so a new Game with cleared key state is built after the switch
        // changes; -6 gave 18 above and gives 19 here.
        setUp();
        display.keyPressed(-6);
        frame();
        assertEquals(19, GameCanvasBase.highestPressedKey());
    }

    @Test
    public void countingKeyMode() throws Exception {
        Config.countKeyFrames = true;
        // Both arrays have 24 slots, one for each game key index these tests use.
        GameCanvasBase.keyDownCounts = new byte[24];
        Statics.set("keyState", new byte[24]); // as startGame makes them in this mode
        display.keyPressed(-5);
        frame();
        assertTrue(GameCanvasBase.isKeyPressed(5));
        assertEquals(5, GameCanvasBase.highestPressedKey());
        display.keyPressed(-5); // ignored while held
        frame();
        assertFalse(GameCanvasBase.isKeyPressed(5));
        assertTrue(GameCanvasBase.isKeyDown(5));
        // After two frames held, key 5's count is 2.
        assertEquals(2, GameCanvasBase.keyDownCounts[5]);
        display.keyReleased(-5);
        frame();
        assertTrue(GameCanvasBase.isKeyReleased(5));
        assertFalse(GameCanvasBase.isKeyDown(5));
        assertEquals(5, GameCanvasBase.highestReleasedKey());
        frame();
        assertFalse(GameCanvasBase.isKeyReleased(5));
        assertEquals(-1, GameCanvasBase.highestReleasedKey());

        // a soft key is one press, then a release, though still held down
        display.keyPressed(-6);
        frame();
        assertTrue(GameCanvasBase.isKeyPressed(18));
        frame();
        // In the second frame the soft key reports a release with no keyReleased call, and in the
        // third frame it is neither down nor released.
        assertTrue(GameCanvasBase.isKeyReleased(18));
        frame();
        assertFalse(GameCanvasBase.isKeyDown(18) || GameCanvasBase.isKeyReleased(18));

        display.keyPressed(-1);
        frame();
        // resetKeyState clears the counting mode's state as well, including the pressed key that
        // highestPressedKey reports.
        GameCanvasBase.resetKeyState();
        assertFalse(GameCanvasBase.isKeyDown(1));
        assertEquals(-1, GameCanvasBase.highestPressedKey());
    }
}
