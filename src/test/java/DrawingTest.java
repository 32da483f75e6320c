/*
 * Checks GameCanvasBase's static drawing helpers against a 20 by 20 image that serves as both the
 * screen Graphics and the back-buffer Graphics, with the viewport set to the same size. Each test
 * draws, then reads pixels straight from the image's bitmap; dark counts the pixels that are not
 * white. assertBlock clears the image, draws a block of distinct colours and compares every pixel
 * with the expected source pixel or white, so trimming and transforms can be tested at each
 * viewport edge. restore puts the viewport back from Config and clears forceAlphaImages, since
 * these statics outlive the test.
 */
import static org.junit.Assert.*;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The drawing helpers on an Image's Graphics, which stands for a frame's screen (the
 * screenGraphics and back buffer that blocks are trimmed for), with the pixels read back.
 */
@RunWith(BridgeRunner.class)
public class DrawingTest {

    static final int WHITE = 0xFFFFFFFF, RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00;

    Image img;
    Graphics g;

    @Before
    public void screen() throws Exception {
        img = Image.createImage(20, 20);
        g = img.getGraphics();
        GameCanvasBase.screenGraphics = g;
        // The back-buffer Graphics is set through Statics by field name, so helpers that draw to
        // either target hit the same image.
        Statics.set("bufferGraphics", g);
        GameCanvasBase.viewportWidth = GameCanvasBase.viewportHeight = 20;
    }

    @After
    public void restore() {
        GameCanvasBase.viewportWidth = Config.screenWidth;
        GameCanvasBase.viewportHeight = Config.screenHeight;
        Config.forceAlphaImages = false;
    }

    int px(int x, int y) {
        return img.bitmap.getPixel(x, y);
    }

    /** The pixels in x0..x1-1, y0..y1-1 that are not white. */
    int dark(int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++)
                n += px(x, y) != WHITE ? 1 : 0;
        return n;
    }

    /** w by h opaque pixels, each of its own colour. */
    static int[] block(int w, int h) {
        int[] rgb = new int[w * h];
        for (int i = 0; i < rgb.length; i++)
            rgb[i] = 0xFF000000 | (i % w * 40) << 16 | (i / w * 40) << 8;
        return rgb;
    }

    @Test
    public void drawingHelpers() throws Exception {
        int[] rgb = block(2, 2);
        GameCanvasBase.drawRgbBlock(g, rgb, 0, 2, 1, 1, 2, 2, true, true, 0);
        // The block is drawn at 1,1, so its last pixel, rgb[3], lands at 2,2.
        assertEquals(rgb[3], px(2, 2));
        // With 16 as the last argument the colours run down the rows; the middle row is
        // 0xFF7F007F, half of 0xFF in red and blue.
        GameCanvasBase.drawGradientRect(0, 4, 2, 3, RED, BLUE, 16); // the second colour on top
        assertEquals(BLUE, px(0, 4));
        assertEquals(0xFF7F007F, px(1, 5));
        assertEquals(RED, px(1, 6));
        GameCanvasBase.setBackgroundColor(GREEN);
        // Fills the 2 by 2 area at 4,0 with the colour set just before; column 6 is already
        // outside it.
        GameCanvasBase.drawTiled(g, 4, 0, 2, 2);
        assertEquals(GREEN, px(5, 1));
        assertEquals(WHITE, px(6, 1));
        Image src = GameCanvasBase.createRgbImage(block(3, 3), 3, 3, false);
        // A region 2 wide and 3 high from column 1 drawn at 8,0: source 1,2 lands at 8,2 and
        // source 2,0 at 9,0, and column 10 stays white.
        GameCanvasBase.drawImageRegion(src, 1, 0, 2, 3, 0, 8, 0, 0);
        assertEquals(src.bitmap.getPixel(1, 2), px(8, 2));
        assertEquals(src.bitmap.getPixel(2, 0), px(9, 0));
        assertEquals(WHITE, px(10, 0));
        g.setColor(0);
        GameCanvasBase.drawLabel("MW", 0, 0, Graphics.TOP | Graphics.LEFT);
        assertTrue(dark(0, 0, 14, 10) > 0);
        // The clips intersect: x 10..15 with 12..21 is 12..15, y 14..19 with 12..14 is 14, giving
        // 12,14,4,1.
        GameCanvasBase.setClipRect(g, 10, 14, 6, 6);
        GameCanvasBase.clipRect(g, 12, 12, 10, 3);
        assertArrayEquals(new int[] {12, 14, 4, 1}, new int[] {GameCanvasBase.clipLeft(g),
                GameCanvasBase.clipTop(g), GameCanvasBase.clipWidth(g), GameCanvasBase.clipHeight(g)});
        GameCanvasBase.fillRect(g, 0, 0, 20, 20);
        // The black fill reaches only those 4 clipped pixels.
        assertEquals(4, dark(10, 13, 20, 20));
        assertEquals(0xFF000000, px(12, 14));

        Bitmap b = Bitmap.createBitmap(new int[] {RED, BLUE}, 2, 1, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[3], 0, 3);
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The decoder is given offset 3 and the length minus the 3 padding bytes.
        Image decoded = GameCanvasBase.createImageFromBytes(png.toByteArray(), 3, png.size() - 3);
        int[] read = new int[4];
        // Offset 1 and scan length 2 put the two pixels at indices 1 and 2, leaving 0 and 3 at
        // zero.
        GameCanvasBase.readPixels(decoded, read, 1, 2, 0, 0, 2, 1);
        assertArrayEquals(new int[] {0, RED, BLUE, 0}, read);
    }

    /** Draws a w by h block at x, y and checks every pixel against the viewport's 8 by 8. */
    void assertBlock(int w, int h, int x, int y, int transform) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 20, 20);
        int[] src = block(w, h);
        GameCanvasBase.drawRgbBlock(g, src, 0, w, x, y, w, h, true, true, transform);
        for (int px = 0; px < 20; px++)
            for (int py = 0; py < 20; py++) {
                int c = px - x, r = py - y, expected = WHITE;
                boolean rotated = transform == 4;
                // A pixel keeps the source colour only inside the 8 by 8 viewport and inside the
                // block; with transform 4 the sides swap, and for w 4 and h 2 the top-left pixel
                // takes src[(2 - 1 - 0) * 4 + 0], i.e. src[4].
                if (px < 8 && py < 8 && c >= 0 && r >= 0 && c < (rotated ? h : w) && r < (rotated ? w : h))
                    expected = src[transform == 0 ? r * w + c : transform == 1 ? r * w + w - 1 - c
                            : (h - 1 - c) * w + r]; // turned a quarter clockwise
                assertEquals(x + "," + y + " t" + transform + " at " + px + "," + py, expected, px(px, py));
            }
    }

    @Test
    public void rgbBlocksAreTrimmedToTheViewport() {
        GameCanvasBase.viewportWidth = GameCanvasBase.viewportHeight = 8;
        // Blocks crossing the left, right, top and bottom viewport edges: at 6 a 4-wide block
        // spans 6..9 and only 6 and 7 are kept.
        assertBlock(4, 4, -2, 2, 0);
        assertBlock(4, 4, 6, 2, 0);
        assertBlock(4, 4, 2, -2, 0);
        assertBlock(4, 4, 2, 6, 0);
        // Mirrored across the top-left corner, the cut columns come from the block's right side.
        assertBlock(4, 4, -1, -3, 1); // mirrored
        // Turned, the block is 2 wide at 6, ending right at the viewport edge, and 4 high from -1,
        // losing its top row.
        assertBlock(4, 2, 6, -1, 4); // rotated: two wide and four high
    }

    @Test
    public void gradientAcrossTheColumns() {
        // With 8 as the last argument the colours run across the columns: red, half, blue over 2
        // rows, and nothing outside the 3 by 2 area.
        GameCanvasBase.drawGradientRect(0, 0, 3, 2, RED, BLUE, 8); // the second colour on the right
        for (int y = 0; y < 2; y++) {
            assertEquals(RED, px(0, y));
            assertEquals(0xFF7F007F, px(1, y));
            assertEquals(BLUE, px(2, y));
        }
        assertEquals(WHITE, px(3, 0));
        assertEquals(WHITE, px(0, 2));
        // With one column only the first colour is drawn.
        GameCanvasBase.drawGradientRect(0, 4, 1, 2, RED, BLUE, 8); // one column: the first colour
        assertEquals(RED, px(0, 5));
    }

    @Test
    public void tiledBackgroundInTheClip() {
        GameCanvasBase.setBackgroundColor(BLUE);
        GameCanvasBase.setClipRect(g, 0, 0, 18, 20);
        // Spans x 1..19 and y 2..18, but the clip stops at x 17, leaving 17 by 17 pixels; the clip
        // is the same afterwards.
        GameCanvasBase.drawTiled(g, 1, 2, 19, 17); // 17 by 17 visible: drawn tile by tile
        assertEquals(17 * 17, dark(0, 0, 20, 20));
        assertEquals(BLUE, px(1, 2));
        assertEquals(BLUE, px(17, 18));
        assertArrayEquals(new int[] {0, 0, 18, 20}, new int[] {g.getClipX(), g.getClipY(),
                g.getClipWidth(), g.getClipHeight()});
    }

    @Test
    public void imageRegionsClampedToTheImage() {
        Image src = GameCanvasBase.createRgbImage(block(3, 3), 3, 3, false);
        // Column -1 is cut to 0 and height 5 to 3, leaving 2 by 3 pixels; the cut is not carried
        // into the destination, so source 1,2 lands at 1,2.
        GameCanvasBase.drawImageRegion(src, -1, 0, 3, 5, 0, 0, 0, 0);
        assertEquals(2 * 3, dark(0, 0, 20, 20));
        assertEquals(src.bitmap.getPixel(1, 2), px(1, 2));
        // Width 4 from column 1 is cut to columns 1 and 2, and transform 2 mirrors them: source 2
        // lands at 10, source 1 at 11, and 12 stays white.
        GameCanvasBase.drawImageRegion(src, 1, 0, 4, 1, 2, 10, 10, 0); // mirrored
        assertEquals(src.bitmap.getPixel(2, 0), px(10, 10));
        assertEquals(src.bitmap.getPixel(1, 0), px(11, 10));
        assertEquals(WHITE, px(12, 10));
    }

    @Test
    public void rgbImagesKeepAlphaOnlyWhenAsked() {
        int[] rgb = {0x00FF0000};
        assertEquals(RED, GameCanvasBase.createRgbImage(rgb, 1, 1, false).bitmap.getPixel(0, 0));
        // Alpha is dropped unless the call asks for it or Config.forceAlphaImages is set; restore
        // clears the flag after this test.
        assertEquals(0, GameCanvasBase.createRgbImage(rgb, 1, 1, true).bitmap.getPixel(0, 0) >>> 24);
        Config.forceAlphaImages = true;
        assertEquals(0, GameCanvasBase.createRgbImage(rgb, 1, 1, false).bitmap.getPixel(0, 0) >>> 24);
    }
}
