/*
 * Keeps one display per MIDlet and routes the host's key, pointer and visibility events to
 * whichever canvas that display holds. The display last returned by getDisplay becomes current,
 * and AndroidSystem.checkPointEvent reaches the canvas through getCurrentDisplayAccess.
 */
package javax.microedition.lcdui;

import android.content.Context;
import android.os.Vibrator;

import com.miratix.MiraTixActivity;

import java.util.HashMap;

import javax.microedition.midlet.MIDlet;

/**
 * The display of one MIDlet; it also passes the host's keys, pointer and visibility events to
 * the current canvas.
 */
public class Display {

	private static final HashMap<MIDlet, Display> displays = new HashMap<MIDlet, Display>();

	private static Display current;

	private Canvas canvas;

	private Display() {
	}

	/**
	 * Returns the MIDlet's display, which becomes the current one.
	 */
	public static Display getDisplay(MIDlet m) {
		// Even a display already in the map becomes current here, so the last MIDlet to ask is the
		// one that gets the host's events.
		current = displays.get(m);
		if (current == null) {
			current = new Display();
			displays.put(m, current);
		}
		return current;
	}

	public static Display getCurrentDisplayAccess() {
		// Null until getDisplay has been called once.
		return current;
	}

	public Canvas getCurrent() {
		return canvas;
	}

	public void setCurrent(Canvas c) {
		canvas = c;
	}

	public boolean vibrate(int millis) {
		Vibrator v = (Vibrator) MiraTixActivity.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
		if (v == null || !v.hasVibrator())
			return false;
		// Zero or a negative time stops a running vibration instead of starting one; false means
		// the device cannot vibrate.
		if (millis > 0)
			v.vibrate(millis);
		else
			v.cancel();
		return true;
	}

	public void keyPressed(int keyCode) {
		// Events that arrive before setCurrent are dropped.
		if (canvas != null)
			canvas.keyPressed(keyCode);
	}

	public void keyReleased(int keyCode) {
		if (canvas != null)
			canvas.keyReleased(keyCode);
	}

	public void pointerPressed(int x, int y) {
		if (canvas != null)
			canvas.pointerPressed(x, y);
	}

	public void pointerDragged(int x, int y) {
		if (canvas != null)
			canvas.pointerDragged(x, y);
	}

	public void pointerReleased(int x, int y) {
		if (canvas != null)
			canvas.pointerReleased(x, y);
	}

	public void hideNotify() {
		if (canvas != null)
			canvas.hideNotify();
	}

	public void showNotify() {
		if (canvas != null)
			canvas.showNotify();
	}
}
