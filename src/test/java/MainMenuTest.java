import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainMenuTest
{
    @BeforeClass
    public static void start()
    {
        Host.boot();
    }

    private static byte cursor()
    {
        return Host.canvas.menuCursor[0];
    }

    @Test
    public void menuMovesOpensItsPagesAndExits() throws Exception
    {
        GameCanvas c = Host.canvas;
        Host.toMenu(false);
        // Declining sound leaves the menu music stopped.
        assertFalse(SoundManager.enabled);
        assertFalse(c.soundManager.menuClip.playing);

        // up from the first listed item wraps to exit, down from exit wraps back
        Host.press(50);
        // 6 is exit and 1 the first listed item.
        assertEquals(6, cursor());
        Host.press(56);
        assertEquals(1, cursor());

        // settings: sound, then hints
        Host.press(56);
        Host.press(53);
        assertTrue(c.inMenuDetail);
        // The first settings row turns sound on, and with it the menu music.
        Host.press(53);
        assertTrue(SoundManager.enabled);
        assertTrue(c.soundManager.menuClip.playing);
        Host.press(56);
        // The second row turns hints off, and the stage's banners with them.
        Host.press(53);
        assertFalse(c.hintsEnabled);
        assertFalse(GameMidlet.promptsEnabled);
        Host.press(-7);
        assertFalse(c.inMenuDetail);

        // help pages with up and down
        Host.press(56);
        Host.press(53);
        assertEquals(3, cursor());
        assertTrue(c.textLines.size() > c.linesPerPage);
        Host.pageDownAndUp();

        // right moves to the scores page, empty at first, then to about
        Host.press(54);
        assertTrue(c.showScores);
        assertNull(c.midlet.saveManager.names[0]);
        Host.press(54);
        assertEquals(5, cursor());
        assertTrue(c.textLines.size() > 0);
        Host.press(-7);

        // exit asks; NO returns to the list, YES ends the MIDlet and saves
        Host.press(56);
        Host.press(53);
        assertEquals(6, cursor());
        assertTrue(c.inMenuDetail);
        Host.press(-6);
        assertFalse(c.inMenuDetail);
        Host.press(53);
        // Set just before YES, so the exit's save writes 3. The reset and the create below show
        // that 3 was stored.
        c.midlet.slotStates[0][0] = 3;
        Host.press(-7);
        assertFalse(c.soundManager.menuClip.playing);
        c.midlet.slotStates[0][0] = 0;
        // create writes the stored progress back into slotStates.
        SaveManager.create(c.midlet);
        assertEquals(3, c.midlet.slotStates[0][0]);
    }
}
