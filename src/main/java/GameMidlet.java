/*
 * The MIDlet entry point. Its constructor builds the canvas, loads sounds, adds two soft-key
 * commands, creates the save manager and resets the shared static game state. The lifecycle
 * methods stop sound when paused, resume it only in some canvas states, and save on destroy.
 * commandAction checks the high-score name entry and forwards the soft keys to the canvas as key
 * codes -6 and -7. The static fields act as game-wide state shared with other classes.
 */
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements CommandListener
{

    public Display display;
    public GameCanvas gameCanvas;

    public Command leftCommand;
    public Command rightCommand;

    /**
     * A copy of slotStates taken by resetState.
     */
    public static int[][] savedSlotStates = null;
    public static Random random = null;

    public static int tick;

    /**
     * Maximum health, reset to 1000 on every new game.
     */
    public static int maxHealth;

    public static int scrollPosition;

    public static int lastAction;

    /** Bounds of the player, refreshed on every player update. */
    public static Rect heroBounds;

    public int[][] slotStates;

    public static int pauseFrames;

    public static int stage;

    public static int lastResult;

    public static int cheatLevel;

    public static int elapsed;

    public static boolean running;

    public static int distance;

    public static int coins;

    public static int maxSpeed;

    public static int startHeight;

    public SaveManager saveManager;
    public static boolean initialized;

    public static int regionIndex;
    public static int killGoal;
    public static int goalValue;
    public static int previousTotal;
    public static int totalScore;
    public static int stageScore;
    public static int stageBonus;
    public static int enemyStep;
    public static int roundScore;
    public static boolean promptsEnabled;
    public static boolean stageActive;

    /**
     * Any exception aborts the rest of the constructor silently. For example, if
     * SaveManager.create throws, resetState is never called.
     */
    public GameMidlet()
    {
        System.out.println("CONSTRUCTOR CALLED");
        try
        {
            slotStates = new int[2][1];
            savedSlotStates = new int[2][1];

            display = Display.getDisplay(this);
            gameCanvas = new GameCanvas(this);
            // random is only created after the canvas, so nextRandom must not be called during
            // canvas construction.
            GameMidlet.random = new Random();

            gameCanvas.soundManager.load(0);
            gameCanvas.soundManager.load(1);

            leftCommand = new Command("  ", Command.OK, 0);
            rightCommand = new Command("  ", Command.CANCEL, 1);

            gameCanvas.addCommand(leftCommand);
            gameCanvas.addCommand(rightCommand);
            gameCanvas.setCommandListener(this);

            gameCanvas.loadStateImages((byte) 0);
            gameCanvas.state = 0;
            display.setCurrent(gameCanvas);

            // heroBounds must exist before DataSource.update writes to it.
            GameMidlet.heroBounds = new Rect();
            saveManager = SaveManager.create(this);
            resetState();
        }
        catch (Exception ex)
        {
            return;
        }
    }

   

    public void startApp()
    {
        System.out.println("STARTAPP CALLED");
        if (SoundManager.enabled)
        {
            // Music resumes only when sound is enabled and the canvas state is 3 to 8.
            if (this.gameCanvas.state > 2 && this.gameCanvas.state < 9)
                gameCanvas.soundManager.play((byte) 0);
        }
    }
    public void pauseApp()
    {
        System.out.println("PAUSEAPP CALLED");
        if (SoundManager.enabled)
        {
            gameCanvas.soundManager.stopAll();
        }
    }

    public void destroyApp(boolean unconditional)
    {
        System.out.println("DESTROYAPP CALLED" + unconditional);
        // Sounds are stopped before saving; a failing save is swallowed.
        gameCanvas.soundManager.stopAll();
        try
        {
            saveManager.save();
        }
        catch (Exception ex)
        {
            return;
        }
    }
    public void commandAction(Command cmd, Displayable displayable)
    {
        if (cmd == gameCanvas.submitCommand)
        {
            // Because the name is trimmed, only inner spaces are rejected. The name must then be 1
            // to 6 characters: "Bob Al" fails on the space and "Roberta" fails on length.
            String name = gameCanvas.nameField.getString().trim();
            boolean spaceFound = false;
            for (int i = 0; i < name.length(); i++)
            {
                if (name.charAt(i) == ' ')
                    spaceFound = true;
            }
            if (spaceFound == false)
            {
                if (!name.equals("") && name.length() <= 6)
                {
                    gameCanvas.addScore(name);
                    gameCanvas.startGame();
                    gameCanvas.state = 4;
                    gameCanvas.soundManager.stopAll();
                    gameCanvas.soundManager.play((byte) 0);
                    display.setCurrent(gameCanvas);
                }
                else
                {
                    String errmsg;
                    if (name.length() > 6)
                        errmsg = "Name should not be more than 6 characters.";
                    else
                        errmsg = "Your Name is blank";
                    Alert alert = new Alert("Alert", errmsg, null, AlertType.CONFIRMATION);
                    alert.setTimeout(Alert.FOREVER);
                    display.setCurrent(alert);
                }
            }
            else
            {
                Alert alert = new Alert("Alert", "No Space is allowed", null, AlertType.CONFIRMATION);
                alert.setTimeout(Alert.FOREVER);
                display.setCurrent(alert);
            }
        }
        else if (cmd == gameCanvas.cancelCommand)
        {
            // Cancel skips adding a score but starts the game the same way as submit.
            gameCanvas.startGame();
            gameCanvas.state = 4;
            display.setCurrent(gameCanvas);
            gameCanvas.soundManager.stopAll();
            gameCanvas.soundManager.play((byte) 0);
            gameCanvas.repaint();
        }
        else if (cmd == leftCommand)
        {
            System.out.println("cleft pressed");
            // The soft keys are forwarded as key codes -6 (left) and -7 (right).
            gameCanvas.keyPressed(-6);
        }
        else if (cmd == this.rightCommand)
        {
            System.out.println("cright pressed");
            gameCanvas.keyPressed(-7);
        }
    }

    /**
     * Returns a random number from 0 to bound - 1.
     */
    public static int nextRandom(int bound)
    {
        // The remainder lies between -(bound-1) and bound-1, so abs gives 0 to bound-1. For
        // example, -7 % 4 = -3, which becomes 3. bound must not be 0.
        return Math.abs(GameMidlet.random.nextInt() % bound);
    }

    public final boolean resetState()
    {
        GameMidlet.running = true;
        GameMidlet.tick = 0;
        GameMidlet.maxHealth = 1000;
        GameMidlet.scrollPosition = 0;
        GameMidlet.lastAction = 0;
        GameMidlet.lastResult = 0;
        GameMidlet.cheatLevel = 0;

        // only slot states 0 to 4 are valid, anything else falls back to 0
        for (int i = 0; i < 2; i++)
        {
            // Any slot value outside 0 to 4 falls back to 0.
            switch (slotStates[i][0])
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    break;
                default:
                    slotStates[i][0] = 0;
                    break;
            }
        }

        // The second slot keeps its value only when the first slot is 4.
        if (slotStates[0][0] != 4)
        {
            slotStates[1][0] = 0;
        }

        GameMidlet.savedSlotStates[0][0] = slotStates[0][0];
        GameMidlet.savedSlotStates[1][0] = slotStates[1][0];
        GameMidlet.distance = 0;
        GameMidlet.coins = 0;
        GameMidlet.maxSpeed = 0;
        GameMidlet.startHeight = 0;
        GameMidlet.elapsed = 0;
        // Returns true on every call.
        return true;
    }
}
