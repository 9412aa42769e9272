/*
 * Tests the in-stage pause menu and a stage hidden while playing, with sound turned on at the
 * title. The first test opens the menu with -6, checks that progress holds while it is open,
 * toggles sound, and leaves through the exit question. The second pauses the MIDlet and hides and
 * shows the canvas. It then checks that the main menu offers RESUME, and that RESUME reopens the
 * stage with the pause menu up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PauseMenuTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Host.boot();
        Host.toMenu(true);
    }

    @Test
    public void thePauseMenuResumesTogglesSoundAndLeavesOnlyOnYes() throws Exception
    {
        GameCanvas c = Host.canvas;
        GameScene s = Host.toStage(0, 0);
        Host.noBanners(s);

        Host.press(-6);
        assertTrue(s.menuOpen);
        int progress = s.progress;
        // Half a second with the menu open must leave progress unchanged, so the stage does not
        // advance behind the menu.
        Thread.sleep(500);
        assertEquals(progress, s.progress);
        Host.press(-6);
        assertFalse(s.menuOpen);
        assertTrue(c.soundManager.ingameClip.playing);

        Host.press(-6);
        Host.press(56);
        Host.press(-6);
        assertFalse(SoundManager.enabled);
        Host.press(-6);
        assertTrue(SoundManager.enabled);

        Host.press(56);
        Host.press(-6);
        // The exit question leaves selection at 4, and the next -6 brings it to 2 with the menu
        // still open. Only the -6 and -7 that follow reach the main menu.
        assertEquals(4, s.selection);
        Host.press(-6);
        assertEquals(2, s.selection);
        assertTrue(s.menuOpen);
        Host.press(-6);
        Host.press(-7);
        Host.waitState(4);
        assertTrue(c.soundManager.menuClip.playing);
    }

    @Test
    public void hidingDuringPlayLeadsToTheMenuWhoseResumeReturnsToTheStage() throws Exception
    {
        GameCanvas c = Host.canvas;
        GameScene s = Host.toStage(0, 0);
        Host.noBanners(s);
        // pauseApp must stop the in-stage music before the canvas is hidden and shown again.
        Host.midlet.pauseApp();
        assertFalse(c.soundManager.ingameClip.playing);
        c.hideNotify();
        c.showNotify();
        Host.waitState(4);
        assertEquals(0, c.menuCursor[0]);
        assertEquals("RESUME", c.currentText[c.menuCursor[0]]);
        Host.midlet.startApp();
        assertTrue(c.soundManager.menuClip.playing);

        Host.press(53);
        Host.waitState(9);
        assertTrue(s.menuOpen);
        Host.press(-6);
        assertFalse(s.menuOpen);
        int progress = s.progress;
        Host.waitFor("play goes on", () -> s.progress > progress && s.heroes[0].state != 0);
        Host.leaveStage();
    }
}
