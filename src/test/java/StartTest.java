/*
 * Walks the booted host from the splash screens through the sound prompt and title to the main
 * menu, checking the state number at each step, then checks that stopAll halts a freshly loaded
 * manager's in-game clip.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest
{
    @BeforeClass
    public static void start()
    {
        Host.boot();
    }

    @Test
    public void splashesThenSoundYesThenTitleThenMenu() throws Exception
    {
        assertTrue(Host.canvas.state < 2);
        Host.press(-6);
        Host.waitState(2);
        // Waits a second so that any late move past state 2 would show in the next check.
        Thread.sleep(1000);
        assertEquals("a key pressed on a splash answers nothing", 2, Host.canvas.state);
        Host.press(-7);
        assertTrue(SoundManager.enabled);
        assertTrue(Host.canvas.soundManager.menuClip.playing);
        Host.waitState(3);
        Host.press(53);
        Host.waitState(4);
        assertEquals("NEW GAME", Host.canvas.currentText[Host.canvas.menuCursor[0]]);
    }

    @Test
    public void stopAllStopsTheInGameMusicWithNoMenuClip()
    {
        SoundManager sound = new SoundManager(Host.canvas);
        sound.load(1);
        // The flag is static, so this setting carries over to later tests in the same run.
        SoundManager.enabled = true;
        sound.play((byte) 1);
        sound.stopAll();
        assertFalse(sound.ingameClip.playing);
    }
}
