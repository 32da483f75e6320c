/*
 * Runs a fixed-rate game loop on a full-screen canvas and keeps the static services a game needs:
 * key input, reading records from a paged resource pack, saving to record stores, fixed-point trig
 * and geometry, and drawing helpers. The constructor builds the key maps. startGame then sets up
 * the key arrays and the random generator and starts run, which requests a repaint each frame.
 * paint takes a snapshot of the input, updates the timing and calls the subclass's renderFrame
 * with the screen Graphics. Pack reads share one static stream and its byte count, so openPack (or
 * loadPack) must run before seekTo, loadObject or readBytes. Nearly all state is static, and the
 * constructor stores itself in instance.
 */
import com.miratix.MiraTixActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class GameCanvasBase extends Canvas
        implements Runnable {
    /**
     * Set by paint just before renderFrame. Draw helpers that take no Graphics argument, such as
     * drawLine, drawRect and drawLabel, draw through it.
     */
    public static Graphics screenGraphics = null;
    /**
     * Set to the same Graphics as screenGraphics in paint. drawRgbBlock clips to the viewport only
     * when it draws to this Graphics or when Config.checkScreenClip is set.
     */
    private static Graphics bufferGraphics = null;
    /**
     * Start from Config values, are reset in startGame and are replaced by sizeChanged.
     * drawRgbBlock clips against them, not against the Graphics clip.
     */
    static int viewportWidth = Config.screenWidth;
    static int viewportHeight = Config.screenHeight;
    /**
     * Whole milliseconds per frame. Integer division truncates, so 30 frames per second gives 33
     * ms.
     */
    private static int frameIntervalMillis = 1000 / Config.framesPerSecond;
    private static int lastKeyCode = -1;
    private static Image backBuffer = null;
    private static Graphics spareGraphics = null;
    /**
     * Set by resumeGame and cleared after each repaint request in the run loop.
     */
    static boolean needsRepaint;
    private static boolean renderEnabled = true;
    /**
     * Not read in this class.
     */
    private static int lastFrameSeen2 = -9999;
    /**
     * First-quarter sine values indexed 0..quarterTurn. Filled by loadIntTable, and needed before
     * sineValue, tangentValue or the angle searches run.
     */
    private static int[] sineTable;
    private static String[] stringCache;
    /**
     * Per-frame snapshot of keyState for 24 key indices when Config.countKeyFrames is set. 1 means
     * pressed this frame, above 1 means still held, and a negative value means released this
     * frame.
     */
    static byte[] keyDownCounts;
    /**
     * Changed by key events between frames. A positive value counts the frames held, and a
     * negative value is a release waiting for the next snapshot.
     */
    private static byte[] keyState;
    /**
     * Blocks paint from running while it is already running. It also starts true in the
     * constructor, so nothing renders until run clears it.
     */
    private static boolean painting;
    /**
     * In bitmask mode, pressedMask and releasedMask collect events since the last paint, and
     * heldKeys tracks keys that are down. paint copies them to pressedKeys, releasedKeys and
     * buttonState, which the query methods read.
     */
    private static int pressedKeys, releasedKeys, buttonState, heldKeys, pressedMask, releasedMask;
    /**
     * Milliseconds since the previous paint, clamped to 0..1000 when Config.trackFrameTime is set.
     * elapsedTime adds these deltas up.
     */
    static int frameDelta;
    static int elapsedTime;
    static int frameCount;
    private static String currentStoreName;
    /**
     * Total record count of the open pack, read from its header. The last page uses it to work out
     * how many records it holds.
     */
    private static short dataSize;
    /**
     * Index of the first record in each page. seekTo scans it from the end to find the page that
     * holds a record.
     */
    private static short offsets[];
    private static short pageCount;
    private static int currentPage;
    private static InputStream dataStream;
    /**
     * Bytes taken from dataStream since it was opened, header included. seekTo compares it with
     * record offsets to decide between skipping forward and reopening.
     */
    private static int streamPosition;
    /**
     * All pack strings joined together. String i spans stringOffsets[i] up to stringOffsets[i +
     * 1], so stringOffsets has stringCount + 1 entries.
     */
    private static byte textBytes[];
    private static int stringCount;
    private static int stringOffsets[];
    /**
     * Byte offsets of the current page's records from the start of its file, plus one end offset,
     * so a record's length is the difference of two neighbouring entries.
     */
    private static int recordOffsets[];
    /**
     * A separate string table filled once by loadStringTable and read by getStoredString. Each
     * entry holds raw UTF-8 bytes.
     */
    private static byte[][] stringData;
    private static boolean pendingRead;
    /**
     * First byte of the record most recently found by seekTo. That byte is not part of the count
     * seekTo returns.
     */
    static int recordLeadByte;
    /**
     * Fixed-point one. If Config.fixedPointBits were 16, fixedOne is 65536 and fixedHalf is 32768,
     * which the rounding helpers add before shifting.
     */
    static final int fixedOne = 1 << Config.fixedPointBits;
    static final int fixedHalf = fixedOne >> 1;
    /**
     * Angle units per full turn. Because it is a power of two, sineValue can wrap angles with a
     * mask. With 8 angle bits, a turn has 256 units and quarterTurn is 64.
     */
    static final int angleScale = (1 << Config.angleBits);
    final static int quarterTurn = angleScale * 90 / 360;
    final static int halfTurn = angleScale * 180 / 360;
    final static int threeQuarterTurn = angleScale * 270 / 360;
    private static int fullTurn = angleScale * 360 / 360;
    final static int fixedPi = 1686629713 >> 29 - Config.fixedPointBits;
    /**
     * Fixed-point angle units per degree, from divideFixed. With 8 angle bits and 16 fraction
     * bits, 256/360 is about 0.711, stored as 46603.
     */
    final static int degreeScale = divideFixed
            (1 << Config.angleBits, 360);
    /**
     * Output of lineSegmentHit: the entry point in row 0 and the exit point in row 1, each as x
     * then y.
     */
    private static int[][] segmentPoints = new int[2][2];
    private static int[] angleTable;
    private static int bytesRead;
    private static Random random;
    static String encodingName = "UTF-8";
    private static byte skipBuffer[];
    private static boolean offscreenMode = false;
    static final boolean debugFlagFinal = false;
    private static boolean dirtyFlag2 = false;
    static int renderFlags = 0;
    static int polygonPoints[][] = null;
    private static Image cacheImage;
    private static Image tempImage = null;
    private static Graphics tempGraphics = null;
    private static int offscreenCount2 = 0;
    private static int spareCount2 = 0;
    /**
     * Tile of tileSize by tileSize pixels in the background colour, used by drawTiled when it
     * draws RGB blocks.
     */
    private static int[] tileBuffer;
    private static int backgroundColor;
    /**
     * While positive, each paint clears the key state, so input is ignored. With frame timing on,
     * it counts down by frameDelta, except that Integer.MAX_VALUE stays until changed.
     */
    private static int timerRemaining;
    /**
     * Output size of the last transformRgb call. Width and height are swapped for transforms with
     * bit 4 set.
     */
    static int transformWidth;
    static int transformHeight;
    static boolean mirrored;
    /**
     * Crossing point written by segmentIntersect when it returns 1. Its value after other results
     * is left over from an earlier call.
     */
    static int intersectX;
    static int intersectY;
    static boolean paused;
    /**
     * Map key codes to key indices. keyCodeMap is checked first, so putKeyMapping entries take
     * priority over the direction and fire codes in extraKeyMap.
     */
    private static Hashtable keyCodeMap, extraKeyMap;
    /**
     * Below zero means not started or stopped. startGame sets 0, and the run loop continues only
     * while it is zero or more. An exception in paint or run sets it back to -1.
     */
    static int runState;
    /**
     * nowMillis is the current frame's time and also the clock for the vibrate rate limit.
     * lastTickMillis is the time of the previous paint, used for frameDelta.
     */
    private static long lastTickMillis, nowMillis, vibrateUntil;
    private static Display display;
    private static MIDlet midlet;
    private static RecordStore recordStore;
    static GameCanvasBase instance;
    /**
     * Time at which the last frame's pacing ended. run measures the next frame's wait from it.
     */
    private long lastFrameMillis;

    /**
     * Keys '2', '8', '4', '6' and '5' map to the same indices 1 to 5 as the configured up, down,
     * left, right and fire codes, so the digit keys work as a direction pad. The soft keys get 18
     * and 19, in the order set by Config.swapSoftKeys.
     */
    public GameCanvasBase(Object midletObject, Object displayObject) {
        instance = this;
        runState = -1;
        // Stays true until run starts, so calls to paint before the loop do nothing.
        painting = true;
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        enterFullScreen();
        extraKeyMap = new Hashtable();
        keyCodeMap = new Hashtable();
        keyCodeMap.put(new Integer('0'), new Integer(6));
        keyCodeMap.put(new Integer('1'), new Integer(7));
        keyCodeMap.put(new Integer('2'), new Integer(1));
        keyCodeMap.put(new Integer('3'), new Integer(9));
        keyCodeMap.put(new Integer('4'), new Integer(3));
        keyCodeMap.put(new Integer('5'), new Integer(5));
        keyCodeMap.put(new Integer('6'), new Integer(4));
        keyCodeMap.put(new Integer('7'), new Integer(13));
        keyCodeMap.put(new Integer('8'), new Integer(2));
        keyCodeMap.put(new Integer('9'), new Integer(15));
        keyCodeMap.put(new Integer('#'), new Integer(17));
        keyCodeMap.put(new Integer('*'), new Integer(16));
        if (Config.swapSoftKeys) {
            keyCodeMap.put(new Integer(Config.softKeyCode1), new Integer(18));
            keyCodeMap.put(new Integer(Config.softKeyCode2), new Integer(19));
        } else {
            keyCodeMap.put(new Integer(Config.softKeyCode1), new Integer(19));
            keyCodeMap.put(new Integer(Config.softKeyCode2), new Integer(18));
        }
        extraKeyMap.put(new Integer(Config.fireKeyCode), new Integer(5));
        extraKeyMap.put(new Integer(Config.upKeyCode), new Integer(1));
        extraKeyMap.put(new Integer(Config.downKeyCode), new Integer(2));
        extraKeyMap.put(new Integer(Config.leftKeyCode), new Integer(3));
        extraKeyMap.put(new Integer(Config.rightKeyCode), new Integer(4));
        // Both clocks start now, so the first frame's delta and pacing are measured from
        // construction.
        lastTickMillis = System.currentTimeMillis();
        lastFrameMillis = lastTickMillis;
    }

    /**
     * Looks in keyCodeMap, then in extraKeyMap. Any code in neither map, or any lookup before the
     * maps exist, gives index 0, so all unmapped keys share that index.
     */
    private static byte toKeyIndex(int i) {
        byte b = 0;
        Integer integer = new Integer(i);
        if (keyCodeMap == null) {
            b = 0;
        } else {
            Integer mapped = (Integer) keyCodeMap.get(integer);
            if (mapped != null)
                b = mapped.byteValue();
            else {
                mapped = (Integer) extraKeyMap.get(integer);
                if (mapped != null)
                    b = mapped.byteValue();
            }
        }
        return b;
    }

    /**
     * Finds the angle of the vector (x, y) by quadrant. Points on an axis get exact quarter-turn
     * values and (0, 0) gives 0. Other points search their quadrant for the ratio y * fixedOne /
     * x, so the sign of the ratio follows the quadrant.
     */
    private static int angleIndex(int x, int y) {
        int angle;
        if (x > 0) {
            if (y > 0)
                angle = searchAngleInterval(0, quarterTurn,
                        y * fixedOne / x);
            else if (y == 0)
                angle = 0;
            else
                angle = searchAngleInterval(threeQuarterTurn, fullTurn,
                        y * fixedOne / x);
        } else if (x == 0) {
            if (y > 0)
                angle = quarterTurn;
            else if (y == 0)
                angle = 0;
            else
                angle = threeQuarterTurn;
        } else if (y > 0) {
            angle = searchAngleInterval(quarterTurn, halfTurn,
                    y * fixedOne / x);
        } else if (y == 0)
            angle = halfTurn;
        else
            angle = searchAngleInterval(halfTurn, threeQuarterTurn,
                    y * fixedOne / x);
        return angle;
    }

    /**
     * Steps one unit at a time through [lowerBound, upperBound) and returns the first angle where
     * the ratio lies in [tangentValue(angle), tangentValue(angle + 1)). The time taken grows with
     * the interval width, which is why angleOfSlope can cache results.
     */
    private static int searchAngleInterval(int lowerBound, int upperBound,
                                           int tangentValue) {
        for (int angle = lowerBound; angle < upperBound; angle++) {
            if (tangentValue(angle) <= tangentValue
                    && tangentValue < tangentValue(angle + 1))
                return angle;
        }
        // When no bracket matches, the result falls back to the vertical angle at either end of
        // the interval, and otherwise to 0.
        if (lowerBound == quarterTurn || upperBound == quarterTurn)
            return quarterTurn;
        if (lowerBound == threeQuarterTurn || upperBound == threeQuarterTurn)
            return threeQuarterTurn;
        return 0;
    }

    /**
     * Tests segment (x1,y1)-(x2,y2) against segment (x3,y3)-(x4,y4). Returns 0 for
     * no contact and -1 when the denominator is zero, meaning parallel segments that passed the
     * range checks. Returns 1 after storing the rounded crossing point in intersectX and
     * intersectY. Products use long so that coordinate differences up to the int range cannot
     * overflow.
     */
    static int segmentIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        // dx2 and dy2 run from the second segment's end back to its start. That direction is what
        // makes the two numerators below come out as the fractions along each segment.
        long dx1 = x2 - x1;
        long dx2 = x3 - x4;
        int minX;
        int maxX;
        if (dx1 < 0L) {
            minX = x2;
            maxX = x1;
        } else {
            minX = x1;
            maxX = x2;
        }
        // dx2 > 0 means x3 > x4, so the second segment covers [x4, x3] in x. Segments whose x
        // ranges do not overlap are rejected before any multiplication.
        if (dx2 > 0L) {
            if (maxX < x4 || x3 < minX)
                return 0;
        } else if (maxX < x3 || x4 < minX)
            return 0;
        long dy1 = y2 - y1;
        long dy2 = y3 - y4;
        int maxY;
        int minY;
        if (dy1 < 0L) {
            maxY = y1;
            minY = y2;
        } else {
            maxY = y2;
            minY = y1;
        }
        if (dy2 > 0L) {
            if (maxY < y4 || y3 < minY)
                return 0;
        } else if (maxY < y3 || y4 < minY)
            return 0;
        long offsetX = x1 - x3;
        long offsetY = y1 - y3;
        // numerator / denominator is the fraction along the first segment where the lines cross.
        long numerator = dy2 * offsetX - dx2 * offsetY;
        long denominator = dx2 * dy1 - dy2 * dx1;
        // Checks that 0 <= numerator / denominator <= 1 without dividing. The comparisons are
        // flipped when the denominator is negative, because the fraction keeps its sign only if
        // both parts share a sign.
        if (denominator > 0L) {
            if (numerator < 0L || numerator > denominator)
                return 0;
        } else if (numerator > 0L || numerator < denominator)
            return 0;
        // The same range test for the fraction along the second segment.
        long otherNumerator = offsetY * dx1 - offsetX * dy1;
        if (denominator > 0L) {
            if (otherNumerator < 0L || otherNumerator > denominator)
                return 0;
        } else if (otherNumerator > 0L || otherNumerator < denominator)
            return 0;
        // This line is reached with a zero denominator only if both numerators are zero as well,
        // because the earlier branches return otherwise. A result of -1 therefore means collinear
        // segments whose extents overlap.
        if (denominator == 0L)
            return -1;
        // Adds half the denominator with the sign of the quotient, so the division rounds to
        // nearest instead of toward zero. For example, 7 / 2 becomes (7 + 1) / 2 = 4 and -7 / 2
        // becomes (-7 - 1) / 2 = -4.
        long rounding = dx1 * numerator;
        rounding = sameSign(rounding, denominator) ? denominator >> 1 : -denominator >> 1;
        intersectX = (int) ((dx1 * numerator + rounding) / denominator
                + x1);
        rounding = dy1 * numerator;
        rounding = sameSign(rounding, denominator) ? denominator >> 1 : -denominator >> 1;
        intersectY = (int) ((dy1 * numerator + rounding) / denominator
                + y1);
        return 1;
    }

    /**
     * XOR leaves the sign bit clear only when both signs match. Zero counts as positive.
     */
    private static boolean sameSign(long l, long other) {
        return (l ^ other) >= 0L;
    }

    /**
     * Only bytes actually read are counted in bytesRead. At end of stream it returns -1, which the
     * callers' 0xff masks turn into 255.
     */
    private static int readUnsignedByte(InputStream is) throws IOException {
        int i;
        if ((i = is.read()) >= 0)
            bytesRead++;
        return i;
    }

    // Reads into the buffer from its start; the offset argument is not used.
    private static int readFully(InputStream is, byte buf[], int off, int len) {
        int position = 0;
        int remaining = len;
        // read may return fewer bytes than asked, so the loop repeats until len bytes are in or
        // read throws.
        while (remaining > 0) {
            try {
                int n = is.read(buf, position, remaining);
                remaining -= n;
                position += n;
            } catch (Exception e) {
                break;
            }
        }
        bytesRead += len;
        return len;
    }

    static final int clipLeft(Graphics graphics) {
        return graphics.getClipX();
    }

    // Reads into the buffer from its start; the offset argument is not used.
    private static int readIntoBuffer(byte buf[], int off, int len) {
        int position = 0;
        int remaining = len;
        while (remaining > 0) {
            try {
                int n = dataStream.read(buf, position, remaining);
                remaining -= n;
                position += n;
            } catch (Exception e) {
                break;
            }
        }
        streamPosition += len;
        return len;
    }

    /**
     * Opens a named resource through the host activity's singleton.
     */
    private static InputStream openResource(String archiveName) {
        return MiraTixActivity.getInstance()
                .getInputStream(archiveName);
    }

    /**
     * seekTo leaves the stream just past the record's first byte. readObjectTree reads the stream
     * directly and counts bytes in bytesRead, which is then added to streamPosition so later seeks
     * stay correct.
     */
    static Object loadObject(int i) {
        seekTo(i);
        bytesRead = 0;
        Object result = readObjectTree(dataStream);
        streamPosition += bytesRead;
        return result;
    }

    /**
     * Header byte: the high nibble is elementSize, the low three bits are the kind, and bit 3
     * selects a two-byte count. For example, 0x1A means elementSize 1 and kind 2 with a 16-bit
     * count, which gives an int[] of signed little-endian shorts.
     */
    private static Object readObjectTree(InputStream inputStream) {
        Object obj = null;
        try {
            int header = readUnsignedByte(inputStream);
            int elementSize = header >> 4;
            int kind = header & 7;
            // Counts are little-endian shorts up to 65535, or single bytes up to 255.
            int count = (header & 8) != 0
                    ? readUnsignedShort(inputStream)
                    : readUnsignedByte(inputStream);
            switch (kind) {
                case 0:
                    obj = new byte[count];
                    for (int i = 0; i < count; i++)
                        ((byte[]) obj)[i] = (byte)
                                readUnsignedByte(inputStream);
                    break;
                case 1:
                    obj = new short[count];
                    // elementSize 0 stores each byte through a byte cast, so it is sign-extended:
                    // 0xFF becomes -1.
                    if (elementSize == 0) {
                        for (int i = 0; i < count; i++)
                            ((short[]) obj)[i] = (byte)
                                    readUnsignedByte(inputStream);
                    } else {
                        for (int i = 0; i < count; i++)
                            ((short[]) obj)[i] = (short)
                                    readUnsignedShort(inputStream);
                    }
                    break;
                case 2:
                    obj = new int[count];
                    if (elementSize == 0) {
                        for (int i = 0; i < count; i++)
                            ((int[]) obj)[i] = (byte)
                                    readUnsignedByte(inputStream);
                    } else if (elementSize == 1) {
                        for (int i = 0; i < count; i++)
                            ((int[]) obj)[i] = (short)
                                    readUnsignedShort(inputStream);
                    } else {
                        for (int i = 0; i < count; i++)
                            ((int[]) obj)[i] = readInt(inputStream);
                    }
                    break;
                default:
                    // For kinds 3 to 7, kind & 3 picks the element type: 4 gives byte, 5 gives
                    // short, and 3, 6 and 7 give int. elementSize 2 makes a two-level array and
                    // any other value a three-level one.
                    switch (kind & 3) {
                        case 0:
                            if (elementSize == 2)
                                obj = new byte[count][];
                            else
                                obj = new byte[count][][];
                            break;
                        case 1:
                            if (elementSize == 2)
                                obj = new short[count][];
                            else
                                obj = new short[count][][];
                            break;
                        default:
                            if (elementSize == 2)
                                obj = new int[count][];
                            else
                                obj = new int[count][][];
                    }
                    // Each child is parsed recursively from the same stream. A child that fails to
                    // parse becomes null. A child of the wrong array type makes the store throw,
                    // and then this level returns null.
                    for (int i = 0; i < count; i++)
                        ((Object[]) obj)[i] = readObjectTree
                                (inputStream);
            }
        } catch (Exception exception) {
            // Any read or allocation failure gives null for this node.
            obj = null;
        }
        return obj;
    }

    /**
     * Indexes past the table give "", and so does a failed decode. loadStringTable must have
     * filled stringData first.
     */
    static String getStoredString(int index) {
        String result;
        if (index >= stringData.length)
            result = "";
        else {
            String string = "";
            try {
                string = new String(stringData[index], "UTF-8");
            } catch (Exception exception) {
            }
            result = string;
        }
        return result;
    }

    /**
     * Decodes 1-, 2- and 3-byte UTF-8 sequences into a char array sized to the byte count, which
     * is enough because no sequence gives more chars than bytes. For example, C3 A9 gives (0x03 <<
     * 6) | 0x29 = 0xE9.
     */
    private static String decodeUtf8(byte[] bytes, int start, int length) {
        String result;
        char chars[] = new char[length];
        int count = 0;
        int end = start + length;
        while (start < end) {
            if ((bytes[start] & 0x80) == 0) {
                chars[count++] = (char) bytes[start++];
            } else if ((bytes[start] & 0xE0) == 224
                    && start + 2 < end && (bytes[start + 1] & 0xC0) == 128
                    && (bytes[start + 2] & 0xC0) == 128) {
                chars[count++] = (char) ((bytes[start] & 0xF) << 12
                        | (bytes[start + 1] & 0x3F) << 6
                        | bytes[start + 2] & 0x3F);
                start += 3;
            } else if ((bytes[start] & 0xC0) == 192
                    && start + 1 < end && (bytes[start + 1] & 0xC0) == 128) {
                chars[count++] = (char) ((bytes[start] & 0x1F) << 6
                        | bytes[start + 1] & 0x3F);
                start += 2;
            } else {
                result = "";
                return result;
            }
        }
        result = new String(chars, 0, count);
        return result;
    }

    public static final Image createImageFromBytes
            (byte imageData[], int offset, int imageLength) {
        return Image.createImage(imageData, offset, imageLength);
    }

    /**
     * Config.forceAlphaImages overrides withAlpha and makes every image carry alpha.
     */
    static final Image createRgbImage(int rgbData[], int width, int height,
                                      boolean withAlpha) {
        return Config.forceAlphaImages
                ? Image.createRGBImage
                (rgbData, width, height, true)
                : Image.createRGBImage
                (rgbData, width, height, withAlpha);
    }

    public static void drawGradientBar(int x, int y, int width, int height,
                                       int centerColor, int edgeColor,
                                       int duration) {
        int xEnd = x + width - 1;
        int yEnd = y + 14 - 1;
        int rowSpan = yEnd - y;
        // Colour components are held in 16.16 fixed point so fractional steps add up row by row.
        // Red starts at 156 and changes by -115 over 13 steps, so the 14th row has 41.
        int rStart = 156 << 16;
        int gStart = 185 << 16;
        int bStart = 242 << 16;
        int rEnd = -115 << 16;
        int gEnd = -85 << 16;
        int bEnd = -67 << 16;
        int rStep = rEnd / rowSpan;
        int gStep = gEnd / rowSpan;
        int bStep = bEnd / rowSpan;
        int row = y;
        while (row <= yEnd) {
            screenGraphics.setColor(0xff000000 | (rStart >> 16) << 16
                    | (gStart >> 16) << 8 | (bStart >> 16));
            drawLine(x, row, xEnd, row);
            rStart += rStep;
            gStart += gStep;
            bStart += bStep;
            row++;
        }
    }

    static void copyArray(Object src, int srcPos, Object dst, int dstPos, int length) {
        System.arraycopy(src, 0, dst, 0, length);
    }

    /**
     * Reopens only for a different pack name. The header holds the total record count, the page
     * count, each page's first record index and then page 0's record offset table. For example,
     * dataSize 100 with offsets {0, 60} puts records 0 to 59 in the base file and 60 to 99 in
     * "name.1".
     */
    static void openPack(String archiveName) {
        if ((currentStoreName == null
                || archiveName.compareTo(currentStoreName) != 0)) {
            // closeStream resets streamPosition to 0. The header reads below then count from the
            // start of the file, which matches how record offsets are measured.
            closeStream();
            currentStoreName = archiveName;
            dataStream = openResource(archiveName);
            dataSize = (short) readStreamShort();
            offsets = new short[pageCount = (short)
                    readStreamShort()];
            for (int i = 0; i < pageCount; i++)
                offsets[i] = (short) readStreamShort();
            currentPage = 0;
            buildRecordOffsets();
        }
    }

    static void loadPack(String archiveName, int index) {
        // Clearing first sets stringCache to null, so the getTableString calls below decode from
        // the new bytes instead of returning old cached strings.
        clearStringTable();
        openPack(archiveName);
        seekTo(index);
        readStringTables(dataStream);
        // Closing resets the stream, so the next seekTo reopens the page from the start.
        closeStream();
        // With caching on, every string is decoded once and the raw offsets and bytes are
        // released. getTableString then only indexes stringCache.
        if (Config.cacheStrings) {
            String result[] = new String[stringCount];
            for (int i = 0; i < stringCount; i++)
                result[i] = getTableString(i);
            stringCache = result;
            stringOffsets = null;
            textBytes = null;
        }
    }

    static void loadIntTable(String resource, int rowCount, int columnCount) {
        openPack(resource);
        // Record 0 of the pack becomes the sine table. The next record is read and its result
        // dropped.
        sineTable = (int[]) loadObject(0);
        loadObject(1);
        closeStream();
    }

    // Always draws at the origin with the top-left anchor; the position and anchor arguments are not used.
    static final void drawLabel(String text, int x, int y, int anchor) {
        try {
            int fixedAnchor = Graphics.TOP | Graphics.LEFT;
            if ((fixedAnchor & Graphics.VCENTER) != 0)
                fixedAnchor = fixedAnchor & ~Graphics.VCENTER | Graphics.BASELINE;
            screenGraphics.drawString(text, 0, 0, fixedAnchor);
        } catch (Exception exception) {
        }
    }

    /**
     * With a chunk size set, the data is split over stores named key0, key1 and so on, one record
     * each, and the last chunk takes the remainder. For example, 10 bytes with chunk size 4 give
     * key0 and key1 with 4 bytes each and key2 with 2 bytes. The store after the last chunk is
     * deleted, so chunks left from a longer save are not read back with the new data.
     */
    static void saveBytes(String key, byte data[]) {
        if (Config.recordChunkSize > 0) {
            int i = 0;
            int startIndex = 0;
            int length = data.length;
            while (length > 0) {
                // Each chunk takes the smaller of the chunk size and what is left. startIndex
                // moves a full chunk each time, but the loop ends once length falls to zero or
                // below.
                saveRecord(key + i, data, startIndex, (Config.recordChunkSize < length
                        ? Config.recordChunkSize : length));
                startIndex += Config.recordChunkSize;
                length -= Config.recordChunkSize;
                i++;
            }
            try {
                // A failure here, such as no store under that name, is ignored.
                RecordStore.deleteRecordStore(key + i);
            } catch (RecordStoreException e) {
            }
        } else
            saveRecord(key, data, 0, data.length);
    }

    /**
     * Each store keeps its data as a single record, id 1. That record is overwritten when it
     * exists and added otherwise, and the first record added to an empty store gets id 1 in RMS.
     */
    private static void saveRecord(String key, byte data[], int offset, int length) {
        try {
            openRecordStore(key);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, offset, length);
            } else {
                recordStore.addRecord(data, offset, length);
            }
        } catch (RecordStoreException e) {
        }
        // Runs after both success and failure, so the static recordStore is closed and cleared
        // before the next open.
        closeRecordStore();
    }

    static final void clipRect(Graphics g, int x, int y,
                               int w, int h) {
        g.clipRect(x, y, w, h);
    }

    static final void drawImageSafe(Graphics graphics, Image image, int x, int y, int anchor) {
        try {
            graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        } catch (Exception exception) {
        }
    }

    /**
     * A nonzero transform first runs the pixels through SpriteSheet.transformPixels. When
     * transform bit 4 is set, width and height swap and the scan length becomes the new row width.
     */
    static final void drawRgbBlock(Graphics graphics,
                                   int rgbData[], int startOffset,
                                   int length, int x, int y, int width,
                                   int height, boolean processAlpha,
                                   boolean flipVertically,
                                   int transform) {
        int drawHeight;
        int scan;
        int[] pixels;
        if (transform != 0) {
            // rotated transforms swap the block's width and height
            if ((transform & 4) != 0) {
                drawHeight = width;
                width = height;
                scan = height;
            } else {
                drawHeight = height;
                scan = length;
            }
            pixels = SpriteSheet.transformPixels(rgbData, width, drawHeight,
                    transform);
        } else {
            drawHeight = height;
            scan = length;
            pixels = rgbData;
        }
        // Clipping changes only the start offset and the size, so drawRGB reads from the right
        // source pixels for the visible part.
        if (Config.clipRgbDrawing) {
            int column = startOffset % scan;
            int row = startOffset / scan;
            int screenWidth = viewportWidth;
            int screenHeight = viewportHeight;
            int offset = column + row * scan;
            int drawX;
            int drawY;
            // A Graphics other than the screen buffer is drawn to without clipping unless screen
            // clip checks are on.
            if (graphics != bufferGraphics && !Config.checkScreenClip) {
                drawY = y;
                drawX = x;
            } else {
                // Blocks that lie completely outside the viewport are dropped before any
                // arithmetic.
                if (x >= screenWidth || x + width <= 0
                        || y >= screenHeight || y + drawHeight <= 0)
                    return;
                if (Config.checkScreenClip) {
                    int clipX = screenGraphics.getClipX();
                    int clipY = screenGraphics.getClipY();
                    int clipWidth = screenGraphics.getClipWidth();
                    int clipHeight = screenGraphics.getClipHeight();
                    if (clipX >= screenWidth || clipX + clipWidth <= 0
                            || clipY >= screenHeight || clipY + clipHeight <= 0)
                        return;
                }
                // At the left edge the source start moves right by -x pixels and the width shrinks
                // by the same amount. For example, x = -5 with width 20 gives drawX 0, offset + 5
                // and width 15.
                if (x <= 0) {
                    drawX = 0;
                    offset -= x;
                    width += x;
                } else {
                    drawX = x;
                }
                // The right and bottom edges are cut to the viewport. The bottom test uses the
                // original y, and then the top cut below removes the rows above zero.
                if (drawX + width >= screenWidth)
                    width = screenWidth - drawX;
                if (y + drawHeight >= screenHeight)
                    drawHeight = screenHeight - y;
                // At the top edge the source start moves down by -y whole rows, so y = -3 adds 3 *
                // scan to the offset and removes 3 rows.
                if (y <= 0) {
                    drawHeight += y;
                    drawY = 0;
                    offset -= y * scan;
                } else {
                    drawY = y;
                }
            }
            graphics.drawRGB(pixels, offset, scan, drawX,
                    drawY, width, drawHeight, processAlpha);
        } else {
            graphics.drawRGB(pixels, startOffset, scan, x, y, width,
                    drawHeight, processAlpha);
        }
    }

    // Draws a region starting at the top of the image; the source y and anchor arguments are not used.
    static final void drawImageRegion(Image image,
                                      int x, int y, int width,
                                      int height, int transform, int destX,
                                      int destY, int anchor) {
        int top = 0;
        // Cuts the region to the image bounds so drawRegion gets no size outside the image. For
        // example, x = -4 with width 10 becomes x 0 with width 6, and a region left with no width
        // or height is not drawn.
        if (Config.clampImageRegions) {
            if (x < 0) {
                width += x;
                x = 0;
            }
            if (x + width >= image.getWidth())
                width += image.getWidth() - (x + width);
            if (top + height >= image.getHeight())
                height += image.getHeight() - (top + height);
            if (height <= 0 || width <= 0)
                return;
        }
        try {
            screenGraphics.drawRegion(image, x, top,
                    width, height, transform, destX, destY, Graphics.TOP | Graphics.LEFT);
        } catch (Exception exception) {
        }
    }

    /**
     * Adds or replaces a key code in keyCodeMap. Because toKeyIndex checks this map first, a
     * mapping here overrides the same code in extraKeyMap.
     */
    public static void putKeyMapping(boolean bool, int key, int value) {
        Integer integer = new Integer(key);
        if (keyCodeMap.get(integer) != null)
            keyCodeMap.remove(integer);
        keyCodeMap.put(integer, new Integer(value));
    }

    static final boolean isGraphicsReady(Graphics graphics) {
        return graphics != null;
    }

    /**
     * seekTo returns the record length without the lead byte, so the array holds the rest of the
     * record and recordLeadByte keeps the first byte.
     */
    static byte[] readBytes(int index) {
        byte data[] = new byte[seekTo(index)];
        readIntoBuffer(data, 0, data.length);
        return data;
    }

    /**
     * The first pass opens key0, key1 and so on, adding each record size until a store has no
     * records. openRecordStore creates missing stores, so that probe can leave an empty store
     * behind. The second pass joins the chunks: sizes 4, 4 and 2 give one 10-byte array. No data
     * at all gives null.
     */
    static byte[] loadRecords(String key) {
        byte result[];
        if (Config.recordChunkSize > 0) {
            boolean done = false;
            int totalSize = 0;
            int chunkCount = 0;
            while (!done) {
                try {
                    openRecordStore(key + chunkCount);
                    if (recordStore.getNumRecords() > 0) {
                        totalSize += recordStore.getRecordSize(1);
                        chunkCount++;
                    } else
                        done = true;
                    closeRecordStore();
                } catch (Exception exception) {
                    break;
                }
            }
            if (totalSize > 0) {
                result = new byte[totalSize];
                int position = 0;
                for (int index = 0; index < chunkCount; index++) {
                    byte chunk[] = loadRecord(key + index);
                    System.arraycopy(chunk, 0, result,
                            position, chunk.length);
                    position += chunk.length;
                }
                return result;
            }
            result = null;
        } else
            result = loadRecord(key);
        return result;
    }

    static final int[] renderImageRgb(Graphics g, Image image, int x, int y, int width, int height, int transform, boolean flipHorizontal, boolean flipVertical) {
        int[] rgb = SpriteSheet.scratchFor(null);
        readPixels(image, rgb, 0, width, 0, 0, width, height);
        return transformRgb(g, rgb, x, y, width, height, transform, flipHorizontal, flipVertical);
    }

    static final int[] transformRgb(Graphics graphics, int [] rgbData, int offset,
                                    int length, int width, int height, int transform,
                                    boolean flipHorizontal, boolean flipVertical) {
        // Records whether the pixels are mirrored and sets transformWidth and transformHeight
        // before any swap. The swap and the SpriteSheet transform happen only when renderFlags has
        // one of the tested bits set.
        mirrored = flipHorizontal;
        int[] result = rgbData;
        transformWidth = width;
        transformHeight = height;
        if ((renderFlags & 3456) != 0) {
            if ((transform & 4) != 0) {
                transformWidth = height;
                transformHeight = width;
                width = transformWidth;
                height = transformHeight;
            }
            result = SpriteSheet.transformPixels(rgbData,
                    width, height, transform);
        }
        SpriteSheet.copyForTransform(result, width, height);
        return null;
    }

    /**
     * Uses only the slope and the point (x2, y2), so the input is treated as an endless line and
     * cut to the box. The entry and exit points go into segmentPoints. It returns 0 when the line
     * misses the box, 2 when both points are the same, and 4 otherwise.
     */
    static int lineSegmentHit(int x1, int y1, int x2,
                              int y2, int boxX, int boxY,
                              int boxWidth, int boxHeight) {
        int boxRight = boxWidth + boxX;
        int boxBottom = boxHeight + boxY;
        int startX;
        int startY;
        int endX;
        int endY;
        // A vertical line hits only if x2 lies within the box. It then runs from the box top to
        // the box bottom.
        if (x1 - x2 == 0) {
            if (x2 < boxX || x2 > boxRight)
                return 0;
            startX = x2;
            startY = boxY;
            endX = x2;
            endY = boxBottom;
        } else {
            // The slope in fixed point. Slopes small enough to round to zero take the horizontal
            // branch.
            int tangent = divideFixed(y1 - y2, x1 - x2);
            if (tangent == 0) {
                if (y2 < boxY || y2 > boxBottom)
                    return 0;
                startX = boxX;
                startY = y2;
                endX = boxRight;
                endY = y2;
            } else {
                // multiplyFixed of the fixed slope by a plain coordinate gives a plain value, so
                // intercept is y2 - slope * x2 in pixels.
                int intercept = -multiplyFixed(tangent, x2) + y2;
                startY = multiplyFixed(tangent, boxX) + intercept;
                if (startY >= boxY && startY <= boxBottom) {
                    startX = boxX;
                } else {
                    // If the line crosses the left edge outside the box, its entry is on the top
                    // or bottom edge instead. x is solved as (y - intercept) / slope, and
                    // divideFixed of a plain value by a fixed slope gives plain units.
                    if (startY < boxY)
                        startY = boxY;
                    else
                        startY = boxBottom;
                    startX = divideFixed(intercept - startY, -tangent);
                    if (startX < boxX || startX > boxRight)
                        return 0;
                }
                endY = multiplyFixed(tangent, boxRight) + intercept;
                if (endY >= boxY && endY <= boxBottom) {
                    endX = boxRight;
                } else {
                    // The same choice for the right edge. When endY is above the bottom edge the
                    // exit is on the bottom edge, and otherwise on the top edge.
                    if (endY >= boxY)
                        endY = boxBottom;
                    else
                        endY = boxY;
                    endX = divideFixed(intercept - endY, -tangent);
                    if (endX < boxX || endX > boxRight)
                        return 0;
                }
            }
        }
        segmentPoints[0][0] = startX;
        segmentPoints[0][1] = startY;
        segmentPoints[1][0] = endX;
        segmentPoints[1][1] = endY;
        return startX == endX && startY == endY ? 2 : 4;
    }

    /**
     * Little-endian: the first byte is the low half. At end of stream each byte reads as 255.
     */
    private static int readUnsignedShort(InputStream is) throws IOException {
        return readUnsignedByte(is) & 0xff | ((readUnsignedByte(is) & 0xff) << 8);
    }

    static final int clipTop(Graphics graphics) {
        return graphics.getClipY();
    }

    /**
     * Equal neighbouring offsets mean an empty entry and give null. The custom decoder is used
     * only when Config.customUtf8Decoding is set and encodingName is "UTF-8". Other cases use the
     * platform decoder, and any exception gives null.
     */
    static String getTableString(int index) {
        if (Config.cacheStrings && stringCache != null)
            return stringCache[index];
        String result = null;
        try {
            int length;
            if ((length = (stringOffsets[index + 1] - stringOffsets[index])) == 0)
                result = null;
            else
                result = (Config.customUtf8Decoding
                        ? !encodingName.equals("UTF-8")
                        ? new String(textBytes, stringOffsets[index],
                        length, encodingName)
                        : decodeUtf8(textBytes, stringOffsets[index],
                        length)
                        : (new String(textBytes, stringOffsets[index],
                        length, encodingName)));
        } catch (Exception exception) {
            result = null;
        }
        return result;
    }

    /**
     * Config.skipBufferSize chooses the method. At 0, InputStream.skip is used and streamPosition
     * moves up front. Otherwise the bytes are read into a reused buffer, which advances
     * streamPosition itself. For example, a 512-byte buffer skips 1300 bytes as reads of 512, 512
     * and 276.
     */
    static void skipBytes(int nBytes) {
        if (nBytes != 0) {
            if (Config.skipBufferSize == 0) {
                streamPosition += nBytes;
                while (nBytes > 0) {
                    try {
                        // skip may skip fewer bytes than asked, so the loop runs until the count
                        // is used up. An exception stops it early.
                        nBytes = (int) (nBytes - dataStream.skip(nBytes));
                    } catch (Exception exception) {
                        return;
                    }
                }
                return;
            }
            if (skipBuffer == null) {
                skipBuffer = new byte[Config.skipBufferSize];
            }
            for (/**/; nBytes > Config.skipBufferSize; nBytes -= Config.skipBufferSize)
                readIntoBuffer(skipBuffer, 0, Config.skipBufferSize);
            if (nBytes > 0) readIntoBuffer(skipBuffer, 0, nBytes);
        }
    }

    /**
     * Directions 16 and 32 change colour row by row and draw full-height blocks across the width.
     * Directions 4 and 8 change colour column by column and draw full-width blocks down the
     * height. Only these four values reach a draw call. Directions 4 and 16 run from secondColor
     * to firstColor, while 8 and 32 swap the two.
     */
    public static void drawGradientRect(int x, int y, int width, int height, int firstColor, int secondColor, int direction) {
        int span;
        int steps;
        if (direction == 16 || direction == 32) {
            span = width;
            steps = height;
        } else {
            span = height;
            steps = width;
        }
        if (direction != 4 && direction != 16) {
            int swap = firstColor;
            firstColor = secondColor;
            secondColor = swap;
        }
        int[] buffer = SpriteSheet.scratchFor(null);
        int bandSize;
        // Each block must fit in the shared scratch buffer. For example, a 4096-entry buffer with
        // 32 colour lines allows 128 pixels per line, so a span of 300 is drawn as 128, 128 and
        // 44.
        if (span < buffer.length / steps)
            bandSize = span;
        else
            bandSize = buffer.length / steps;
        int startAlpha = secondColor >>> 24;
        int startRed = secondColor >> 16 & 0xff;
        int startGreen = secondColor >> 8 & 0xff;
        int startBlue = secondColor & 0xff;
        int endRed = firstColor >> 16 & 0xff;
        int endGreen = firstColor >> 8 & 0xff;
        int endBlue = firstColor & 0xff;
        // n colour lines need n - 1 increments for the last line to reach the end colour. The
        // divisor is at least 1, so a single line does not divide by zero.
        steps--;
        int divisor = steps > 0 ? steps : 1;
        int alphaStep = ((firstColor >>> 24) - startAlpha << 16) / divisor;
        int redStep = (endRed - startRed << 16) / divisor;
        int greenStep = (endGreen - startGreen << 16) / divisor;
        int blueStep = (endBlue - startBlue << 16) / divisor;
        int lineCount = steps + 1;
        int alpha = startAlpha << 16;
        int red = startRed << 16;
        int green = startGreen << 16;
        int blue = startBlue << 16;
        int advance;
        int lineSkip;
        // For column gradients, each colour is written down one column at a stride of width.
        // lineSkip then moves back to the top of the next column.
        if (direction != 4 && direction != 8) {
            advance = 1;
            lineSkip = 0;
        } else {
            lineSkip = -(width * bandSize) + 1;
            advance = width;
        }
        int index = 0;
        int color = secondColor;
        for (int line = 0; line < lineCount; line++) {
            int remaining = bandSize;
            while (--remaining >= 0) {
                buffer[index] = color;
                index += advance;
            }
            alpha += alphaStep;
            red += redStep;
            green += greenStep;
            blue += blueStep;
            // Rebuilds ARGB from the 16.16 components. Each component's integer part, in bits 16
            // to 23, is shifted into its byte in the colour.
            color = ((alpha << 8 & ~0xffffff) | (red & 0xff0000) | (green >> 8 & 0xff00) | (blue >> 16 & 0xff));
            index += lineSkip;
        }
        if (direction != 4 && direction != 8) {
            if (direction == 16 || direction == 32) {
                while (span > 0) {
                    drawRgbBlock(screenGraphics, buffer, 0, bandSize, x, y, (bandSize < span ? bandSize : span), height, true, true, 0);
                    span -= bandSize;
                    x += bandSize;
                }
            }
        } else {
            while (span > 0) {
                drawRgbBlock(screenGraphics, buffer, 0, width, x, y, width, (bandSize < span ? bandSize : span), true, true, 0);
                span -= bandSize;
                y += bandSize;
            }
        }
    }

    /**
     * Loads the table only once. The current pack stream and its position are set aside while the
     * table file is read and put back afterwards. Count and lengths are single bytes, so there are at most 255
     * strings of at most 255 bytes each.
     */
    static void loadStringTable(String resource) {
        if (stringData == null) {
            // The pack stream and its byte count are saved here and put back below, so a pack that
            // is already open can still be read after this load.
            InputStream is = dataStream;
            int position = streamPosition;
            dataStream = openResource(resource);
            int stringCount = readStreamByte();
            stringData = new byte[stringCount][];
            for (int i = 0; i < stringCount; i++) {
                int length = readStreamByte();
                stringData[i] = new byte[length];
                readIntoBuffer(stringData[i], 0, length);
            }
            try {
                dataStream.close();
            } catch (Exception e) {
            }
            dataStream = is;
            streamPosition = position;
        }
    }

    static final void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public final static void readPixels(Image image,
                                        int[] rgbBuff, int offset,
                                        int scanlength, int x, int y, int width, int height) {
        image.getRGB(rgbBuff, offset, scanlength, x, y,
                width, height);
    }

    /**
     * Allows developer to check whether particular key is currently in pressed (held down) state.
     *
     * @param key key to check state for.
     * @return {@code true} if key is held down (its state is pressed), and @{code false} otherwise.
     */
    public static boolean isKeyDown(int key) {
        // Mirrors isKeyPressed, except that any positive count means held. In bitmask mode it
        // reads the held mask that paint latched.
        return Config.countKeyFrames ? keyDownCounts[key] > 0
                : (buttonState & (1 << (key))) != 0;
    }

    /**
     * Reads record id 1, or gives null when the store is empty or access fails. The store is
     * closed on every path.
     */
    private static byte[] loadRecord(String key) {
        byte[] result = null;
        try {
            openRecordStore(key);
            int numRecords = recordStore.getNumRecords();
            if (numRecords > 0) {
                result = recordStore.getRecord(1);
            } else {
                result = null;
            }
        } catch (RecordStoreException storeException) {
            result = null;
        }
        closeRecordStore();
        return result;
    }

    /**
     * Returns the index of the highest key that was pressed in the current frame.
     *
     * @return key index or <code>-1</code> if no key was pressed.
     */
    public static int highestPressedKey() {
        if (Config.countKeyFrames) {
            // Counts down from index 23, so the highest index with a matching state is returned.
            for (int i = 24; --i >= 0; ) {
                if (keyDownCounts[i] == 1) {
                    return i;
                }
            }
            return -1;
        }
        if (pressedKeys != 0) {
            for (int i = 24; --i >= 0; ) {
                if ((pressedKeys & (1 << i)) != 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns a value in [start, end) from the absolute value of nextInt modulo the range. For
     * example, start 3 and end 7 give 3 to 6. It needs random, which startGame creates.
     */
    static int randomInRange(int start, int end) {
        if (end == start) {
            return end;
        }
        int i;
        if ((i = random.nextInt()) < 0) {
            i = -i;
        }
        return i % (end - start) + start;
    }

    /**
     * Little-endian 32-bit integer read through readUnsignedByte, so each byte is also counted in
     * bytesRead.
     */
    private static int readInt(InputStream is) throws IOException {
        return ((readUnsignedByte(is) & 0xff) |
                ((readUnsignedByte(is) & 0xff) << 8) |
                ((readUnsignedByte(is) & 0xff) << 16) | (((readUnsignedByte(is) & 0xff) << 24)));
    }

    static final int clipWidth(Graphics graphics) {
        return graphics.getClipWidth();
    }

    /**
     * Makes this canvas the current displayable if it is not already, then asks for full-screen
     * mode. Both run and resumeGame call it.
     */
    private void enterFullScreen() {
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }
        setFullScreenMode(true);
    }

    /**
     * Makes the phone vibrate for 100 milliseconds, at most once every 200 milliseconds. The duration argument is
     * not used. Exceptions are safely ignored.
     *
     * @param duration duration of vibration.
     */
    public static void vibrate(int duration) {
        try {
            // nowMillis is updated once per paint, so the 200 ms spacing is measured in frame
            // times.
            if (vibrateUntil < nowMillis) {
                display.vibrate(100);
                vibrateUntil = nowMillis + 200;
            }
        } catch (Exception e) {
        }
    }

    static final void drawLine(int x1, int y1, int x2, int y2) {
        screenGraphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * Opening with create set to true makes a missing store instead of failing.
     */
    private static void openRecordStore(String key) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(key, true);
    }

    static final void fillRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public static boolean isKeyPressed(int key) {
        // True only in the first frame after a press: a count of exactly 1, or the pressed bit
        // latched this frame.
        return Config.countKeyFrames ? keyDownCounts[key] == 1
                : (pressedKeys & (1 << (key))) != 0;
    }

    public static int highestReleasedKey() {
        if (Config.countKeyFrames) {
            for (int i = 24; --i >= 0; ) {
                if (keyDownCounts[i] < 0) {
                    return i;
                }
            }
            return -1;
        }
        if (releasedKeys != 0) {
            for (int i = 24; --i >= 0; ) {
                if ((releasedKeys & (1 << i)) != 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The table is built once with fixedOne + 1 searches. It holds angles for ratios 0 to 1, which
     * is the first eighth of a turn. Every other direction is mapped onto it by symmetry. For
     * example, x = 1 and y = 2 gives quarterTurn - angleTable[fixedOne / 2], because the ratio is
     * always the smaller part over the larger.
     */
    static int angleOfSlope(int x, int y) {
        if (Config.useAngleTable) {
            if (angleTable == null) {
                angleTable = new int[fixedOne + 1];
                for (int i = 0; i < fixedOne + 1; i++) {
                    angleTable[i] = angleIndex(fixedOne, i);
                }
            }
            // Points on the y axis, and the origin, are answered directly so no division by zero
            // happens.
            if (x == 0) {
                if (y > 0) {
                    return quarterTurn;
                }
                if (y == 0) {
                    return 0;
                }
                return threeQuarterTurn;
            }
            if (x > 0) {
                if (y >= 0) {
                    if (x >= y) {
                        return angleTable[(fixedOne * y / x)];
                    }
                    return quarterTurn - angleTable[(fixedOne * x / y)];
                }
                if (x >= -y) {
                    return fullTurn - angleTable[(-y * fixedOne / x)];
                }
                return threeQuarterTurn + angleTable[(fixedOne * x / -y)];
            }
            if (y >= 0) {
                if (-x >= y) {
                    return halfTurn - angleTable[(fixedOne * y / -x)];
                }
                return quarterTurn + angleTable[(-x * fixedOne / y)];
            }
            if (-x >= -y) {
                return halfTurn + angleTable[(-y * fixedOne / -x)];
            }
            return threeQuarterTurn - angleTable[(-x * fixedOne / -y)];
        }
        // Without the table, each call runs the linear search.
        return angleIndex(x, y);
    }

    /**
     * Layout: a count, count end offsets (entry 0 stays 0) and then the text bytes up to the last
     * offset. It reads through the given stream, so streamPosition does not move, and loadPack
     * closes the stream right after. The return is the bytes used: three strings take 16 header
     * bytes plus the text.
     */
    private static int readStringTables(InputStream is) {
        try {
            stringCount = readInt(is);
            stringOffsets = new int[stringCount + 1];
            for (int i = 1; i < stringCount + 1; i++) {
                stringOffsets[i] = readInt(is);
            }
            textBytes = new byte[stringOffsets[stringCount]];
            readFully(is, textBytes, 0, textBytes.length);
        } catch (Exception exception) {
        }
        return textBytes.length + ((stringCount + 1) << 2);
    }

    static final int clipHeight(Graphics graphics) {
        return graphics.getClipHeight();
    }

    /**
     * Each page file starts with its record offset table. The last page's record count comes from
     * dataSize. For example, offsets {0, 60} with dataSize 100 gives page 1 forty records, and 41
     * offsets are read so each length is a difference.
     */
    private static void buildRecordOffsets() {
        int numRecords;
        if (currentPage == pageCount - 1) {
            numRecords = dataSize - offsets[currentPage];
        } else {
            numRecords = offsets[currentPage + 1] - offsets[currentPage];
        }
        recordOffsets = new int[numRecords + 1];
        for (int index = 0; index < numRecords + 1; index++) {
            recordOffsets[index] = readStreamInt();
        }
    }

    public static void setBackgroundColor(int color) {
        // The tile is rebuilt only when the colour changes or the tile or image has not been made
        // yet.
        if (color != backgroundColor || ((!Config.useTileImage || cacheImage == null) && (Config.useTileImage || tileBuffer == null))) {
            backgroundColor = color;
            // When a tile fits, the shared SpriteSheet.pixelBuffer is filled instead of allocating
            // a new array.
            if (Config.useTileImage && Config.tileSize * Config.tileSize < Config.pixelBufferSize) {
                tileBuffer = SpriteSheet.pixelBuffer;
            }
            if (tileBuffer == null) {
                tileBuffer = new int[Config.tileSize * Config.tileSize];
            }
            for (int index = Config.tileSize * Config.tileSize; index > 0; ) {
                tileBuffer[--index] = color;
            }
            if (Config.useTileImage) {
                cacheImage = createRgbImage(tileBuffer, Config.tileSize, Config.tileSize, true);
            }
        }
    }

    static final void drawRect(int x, int y, int width, int height) {
        screenGraphics.drawRect(x, y, width, height);
    }

    /**
     * Intersects the rectangle with the current clip and clips to that overlap. It then fills it
     * with tile-sized steps, or with one RGB block when the overlap is smaller than one tile. The
     * original clip is restored afterwards. Nothing is drawn when the overlap is empty.
     */
    public static void drawTiled(Graphics graphics, int x, int y, int width, int height) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        int x2 = x > clipX ? x : clipX;
        int y2 = y > clipY ? y : clipY;
        int visibleWidth = ((x + width < clipX + clipW ? x + width : clipX + clipW)
                - x2);
        int visibleHeight = ((y + height < clipY + clipH ? y + height : clipY + clipH)
                - y2);
        if (visibleWidth > 0 && visibleHeight > 0) {
            setClipRect(graphics, x2, y2, visibleWidth, visibleHeight);
            if (Config.useTileImage
                    || visibleWidth * visibleHeight >= Config.tileSize * Config.tileSize) {
                int right = x2 + visibleWidth;
                int bottom = y2 + visibleHeight;
                for (int tileX = x2; tileX < right;
                     tileX += Config.tileSize) {
                    for (int tileY = y2; tileY < bottom;
                         tileY += Config.tileSize)
                        if (Config.useTileImage)
                            drawImageSafe(graphics, cacheImage,
                                    tileX, tileY,
                                    Graphics.TOP | Graphics.LEFT);
                        else
                            drawRgbBlock(graphics, tileBuffer, 0,
                                    Config.tileSize, tileX, tileY,
                                    Config.tileSize, Config.tileSize, true,
                                    true, 0);
                }
            } else
                drawRgbBlock(graphics, tileBuffer, 0, visibleWidth, x2,
                        y2, visibleWidth, visibleHeight, true, true, 0);
            setClipRect(graphics, clipX, clipY, clipW, clipH);
        }
    }

    public static boolean isKeyReleased(int key) {
        return Config.countKeyFrames ? keyDownCounts[key] < 0 : ((releasedKeys & (1 << key)) != 0);
    }

    /**
     * A read error leaves 0, but streamPosition still moves by one, so the position count matches
     * the number of reads.
     */
    static int readStreamByte() {
        int result = 0;
        try {
            result = dataStream.read();
        } catch (Exception exception) {
        }
        streamPosition += 1;
        return result;
    }

    static int addInts(int i, int other) {
        return (int) (i + (long) other);
    }

    private static void closeRecordStore() {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException storeException) {
            }
            recordStore = null;
        }
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234.
     */
    static int readStreamShort() {
        return ((readStreamByte() & 0xff) | ((readStreamByte() & 0xff) << 8));
    }

    static int subtractInts(int i, int other) {
        return (int) (i - (long) other);
    }

    static int readStreamInt() {
        return ((readStreamByte() & 0xff)
                | (((readStreamByte() & 0xff) << 8))
                | ((readStreamByte() & 0xff) << 16) | (((readStreamByte() & 0xff) << 24)));
    }

    /**
     * The product is formed in long so it cannot overflow, and half a unit is added before the
     * shift to round to nearest. With 16 fraction bits, 98304 (1.5) times 131072 (2.0) gives
     * 196608 (3.0).
     */
    static int multiplyFixed(int a, int b) {
        return (int) (((long) a * b + fixedHalf) >> Config.fixedPointBits);
    }

    static int divideFixed(int a, int b) {
        // Works out twice the quotient, adds 1 and halves, which rounds a positive result to
        // nearest. With 16 bits, 1 / 3 becomes 131072 / 3 = 43690, then 43691 >> 1 = 21845.
        return (int) (((((long) a << Config.fixedPointBits) << 1) / b + 1L) >> 1);
    }

    /**
     * Clears both the pending event state and the per-frame snapshot, so no key reads as pressed,
     * held or released until new events arrive.
     */
    public static void resetKeyState() {
        if (Config.countKeyFrames) {
            if (keyDownCounts != null && keyState != null) {
                for (int i = 0; i < 24; i++)
                    keyDownCounts[i] = keyState[i] = 0;
            }
        } else {
            pressedKeys = releasedKeys = buttonState = heldKeys = 0;
            pressedMask = releasedMask = 0;
        }
    }

    /**
     * Resets streamPosition even when no stream was open, so the next opened stream counts from
     * its first byte.
     */
    static void closeStream() {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception exception) {
            }
            dataStream = null;
        }
        streamPosition = 0;
    }

    static void clearStringTable() {
        if (stringCache != null) {
            for (int i = 0; i < stringCount; i++)
                stringCache[i] = null;
            stringCache = null;
        }
        stringOffsets = null;
        textBytes = null;
        stringCount = 0;
    }

    static final int fixedToInt(int fixedValue) {
        // Adding half before the arithmetic shift rounds to nearest, with halves rounding up. With
        // 16 bits, -1.5 gives -65536 >> 16 = -1.
        return (fixedHalf + fixedValue >> Config.fixedPointBits);
    }

    static int sineValue(int angle) {
        int result;
        if (angle < 0)
            angle = -angle;
        // The mask keeps the angle in [0, fullTurn), which works because fullTurn is a power of
        // two.
        angle &= fullTurn - 1;
        // The other quarters reflect into the first. With 256 units, angle 100 reads
        // sineTable[28], and angle 200 reads -sineTable[72].
        if (angle <= quarterTurn)
            result = sineTable[angle];
        else if (angle < halfTurn)
            result = -sineTable[(halfTurn - angle)];
        else if (angle <= threeQuarterTurn)
            result = -sineTable[(angle - halfTurn)];
        else
            result = sineTable[(fullTurn - angle)];
        return result;
    }

    /**
     * Divides sineValue(quarterTurn - index), shifted into fixed point, by sineValue(index). A
     * zero divisor gives Integer.MAX_VALUE instead of throwing.
     */
    static int tangentValue(int index) {
        int i = sineValue(index);
        return (i == 0 ? Integer.MAX_VALUE
                : (sineValue(quarterTurn - index) << Config.fixedPointBits) / i);
    }

    /**
     * Maps a global record index to a page and a position inside that page's stream, then leaves
     * the stream just after the record's first byte. Pages are picked by scanning offsets from the
     * end for the last one starting at or below the index. The stream only moves forward, so a
     * record behind the current position means reopening the page file and skipping from zero.
     * Page 0 is the base name and later pages are "name.N". The returned count excludes the first
     * byte, which is kept in recordLeadByte.
     */
    static int seekTo(int index) {
        int i = pageCount - 1;
        // Scans offsets from the last page down to the first one that starts at or before the
        // index.
        while (i >= 0 && offsets[i] > index)
            i--;
        if (currentPage != i) {
            currentPage = i;
            closeStream();
            // Page 0 is reopened through openPack, with the name cleared to force a reload,
            // because its file starts with the pack header that must be read before the offset
            // table. Other pages start with their own offset table.
            if (currentPage == 0) {
                String packName = currentStoreName;
                currentStoreName = null;
                openPack(packName);
            } else {
                dataStream = openResource(currentStoreName + "." + currentPage);
                buildRecordOffsets();
            }
        } else if (dataStream == null)
            if (currentPage == 0) {
                String packName = currentStoreName;
                currentStoreName = null;
                openPack(packName);
            } else
                dataStream = openResource(currentStoreName
                        + "." + currentPage);
        // From here on, index is the record's position within the page.
        index -= offsets[currentPage];
        int recordStart = recordOffsets[index];
        int recordLength = recordOffsets[index + 1] - recordOffsets[index];
        if (streamPosition != recordStart) {
            // The stream cannot move backward, so a record behind the current position means
            // reopening the file and skipping from 0. For example, at position 120 a record at 100
            // needs a reopen and a 100-byte skip, while a record at 150 needs only a 30-byte skip.
            if (streamPosition > recordStart) {
                closeStream();
                if (currentPage == 0)
                    dataStream = openResource(currentStoreName);
                else
                    dataStream = openResource(currentStoreName
                            + "."
                            + currentPage);
            } else
                recordStart -= streamPosition;
            skipBytes(recordStart);
        }
        pendingRead = false;
        // An empty record reads no lead byte and leaves recordLeadByte as it was.
        if (recordLength > 0) {
            recordLeadByte = readStreamByte() & 0xff;
            recordLength--;
        }
        return recordLength;
    }

    protected void pauseGame() {
        if (!paused) {
            // paused is set before SoundManager.updateAll runs, so that call sees the paused
            // state.
            paused = true;
            SoundManager.updateAll();
        }
    }

    protected void resumeGame() {
        if (paused) {
            // Resets all clocks so the first frame after a pause gets neither the pause time as
            // frameDelta nor a long pacing wait.
            nowMillis = lastTickMillis = lastFrameMillis = System.currentTimeMillis();
            paused = false;
            enterFullScreen();
            needsRepaint = true;
            if (Config.repaintOnResume && !painting) repaint();
            // Clears key state so keys pressed or released during the pause do not show up in the
            // next frame.
            resetKeyState();
        }
    }

    /**
     * Called once per painted frame with screenGraphics set. An exception thrown from it stops the
     * game loop.
     */
    abstract void renderFrame();

    protected final void startGame() {
        // Does nothing once the game is running. The key arrays exist only in counting mode, and
        // the random generator is seeded from the current time.
        if (runState < 0) {
            viewportWidth = Config.screenWidth;
            viewportHeight = Config.screenHeight;
            if (Config.countKeyFrames) {
                keyDownCounts = new byte[24];
                keyState = new byte[24];
            }
            long millis = System.currentTimeMillis();
            if (random == null) {
                random = new Random(millis);
            } else {
                random.setSeed(millis);
            }
            runState = 0;
            (new Thread(this)).start();
        }
    }

    @Override
    public void hideNotify() {
        pauseGame();
    }

    @Override
    protected void keyPressed(int keyCode) {
        if (Config.countKeyFrames) {
            byte i = toKeyIndex(keyCode);
            // Only a key that is not already held counts. A pending release is cleared to 0 and
            // the count set to 1, so repeated press events while held change nothing.
            if (keyState != null && keyState[i] <= 0) {
                if (keyState[i] < 0)
                    keyState[i] = 0;
                if (keyState[i] < 126)
                    keyState[i]++;
            }
        } else {
            // Sets both the pressed and the held bits. paint copies them into the state that
            // queries read.
            int i = 1 << toKeyIndex(keyCode);
            pressedMask |= i;
            heldKeys |= i;
        }
    }

    @Override
    protected void keyReleased(int keyCode) {
        if (Config.countKeyFrames) {
            byte i = toKeyIndex(keyCode);
            // Negating the count lets the next snapshot report a release. A key held for 5 frames
            // becomes -5.
            if (keyState != null && keyState[i] > 0)
                keyState[i] = (byte) (-keyState[i]);
        } else {
            int i = 1 << (toKeyIndex(keyCode));
            releasedMask |= i;
            heldKeys &= ~i;
        }
    }

    @Override
    public void paint(Graphics graphics) {
        if (!paused && !painting) {
            painting = true;
            int i;
            // Each snapshot copies keyState into keyDownCounts. A released key goes back to 0
            // after one frame, and a held count rises up to 126.
            if (Config.countKeyFrames) {
                for (i = 0; i < 24; i++) {
                    keyDownCounts[i] = keyState[i];
                    if (keyState[i] != 0) {
                        if (keyState[i] < 0)
                            keyState[i] = 0;
                        else if (keyState[i] < 126) {
                            keyState[i]++;
                            // Soft key indices 18 and 19 are negated after their first counted
                            // frame, so a press reads as pressed for one frame and released the
                            // next, even with no real release event.
                            if (i >= 18)
                                keyState[i] = (byte) -keyState[i];
                        }
                    }
                }
            } else {
                // Latches the masks for this frame and clears the pressed and released masks.
                // Events that arrive during renderFrame go to the next frame.
                pressedKeys = pressedMask;
                releasedKeys = releasedMask;
                buttonState = heldKeys;
                pressedMask = (releasedMask = 0);
            }
            if (timerRemaining > 0) {
                if (Config.trackFrameTime && timerRemaining != Integer.MAX_VALUE)
                    timerRemaining -= frameDelta;
                resetKeyState();
            }
            nowMillis = System.currentTimeMillis();
            int delta;
            // Clamps delta to 0..1000, so a clock moving backward gives 0 and a 3-second stall
            // gives 1000.
            if (Config.trackFrameTime) {
                delta = (int) (nowMillis - lastTickMillis);
                if (delta < 0)
                    delta = 0;
                if (delta > 1000)
                    delta = 1000;
                frameDelta = delta;
                lastTickMillis = nowMillis;
                elapsedTime += delta;
            }
            frameCount++;
            try {
                // In offscreen mode with a nonzero offscreenCount2, renderFrame runs with both
                // Graphics fields set to null.
                if (offscreenMode && offscreenCount2 != 0)
                    bufferGraphics = (screenGraphics
                            = null);
                else
                    bufferGraphics = (screenGraphics
                            = graphics);
                renderFrame();
            } catch (Exception exception) {
                // Stops the run loop, which then ends the MIDlet.
                runState = -1;
            }
            painting = false;
        }
    }

    @Override
    public void run() {
        try {
            enterFullScreen();
            painting = false;

            // Each iteration requests a repaint. With Config.serviceRepaints it also waits for
            // paint to finish before pacing.
            while (runState >= 0) {
                if (!paused) {
                    repaint();
                    if (Config.serviceRepaints) serviceRepaints();
                    needsRepaint = false;

                    long currentTimeMillis = System.currentTimeMillis();
                    // Math.min keeps the frame start from lying in the future if the clock goes
                    // backward.
                    lastFrameMillis = Math.min(lastFrameMillis, currentTimeMillis);

                    if (Config.sleepBetweenFrames) {
                        // Sleeps for whatever is left of the frame interval, at least 1 ms. For
                        // example, a 33 ms interval after 20 ms of work sleeps 13 ms.
                        Thread.sleep(Math.max(1L, frameIntervalMillis - (currentTimeMillis - lastFrameMillis)));
                    } else {
                        // The alternative keeps yielding until the interval has passed, checking
                        // the clock each time.
                        while (currentTimeMillis - lastFrameMillis < frameIntervalMillis) {
                            Thread.yield();
                            currentTimeMillis = System.currentTimeMillis();
                            lastFrameMillis = Math.min(lastFrameMillis, currentTimeMillis);
                        }
                    }

                    lastFrameMillis = System.currentTimeMillis();
                } else {
                    lastFrameMillis = Math.min(lastFrameMillis, System.currentTimeMillis());
                    if (Config.sleepBetweenFrames) {
                        // While paused, the loop only sleeps or yields and does not repaint.
                        Thread.sleep(Config.pausedSleepMillis);
                    } else {
                        Thread.yield();
                    }
                }
            }
        } catch (Exception exception) {
            runState = -1;
        }

        // Runs after the loop ends for any reason. It drops the key arrays and the string table,
        // then tells the platform that the MIDlet is destroyed.
        if (Config.countKeyFrames) {
            keyDownCounts = null;
            keyState = null;
        }

        stringData = null;
        midlet.notifyDestroyed();
    }

    @Override
    public void showNotify() {
        resumeGame();
    }

    @Override
    public void sizeChanged(int width, int height) {
        // Only the stored viewport changes. drawRgbBlock uses it for clipping from the next draw.
        viewportWidth = width;
        viewportHeight = height;
    }
}
