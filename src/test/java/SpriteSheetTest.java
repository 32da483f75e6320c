import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(BridgeRunner.class)
public class SpriteSheetTest {
    private static final int R = SheetBytes.R, G = SheetBytes.G, B = SheetBytes.B;
    /** The module's two rows as drawn unflipped, flipped in x, in y, in both. */
    static final int[][] FLIPPED = {{R, G, 0, B, B, R}, {0, G, R, R, B, B}, {B, B, R, R, G, 0},
            {R, B, B, 0, G, R}};

    /** Frame 0's module drawn at (0, 0): its top row. */
    private static int[] topRow(SpriteSheet sheet) {
        Image img = SheetBytes.canvas(3, 1);
        // Drawing at (-1, -1) cancels frame 0's part offset (1, 1), so the module lands at (0, 0).
        sheet.drawSprite(img.getGraphics(), 0, -1, -1, 0, 0, 0);
        return SheetBytes.pixels(img, 0, 0, 3, 1);
    }

    /**
     * Font: frame 0 holds the metrics (origin 0, line height 4, gap 1) in marker parts; 'A' is
     * frame 1, a 2x3 red glyph advancing 3; ' ' is frame 2, advancing 2.
     */
    private static SpriteSheet font() {
        SpriteSheet font = SheetBytes.load(SheetBytes.sheet(new int[][] {{253, 1, 1}, {0, 2, 3}},
                new int[][] {{0, 0, 0, 0}, {0, 0, 4, 0}, {0, 0, 5, 0}, {0, 3, 0, 0}, {1, 0, 0, 0},
                        {0, 2, 0, 0}},
                new int[][] {{3, 0}, {2, 3}, {1, 5}}, new int[0][], new int[0][], 0x8888,
                new int[][] {SheetBytes.PAL}, 0x1600, new int[0], new int[] {0x11, 0x11, 0x11}));
        // A count, then each character with its frame: ' ' is frame 2, 'A' frame 1.
        font.setFontWidths(new short[] {2, ' ', 2, 'A', 1});
        return font;
    }

    @Test
    public void loadsAndDrawsFramesAndAnimationFrames() {
        SpriteSheet sheet = SheetBytes.basic(0x8888);
        Image img = SheetBytes.canvas(24, 12);
        Graphics g = img.getGraphics();
        // frame 0: the module at (1, 1); animation frame 0: frame 0 at hotspot (2, 0)
        sheet.drawSprite(g, 0, 0, 0, 0, 0, 0);
        // Hotspot (2, 0) plus the part's offset (1, 1) puts the module at x 8 + 3 = 11, y 1.
        sheet.drawFrameAt(g, 0, 0, 8, 0, 0, 0, 0);
        // animation frame 1 shows frame 1 (its part flipped in x), here flipped in y as well
        sheet.drawFrameAt(g, 0, 1, 16, 8, 2, 0, 0);
        assertArrayEquals(FLIPPED[0], SheetBytes.pixels(img, 1, 1, 3, 2));
        assertArrayEquals(FLIPPED[0], SheetBytes.pixels(img, 11, 1, 3, 2));
        assertArrayEquals(FLIPPED[3], SheetBytes.pixels(img, 16, 6, 3, 2));
    }

    @Test
    public void paletteChangesChangeTheColoursDrawn() {
        SpriteSheet sheet = SheetBytes.basic(0x8888);
        // the top row shows indexes 1, 2, 0; palette 1 gives them blue and red
        sheet.setFrame(1);
        assertArrayEquals(new int[] {B, R, 0}, topRow(sheet));
        sheet.setPalette(0, new int[] {0, G, B, R});
        assertArrayEquals(new int[] {G, B, 0}, topRow(sheet));
        // palette 1 becomes the grey of palette 0: 0xF8 / 3 = 0x52
        sheet.applyTint(0, SheetBytes.PAL, 4);
        assertArrayEquals(new int[] {0xFF525252, 0xFF525252, 0}, topRow(sheet));
        // half see-through copy of palette 0 into palette 1, then palette 0 itself tinted
        assertTrue(sheet.recolorPalette(0, 0, 0));
        assertSeeThrough(0x7F, topRow(sheet));
        sheet.setFrame(0);
        sheet.tintPalette(0, 0);
        assertSeeThrough(0xBB, topRow(sheet));
    }

    /** Red, green, none, at this alpha; reading back a blended pixel may round its low bits. */
    private static void assertSeeThrough(int alpha, int[] row) {
        for (int i = 0; i < 3; i++)
            row[i] &= 0xFFF0F0F0;
        assertArrayEquals(new int[] {alpha << 24 | 0xF00000, alpha << 24 | 0xF000, 0}, row);
    }

    @Test
    public void measuresDrawsWrapsAndDrawsTextInLines() {
        SpriteSheet font = font();
        font.measureText("AA A", null);
        // 'A' advances 3 and ' ' 2, so "AA A" measures 3 + 3 + 2 + 3 = 11.
        assertEquals(11, SpriteSheet.maxLineWidth);
        Image img = SheetBytes.canvas(8, 8);
        font.drawText(img.getGraphics(), "A A", 0, 0, 0, false);
        // The second 'A' starts at x 0 + 3 + 2 = 5.
        assertArrayEquals(new int[] {R, R, 0, 0, 0, R, R, 0}, SheetBytes.pixels(img, 0, 2, 8, 1));
        // line count, then each line's end and width; line 2 is a gap plus a line height lower
        short[] lines = font.wrapLines("AA AA", 7);
        assertArrayEquals(new short[] {2, 3, 6, 5, 6}, Arrays.copyOf(lines, 5));
        img = SheetBytes.canvas(6, 9);
        font.drawLines(img.getGraphics(), "AA AA", lines, 0, 0, 0, 0, 0, 0);
        int[] line = {R, R, 0, R, R, 0};
        assertArrayEquals(line, SheetBytes.pixels(img, 0, 2, 6, 1));
        assertArrayEquals(new int[6], SheetBytes.pixels(img, 0, 4, 6, 1));
        assertArrayEquals(line, SheetBytes.pixels(img, 0, 5, 6, 1));
    }

    @Test
    public void decodesEveryPixelFormat() {
        for (int f = 0; f < 6; f++) {
            Image img = SheetBytes.canvas(3, 2);
            SheetBytes.module(f).drawSprite(img.getGraphics(), 0, 0, 0, 0, 0, 0);
            assertArrayEquals("format " + f, SheetBytes.colors(f), SheetBytes.pixels(img, 0, 0, 3, 2));
        }
    }

    @Test
    public void flipsPartsAndFrames() {
        SpriteSheet sheet = SheetBytes.basic(0x8888);
        for (int t = 0; t < 4; t++) {
            // frame 0's part at (1, 1) and frame 1's x-flipped part at (0, 0), mirrored about x 8
            Image img = SheetBytes.canvas(16, 16);
            sheet.drawSprite(img.getGraphics(), 0, 8, 8, t, 0, 0);
            sheet.drawSprite(img.getGraphics(), 1, 8, 14, t, 0, 0);
            boolean x = (t & 1) != 0, y = (t & 2) != 0;
            // Mirrored about 8, the part at offset 1 and 3 wide starts at 8 - 1 - 3 = 4 instead of
            // 9. In y it is 2 high, so it starts at 8 - 1 - 2 = 5 instead of 9.
            assertArrayEquals(FLIPPED[t], SheetBytes.pixels(img, x ? 4 : 9, y ? 5 : 9, 3, 2));
            // Frame 1's part is already flipped in x, so a flip in x undoes it; this is why the
            // expected row is t ^ 1. It starts at 8 - 0 - 3 = 5 and 14 - 0 - 2 = 12.
            assertArrayEquals(FLIPPED[t ^ 1], SheetBytes.pixels(img, x ? 5 : 8, y ? 12 : 14, 3, 2));
        }
    }

    @Test
    public void readsPalettesIn8888And1555() {
        // index 0 has alpha 0, in 1555 by a clear top bit
        for (int format : new int[] {0x8888, 0x5515}) {
            Image img = SheetBytes.canvas(3, 2);
            SheetBytes.basic(format).drawSprite(img.getGraphics(), 0, -1, -1, 0, 0, 0);
            assertArrayEquals(FLIPPED[0], SheetBytes.pixels(img, 0, 0, 3, 2));
        }
    }

    @Test
    public void wrapsAtSpacesAndNewlines() {
        SpriteSheet font = font();
        // the space, then the next word, runs past the width
        assertEquals("AA \nAA", font.wrapString("AA AA", 7));
        assertEquals("AA \nAA", font.wrapString("AA AA", 10));
        assertEquals("AA AA", font.wrapString("AA AA", 14));
        assertArrayEquals(new short[] {2, 1, 3, 4, 6}, Arrays.copyOf(font.wrapLines("A\nAA", 99), 5));
        assertEquals("A\nAA", font.wrapString("A\nAA", 99));
        font.measureText("A\nAA", null);
        // The widest line, "AA", sets the maximum.
        assertEquals(6, SpriteSheet.maxLineWidth);
    }
}
