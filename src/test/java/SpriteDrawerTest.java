import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(BridgeRunner.class)
public class SpriteDrawerTest {
    private static final int R = SheetBytes.R, G = SheetBytes.G, B = SheetBytes.B;

    @Before
    public void setUp() {
        // Sheets and the drawer's state are statics shared by every test, so each test starts from
        // one basic sheet and a cleared, fresh drawer.
        GameWorld.spriteSheets = new SpriteSheet[] {SheetBytes.basic(0x8888)};
        SpriteDrawer.clear();
        SpriteDrawer.init(false);
        SpriteDrawer.reset();
    }

    @Test
    public void loadsAndDrawsScaledFramesAndAnimations() {
        // two sizes of both frames of animation 0 in each palette, and the animation table; animation
        // frame 0's flags hold a bit past the three transform bits, which drawing ignores
        GameWorld.spriteSheets[0].frameFlags[0] = 8;
        SpriteDrawer.load(0, 0, 2);
        // full size at the frame's offset (1, 1), half size (2x1), palette 1 mirrored in place
        Image img = SheetBytes.screen(16, 8);
        SpriteDrawer.drawFrame(0, 0, 256, 0, 0, 0, false);
        SpriteDrawer.drawFrame(0, 0, 128, 4, 4, 0, false);
        SpriteDrawer.setState(1, false, -1);
        SpriteDrawer.drawFrame(0, 0, 256, 8, 0, 1, false);
        assertArrayEquals(SpriteSheetTest.FLIPPED[0], SheetBytes.pixels(img, 1, 1, 3, 2));
        assertArrayEquals(new int[] {B, B, 0, 0}, SheetBytes.pixels(img, 5, 5, 4, 1));
        // Palette 1 maps index 1 to blue and index 2 to red, so the mirrored row 0, G, R reads 0,
        // R, B.
        assertArrayEquals(new int[] {0, R, B, B, G, G}, SheetBytes.pixels(img, 9, 1, 3, 2));
        // spans 1 and 2 over 3 ticks: tick 0 shows frame 0 at hotspot (2, 0), tick 1 frame 1
        SpriteDrawer.reset();
        img = SheetBytes.screen(8, 4);
        assertFalse(SpriteDrawer.drawWeighted(0, 0, 256, 0, 0, 0, 0, 3, false, false));
        assertArrayEquals(SpriteSheetTest.FLIPPED[0], SheetBytes.pixels(img, 3, 1, 3, 2));
        img = SheetBytes.screen(8, 4);
        SpriteDrawer.drawWeighted(0, 0, 256, 0, 0, 0, 1, 3, false, false);
        assertArrayEquals(SpriteSheetTest.FLIPPED[1], SheetBytes.pixels(img, 0, 0, 3, 2));
        // tick 3 of 3 has ended on frame 1; size 0 shows the smallest size
        img = SheetBytes.screen(8, 4);
        assertTrue(SpriteDrawer.drawWeighted(0, 0, 256, 0, 0, 0, 3, 3, false, false));
        SpriteDrawer.drawFrame(0, 0, 0, 4, 0, 0, false);
        assertArrayEquals(SpriteSheetTest.FLIPPED[1], SheetBytes.pixels(img, 0, 0, 3, 2));
        assertArrayEquals(new int[] {B, B}, SheetBytes.pixels(img, 5, 1, 2, 1));
    }

    @Test
    public void decodesEveryPixelFormatAndEveryPart() throws Exception {
        // These fields are private, so the test reads and sets them through reflection.
        Field enabled = SpriteDrawer.class.getDeclaredField("cacheEnabled");
        Field cache = SpriteDrawer.class.getDeclaredField("cache");
        Field pixels = SpriteDrawer.class.getDeclaredField("pixels");
        enabled.setAccessible(true);
        cache.setAccessible(true);
        pixels.setAccessible(true);
        // without init's scaled images, prepare keeps the frame's palette indexes
        enabled.setBoolean(null, false);
        try {
            // case 6: format 3's module after an empty part in the same frame
            for (int f = 0; f < 7; f++) {
                GameWorld.spriteSheets[0] = f < 6 ? SheetBytes.module(f) : SheetBytes.emptyFirst();
                SpriteDrawer.paint(0, 0, 1);
                // Removing entry 0 as it is read leaves the cache empty for the next format.
                byte[] got = (byte[]) pixels.get(((Hashtable<?, ?>) cache.get(null)).remove(0));
                int[] colors = new int[6];
                for (int i = 0; i < 6; i++)
                    colors[i] = got[i] == 0 ? 0 : SheetBytes.PAL[got[i]];
                assertArrayEquals("format " + f, SheetBytes.colors(f < 6 ? f : 3), colors);
            }
        } finally {
            // The field is static, so it is set back even when an assertion fails, or later tests
            // would run without scaled images.
            enabled.setBoolean(null, true);
        }
    }
}
