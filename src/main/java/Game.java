/**
 * The game's canvas. Its own screens are not part of this code: each frame fills the viewport
 * with the background.
 */
class Game extends GameCanvasBase {
    /**
     * This is 320, so Util.scaleSize maps the 360 layout onto it: 180 becomes 160.
     */
    static final int layoutSize = Config.screenHeight;
    static final int blockSize = Config.tileSize;

    Game(Object midlet, Object display) {
        super(midlet, display);
    }

    /**
     * The MIME type of a sound's media type: 0 is MIDI, 1 is WAV.
     */
    static String getContentType(int mediaType) {
        // Every type other than 0 gets the WAV type.
        return mediaType == 0 ? "audio/midi" : "audio/x-wav";
    }

    void renderFrame() {
        setBackgroundColor(0xFF1E3C64);
        drawTiled(screenGraphics, 0, 0, viewportWidth, viewportHeight);
    }
}
