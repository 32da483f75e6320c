import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

/**
 * Sprite sheet bytes as SpriteSheet.loadSheet reads them (shorts little-endian; header flag 0x1000
 * leaves out the per-frame rectangle table), plus the pixel reading the sheet tests share.
 */
final class SheetBytes {
    /** Transparent key, then red, green, blue: values 1555 keeps exactly. */
    static final int[] PAL = {0x00FF00FF, 0xFFF80000, 0xFF00F800, 0xFF0000F8};
    /**
     * The same colours rotated, as a second palette.
     */
    static final int[] PAL2 = {0x00FF00FF, 0xFF0000F8, 0xFFF80000, 0xFF00F800};
    static final int R = PAL[1], G = PAL[2], B = PAL[3];

    /** The six pixel formats, each encoding a 3x2 module: INDICES, or ONE_BIT for 0x0200. */
    static final int[] FORMATS = {0x64F0, 0x27F1, 0x56F2, 0x1600, 0x0400, 0x0200};
    /**
     * Each row holds INDICES in FORMATS[row]; for example 0x1600 packs high nibble first, {0x12,
     * 0x03, 0x31} -> 1,2,0,3,3,1, and 0x0200 packs bits high first, 0x98 -> 1,0,0,1,1,0.
     */
    static final int[][] ENCODED = {{0x01, 0x02, 0x00, 0x07, 0x01}, {1, 2, 0, 0x82, 3, 1},
            {0x83, 1, 2, 0, 2, 3, 1, 1}, {0x12, 0x03, 0x31}, {0x63, 0xD0}, {0x98}};
    static final int[] INDICES = {1, 2, 0, 3, 3, 1};
    static final int[] ONE_BIT = {1, 0, 0, 1, 1, 0};

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private SheetBytes b(int... v) {
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits.
        for (int x : v)
            out.write(x);
        return this;
    }

    private SheetBytes s(int... v) {
        for (int x : v)
            b(x, x >> 8);
        return this;
    }

    /** A count, then each row's values as bytes, the one at shortCol as a short. */
    private SheetBytes rows(int[][] rows, int shortCol) {
        // The row count is a short, even when the values are bytes.
        s(rows.length);
        for (int[] r : rows)
            for (int i = 0; i < r.length; i++)
                if (i == shortCol) s(r[i]); else b(r[i]);
        return this;
    }

    /**
     * modules {kind, w, h} (kind 0 image, 253 empty marker), parts {module, x, y, flags}, frames
     * {part count, first part}, animation frames {frame, span, x, y, flags}, animations {count,
     * first}; palettes of ARGB written as 8888 (palFormat 0x8888) or 1555 (0x5515); the pixel
     * format and each module's pixel bytes.
     */
    static byte[] sheet(int[][] modules, int[][] parts, int[][] frames, int[][] animFrames,
            int[][] anims, int palFormat, int[][] palettes, int format, int[]... pixels) {
        // The second short reads 0x00, 0x10, so it is 0x1000, the flag.
        SheetBytes o = new SheetBytes().b(0, 0, 0, 0x10, 0, 0).rows(modules, -1).rows(parts, -1)
                .rows(frames, 1).rows(animFrames, -1).rows(anims, 1);
        // Palette count and colours per palette are bytes; every palette must be as long as the
        // first.
        o.s(palFormat).b(palettes.length, palettes[0].length);
        for (int[] pal : palettes)
            for (int c : pal)
                if (palFormat == 0x8888) o.b(c, c >> 8, c >> 16, c >> 24);
                else o.s((c >>> 24 != 0 ? 0x8000 : 0) | (c >> 9 & 0x7C00) | (c >> 6 & 0x3E0)
                        | (c >> 3 & 0x1F));
        o.s(format);
        for (int[] p : pixels)
            o.s(p.length).b(p);
        return o.out.toByteArray();
    }

    static SpriteSheet load(byte[] data) {
        SpriteSheet sheet = new SpriteSheet();
        sheet.loadSheet(data, 0);
        return sheet;
    }

    /**
     * The 3x2 module (4-bit INDICES) as frame 0 at (1, 1) and, x-flipped, as frame 1 at (0, 0);
     * animation 0 shows frame 0 for 1 tick with hotspot (2, 0), then frame 1 for 2 ticks.
     */
    static SpriteSheet basic(int palFormat) {
        return load(sheet(new int[][] {{0, 3, 2}}, new int[][] {{0, 1, 1, 0}, {0, 0, 0, 1}},
                new int[][] {{1, 0}, {1, 1}}, new int[][] {{0, 1, 2, 0, 0}, {1, 2, 0, 0, 0}},
                new int[][] {{2, 0}}, palFormat, new int[][] {PAL, PAL2}, 0x1600, ENCODED[3]));
    }

    /** The 3x2 module alone as frame 0 at (0, 0), in FORMATS[f]. */
    static SpriteSheet module(int f) {
        return load(sheet(new int[][] {{0, 3, 2}}, new int[][] {{0, 0, 0, 0}}, new int[][] {{1, 0}},
                new int[0][], new int[0][], 0x8888, new int[][] {PAL}, FORMATS[f], ENCODED[f]));
    }

    /** module(3) after an empty marker part in the same frame. */
    static SpriteSheet emptyFirst() {
        return load(sheet(new int[][] {{253, 1, 1}, {0, 3, 2}}, new int[][] {{0, 0, 0, 0}, {1, 0, 0, 0}},
                new int[][] {{2, 0}}, new int[0][], new int[0][], 0x8888, new int[][] {PAL}, FORMATS[3],
                new int[0], ENCODED[3]));
    }

    /** The colours module(f) shows, with 0 where the background stays. */
    static int[] colors(int f) {
        int[] c = new int[6];
        for (int i = 0; i < 6; i++)
            c[i] = (f == 5 ? ONE_BIT : INDICES)[i] == 0 ? 0 : PAL[(f == 5 ? ONE_BIT : INDICES)[i]];
        return c;
    }

    /** A transparent mutable image. */
    static Image canvas(int w, int h) {
        Image img = Image.createImage(w, h);
        // eraseColor(0) makes every pixel 0, so untouched pixels read back as 0.
        img.bitmap.eraseColor(0);
        return img;
    }

    /** A transparent image that the engine's screen drawing goes to. */
    static Image screen(int w, int h) {
        Image img = canvas(w, h);
        // screenGraphics is static; the latest screen() call receives all later engine drawing.
        GameCanvasBase.screenGraphics = img.getGraphics();
        return img;
    }

    static int[] pixels(Image img, int x, int y, int w, int h) {
        int[] p = new int[w * h];
        img.getRGB(p, 0, w, x, y, w, h);
        return p;
    }
}
