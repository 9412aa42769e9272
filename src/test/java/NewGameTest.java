/*
 * Tests region select and level select, reached from the main menu through the STORY page. Before
 * each test, the right soft key backs out while region or level select is showing. The setup then
 * waits for the main menu and walks through NEW GAME and the story again, so every test begins at
 * state 6. The tests cover the region's description page and the second region staying locked
 * until the first region's entry reaches 4. They also cover the list of saved levels, through to
 * starting a stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class NewGameTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Host.boot();
        Host.toMenu(false);
    }

    /** Each test starts on region select, reached from the main menu through the story. */
    @Before
    public void toRegionSelect() throws Exception
    {
        GameCanvas c = Host.canvas;
        // States 6 and 7 are region and level select. -7 is pressed until neither shows, whatever
        // screen the previous test left.
        while (c.state == 6 || c.state == 7)
        {
            Host.press(-7);
            Thread.sleep(100);
        }
        Host.waitState(4);
        // Puts the cursor on NEW GAME directly, so that 53 selects it.
        c.menuCursor[0] = 1;
        Host.press(53);
        Host.waitState(5);
        assertEquals("STORY", c.title);
        Host.pageDownAndUp();
        Host.press(-6);
        Host.waitState(6);
    }

    @Test
    public void regionSelectShowsTheDescriptionThenOpensLevels() throws Exception
    {
        GameCanvas c = Host.canvas;
        Host.press(53);
        assertTrue(c.inSubmenu);
        assertEquals("JANASTHAN", c.title);
        Host.pageDownAndUp();
        Host.press(-7);
        assertFalse(c.inSubmenu);
        assertEquals(6, c.state);
        Host.press(53);
        Host.press(53);
        assertEquals(7, c.state);
        assertEquals(0, GameMidlet.regionIndex);
    }

    @Test
    public void theSecondRegionOpensOnceTheFirstIsComplete() throws Exception
    {
        GameCanvas c = Host.canvas;
        // With the first region's entry at 3, down stays on region 0; at 4 it moves to region 1.
        c.midlet.slotStates[0][0] = 3;
        Host.press(56);
        assertEquals(0, c.selectedRegion);
        c.midlet.slotStates[0][0] = 4;
        Host.press(56);
        assertEquals(1, c.selectedRegion);
        Host.press(53);
        assertEquals("KHUNDGIRI", c.title);
        Host.press(53);
        assertEquals(7, c.state);
        assertEquals(1, GameMidlet.regionIndex);
    }

    @Test
    public void levelSelectOffersTheSavedLevelsAndStartsOne() throws Exception
    {
        GameCanvas c = Host.canvas;
        // A saved entry of 2 offers levels 0 to 2: up from level 0 wraps to 2, and down from 2
        // wraps to 0.
        c.midlet.slotStates[0][0] = 2;
        Host.press(53);
        Host.press(53);
        Host.waitState(7);
        Host.press(50);
        assertEquals(2, c.selectedLevel);
        Host.press(56);
        assertEquals(0, c.selectedLevel);
        Host.press(56);
        Host.press(-7);
        Host.waitState(6);
        Host.press(53);
        Host.press(53);
        Host.waitState(7);
        Host.press(56);
        Host.press(-6);
        // State 14 comes between level select and the stage. Level 1 is expected to give a kill
        // goal of 50 and a board goal of 180.
        assertEquals(14, c.state);
        assertEquals(1, GameMidlet.stage);
        Host.waitState(9);
        assertEquals(50, GameMidlet.killGoal);
        assertEquals(180, c.gameScreen.goal);
        Host.leaveStage();
    }
}
