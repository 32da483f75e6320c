package com.miratix.achieve;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.miratix.MiraTixActivity;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Ties the hosted MIDlet to the device: its screen buffer, how that buffer is fitted into the
 * device's screen, touches in the MIDlet's coordinates, and the exit.
 */
public class AndroidSystem {

	/**
	 * The MIDlet's screen size, which the game's Config reads.
	 */
	public static final int GAME_WIDTH = 240;
	public static final int GAME_HEIGHT = 320;

	public static AndroidSystem instance;

	/**
	 * A touch screen has no keys, so the on-screen joystick is used and shown.
	 */
	public static boolean useJoyStick = true;
	/**
	 * Copied once at class initialisation, so changing useJoyStick later does not change it.
	 */
	public static boolean showJoyStick = useJoyStick;
	public static boolean landScape;
	public static int SCREEN_WIDTH;
	public static int SCREEN_HEIGHT;

	public int offx, offy;
	/**
	 * A white 240 by 320 mutable image; Canvas.repaint paints into it.
	 */
	public Image buff = Image.createImage(GAME_WIDTH, GAME_HEIGHT);
	public Rect game = new Rect(0, 0, GAME_WIDTH, GAME_HEIGHT);
	public Rect screen = new Rect();

	private MiraTixActivity activity;

	public AndroidSystem() {
		instance = this;
	}

	public void setActivity(MiraTixActivity activity) {
		this.activity = activity;
	}

	/**
	 * Scales the buffer to the largest size that keeps its aspect and centres it.
	 */
	public void setScreen(int width, int height) {
		SCREEN_WIDTH = width;
		SCREEN_HEIGHT = height;
		landScape = width > height;
		int w = width;
		// Fit the width first and fall back to the height if the result is too tall. For 1080x1920
		// this gives 1080x1440 with offy 240; for 1920x1080 it gives 810x1080 with offx 555.
		int h = GAME_HEIGHT * width / GAME_WIDTH;
		if (h > height) {
			h = height;
			w = GAME_WIDTH * height / GAME_HEIGHT;
		}
		screen.set(0, 0, w, h);
		offx = (width - w) >> 1;
		offy = (height - h) >> 1;
	}

	/**
	 * Hands a touch to the current canvas as a pointer event in the MIDlet's coordinates.
	 */
	public void checkPointEvent(MotionEvent event) {
		// This is the inverse of setScreen. Touches on the bars map outside 0..239 and 0..319 and
		// are passed on unclamped. setScreen must run first, since an empty screen rect divides by
		// zero.
		int x = ((int) event.getX() - offx) * GAME_WIDTH / screen.width();
		int y = ((int) event.getY() - offy) * GAME_HEIGHT / screen.height();
		// Null until some MIDlet has called Display.getDisplay.
		Display display = Display.getCurrentDisplayAccess();
		// Only these three actions are passed on; a cancel or a second finger's down and up do not
		// match and are dropped.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			display.pointerPressed(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			display.pointerDragged(x, y);
			break;
		case MotionEvent.ACTION_UP:
			display.pointerReleased(x, y);
			break;
		}
	}

	/**
	 * Tells the MIDlet it is being destroyed, then ends the app.
	 */
	public void notifyDestroyed() {
		// destroyApp runs before the exit, so the MIDlet gets its last call while the app is still
		// up.
		if (MiraTixActivity.currMIDlet != null)
			MiraTixActivity.currMIDlet.getMidletAccess().destroyApp(true);
		activity.exit();
	}
}
