package javax.microedition.lcdui;

import com.miratix.MiraTixActivity;
import com.miratix.MiraTixView;
import com.miratix.achieve.AndroidSystem;

/**
 * A MIDP canvas painted into the screen buffer of AndroidSystem; MiraTixView shows that buffer.
 */
public abstract class Canvas {

	protected Canvas() {
	}

	protected abstract void paint(Graphics g);

	/**
	 * The input and notify hooks do nothing unless a subclass overrides them; Display calls them
	 * for the current canvas.
	 */
	protected void keyPressed(int keyCode) {
	}

	protected void keyReleased(int keyCode) {
	}

	protected void pointerPressed(int x, int y) {
	}

	protected void pointerDragged(int x, int y) {
	}

	protected void pointerReleased(int x, int y) {
	}

	protected void hideNotify() {
	}

	protected void showNotify() {
	}

	protected void sizeChanged(int w, int h) {
	}

	/**
	 * Paints at once, on the calling thread, then puts the buffer on the surface.
	 */
	public void repaint() {
		// Each repaint gets a fresh Graphics over the buffer, so the clip and colour from the
		// previous paint do not carry over.
		paint(AndroidSystem.instance.buff.getGraphics());
		// Before the view exists, the buffer is still painted but not shown.
		MiraTixView view = MiraTixActivity.getInstance().view;
		if (view != null)
			view.repaint();
	}

	/**
	 * repaint is synchronous, so no repaint is ever pending.
	 */
	public void serviceRepaints() {
	}

	/**
	 * The activity is always full screen.
	 */
	public void setFullScreenMode(boolean mode) {
	}
}
