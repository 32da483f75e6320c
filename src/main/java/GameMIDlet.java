import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: its canvas on this MIDlet's display, with the loop running.
 */
public class GameMIDlet extends MIDlet {

    protected void startApp() {
        // getDisplay makes this MIDlet's display current, and AndroidSystem passes touches to the
        // current display.
        new Game(this, Display.getDisplay(this)).startGame();
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvasBase.runState = -1;
    }
}
