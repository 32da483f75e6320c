/*
 * Holds the engine's settings as mutable static fields, grouped into display, fixed-point maths,
 * timing, keys, storage, buffers, sprite sheets and sound. The screen size comes from
 * AndroidSystem's 240 by 320 MIDlet size. Game and Util read screenHeight, tileSize and
 * framesPerSecond to scale their values.
 */
import com.miratix.achieve.AndroidSystem;

/**
 * The engine's build settings. They are plain statics so that a setting that picks between two
 * paths of the engine can be switched.
 */
final class Config {
    static int screenWidth = AndroidSystem.GAME_WIDTH;
    /**
     * Game copies this into layoutSize, and Util.scaleSize maps sizes given for a 360 layout onto
     * it: 36 becomes 36 * 320 / 360 = 32.
     */
    static int screenHeight = AndroidSystem.GAME_HEIGHT;

    // fixed point: 8 fraction bits throughout
    static int fixedPointBits = 8;
    /**
     * Has the same value as fixedPointBits; at 8 fraction bits, 1.0 is stored as 256 and 1.5 as
     * 384.
     */
    static int fixedShift = 8;
    static int scaleShift = 8;
    // a turn is 1024 units; the sine table holds a quarter turn plus one
    static int angleBits = 10;
    /**
     * At 10 angle bits a quarter turn is 1024 / 4 = 256 units, so the table holds 257 entries, 0
     * through 256.
     */
    static boolean useAngleTable = true;

    /**
     * Util.scaleTime truncates, so at 20 frames a second anything under 50 ms gives 0 frames and
     * 149 ms gives 2.
     */
    static int framesPerSecond = 20;
    static int animationFps = 20;
    static int updateRate = 20;
    static int pausedSleepMillis = 100;
    static boolean sleepBetweenFrames = true;
    static boolean serviceRepaints = true;
    static boolean repaintOnResume = false;
    static boolean trackFrameTime = true;
    static boolean noGc = true;

    // MIDP key codes as MiraTixView sends them
    static int upKeyCode = -1;
    static int downKeyCode = -2;
    static int leftKeyCode = -3;
    static int rightKeyCode = -4;
    static int fireKeyCode = -5;
    static int softKeyCode1 = -6;
    static int softKeyCode2 = -7;
    static boolean swapSoftKeys = true;
    static boolean countKeyFrames = false;

    static int recordChunkSize = 0;
    static int skipBufferSize = 512;
    static boolean cacheStrings = false;
    static boolean customUtf8Decoding = true;

    // the largest module is 255 x 255; decoders may run 7 pixels past it
    static int bufferSize = 256 * 256;
    /**
     * Gets bufferSize's value at class initialisation: 65536, enough for a 255 by 255 module of
     * 65025 pixels plus the 7-pixel overrun.
     */
    static int pixelBufferSize = bufferSize;
    static int cacheLimit = 0;
    /**
     * Game copies this into blockSize when its class is initialised.
     */
    static int tileSize = 16;
    static boolean useTileImage = false;
    static boolean clipRgbDrawing = true;
    static boolean checkScreenClip = false;
    static boolean clampImageRegions = true;
    static boolean forceAlphaImages = false;
    static boolean forceCopy = false;

    // sprite sheets
    static int colorMode = 0x10;
    static int maxPalettes = 16;
    static int maxEntries = 100;
    static boolean indexedMode = true;
    static boolean hasFrameImages = true;
    static boolean extendedShapes = true;
    static boolean boundsMode = true;
    static boolean rawFrames = false;
    static boolean compactFormat = false;
    static boolean imageCacheOn = false;
    static boolean hasSpriteColors = false;
    static boolean hasBoundsTable = false;
    static boolean skipFrameTable = false;
    static boolean packedTransforms = false;
    static boolean wideOffsets = false;
    static boolean wideLayout = false;
    static boolean flipMode = false;
    static boolean mirrorOffsets = true;
    static boolean mappedFont = true;
    static boolean escapeCodes = true;
    static boolean palette8888 = true;
    static boolean palette1555 = true;
    // the same six pixel formats under the three names the decoders use
    static boolean formatRunLength = true;
    static boolean formatRunLiteral = true;
    static boolean formatRunIndexed = true;
    static boolean format4Bit = true;
    static boolean format2Bit = true;
    static boolean format1Bit = true;
    /**
     * These and the encoding names below copy the six format flags once, at class initialisation,
     * so changing a format flag at run time leaves its aliases as they were; change the
     * initialiser instead.
     */
    static boolean packFormatOne = formatRunLength;
    static boolean packFormatTwo = formatRunLiteral;
    static boolean packFormatThree = formatRunIndexed;
    static boolean packFormatFour = format4Bit;
    static boolean packFormatFive = format2Bit;
    static boolean packFormatSix = format1Bit;
    static boolean encodingRle = formatRunLength;
    static boolean encodingLz = formatRunLiteral;
    static boolean encodingPacked = formatRunIndexed;
    static boolean encoding4 = format4Bit;
    static boolean encoding2 = format2Bit;
    static boolean encoding1 = format1Bit;
    static boolean skipEmptyFrames = true;
    static boolean skipEmpty = skipEmptyFrames;

    // sound
    static boolean soundEnabled = true;
    static int soundChannels = 4;
    static boolean soundThreaded = false;
    static boolean preloadPlayers = true;
    static boolean skipPrefetch = false;
    static boolean stopSoundsEnabled = true;
    static boolean stopOnZeroDelay = true;
}
