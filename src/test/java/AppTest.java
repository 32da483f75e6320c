import static org.junit.Assert.*;

import com.ixlelor.GloftSORA.GloftSORAActivity;
import com.miratix.MiraTixActivity;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

@RunWith(BridgeRunner.class)
public class AppTest {

    @After
    public void tearDown() throws Exception {
        TestApp.stop();
    }

    @Test
    public void launchStartsTheGame() throws Exception {
        ActivityController<GloftSORAActivity> app = TestApp.launch(GloftSORAActivity.class);
        assertTrue(MiraTixActivity.currMIDlet instanceof GameMIDlet);
        assertTrue(Display.getCurrentDisplayAccess().getCurrent() instanceof Game);
        int frames = GameCanvasBase.frameCount;
        Thread.sleep(300);
        assertTrue(GameCanvasBase.frameCount > frames);
    }
}
