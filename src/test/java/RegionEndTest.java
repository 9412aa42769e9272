/*
 * Tests the end of each region: the fifth level is started, cleared with '*' and passed on to
 * REGION ENDS. The end of the first region returns to region select with the second region
 * reachable. The end of the second region opens the name form, which is cancelled back to the main
 * menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class RegionEndTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Host.boot();
        Host.toMenu(false);
    }

    /** Clears the fifth level of a region and waits for REGION ENDS and its text. */
    private static GameScene endRegion(int region) throws InterruptedException
    {
        // Level index 4 is the fifth level, so the NEXT after clearing it ends the region.
        GameScene s = Host.toStage(region, 4);
        Host.clearStage(s);
        Host.next(s);
        Host.waitFor("the region's end", () -> s.regionEnded && s.showingMessage && s.topPanel.height == 0);
        assertEquals("REGION ENDS", Host.canvas.title);
        return s;
    }

    @Test
    public void theFirstRegionsEndOpensTheSecondInRegionSelect() throws Exception
    {
        GameCanvas c = Host.canvas;
        // With the first region's entry at 4 before the end, it must still be 4 afterward, and
        // down must reach region 1.
        c.midlet.slotStates[0][0] = 4;
        GameScene s = endRegion(0);
        Host.waitFor("input opens", () -> s.pauseTimer <= 0);
        Host.pageDownAndUp();
        Host.next(s);
        Host.waitState(6);
        assertEquals(4, c.midlet.slotStates[0][0]);
        Host.press(56);
        assertEquals(1, c.selectedRegion);
        Host.press(-7);
        Host.waitState(4);
    }

    @Test
    public void theSecondRegionsEndOpensTheNameForm() throws Exception
    {
        GameCanvas c = Host.canvas;
        c.midlet.slotStates[0][0] = 4;
        c.midlet.slotStates[1][0] = 4;
        GameMidlet.savedSlotStates[0][0] = 4;
        GameScene s = endRegion(1);
        assertTrue(c.textLines.size() > 0);
        Host.next(s);
        Host.waitState(10);
        Host.midlet.commandAction(c.cancelCommand, c.form);
        Host.waitState(4);
    }
}
