/*
 * Tests SaveManager against the emulator's record store and on a bare table. It checks that raised
 * progress and a score survive a fresh create, and that a lower saved stage leaves the kept one
 * alone. It also checks how a full table picks the place to overwrite.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveManagerTest
{
    @BeforeClass
    public static void start()
    {
        Host.boot();
    }

    @Test
    public void progressAndScoresAreReadBackAfterARestart() throws Exception
    {
        GameMidlet m = Host.midlet;
        SaveManager saves = m.saveManager;
        GameMidlet.savedSlotStates[0][0] = 4;
        GameMidlet.savedSlotStates[1][0] = 2;
        saves.saveFirstRegion();
        saves.saveSecondRegion();
        saves.add("ANA", 120);
        saves.save();

        // Zeroing the midlet's entries first shows that the 4 and 2 afterward come from the store,
        // not from memory.
        m.slotStates[0][0] = 0;
        m.slotStates[1][0] = 0;
        SaveManager restarted = SaveManager.create(m);
        assertEquals(4, m.slotStates[0][0]);
        assertEquals(2, m.slotStates[1][0]);
        assertEquals("ANA", restarted.names[0]);
        assertEquals(120, restarted.values[0]);
    }

    @Test
    public void aLowerStageDoesNotReplaceTheSavedOne() throws Exception
    {
        GameMidlet m = Host.midlet;
        m.slotStates[0][0] = 3;
        GameMidlet.savedSlotStates[0][0] = 1;
        m.saveManager.saveFirstRegion();
        assertEquals(3, m.slotStates[0][0]);
    }

    @Test
    public void theTableKeepsTheFiveBest() throws Exception
    {
        // Built with new, this manager has no midlet, so only the table methods are called on it.
        SaveManager saves = new SaveManager();
        assertFalse(saves.isHighScore(0));
        assertTrue(saves.isHighScore(1));
        int[] scores = {50, 10, 40, 30, 20};
        for (int i = 0; i < scores.length; i++)
        {
            saves.add("P" + i, scores[i]);
        }
        assertFalse(saves.isHighScore(10));
        assertTrue(saves.isHighScore(11));
        saves.add("LOW", 5);
        saves.add("TOP", 60);
        // With {50,10,40,30,20} full, LOW at 5 loses to the lowest 10, and TOP at 60 takes place 1
        // where the 10 was, unsorted.
        assertArrayEquals(new int[] {50, 60, 40, 30, 20}, saves.values);
        assertEquals("TOP", saves.names[1]);
    }
}
