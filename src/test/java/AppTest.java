/*
 * Launches GloftSORAActivity under Robolectric through TestApp and checks it from the outside:
 * window flags, the view tree of game view plus ad, the MIDlet started by name, how the 240 by 320
 * game is fitted and centred on the 320 by 470 screen, pause and resume, the back-key dialog,
 * rotation, joystick touch areas, touch coordinate mapping, asset streams, ad visibility and
 * SoundPool playback. Most state is static: frameCount, paused, runState and the key states on
 * GameCanvasBase, screen size and offsets on AndroidSystem, and the current MIDlet on
 * MiraTixActivity. tearDown stops the app after every test so the next launch starts from a
 * stopped app. frames() polls the frame counter so tests can wait for the game loop.
 */
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.SoundPool;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.admob.android.ads.AdView;
import com.ixlelor.GloftSORA.GloftSORAActivity;
import com.miratix.AdListener;
import com.miratix.MiraTixActivity;
import com.miratix.MiraTixView;
import com.miratix.Sound;
import com.miratix.achieve.AndroidSystem;
import com.miratix.animation.CollisionArea;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(BridgeRunner.class)
public class AppTest {

    /**
     * The fill is opaque, while screen() starts from opaque black, so BG marks the game area and
     * black marks the borders around it.
     */
    static final int BG = 0xFF1E3C64; // what Game.renderFrame fills the screen with

    /**
     * Left null by the test that only builds the activity; the other tests set it before using
     * touch or screen.
     */
    ActivityController<GloftSORAActivity> app;

    /** A canvas that writes down the pointer events it gets. */
    static class PointerCanvas extends Canvas {
        /**
         * Each event is written as a letter, the coordinates and a trailing space, e.g. "P0,0 ".
         */
        final StringBuilder log = new StringBuilder();
        protected void paint(Graphics g) {}
        protected void pointerPressed(int x, int y) { log.append("P" + x + "," + y + " "); }
        protected void pointerDragged(int x, int y) { log.append("D" + x + "," + y + " "); }
        protected void pointerReleased(int x, int y) { log.append("R" + x + "," + y + " "); }
    }

    @After
    public void tearDown() throws Exception {
        // Runs after each test, including failed ones, so statics and the game thread do not carry
        // into the next test.
        TestApp.stop();
    }

    /** Waits until the loop has painted n more frames. */
    static void frames(int n) throws InterruptedException {
        // The target is taken from the current count, so frames painted before the call do not
        // count toward n.
        int f = GameCanvasBase.frameCount + n;
        // Polls every 5 ms for at most 3000 ms, so a stuck loop ends in the assertion below rather
        // than a hung test.
        for (long end = System.currentTimeMillis() + 3000;
                GameCanvasBase.frameCount < f && System.currentTimeMillis() < end; )
            Thread.sleep(5);
        assertTrue("game loop stalled", GameCanvasBase.frameCount >= f);
    }

    void touch(int action, int x, int y) {
        // Down and event times and the meta state are 0; x and y are view pixels, before any
        // mapping to game coordinates.
        app.get().view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** What MiraTixView shows, painted on a black bitmap of the screen's size. */
    Bitmap screen() {
        Bitmap b = Bitmap.createBitmap(AndroidSystem.SCREEN_WIDTH, AndroidSystem.SCREEN_HEIGHT,
                Bitmap.Config.ARGB_8888);
        // Black first, so whatever the view does not paint keeps 0xFF000000 and can be told from
        // BG.
        b.eraseColor(0xFF000000);
        app.get().view.paint(new Graphics(new android.graphics.Canvas(b)));
        return b;
    }

    @Test
    public void launchStartsTheGame() throws Exception {
        app = TestApp.launch(GloftSORAActivity.class);
        int flags = app.get().getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(320, AndroidSystem.SCREEN_WIDTH);
        assertEquals(470, AndroidSystem.SCREEN_HEIGHT);
        // The content view's first child is the layout holding the game view at index 0 and the
        // AdView at index 1.
        ViewGroup root = (ViewGroup) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
        assertSame(app.get().view, root.getChildAt(0));
        assertTrue(root.getChildAt(1) instanceof AdView);
        assertEquals("GameMIDlet", MiraTixActivity.currMIDletName); // string midlet
        assertTrue(MiraTixActivity.currMIDlet instanceof GameMIDlet);
        assertTrue(Display.getCurrentDisplayAccess().getCurrent() instanceof Game);
        frames(2);
        // 239,319 is the bottom-right pixel of the 240 by 320 back buffer, which the loop has
        // filled with BG after two frames.
        assertEquals(BG, AndroidSystem.instance.buff.bitmap.getPixel(239, 319));
        // 240x320 fitted to 320 wide is 320x426, centred 22 down; the joystick is drawn over it
        Bitmap s = screen();
        // Scale is 320/240, so the height is 320 * 4 / 3 = 426 and the top gap is (470 - 426) / 2
        // = 22: rows 22 to 447 are game, rows 21 and 448 are black.
        assertEquals(0xFF000000, s.getPixel(160, 21));
        assertEquals(BG, s.getPixel(0, 22));
        assertEquals(BG, s.getPixel(0, 447));
        assertEquals(0xFF000000, s.getPixel(0, 448));
        CollisionArea up = app.get().view.collisions[0];
        // The centre of collision area 0 lies inside the scaled game area, so a colour other than
        // BG there means the joystick was painted on top.
        assertNotEquals(BG, s.getPixel(up.x + up.width / 2, up.y + up.height / 2));
    }

    @Test
    public void aNameThatIsNoClassLeavesNoMIDlet() throws Exception {
        // Only built, not created, so no game is running and no MIDlet has been started for it.
        MiraTixActivity a = Robolectric.buildActivity(GloftSORAActivity.class).get();
        // startApp is reached by reflection and run directly with a class name that does not
        // exist.
        Method startApp = MiraTixActivity.class.getDeclaredMethod("startApp", String.class);
        startApp.setAccessible(true);
        // Cleared first so the assertNull below proves the bad name set nothing, rather than a
        // leftover from an earlier test.
        MiraTixActivity.currMIDlet = null;
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Standard error is captured into a buffer and restored in finally even if invoke throws.
        System.setErr(new PrintStream(out, true));
        try {
            startApp.invoke(a, "NoSuchMIDlet");
        } finally {
            System.setErr(err);
        }
        assertNull(MiraTixActivity.currMIDlet);
        // The missing class shows up only as text on standard error; invoke returning normally
        // means the exception was not thrown out of startApp.
        assertTrue(out.toString().contains("ClassNotFoundException: NoSuchMIDlet"));
    }

    @Test
    public void pauseStopsTheGameAndItsSoundsAndResumeResetsKeys() throws Exception {
        app = TestApp.launch(GloftSORAActivity.class);
        // Every media source reports 60 s, so the queued sound is still playing when the pause
        // arrives.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        SoundManager.init(100);
        SoundManager.setSoundData(new byte[] { 1, 2, 3 }, 1, 0, true);
        SoundManager.queuePlay(0, 0, 1, 100, 0);
        SoundManager.ensureRunning();
        assertTrue(SoundManager.isPlaying(0));
        app.pause();
        assertTrue(GameCanvasBase.paused);
        assertFalse(SoundManager.isPlaying(0));
        Display.getCurrentDisplayAccess().keyPressed(MiraTixView.KEY_FIRE); // game key 5
        // The 50 ms wait lets a frame already under way finish; no frame may then be counted
        // during the next 150 ms while paused.
        Thread.sleep(50);
        int f = GameCanvasBase.frameCount;
        Thread.sleep(150);
        assertEquals(f, GameCanvasBase.frameCount);
        app.resume();
        assertFalse(GameCanvasBase.paused);
        // Two frames after resume prove the loop runs again before the key state is read; key 5,
        // pressed while paused, must be up.
        frames(2);
        assertFalse(GameCanvasBase.isKeyDown(5));
    }

    @Test
    public void backAsksToConfirmAndYesEndsTheApp() throws Exception {
        app = TestApp.launch(GloftSORAActivity.class);
        // true means the back key was consumed, and a confirmation dialog is shown instead.
        assertTrue(app.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirm", shadowOf(dlg).getTitle().toString());
        assertEquals("Sure to Exit \"GloftSORA\"?", shadowOf(dlg).getMessage().toString());
        dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work posted by the click; after No, the dialog is closed
        // and runState is still not negative.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dlg.isShowing());
        assertTrue(GameCanvasBase.runState >= 0);

        app.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The exit that follows Yes surfaces as TestApp.ExitException from the looper's work;
        // afterwards runState is negative and the activity is finishing.
        assertThrows(TestApp.ExitException.class, () -> shadowOf(Looper.getMainLooper()).idle());
        assertTrue(GameCanvasBase.runState < 0);
        assertTrue(app.get().isFinishing());
    }

    @Test
    public void rotationRefitsTheScreen() throws Exception {
        app = TestApp.launch(GloftSORAActivity.class);
        RuntimeEnvironment.setQualifiers("land");
        // The new land qualifiers are passed on as a configuration change, so the activity swaps
        // the screen width and height.
        app.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertEquals(470, AndroidSystem.SCREEN_WIDTH);
        assertEquals(320, AndroidSystem.SCREEN_HEIGHT);
        assertTrue(AndroidSystem.landScape);
        // 240x320 fitted to 320 high keeps its size, centred 115 across
        AndroidSystem sys = AndroidSystem.instance;
        assertEquals(240, sys.screen.width());
        assertEquals(320, sys.screen.height());
        // The game scale is 320/320 = 1, so it keeps 240 by 320 and is centred at (470 - 240) / 2
        // = 115; columns 115 to 354 are game.
        assertEquals(115, sys.offx);
        assertEquals(0, sys.offy);
        frames(1);
        // Hidden so the joystick cannot cover the sampled border pixels; shown again in finally.
        AndroidSystem.showJoyStick = false;
        Bitmap s;
        try {
            s = screen();
        } finally {
            AndroidSystem.showJoyStick = true;
        }
        assertEquals(0xFF000000, s.getPixel(114, 0));
        assertEquals(BG, s.getPixel(115, 0));
        assertEquals(BG, s.getPixel(354, 319));
        assertEquals(0xFF000000, s.getPixel(355, 319));
        PointerCanvas c = new PointerCanvas();
        Display.getCurrentDisplayAccess().setCurrent(c);
        touch(MotionEvent.ACTION_DOWN, 115, 0);
        touch(MotionEvent.ACTION_UP, 354, 319);
        // The first and last game pixels on screen, 115,0 and 354,319, map back to 0,0 and
        // 239,319.
        assertEquals("P0,0 R239,319 ", c.log.toString());
    }

    @Test
    public void joystickPressesOneKeyAtATimeAndOpensTheMarket() throws Exception {
        app = TestApp.launch(GloftSORAActivity.class);
        CollisionArea[] a = app.get().view.collisions;
        touch(MotionEvent.ACTION_DOWN, a[0].x + 1, a[0].y + 1); // KEY_UP: game key 1
        frames(2);
        assertTrue(GameCanvasBase.isKeyDown(1));
        touch(MotionEvent.ACTION_DOWN, a[1].x + 1, a[1].y + 1); // KEY_DOWN: game key 2
        frames(2);
        // Pressing a second area releases the first, so only game key 2 is held.
        assertFalse(GameCanvasBase.isKeyDown(1));
        assertTrue(GameCanvasBase.isKeyDown(2));
        touch(MotionEvent.ACTION_UP, a[1].x + 1, a[1].y + 1);
        frames(2);
        assertFalse(GameCanvasBase.isKeyDown(2));
        // No activity is started before area 18 is touched, so the intent read below comes from
        // that touch.
        assertNull(shadowOf(app.get()).getNextStartedActivity());
        touch(MotionEvent.ACTION_DOWN, a[18].x + 1, a[18].y + 1);
        // A down and up on area 18 start a VIEW intent with a market search URI instead of
        // pressing a game key.
        touch(MotionEvent.ACTION_UP, a[18].x + 1, a[18].y + 1);
        Intent market = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://search?q=pub:samplestudio", market.getDataString());
    }

    @Test
    public void touchesReachTheCanvasInGameCoordinates() throws Exception {
        app = TestApp.launch(GloftSORAActivity.class);
        PointerCanvas c = new PointerCanvas();
        Display.getCurrentDisplayAccess().setCurrent(c);
        // the 240x320 game is shown at 0,22 as 320x426
        touch(MotionEvent.ACTION_DOWN, 0, 22);
        touch(MotionEvent.ACTION_MOVE, 160, 235);
        touch(MotionEvent.ACTION_UP, 319, 447);
        // The expected values fit x * 240 / 320 and (y - 22) * 320 / 426: 160 gives 120, 213 gives
        // 160, 319 gives 239 and 425 gives 319.
        assertEquals("P0,0 D120,160 R239,319 ", c.log.toString());
    }

    @Test
    public void assetsAreReadAndAMissingOneIsEmpty() throws Exception {
        app = TestApp.launch(GloftSORAActivity.class);
        // Asset paths are passed with a leading slash, as J2ME resource paths are.
        InputStream in = app.get().getInputStream("/joystick/JoyStick.bin");
        byte[] b = in.readAllBytes();
        assertEquals(477, b.length);
        assertEquals(19, b[1]); // frame count
        // A missing asset gives an empty stream: read returns -1 rather than failing.
        assertEquals(-1, app.get().getInputStream("/joystick/none.bin").read());
    }

    @Test
    public void adShowsWhenDeliveredHidesOnClickAndStaysHiddenOnFailure() throws Exception {
        app = TestApp.launch(GloftSORAActivity.class);
        ViewGroup root = (ViewGroup) app.get().view.getParent();
        AdView ad = (AdView) root.getChildAt(1);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // performClick returns true because the ad has a click listener, and that click hides it.
        assertTrue(ad.performClick());
        assertEquals(View.GONE, ad.getVisibility());
        AdListener l = new AdListener();
        // A fresh AdListener acts on the ad it is handed: failures leave it hidden, and only a
        // refreshed ad makes it visible again.
        l.onFailedToReceiveAd(ad);
        l.onFailedToReceiveRefreshedAd(ad);
        assertEquals(View.GONE, ad.getVisibility());
        l.onReceiveRefreshedAd(ad);
        assertEquals(View.VISIBLE, ad.getVisibility());
    }

    @Test
    public void soundLoadsOnFirstPlayAndPlaysThroughSoundPool() throws Exception {
        app = TestApp.launch(GloftSORAActivity.class);
        int raw = 0x7f050000; // no raw resource exists; Robolectric's SoundPool loads any id
        Sound s = new Sound();
        s.addSoundName(raw, "hit");
        // Loop count 2 is asked for before the sound has loaded, so no playback exists until the
        // load is reported below.
        s.play("hit", 2);
        // The SoundPool is read from the field by reflection to reach its Robolectric shadow.
        Field f = Sound.class.getDeclaredField("soundPool");
        f.setAccessible(true);
        ShadowSoundPool pool = shadowOf((SoundPool) f.get(s));
        assertFalse(pool.wasResourcePlayed(raw)); // not before the load completes
        pool.notifyResourceLoaded(raw, true);
        s.play("hit", 0);
        List<ShadowSoundPool.Playback> p = pool.getResourcePlaybacks(raw);
        // Two playbacks with one sound id: the first play ran once the load was reported, and the
        // second reused the loaded sound.
        assertEquals(2, p.size());
        assertEquals(p.get(0).soundId, p.get(1).soundId); // loaded once
        assertEquals(2, p.get(0).loop);
        assertEquals(0, p.get(1).loop);
    }
}
