/*
 * The fixed-point helpers in GameCanvasBase are checked against double maths, with 256 standing
 * for 1.0 and 1024 angle units to a full turn. Before each test a 257-entry cosine quarter wave
 * scaled by 256 is loaded into the engine, the stored angle table is cleared, and random gets seed
 * 7, so every result can be repeated. The tests check the rounding of multiply, divide and
 * conversion, sine and tangent folded over whole turns, angles of slope from both lookup paths,
 * segment crossings, a line cut by a box, and random ranges.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Fixed-point maths. The engine folds a quarter-wave table onto the whole turn the way a
 * cosine folds (even, negative in the second and third quarters), and tangentValue divides
 * cos(quarter - a) = sin(a) by cos(a); so the table it loads is a cosine quarter wave.
 */
@RunWith(BridgeRunner.class)
public class MathTest {

    /**
     * One angle unit in radians, so 256 is a quarter turn and 128 is 45 degrees.
     */
    static final double UNIT = 2 * Math.PI / 1024;

    @Before
    public void cosineTable() throws Exception {
        // Entries 0 to 256 include both ends of the quarter: t[0] = 256, t[128] = round(0.7071 *
        // 256) = 181, t[256] = 0.
        int[] t = new int[257];
        for (int i = 0; i <= 256; i++)
            t[i] = (int) Math.round(Math.cos(i * UNIT) * 256);
        Statics.set("sineTable", t);
        // Cleared so that each test starts without a stored angle table.
        Statics.set("angleTable", null);
        // The fixed seed makes the randomInRange draws below the same on every run.
        Statics.set("random", new Random(7));
    }

    @After
    public void restore() {
        // angleOfSlopeByTableAndBySearch turns the table off, so it is turned back on for the
        // other tests.
        Config.useAngleTable = true;
    }

    @Test
    public void fixedPointMaths() throws Exception {
        assertEquals(960, GameCanvasBase.multiplyFixed(384, 640)); // 1.5 * 2.5 = 3.75
        // 1 * 256 / 3 is 85.33, which rounds to 85, and 384 is 1.5, which rounds up to 2.
        assertEquals(85, GameCanvasBase.divideFixed(1, 3));
        assertEquals(2, GameCanvasBase.fixedToInt(384));
        assertEquals(181, GameCanvasBase.sineValue(128));
        // sineValue(128) is cos 45 degrees, 181, and at 45 degrees sine equals cosine, so the
        // tangent is 1.0, that is 256.
        assertEquals(256, GameCanvasBase.tangentValue(128));
        // atan2(3, 7) is about 66 units; the engine gives 65, which is inside the one-unit error
        // angleOfSlopeByTableAndBySearch allows.
        assertEquals(65, GameCanvasBase.angleOfSlope(7, 3));
        // The two diagonals of the 10x10 box cross at (5, 5), which is stored in intersectX and
        // intersectY.
        assertEquals(1, GameCanvasBase.segmentIntersect(0, 0, 10, 10, 0, 10, 10, 0));
        assertEquals(5, GameCanvasBase.intersectX);
        assertEquals(5, GameCanvasBase.intersectY);
        // the line through (0,0) and (2,1) crosses the box 0..10 from (0,0) to (10,5)
        assertEquals(4, GameCanvasBase.lineSegmentHit(0, 0, 2, 1, 0, 0, 10, 10));
        assertArrayEquals(new int[][] {{0, 0}, {10, 5}}, (int[][]) Statics.get("segmentPoints"));
        int r = GameCanvasBase.randomInRange(3, 7);
        // The upper bound is never returned.
        assertTrue(r >= 3 && r < 7);
    }

    @Test
    public void roundingToNearest() {
        assertEquals(1, GameCanvasBase.multiplyFixed(1, 128)); // 0.5 goes up
        assertEquals(-384, GameCanvasBase.multiplyFixed(-384, 256));
        // 512 / 3 is 170.67, which rounds to 171, and -85.33 rounds to -85.
        assertEquals(171, GameCanvasBase.divideFixed(2, 3));
        assertEquals(-85, GameCanvasBase.divideFixed(-1, 3));
        assertEquals(1, GameCanvasBase.fixedToInt(383));
        assertEquals(-1, GameCanvasBase.fixedToInt(-384));
        // -384 is -1.5, which goes up to -1 just as 1.5 goes up to 2, while -385 is a little below
        // -1.5 and so goes to -2.
        assertEquals(-2, GameCanvasBase.fixedToInt(-385));
        try {
            // A zero divisor throws ArithmeticException rather than giving a value.
            GameCanvasBase.divideFixed(1, 0);
            fail();
        } catch (ArithmeticException expected) {
        }
    }

    @Test
    public void sineValueAndTangentOverTheTurn() {
        // every angle of three turns, negative ones included, folded onto the quarter table
        for (int a = -1024; a < 2048; a++)
            assertEquals("angle " + a, Math.round(Math.cos(a * UNIT) * 256), GameCanvasBase.sineValue(a));
        assertEquals(0, GameCanvasBase.tangentValue(0));
        // At a quarter turn the cosine is 0, and tangentValue gives MAX_VALUE there; 384 is 135
        // degrees and -128 is -45 degrees, so both give -1.0.
        assertEquals(Integer.MAX_VALUE, GameCanvasBase.tangentValue(256));
        assertEquals(-256, GameCanvasBase.tangentValue(384));
        assertEquals(-256, GameCanvasBase.tangentValue(-128));
    }

    @Test
    public void angleOfSlopeByTableAndBySearch() {
        // One vector in each octant, two steep ones close to the y axis, one on each axis, and (0,
        // 0).
        int[][] v = {{7, 3}, {3, 7}, {-3, 7}, {-7, 3}, {-7, -3}, {-3, -7}, {3, -7}, {7, -3},
                {5, 5}, {1, 200}, {-1, -200}, {5, 0}, {0, 5}, {-5, 0}, {0, -5}, {0, 0}};
        for (boolean table : new boolean[] {true, false}) {
            Config.useAngleTable = table;
            for (int[] p : v) {
                // The exact angle in units, rounded and folded into 0..1023; for (0, 0) atan2
                // gives 0.
                long expected = Math.floorMod(Math.round(Math.atan2(p[1], p[0]) / UNIT), 1024);
                int angle = GameCanvasBase.angleOfSlope(p[0], p[1]);
                assertTrue(table + " " + p[0] + "," + p[1] + ": " + angle, Math.abs(angle - expected) <= 1);
            }
        }
    }

    @Test
    public void segmentIntersectCases() {
        // crossing at (1.5, 0.5): halves round away from zero
        assertEquals(1, GameCanvasBase.segmentIntersect(0, 0, 3, 1, 0, 1, 3, 0));
        assertEquals(2, GameCanvasBase.intersectX);
        assertEquals(1, GameCanvasBase.intersectY);
        // touching at an end point
        assertEquals(1, GameCanvasBase.segmentIntersect(0, 0, 2, 2, 4, 0, 2, 2));
        assertEquals(2, GameCanvasBase.intersectX);
        assertEquals(2, GameCanvasBase.intersectY);
        // The lines y = x and y = -2x + 8 meet at x = 8/3, which lies outside the second segment's
        // x range of 3 to 4.
        assertEquals(0, GameCanvasBase.segmentIntersect(0, 0, 4, 4, 1, 0, 5, 4)); // parallel
        assertEquals(-1, GameCanvasBase.segmentIntersect(0, 0, 4, 4, 2, 2, 6, 6)); // collinear
        assertEquals(0, GameCanvasBase.segmentIntersect(0, 0, 4, 4, 4, 0, 3, 2)); // lines cross past an end
        assertEquals(0, GameCanvasBase.segmentIntersect(0, 0, 1, 1, 5, 5, 6, 7)); // boxes apart
    }

    @Test
    public void lineSegmentHitCases() throws Exception {
        // The array is fetched once and checked after each call, because lineSegmentHit writes
        // into these same two point arrays.
        int[][] points = (int[][]) Statics.get("segmentPoints");
        // slope 2 leaves through the bottom edge
        assertEquals(4, GameCanvasBase.lineSegmentHit(0, 0, 1, 2, 0, 0, 10, 10));
        assertArrayEquals(new int[][] {{0, 0}, {5, 10}}, points);
        assertEquals(4, GameCanvasBase.lineSegmentHit(3, 0, 3, 5, 0, 0, 10, 10)); // vertical
        assertArrayEquals(new int[][] {{3, 0}, {3, 10}}, points);
        assertEquals(4, GameCanvasBase.lineSegmentHit(0, 4, 5, 4, 0, 0, 10, 10)); // horizontal
        assertArrayEquals(new int[][] {{0, 4}, {10, 4}}, points);
        // y = x + 10 only touches the corner (0, 10)
        assertEquals(2, GameCanvasBase.lineSegmentHit(0, 10, 1, 11, 0, 0, 10, 10));
        assertArrayEquals(new int[][] {{0, 10}, {0, 10}}, points);
        assertEquals(0, GameCanvasBase.lineSegmentHit(0, 20, 1, 21, 0, 0, 10, 10));
        // x = 11 and y = 11 both lie outside the 0..10 box, so these lines miss it.
        assertEquals(0, GameCanvasBase.lineSegmentHit(11, 0, 11, 5, 0, 0, 10, 10));
        assertEquals(0, GameCanvasBase.lineSegmentHit(0, 11, 5, 11, 0, 0, 10, 10));
    }

    @Test
    public void randomInRangeCoversTheRange() {
        // Values 3 to 6 map to slots 0 to 3, and 200 draws from seed 7 reach all four.
        boolean[] seen = new boolean[4];
        for (int i = 0; i < 200; i++)
            seen[GameCanvasBase.randomInRange(3, 7) - 3] = true;
        assertArrayEquals(new boolean[] {true, true, true, true}, seen);
        // An empty range gives its lower bound.
        assertEquals(5, GameCanvasBase.randomInRange(5, 5));
    }
}
