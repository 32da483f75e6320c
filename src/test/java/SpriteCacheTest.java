import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(BridgeRunner.class)
public class SpriteCacheTest {
    private static final int R = SheetBytes.R, G = SheetBytes.G, B = SheetBytes.B;

    @Before
    public void setUp() {
        // Sheets and cache are statics shared by every test, so each test starts from one basic
        // sheet and a cleared, freshly built cache.
        GameWorld.spriteSheets = new SpriteSheet[] {SheetBytes.basic(0x8888)};
        SpriteCache.clearCache();
        SpriteCache.initCache(false);
        SpriteCache.resetState();
    }

    @Test
    public void buildsAndDrawsScaledFramesAndAnimations() {
        // scaled images: two sizes of both frames of animation 0, and the animation set; animation
        // frame 0's flags hold a bit past the three transform bits, which drawing ignores
        GameWorld.spriteSheets[0].frameFlags[0] = 8;
        SpriteCache.loadFrameSet(0, 0, null, 2, false, true);
        // full size at the frame's offset (1, 1), mirrored in place, half size (2x1)
        Image img = SheetBytes.screen(16, 8);
        // Sizes are in 256ths of full size: 256 is full, 128 half, 512 double.
        SpriteCache.drawSprite(0, 0, 256, 0, 0, 0);
        SpriteCache.drawSprite(0, 0, 256, 8, 0, 1);
        SpriteCache.drawSprite(0, 0, 128, 4, 4, 0);
        assertArrayEquals(SpriteSheetTest.FLIPPED[0], SheetBytes.pixels(img, 1, 1, 3, 2));
        assertArrayEquals(SpriteSheetTest.FLIPPED[1], SheetBytes.pixels(img, 9, 1, 3, 2));
        assertArrayEquals(new int[] {B, B, 0, 0}, SheetBytes.pixels(img, 5, 5, 4, 1));
        // spans 1 and 2 over 3 ticks: tick 0 shows frame 0 at hotspot (2, 0), tick 1 frame 1
        img = SheetBytes.screen(8, 4);
        // playAnimationAt gives false while ticks remain; tick 3 of 3 further down gives true.
        assertFalse(SpriteCache.playAnimationAt(0, 0, 256, 0, 0, 0, 0, 3, false, false, 255));
        assertArrayEquals(SpriteSheetTest.FLIPPED[0], SheetBytes.pixels(img, 3, 1, 3, 2));
        img = SheetBytes.screen(8, 4);
        SpriteCache.playAnimationAt(0, 0, 256, 0, 0, 0, 1, 3, false, false, 255);
        assertArrayEquals(SpriteSheetTest.FLIPPED[1], SheetBytes.pixels(img, 0, 0, 3, 2));
        // tick 3 of 3 has ended on frame 1; size 0 shows the smallest size
        img = SheetBytes.screen(8, 4);
        assertTrue(SpriteCache.playAnimationAt(0, 0, 256, 0, 0, 0, 3, 3, false, false, 255));
        SpriteCache.drawSprite(0, 0, 0, 4, 0, 0);
        assertArrayEquals(SpriteSheetTest.FLIPPED[1], SheetBytes.pixels(img, 0, 0, 3, 2));
        assertArrayEquals(new int[] {B, B}, SheetBytes.pixels(img, 5, 1, 2, 1));
        // palette indexes, scaled as drawn: twice the size, flipped in y about (8, 8)
        SpriteCache.clearCache();
        SpriteCache.initCache(false);
        SpriteCache.drawFrame(0, 0);
        img = SheetBytes.screen(16, 8);
        // Twice the 3x2 module is 6x4 and its offset (1, 1) doubles to (2, 2), so x starts at 8 +
        // 2 = 10 and the y flip about 8 puts its rows at 8 - 2 - 4 = 2.
        SpriteCache.drawWithFlags(0, 0, 512, 8, 8, 2, false, 0, false);
        assertArrayEquals(new int[] {B, B, B, B, R, R, B, B, B, B, R, R, R, R, G, G, 0, 0,
                R, R, G, G, 0, 0}, SheetBytes.pixels(img, 10, 2, 6, 4));
    }

    @Test
    public void decodesEveryPixelFormatAndEveryPart() {
        // case 6: format 3's module after an empty part in the same frame
        for (int f = 0; f < 7; f++) {
            // Each format has its own sheet, so the cache is cleared and rebuilt before every
            // draw.
            GameWorld.spriteSheets[0] = f < 6 ? SheetBytes.module(f) : SheetBytes.emptyFirst();
            SpriteCache.clearCache();
            SpriteCache.initCache(false);
            SpriteCache.drawFrame(0, 0);
            Image img = SheetBytes.screen(3, 2);
            SpriteCache.drawSprite(0, 0, 256, 0, 0, 0);
            assertArrayEquals("format " + f, SheetBytes.colors(f < 6 ? f : 3), SheetBytes.pixels(img, 0, 0, 3, 2));
        }
    }

    @Test
    public void clipsScaledDrawsAtTheScreenEdges() {
        SpriteCache.drawFrame(0, 0);
        int w = Config.screenWidth, h = Config.screenHeight;
        // frame 0 at twice the size covers 6x4 pixels from (2, 2); each draw sticks out at a
        // corner, unflipped or flipped both ways
        Image img = SheetBytes.screen(w, h);
        // At (-5, -3) the 6x4 image spans x -3 to 2 and y -1 to 2, so 3 columns and 3 rows stay on
        // screen. Flipped both ways about (5, 5) it covers the same place. At (w - 5, h - 5) it
        // starts at (w - 3, h - 3).
        SpriteCache.drawWithFlags(0, 0, 512, -5, -3, 0, false, 0, false);
        assertArrayEquals(new int[] {G, 0, 0, B, R, R, B, R, R}, SheetBytes.pixels(img, 0, 0, 3, 3));
        img = SheetBytes.screen(w, h);
        SpriteCache.drawWithFlags(0, 0, 512, 5, 5, 3, false, 0, false);
        assertArrayEquals(new int[] {B, B, B, G, R, R, G, R, R}, SheetBytes.pixels(img, 0, 0, 3, 3));
        img = SheetBytes.screen(w, h);
        SpriteCache.drawWithFlags(0, 0, 512, w - 5, h - 5, 0, false, 0, false);
        assertArrayEquals(new int[] {R, R, G, R, R, G, B, B, B},
                SheetBytes.pixels(img, w - 3, h - 3, 3, 3));
        img = SheetBytes.screen(w, h);
        // Flipped both ways about (w + 4, h + 3), the image starts at x w - 4 and y h - 3, so 4
        // columns and 3 rows stay on screen.
        SpriteCache.drawWithFlags(0, 0, 512, w + 4, h + 3, 3, false, 0, false);
        assertArrayEquals(new int[] {R, R, B, B, R, R, B, B, 0, 0, G, G},
                SheetBytes.pixels(img, w - 4, h - 3, 4, 3));
        // a quad whose first two columns lie above the screen: they stay clear, the rest is drawn
        GameWorld.spriteSheetsAlt = new SpriteSheet[] {SheetBytes.basic(0x8888)};
        SpriteCache.preloadFrameSet(0, 0, null, true, false);
        img = SheetBytes.screen(w, h);
        // Every buffer entry starts as -1 (opaque white), so a zero in the result shows the draw
        // left that pixel out instead of copying an unwritten entry.
        Arrays.fill(SpriteSheet.pixelBuffer, -1);
        SpriteCache.drawScaledRotated(0, 0, 0, 6, -8, 4, 8, -4, 0, true);
        assertArrayEquals(new int[] {0, 0, 0, B, 0, 0, 0, 0, 0, B, 0, 0, 0, 0, 0, 0, R, 0, 0, 0, 0, 0,
                R, 0, 0, 0, 0, 0, 0, R, 0, 0, 0, 0, 0, R, 0, 0, 0, 0, 0, 0}, SheetBytes.pixels(img, 0, 0, 6, 7));
    }
}
