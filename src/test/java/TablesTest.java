import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The constant tables evaluate from Config, Game and Util. */
@RunWith(BridgeRunner.class)
public class TablesTest {

    @Test
    public void constantTablesEvaluate() {
        assertEquals(95, OffsetMetrics.birdBase); // ten rows
        assertEquals(100, OffsetMetrics.footerOffset);
        // 0.10 × 256 is 25.6, cut down to 25.
        assertEquals(25, UiMetrics.iconSize); // 0.10 with 8 fraction bits
        assertEquals(10, UiMetrics.lineSpacing); // 12 at a 360 layout, here 320
        assertEquals(6, UiMetrics.menuWidth); // 300 ms at 20 frames a second
        // 200 × 320 / 360 is 177.8; the result is cut to 177, not rounded.
        assertEquals(177, UiMetrics.buttonDelay); // 200 at a 360 layout
        assertEquals(19, UiMetrics.wsWidth); // 16 px blocks
        assertTrue(UiMetrics.contentsInactive);
        assertEquals(10, SpawnTable.baseDelay);
        assertEquals(70, LayoutMetrics.itemHeight);
        assertEquals(290, LayoutMetrics.topMargin);
    }
}
