/*
 * Tests the form that files a player's name into the high-score table, on a game booted to the
 * main menu. One test submits two names and checks three things: the table in memory, the scores
 * page, and the table that a new SaveManager reads after destroyApp. The other checks the alert
 * text for three invalid names and that Cancel files nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.Test;

public class NameFormTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Host.boot();
        Host.toMenu(false);
    }

    /** Opens the name form for a score, as the end of a game does. */
    private static void formFor(int score) throws InterruptedException
    {
        // Sets the score before the form is built, then switches to state 10; the wait ends once
        // the display shows that form.
        GameMidlet.totalScore = score;
        Host.canvas.createForm();
        Host.canvas.state = 10;
        Host.waitFor("the form", () -> Host.midlet.display.getCurrent() == Host.canvas.form);
    }

    private static void submit(String name)
    {
        Host.canvas.nameField.setString(name);
        // Calls the midlet's command handler directly, as choosing the form's submit command
        // would.
        Host.midlet.commandAction(Host.canvas.submitCommand, Host.canvas.form);
    }

    @Test
    public void submittedNamesAreSortedShownAndKeptAfterARestart() throws Exception
    {
        GameCanvas c = Host.canvas;
        SaveManager table = c.midlet.saveManager;
        formFor(300);
        submit("ANA");
        Host.waitState(4);
        formFor(500);
        submit("BOB");
        Host.waitState(4);
        // Submitted at 300 and then 500, BOB's 500 is expected in place 0 and ANA's in place 1.
        assertEquals("BOB", table.names[0]);
        assertEquals(500, table.values[0]);
        assertEquals("ANA", table.names[1]);

        c.menuCursor[0] = 4;
        Host.press(53);
        assertTrue(c.showScores);

        // A fresh SaveManager.create after destroyApp must read the same two entries back from the
        // store.
        c.midlet.destroyApp(false);
        SaveManager restarted = SaveManager.create(c.midlet);
        assertEquals("BOB", restarted.names[0]);
        assertEquals(300, restarted.values[1]);
    }

    @Test
    public void badNamesRaiseAlertsAndCancelAddsNothing() throws Exception
    {
        GameCanvas c = Host.canvas;
        // A new manager with an emptied name array leaves place 0 free, so any name that got filed
        // would show up there.
        c.midlet.saveManager = SaveManager.create(c.midlet);
        c.midlet.saveManager.names = new String[5];
        String[] names = {"", "A B", "ABCDEFG"};
        String[] alerts = {"Your Name is blank", "No Space is allowed", "Name should not be more than 6 characters."};
        formFor(200);
        for (int i = 0; i < names.length; i++)
        {
            // Each bad name must raise its matching alert and leave place 0 empty. The form is
            // then put back by hand, as dismissing the alert would.
            submit(names[i]);
            Host.waitFor("an alert", () -> c.midlet.display.getCurrent() instanceof Alert);
            assertEquals(alerts[i], ((Alert) c.midlet.display.getCurrent()).getString());
            assertNull(c.midlet.saveManager.names[0]);
            // the alert is dismissed, back to the form
            c.midlet.display.setCurrent(c.form);
            Host.waitFor("the form", () -> c.midlet.display.getCurrent() == c.form);
        }
        // Cancel must return to the main menu, state 4, with no name filed.
        Host.midlet.commandAction(c.cancelCommand, c.form);
        Host.waitState(4);
        assertNull(c.midlet.saveManager.names[0]);
    }
}
