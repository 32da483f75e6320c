import com.miratix.MiraTixActivity;

import java.security.Permission;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android does, with a fresh MIDlet, and stops its game loop again. The app
 * ends the process with System.exit, so while it runs that call throws instead.
 */
final class TestApp {

    /** Thrown where the app would end the process. */
    static final class ExitException extends SecurityException {
    }

    private static final SecurityManager NO_EXIT = new SecurityManager() {
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            throw new ExitException();
        }
    };

    private TestApp() {
    }

    @SuppressWarnings("removal")
    static <T extends MiraTixActivity> ActivityController<T> launch(Class<T> activity) {
        System.setSecurityManager(NO_EXIT);
        // Cleared so the launch builds a new MIDlet instead of reusing the last test's.
        MiraTixActivity.currMIDlet = null;
        return Robolectric.buildActivity(activity).setup();
    }

    /** Ends the game loop, waits for its thread, and lets System.exit work again. */
    @SuppressWarnings("removal")
    static void stop() throws InterruptedException {
        GameCanvasBase.runState = -1;
        // Finds the thread inside GameCanvasBase.run by its stack and waits at most 5 seconds, so
        // a stuck loop cannot hang the run.
        for (Thread t : Thread.getAllStackTraces().keySet())
            for (StackTraceElement e : t.getStackTrace())
                if (e.getClassName().equals("GameCanvasBase") && e.getMethodName().equals("run"))
                    t.join(5000);
        // Set back only after the join, so an exit call from the ending loop still throws.
        System.setSecurityManager(null);
    }
}
