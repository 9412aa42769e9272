import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StageTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Host.boot();
        Host.toMenu(false);
    }

    @Test
    public void aStagePlays() throws Exception
    {
        GameScene s = Host.toStage(0, 0);
        DataSource hero = s.heroes[0];
        Board board = s.boards[0];
        assertEquals(0, s.topPanel.height);
        assertEquals(25, board.energy);

        // the first banner holds play until a key
        Host.waitFor("the first banner", () -> s.inputLocked);
        assertEquals(0, s.messageKind);
        int x = board.leftSegment.x;
        int ticks = s.tickCount;
        // Sleeping 200 ms must leave the segment and the tick count unchanged, which shows the
        // banner freezes play.
        Thread.sleep(200);
        assertEquals(x, board.leftSegment.x);
        assertEquals(ticks, s.tickCount);
        Host.waitFor("the banner's pause", () -> s.pauseTimer <= 0);
        Host.press(53);
        // play goes on, until the next banner
        assertTrue(!s.inputLocked || s.messageKind != 0);
        // hints off from here, as the settings page turns them off
        GameMidlet.promptsEnabled = false;

        // the hero lands on ledges and jumps from them; the board scrolls
        boolean landed = false;
        boolean jumped = false;
        // The loop is bounded at 1500 rounds of at least 10 ms each, so the search lasts at least
        // 15 s before the asserts fail.
        for (int i = 0; i < 1500 && !(landed && jumped); i++)
        {
            Thread.sleep(10);
            // Banners met during the search are dismissed, but only once their pause has run out.
            if (s.inputLocked && s.pauseTimer <= 0)
            {
                Host.press(53);
            }
            if (hero.state == 3 || hero.state == 5)
            {
                landed = true;
                Host.press(50);
                // A jump counts only if, right after the key, the hero has knockback and is in
                // state 1.
                jumped |= hero.knockback > 0 && hero.state == 1;
            }
        }
        assertTrue("landed", landed);
        assertTrue("jumped", jumped);
        Host.waitFor("progress", () -> s.progress > 0);

        // the test keys
        Host.noBanners(s);
        Host.press(57);
        assertTrue(s.progress >= s.goal - 2);
        Host.press(42);
        assertEquals(GameMidlet.killGoal, hero.coins);
        assertEquals(GameMidlet.maxHealth, hero.health);
    }
}
