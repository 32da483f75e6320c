/**
 * Scaling of the game's tables to the running screen and frame rate.
 */
final class Util {
    static final int[] rows = new int[10];

    /**
     * Milliseconds to frames at the game's frame rate: 500 ms at 20 fps gives 10.
     */
    static int scaleTime(int millis) {
        // Multiplying first keeps precision, and the result is truncated: 30 ms at 20 fps gives 0
        // frames.
        return millis * Config.framesPerSecond / 1000;
    }

    /**
     * Sizes given for a 360 layout, scaled to the game's layout size.
     */
    static int scaleSize(int size) {
        // Truncates: 100 gives 100 * 320 / 360, which is 88.
        return size * Game.layoutSize / 360;
    }
}
