/*
 * Checks the bridge's Graphics, Image, RecordStore and Player against the MIDP rules the engine
 * relies on. The drawing tests paint into small mutable images and read single pixels back through
 * px, comparing them with the opaque white, red and black constants. The record store test
 * launches the activity first, and tearDown stops the app after every test. Player timing is
 * driven by advancing Robolectric's paused main looper through idle.
 */
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.ixlelor.GloftSORA.GloftSORAActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The J2ME bridge's rules that the engine's drawing, saves and sounds rest on. */
@RunWith(BridgeRunner.class)
public class BridgeTest {

    /**
     * Opaque white, red and black as getRGB returns them.
     */
    static final int W = 0xFFFFFFFF, R = 0xFFFF0000, K = 0xFF000000;

    @After
    public void tearDown() throws Exception {
        TestApp.stop();
    }

    static int px(Image i, int x, int y) {
        int[] p = new int[1];
        // Offset 0 and scan length 1 read one pixel into p[0].
        i.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0];
    }

    @Test
    public void graphicsColourClipAndAnchors() {
        Image img = Image.createImage(8, 8);
        assertEquals(W, px(img, 7, 7)); // mutable images start white
        Graphics g = img.getGraphics();
        g.setColor(0x000000);
        g.fillRect(0, 0, 1, 1);
        assertEquals(K, px(img, 0, 0)); // no alpha in MIDP colours
        // The high byte of the colour is ignored, so 0x12FF0000 still fills opaque red.
        g.setColor(0x12FF0000);
        g.fillRect(1, 0, 1, 1);
        assertEquals(R, px(img, 1, 0));

        g.setClip(2, 2, 4, 4);
        g.clipRect(3, 1, 8, 4);
        // setClip spans x 2..5 and y 2..5; clipRect adds x 3..10 and y 1..4; the intersection is x
        // 3..5 and y 2..4, i.e. 3,2,3,3.
        assertArrayEquals(new int[] { 3, 2, 3, 3 },
                new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() });
        // Red, still the current colour, lands only inside the clip: 2,2, 6,4 and 5,5 stay white.
        g.fillRect(0, 0, 8, 8);
        assertEquals(W, px(img, 2, 2));
        assertEquals(R, px(img, 3, 2));
        assertEquals(R, px(img, 5, 4));
        assertEquals(W, px(img, 6, 4));
        assertEquals(W, px(img, 5, 5));

        Image dot = Image.createRGBImage(new int[] { K, K, K, K }, 2, 2, false);
        int[][] cases = { // anchor, expected top-left
                { 0, 4, 4 }, { Graphics.TOP | Graphics.LEFT, 4, 4 },
                { Graphics.HCENTER | Graphics.VCENTER, 3, 3 }, { Graphics.RIGHT | Graphics.BOTTOM, 2, 2 } };
        // A 2 by 2 dot at 4,4: anchor 0 acts as TOP|LEFT, centring moves it by 1 to 3,3, and
        // RIGHT|BOTTOM by 2 to 2,2; the two corners checked outside must stay white.
        for (int[] c : cases) {
            Image t = Image.createImage(8, 8);
            t.getGraphics().drawImage(dot, 4, 4, c[0]);
            assertEquals("anchor " + c[0], K, px(t, c[1], c[2]));
            assertEquals("anchor " + c[0], K, px(t, c[1] + 1, c[2] + 1));
            assertEquals("anchor " + c[0], W, px(t, c[1] + 2, c[2] + 2));
            assertEquals("anchor " + c[0], W, px(t, c[1] - 1, c[2] - 1));
        }
    }

    @Test
    public void drawRegionAppliesTheEightTransforms() {
        // a 3x2 region at x 1 of a 4x2 image, every pixel its own colour
        int[] src = new int[8];
        for (int i = 0; i < 8; i++)
            src[i] = 0xFF000000 | (i * 0x1F) << 8 | i * 0x20;
        Image img = Image.createRGBImage(src, 4, 2, false);
        for (int t = 0; t < 8; t++) {
            Image d = Image.createImage(3, 3);
            d.getGraphics().drawRegion(img, 1, 0, 3, 2, t, 0, 0, Graphics.TOP | Graphics.LEFT);
            // Transforms 4 to 7 swap the sides, so the 3 by 2 region lands as 2 by 3.
            int dw = t < 4 ? 3 : 2, dh = t < 4 ? 2 : 3;
            for (int y = 0; y < dh; y++)
                for (int x = 0; x < dw; x++) {
                    // MIDP: where each destination pixel comes from in the 3x2 region
                    int sx, sy;
                    switch (t) {
                        case 0: sx = x; sy = y; break;              // NONE
                        case 1: sx = x; sy = 1 - y; break;          // MIRROR_ROT180
                        case 2: sx = 2 - x; sy = y; break;          // MIRROR
                        case 3: sx = 2 - x; sy = 1 - y; break;      // ROT180
                        case 4: sx = y; sy = x; break;              // MIRROR_ROT270
                        case 5: sx = y; sy = 1 - x; break;          // ROT90
                        case 6: sx = 2 - y; sy = x; break;          // ROT270
                        default: sx = 2 - y; sy = 1 - x; break;     // MIRROR_ROT90
                    }
                    // The source image is 4 wide and the region starts at column 1, so region
                    // pixel sx,sy sits at sy * 4 + 1 + sx.
                    assertEquals("transform " + t + " at " + x + "," + y,
                            src[sy * 4 + 1 + sx], px(d, x, y));
                }
        }
    }

    @Test
    public void drawRGBWithAndWithoutAlpha() {
        // rows of scan length 3 from offset 1: a half red and a clear pixel, twice
        int[] rgb = { 0, 0x80FF0000, 0x00000000, 0, 0x80FF0000, 0x00000000 };
        Image img = Image.createImage(4, 2);
        Graphics g = img.getGraphics();
        // Without alpha both rows are drawn opaque: half red becomes full red and the clear pixel
        // black; with alpha, half red blends over white and the clear pixel leaves white.
        g.drawRGB(rgb, 1, 3, 0, 0, 2, 2, false);
        g.drawRGB(rgb, 1, 3, 2, 0, 2, 2, true);
        assertEquals(R, px(img, 0, 1));
        assertEquals(K, px(img, 1, 1));
        int half = px(img, 2, 1);
        assertEquals(0xFFFF, half >>> 16);
        // Half red over white keeps red and alpha at 0xFF and puts green and blue near 0x7F, with
        // a tolerance of 1 for rounding.
        assertEquals(0x7F, half >> 8 & 0xFF, 1);
        assertEquals(W, px(img, 3, 1));
    }

    @Test
    public void imagesFromPngBytesAndFromRGB() throws Exception {
        Bitmap b = Bitmap.createBitmap(new int[] { R, K, W, 0xFF0000FF }, 2, 2, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Three leading bytes make the decode depend on the offset and length arguments.
        png.write(new byte[3]);
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] bytes = png.toByteArray();
        Image img = Image.createImage(bytes, 3, bytes.length - 3);
        assertEquals(2, img.getWidth());
        int[] p = new int[6];
        // Offset 1 and scan length 3 put the two rows at 1..2 and 4..5, leaving indices 0 and 3 at
        // zero.
        img.getRGB(p, 1, 3, 0, 0, 2, 2);
        assertArrayEquals(new int[] { 0, R, K, 0, W, 0xFF0000FF }, p);
        // The first 8 bytes are the padding and the start of the PNG, not a whole image, so
        // decoding them throws.
        assertThrows(IllegalArgumentException.class, () -> Image.createImage(bytes, 0, 8));

        int[] rgb = { 0x00123456, 0xFF654321 };
        // With processAlpha false, the alpha of 0x00123456 is replaced by 0xFF.
        assertEquals(0xFF123456, px(Image.createRGBImage(rgb, 2, 1, false), 0, 0));
        Image alpha = Image.createRGBImage(rgb, 2, 1, true);
        assertEquals(0, px(alpha, 0, 0) >>> 24);
        assertEquals(0xFF654321, px(alpha, 1, 0));
    }

    @Test
    public void recordStoreKeepsRecordsByIdFromOne() throws Exception {
        TestApp.launch(GloftSORAActivity.class);
        // Opening a store that does not exist, with create false, throws instead of creating it.
        assertThrows(RecordStoreException.class, () -> RecordStore.openRecordStore("none", false));
        RecordStore rs = RecordStore.openRecordStore("save", true);
        assertEquals(0, rs.getNumRecords());
        // Ids start at 1 and count up; offset 1 and length 2 store only the bytes 2 and 3.
        assertEquals(1, rs.addRecord(new byte[] { 1, 2, 3 }, 1, 2));
        assertEquals(2, rs.addRecord(new byte[] { 4 }, 0, 1));
        rs.setRecord(1, new byte[] { 7, 8, 9 }, 0, 3);
        rs.closeRecordStore();

        // After close the store is reopened without create, and both records, with record 1
        // replaced, are still there.
        rs = RecordStore.openRecordStore("save", false);
        assertEquals(2, rs.getNumRecords());
        assertArrayEquals(new byte[] { 7, 8, 9 }, rs.getRecord(1));
        assertEquals(1, rs.getRecordSize(2));
        assertArrayEquals(new byte[] { 4 }, rs.getRecord(2));
        RecordStore s = rs;
        // Id 0 and ids past the last record throw, and setRecord on an absent id throws rather
        // than adding a record.
        assertThrows(RecordStoreException.class, () -> s.getRecord(0));
        assertThrows(RecordStoreException.class, () -> s.getRecord(3));
        assertThrows(RecordStoreException.class, () -> s.setRecord(3, new byte[1], 0, 1));
    }

    @Test
    public void playerStatesAndLooping() throws Exception {
        // Every media source reports 100 ms, which the idle times below are measured against.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Player p = Manager.createPlayer(new ByteArrayInputStream(new byte[] { 1, 2, 3 }), "audio/x-wav");
        assertEquals(Player.UNREALIZED, p.getState());
        p.realize();
        assertEquals(Player.REALIZED, p.getState());
        p.prefetch();
        assertEquals(Player.PREFETCHED, p.getState());
        p.start();
        assertEquals(Player.STARTED, p.getState());
        p.stop();
        // stop returns to PREFETCHED and deallocate to REALIZED, not further back.
        assertEquals(Player.PREFETCHED, p.getState());
        p.deallocate();
        assertEquals(Player.REALIZED, p.getState());

        p.start(); // plays once, then is done
        idle(150);
        // After 150 ms, past the 100 ms length, a single play has ended and the player is back at
        // PREFETCHED.
        assertEquals(Player.PREFETCHED, p.getState());
        p.setLoopCount(-1);
        p.start();
        idle(550);
        // With loop count -1 the player is still STARTED after 550 ms, more than five times the
        // length.
        assertEquals(Player.STARTED, p.getState());
        p.close();
        assertEquals(Player.CLOSED, p.getState());
    }

    static void idle(long millis) {
        // Advances the paused main looper's clock and runs the tasks that come due, so media
        // completion is seen without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
