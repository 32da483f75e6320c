package javax.microedition.midlet;

import com.miratix.MiraTixActivity;

import javax.microedition.lcdui.Display;

/**
 * A MIDP application, driven by MiraTixActivity through its MIDletAccess.
 */
public abstract class MIDlet {

	private final MIDletAccess access = new MIDletAccess();

	protected abstract void startApp();

	protected abstract void destroyApp(boolean unconditional);

	/**
	 * Ends the whole app, as the MIDlet is all it runs.
	 */
	public final void notifyDestroyed() {
		// This does not call destroyApp; AndroidSystem.notifyDestroyed is the path that calls it.
		MiraTixActivity.getInstance().exit();
	}

	public MIDletAccess getMidletAccess() {
		return access;
	}

	/**
	 * Lets the host call the MIDlet's lifecycle methods.
	 */
	public class MIDletAccess {

		public void startApp() {
			MIDlet.this.startApp();
		}

		public void destroyApp(boolean unconditional) {
			MIDlet.this.destroyApp(unconditional);
		}

		public Display getDisplayAccess() {
			// Getting the display also makes it the current one.
			return Display.getDisplay(MIDlet.this);
		}
	}
}
