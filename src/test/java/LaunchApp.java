import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.ixlelor.GloftSORA.GloftSORAActivity;
import com.miratix.achieve.AndroidSystem;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app the way Android does, lets the game run, and writes what the screen shows to
 * target/screen.png. Not part of the test run: mvn -q test -Dtest=LaunchApp
 */
@RunWith(BridgeRunner.class)
public class LaunchApp {

    @Test
    public void run() throws Exception {
        ActivityController<GloftSORAActivity> app = Robolectric.buildActivity(GloftSORAActivity.class).setup();
        // Three seconds of wall time for the game loop to render before the screen is read.
        Thread.sleep(3000);
        // The surface gives no canvas under Robolectric, so the view paints onto a bitmap.
        Bitmap screen = Bitmap.createBitmap(AndroidSystem.SCREEN_WIDTH, AndroidSystem.SCREEN_HEIGHT,
                Bitmap.Config.ARGB_8888);
        Graphics g = new Graphics(new Canvas(screen));
        // Starts from black, so anything the view leaves unpainted shows as black in the PNG.
        g.setColor(0x000000);
        g.fillRect(0, 0, AndroidSystem.SCREEN_WIDTH, AndroidSystem.SCREEN_HEIGHT);
        app.get().view.paint(g);
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so Android ignores the quality argument of 100.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Pausing parks the game loop before Robolectric tears the app down.
        app.pause();
        // Gives the loop time to reach the pause before teardown.
        Thread.sleep(200);
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
