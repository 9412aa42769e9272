/*
 * Tests what follows the end of a stage. Clearing one moves to the next level and is saved;
 * failing one leads through GAME OVER and the summary to the name form. The first test clears
 * levels 0 and 1 and then ends level 2 short of its kills. The second empties the hero's meter on
 * level 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StageEndTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Host.boot();
        Host.toMenu(false);
    }

    @Test
    public void aClearedStageLeadsToTheNextAndIsSaved() throws Exception
    {
        GameCanvas c = Host.canvas;
        GameScene s = Host.toStage(0, 0);
        Host.clearStage(s);
        assertEquals(0, GameMidlet.previousTotal);
        // After the first stage the total is 30 × 10 + 5 × 15 = 375, with nothing carried in.
        assertEquals(30 * 10 + 5 * 15, GameMidlet.totalScore);
        assertEquals("FIRST STEPS", c.title);
        Host.pageDownAndUp();
        Host.next(s);
        assertEquals(1, GameMidlet.stage);
        assertEquals(50, GameMidlet.killGoal);

        Host.waitFor("the next stage plays", () -> !s.resultOpen && s.heroes[0].state != 0);
        Host.clearStage(s);
        assertEquals(375, GameMidlet.previousTotal);
        // 375 + 500 + 75 = 950, the figure previousTotal holds once level 2 starts.
        assertEquals(375 + 50 * 10 + 5 * 15, GameMidlet.totalScore);
        Host.next(s);
        assertEquals(2, GameMidlet.stage);
        assertEquals(70, GameMidlet.killGoal);
        assertEquals(210, s.goal);

        // after a restart, level select opens the levels up to the one just cleared
        c.midlet.slotStates[0][0] = 0;
        SaveManager.create(c.midlet);
        // After two levels are cleared, the entry read back from the store is 1, the index of the
        // last cleared level.
        assertEquals(1, c.midlet.slotStates[0][0]);

        // with too few kills at the goal: GAME OVER, the summary, then the name form for the score
        Host.noBanners(s);
        // Ends the stage short of its kill goal; the total stays at 950 with nothing added.
        Host.press(57);
        Host.waitFor("game over", () -> s.failed);
        assertEquals(950, GameMidlet.previousTotal);
        assertEquals(950, GameMidlet.totalScore);
        Host.waitFor("the summary", () -> s.levelUpPending);
        Host.next(s);
        Host.next(s);
        Host.waitState(10);
        assertEquals(c.form, c.midlet.display.getCurrent());
        Host.midlet.commandAction(c.cancelCommand, c.form);
        Host.waitState(4);
    }

    @Test
    public void aSpentMeterEndsTheStageWithGameOverAndTheNameForm() throws Exception
    {
        GameCanvas c = Host.canvas;
        GameScene s = Host.toStage(0, 0);
        Host.clearStage(s);
        Host.next(s);
        Host.waitFor("the next stage plays", () -> !s.resultOpen && s.heroes[0].state != 0);
        Host.noBanners(s);
        s.heroes[0].health = 0;
        Host.waitFor("game over", () -> s.cleared);
        // The failed stage adds nothing, so the total stays at the 375 from level 0.
        assertEquals(375, GameMidlet.totalScore);
        Host.waitFor("the summary", () -> s.levelUpPending);
        Host.next(s);
        Host.next(s);
        Host.waitState(10);
        Host.midlet.commandAction(c.cancelCommand, c.form);
        Host.waitState(4);
    }
}
