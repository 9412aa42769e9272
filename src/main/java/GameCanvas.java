/*
 * Runs the front end of a 128x140 game on a MIDP Canvas. A background thread ticks every 20 ms: it
 * advances timers and swaps the two soft-key Commands to fit the current screen, then asks for a
 * repaint. paint draws the current state into an off-screen image and copies it to the screen; the
 * states are splash screens, the sound prompt, the main menu, the story text, region and level
 * selection, a transition bar and the game scene. keyPressed moves between screens by writing
 * `state`, sometimes through transition state 14 and `nextState`, where drawTransition loads the
 * game before switching. Text comes from resource files: loadTextResource splits comma-separated
 * menu lines, layoutText breaks long text into "start,length" entries that drawTextPanel pages,
 * and drawText draws every string from a bitmap font image.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * The canvas is also its own Runnable: the thread started in the constructor runs run(), while
 * paint and keyPressed are called by the platform. All three read and write the public fields
 * below.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Owning midlet: supplies the soft-key Commands, saveManager, slotStates, destroyApp and the
     * command listener for the name form.
     */
    public GameMidlet midlet;
    public Thread gameThread;
    /**
     * Off-screen image that paint draws each frame into before copying it to the screen; 128x140
     * matches every full-screen fillRect in this class.
     */
    public Image backBuffer;
    public Image splashImage;

    /**
     * Current screen. Values used here: 0 and 1 splash, 2 sound prompt, 3 "PRESS 5" screen, 4
     * menu, 5 story, 6 regions, 7 levels, 9 game, 10 name form, 14 transition.
     */
    public byte state;
    /**
     * State that drawTransition switches to when state 14 finishes; this class sets it to 5
     * (story) or 9 (game).
     */
    public byte nextState;

    /**
     * Tick counter advanced in run: capped at 30 on the splash screens and at 10 on the sound
     * prompt. drawIntro leaves the screen once the cap is reached, then resets it to 0.
     */
    public int frameCounter;
    public SoundManager soundManager;
    /**
     * While false, keyPressed records the key but ignores it. loadStateImages(6) and (8) clear it,
     * and drawRegionSelect sets it again on its next frame.
     */
    public boolean inputEnabled = true;
    /**
     * Caller's clip as saved by saveClip, reapplied by restoreClip around each glyph.
     */
    public int clipX, clipY, clipW, clipH;
    /**
     * Last key code seen by keyPressed. drawIntro resets it to 500 on entering state 2, so the
     * prompt's counter in run only starts after a new -6 or -7 key.
     */
    public int lastKey = 500;

    /**
     * Game scene, created on the first transition into state 9 and reset with resetLevel on later
     * ones.
     */
    public GameScene gameScreen;
    /**
     * Highlighted region, 0 or 1; keys switch it only when slotStates[0][0] is 4.
     */
    public byte selectedRegion;
    /**
     * Scroll counters for each region band: one step per region-screen frame, wrapping to 0 at
     * 128, and only while frame and panel both have zero height.
     */
    public int scrollX1;
    public int scrollX2;
    public Image tileImage;
    public Image titleImage;

    public Form form;
    public Command submitCommand;
    public Command cancelCommand;
    public TextField nameField;
    public StringItem infoItem;

    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public Image fontImage;

    /**
     * Layout rectangles created in drawIntro's state 2 branch or in startGame; loadStateImages(6)
     * and drawMenu resize frame and panel in place, so they must exist before either runs.
     */
    public Rect slider;
    public Rect frame;
    public Rect panel;
    public Rect cursor;

    /**
     * Reused to draw the small triangular marker: four one-pixel columns, each two pixels shorter
     * and one pixel lower than the last.
     */
    public Rect pointer;
    public byte direction;

    /**
     * Meaning depends on the screen. In state 6 it shows the region description in place of the
     * list. In state 4, selecting item 1 sets it, and drawMenu then starts the transition to the
     * story.
     */
    public boolean inSubmenu = false;
    public boolean hintShown;
    /**
     * Which row of the settings page is highlighted: soundOption for the sound row, hintsOption
     * for the hints row. Up and down on that page flip both at once.
     */
    public boolean soundOption = true;
    public boolean hintsOption;
    public boolean hintsEnabled = true;
    public Image leftImage;
    public Image rightImage;
    /**
     * Subtracted from the first menu row that is listed and from the cursor's wrap target;
     * startGame sets it to 0.
     */
    public int scrollOffset;

    /**
     * Level highlighted on the level screen, from 0 up to slotStates[region][0].
     */
    public int selectedLevel = 0;
    /**
     * Only row 0 is read in this class: enemyStep = 4, startHeight = 4 and
     * maxSpeed = 50 + 5 * 4 = 70.
     */
    public final int levelData[][] = {
        {4, 4, 4, 4},
        {4, 4, 1, 4},
        {4, 3, 3, 3},
        {3, 4, 4, 3}
    };

    /**
     * Filled by loadTextResource: one row per text line, one entry per comma-separated field.
     * currentText points at row menuIndex.
     */
    public String menuText[][] = new String[12][13];
    public String currentText[];
    /**
     * Number of items in each menu. This class only uses menu 0, with items 0 to 6.
     */
    public byte menuSizes[] = {7, 3, 2};
    /**
     * Selected item for each menu, indexed by menuIndex.
     */
    public byte menuCursor[] = {0, 0, 0};
    public int menuIndex;
    /**
     * True while an item's page is shown (settings, text, scores or the exit prompt) in place of
     * the list.
     */
    public boolean inMenuDetail;
    /**
     * Set by handleOption for item 6; while true, the arrow keys on the menu flip toggleState
     * instead of moving the cursor.
     */
    public boolean inputLocked;
    public boolean showScores;
    /**
     * Flipped between 0 and 1 by the menu arrow keys while inputLocked is set.
     */
    public byte toggleState;
    /**
     * Characters of the text loaded by layoutText, including its closing '#'. The textLines
     * entries index into this array.
     */
    public char textChars[];
    public String scoreNames[];
    public int scoreValues[];
    public Alert alert;

    public Font textFont, lineFont;
    public short textHeaderHeight = 0;
    public int textWidth         = 0;
    public int textHeight        = 0;
    public int innerWidth        = 0;
    public int innerHeight       = 0;
    public int padding           = 0;
    /**
     * 1-based page of the laid-out text. With the non-centred layout that every call in this class
     * uses, page n starts at entry n - 1, so each page step scrolls one line.
     */
    public int pageNumber        = 1;
    /**
     * Index of the first textLines entry that drawTextPanel shows.
     */
    public int pageOffset        = 0;
    public boolean centered      = false;
    public short lineHeight      = 0;
    /**
     * Vector of "start,length" strings, one per displayed line, pointing into textChars.
     */
    public Vector textLines;
    public boolean lastPage = false;
    public String title       = "";
    /**
     * Progress of the transition screen; drawTransition counts it from 0 to 10 and then resets it.
     * loadStateImages(5) also adds one.
     */
    public int transitionStep;

    // Source x offset of each glyph in the font image
    public static final int[] glyphOffsetX =
    {
        0, 2, 4, 9, 12, 14, 17, 18, 21, 25, 28, 32, 36, 40, 44, 48, 52, 56, 60, 65, 70,
        75, 80, 85, 90, 95, 100, 101, 105, 0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80, 85, 0,
        5, 10, 15, 20, 25, 30, 31, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80, 85, 0, 5, 10, 15, 20, 25, 30, 32, 34
    };

    // Source y offset of each glyph in the font image
    public static final int[] glyphOffsetY =
    {
        0, 0, 1, 1, 3, 1, 4, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 6, 7, 7, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13,
        13, 13, 13, 13, 13, 13, 21, 21, 21, 21, 21, 20, 20, 22, 20
    };

    // Character widths
    public static final int[] glyphWidth =
    {
        2, 2, 5, 3, 2, 3, 1, 3, 4, 3, 4, 4, 4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 5, 5, 1, 4,
        5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 1, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5,
        5, 5, 5, 5, 5, 5, 5, 5, 2, 1, 6
    };

    // Character heights
    public static final int[] glyphHeight =
    {
        6, 6, 5, 3, 3, 1, 1, 6, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
        5, 5, 5, 5, 5, 5, 6, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 5, 5,
        5, 5, 5, 5, 5, 5, 5, 6, 2, 3, 7
    };

    /**
     * The thread is started last, after the sound manager, buffer, font image and form exist. If
     * any earlier step throws, the exception is swallowed and the thread never starts.
     */
    public GameCanvas(GameMidlet midlet)
    {
        try
        {
            this.midlet = midlet;
            soundManager = new SoundManager(this);
            backBuffer = Image.createImage(128, 140);
            fontImage = Image.createImage("/f.png");
            createForm();
            gameThread = new Thread(this);
            gameThread.start();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Builds the name-entry form with a 7-character field and Submit and Cancel commands. Its
     * commands go to the midlet's listener, and paint shows it in state 10.
     */
    public final void createForm()
    {
        this.form = new Form("");
        this.nameField = new TextField("Enter Your Name", "", 7, TextField.ANY);
        this.infoItem = new StringItem("", "");
        this.submitCommand = new Command("Submit", Command.OK, 1);
        this.cancelCommand = new Command("Cancel", Command.OK, 2);
        this.form.append(this.nameField);
        this.form.append(this.infoItem);
        this.form.addCommand(this.submitCommand);
        this.form.addCommand(this.cancelCommand);
        this.form.setCommandListener(this.midlet);
    }

    /**
     * Drops the form and its items. form stays null until createForm runs again, and paint hands
     * this field to the display in state 10.
     */
    private void clearForm()
    {
        this.form = null;
        this.nameField = null;
        this.infoItem = null;
        this.submitCommand = null;
        this.cancelCommand = null;
    }

    /**
     * Does nothing for an empty name. Otherwise it stores the name with GameMidlet.totalScore in
     * saveManager, takes its names and values arrays by reference, and reorders them in place so
     * the values run from highest to lowest.
     */
    public final void addScore(String name)
    {
        if (name.equals(""))
        {
            return;
        }

        midlet.saveManager.add(name, GameMidlet.totalScore);

        scoreNames = midlet.saveManager.names;
        scoreValues = midlet.saveManager.values;

        int i;
        // Example: names a, b, c, null gives num 3. The pre-increment test ends the count at 5, so
        // index 5 is never read.
        int num = 0, j;
        // count the filled entries (at most 5)
        while ((scoreNames[num] != null) && (++num != 5))
        {
            ;
        }
        // Exchange sort that swaps names in step with values. Example: values 10, 30, 20 become
        // 30, 10, 20 after pass i = 0, then 30, 20, 10 after pass i = 1.
        for (i = 0; i < num - 1; i++)
        {
            for (j = i + 1; j < num; j++)
            {
                if (scoreValues[j] > scoreValues[i])
                {
                    int s;
                    s = scoreValues[i];
                    scoreValues[i] = scoreValues[j];
                    scoreValues[j] = s;
                    String str;
                    str = scoreNames[i];
                    scoreNames[i] = scoreNames[j];
                    scoreNames[j] = str;
                }
            }
        }
    }

    /**
     * Each pass sets the soft keys for the current state, sleeps 20 ms and requests a repaint;
     * paint runs later on the platform's thread. The try surrounds the whole loop, so any
     * exception ends the ticking for good.
     */
    public final void run()
    {
        try
        {
            // Main loop
            while (true)
            {
                long lastTime = System.currentTimeMillis();

                switch (state)
                {
                    // Picks one soft-key pair from the game scene's flags, checked in order: plain
                    // play gives blanks, a locked scene outside the menu gives SKIP, an open menu
                    // gives SELECT (or NO/YES on selection 4), a pending level-up or ended region
                    // gives NEXT, and an open unfinished result gives START. Each test also needs
                    // the current left label to differ, so commands are rebuilt only on a change,
                    // and the break leaves at most one rebuild per tick.
                    case 9: // game
                        if (!gameScreen.regionEnded && !gameScreen.showingMessage && !gameScreen.levelUpPending && !gameScreen.menuOpen && !gameScreen.inputLocked && midlet.leftCommand.getLabel() != " ")
                        {
                            // Both old commands are removed before the new pair is added, so the
                            // canvas keeps exactly two. New Command objects are made because a
                            // Command's label cannot be changed after creation.
                            removeCommand(midlet.leftCommand);
                            removeCommand(midlet.rightCommand);
                            midlet.leftCommand = new Command(" ", Command.OK, 0);
                            midlet.rightCommand = new Command(" ", Command.CANCEL, 1);
                            addCommand(midlet.leftCommand);
                            addCommand(midlet.rightCommand);
                            break;
                        }
                        if (!gameScreen.menuOpen && gameScreen.inputLocked && midlet.leftCommand.getLabel() != "SKIP")
                        {
                            removeCommand(midlet.leftCommand);
                            removeCommand(midlet.rightCommand);
                            midlet.leftCommand = new Command("SKIP", Command.OK, 0);
                            midlet.rightCommand = new Command(" ", Command.CANCEL, 1);
                            addCommand(midlet.leftCommand);
                            addCommand(midlet.rightCommand);
                            break;
                        }
                        if (gameScreen.selection != 4 && gameScreen.menuOpen && midlet.leftCommand.getLabel() != "SELECT")
                        {
                            removeCommand(midlet.leftCommand);
                            removeCommand(midlet.rightCommand);
                            midlet.leftCommand = new Command("SELECT", Command.OK, 0);
                            midlet.rightCommand = new Command(" ", Command.CANCEL, 1);
                            addCommand(midlet.leftCommand);
                            addCommand(midlet.rightCommand);
                            break;
                        }
                        if (gameScreen.selection == 4 && gameScreen.menuOpen && midlet.leftCommand.getLabel() != "NO")
                        {
                            removeCommand(midlet.leftCommand);
                            removeCommand(midlet.rightCommand);
                            midlet.leftCommand = new Command("NO", Command.OK, 0);
                            midlet.rightCommand = new Command("YES", Command.CANCEL, 1);
                            addCommand(midlet.leftCommand);
                            addCommand(midlet.rightCommand);
                            break;
                        }
                        if (gameScreen.levelUpPending && midlet.leftCommand.getLabel() != "NEXT")
                        {
                            removeCommand(midlet.leftCommand);
                            removeCommand(midlet.rightCommand);
                            midlet.leftCommand = new Command("NEXT", Command.OK, 0);
                            midlet.rightCommand = new Command(" ", Command.CANCEL, 1);
                            addCommand(midlet.leftCommand);
                            addCommand(midlet.rightCommand);
                            break;
                        }
                        if (gameScreen.regionEnded && midlet.leftCommand.getLabel() != "NEXT")
                        {
                            removeCommand(midlet.leftCommand);
                            removeCommand(midlet.rightCommand);
                            midlet.leftCommand = new Command("NEXT", Command.OK, 0);
                            midlet.rightCommand = new Command(" ", Command.CANCEL, 1);
                            addCommand(midlet.leftCommand);
                            addCommand(midlet.rightCommand);
                            break;
                        }
                        if (gameScreen.showingMessage && gameScreen.resultOpen && !gameScreen.cleared && midlet.leftCommand.getLabel() != "START")
                        {
                            removeCommand(midlet.leftCommand);
                            removeCommand(midlet.rightCommand);
                            midlet.leftCommand = new Command("START", Command.OK, 0);
                            midlet.rightCommand = new Command(" ", Command.CANCEL, 1);
                            addCommand(midlet.leftCommand);
                            addCommand(midlet.rightCommand);
                        }
                        break;
                    case 0: // splash screens
                    case 1:
                        // Splash timer: 30 ticks, at least 600 ms of sleep, before drawIntro moves
                        // to the next screen. Capping at 30 keeps the test in drawIntro true until
                        // it resets the counter.
                        frameCounter++;

                        if (frameCounter >= 30)
                        {
                            frameCounter = 30;
                        }
                        break;

                    case 5: // story text
                        if (midlet.leftCommand.getLabel() != "NEXT")
                        {
                            removeCommand(midlet.leftCommand);
                            removeCommand(midlet.rightCommand);
                            midlet.leftCommand = new Command("NEXT", Command.OK, 0);
                            midlet.rightCommand = new Command(" ", Command.CANCEL, 1);
                            addCommand(midlet.leftCommand);
                            addCommand(midlet.rightCommand);
                        }
                        break;

                    case 3:
                        if (midlet.leftCommand.getLabel() != " " && midlet.rightCommand.getLabel() != " ")
                        {
                            removeCommand(midlet.leftCommand);
                            removeCommand(midlet.rightCommand);
                            midlet.leftCommand = new Command(" ", Command.OK, 0);
                            midlet.rightCommand = new Command(" ", Command.CANCEL, 1);
                            addCommand(midlet.leftCommand);
                            addCommand(midlet.rightCommand);
                        }
                        break;

                    case 2: // sound option
                        // The sound prompt shows NO on the left soft key and YES on the right.
                        if (midlet.leftCommand.getLabel() == "NO" || midlet.rightCommand.getLabel() == "YES")
                        {
                        }
                        else
                        {
                            removeCommand(midlet.leftCommand);
                            removeCommand(midlet.rightCommand);
                            midlet.leftCommand = new Command("NO", Command.OK, 0);
                            midlet.rightCommand = new Command("YES", Command.CANCEL, 1);
                            addCommand(midlet.leftCommand);
                            addCommand(midlet.rightCommand);
                        }
                        // The prompt's timer runs only after a soft key has been pressed. Ten
                        // ticks later drawIntro moves to state 3, leaving time to hear the sound
                        // that keyPressed plays for YES.
                        if (lastKey == -6 || lastKey == -7)
                        {
                            frameCounter++;
                            if (frameCounter >= 10)
                            {
                                frameCounter = 10;
                            }
                        }
                        break;

                    case 6:
                        // The region list uses SELECT/MENU; the description page (inSubmenu) uses
                        // NEXT/BACK.
                        if (midlet.rightCommand.getLabel() != "MENU" && !inSubmenu)
                        {
                            removeCommand(midlet.leftCommand);
                            removeCommand(midlet.rightCommand);
                            midlet.leftCommand = new Command("SELECT", Command.OK, 0);
                            midlet.rightCommand = new Command("MENU", Command.CANCEL, 1);
                            addCommand(midlet.leftCommand);
                            addCommand(midlet.rightCommand);
                            break;
                        }
                        if (midlet.leftCommand.getLabel() != "NEXT" && midlet.rightCommand.getLabel() != "BACK" && inSubmenu)
                        {
                            removeCommand(midlet.leftCommand);
                            removeCommand(midlet.rightCommand);
                            midlet.leftCommand = new Command("NEXT", Command.OK, 0);
                            midlet.rightCommand = new Command("BACK", Command.CANCEL, 1);
                            addCommand(midlet.leftCommand);
                            addCommand(midlet.rightCommand);
                        }
                        break;

                    case 7:
                        if (midlet.leftCommand.getLabel() == "SELECT")
                        {
                        }
                        else
                        {
                            removeCommand(midlet.leftCommand);
                            removeCommand(midlet.rightCommand);
                            midlet.leftCommand = new Command("SELECT", Command.OK, 0);
                            midlet.rightCommand = new Command("BACK", Command.CANCEL, 1);
                            addCommand(midlet.leftCommand);
                            addCommand(midlet.rightCommand);
                        }
                        break;

                    case 4: // main menu
                        // Menu soft keys: blanks for the list, MENU on the right for an item's
                        // page, and NO/YES for the exit prompt on item 6.
                        if (!inMenuDetail && midlet.rightCommand.getLabel() != " ")
                        {
                            System.out.println("case 1");
                            removeCommand(midlet.leftCommand);
                            removeCommand(midlet.rightCommand);
                            midlet.leftCommand = new Command(" ", Command.OK, 0);
                            midlet.rightCommand = new Command(" ", Command.CANCEL, 1);
                            addCommand(midlet.leftCommand);
                            addCommand(midlet.rightCommand);
                        }
                        if (midlet.rightCommand.getLabel() != "MENU" && inMenuDetail && menuCursor[menuIndex] != 6)
                        {
                            System.out.println("case 2");
                            removeCommand(midlet.leftCommand);
                            removeCommand(midlet.rightCommand);
                            midlet.leftCommand = new Command(" ", Command.OK, 0);
                            midlet.rightCommand = new Command("MENU", Command.CANCEL, 1);
                            addCommand(midlet.leftCommand);
                            addCommand(midlet.rightCommand);
                        }
                        if (midlet.leftCommand.getLabel() != "NO" && midlet.rightCommand.getLabel() != "YES" && menuCursor[menuIndex] == 6 && inMenuDetail)
                        {
                            System.out.println("case 3");
                            removeCommand(midlet.leftCommand);
                            removeCommand(midlet.rightCommand);
                            midlet.leftCommand = new Command("NO", Command.OK, 0);
                            midlet.rightCommand = new Command("YES", Command.CANCEL, 1);
                            addCommand(midlet.leftCommand);
                            addCommand(midlet.rightCommand);
                        }
                        break;
                    case 14:
                        // Both soft keys stay blank during the transition bar.
                        if (!(midlet.leftCommand.getLabel() == " "))
                        {
                            removeCommand(midlet.leftCommand);
                            removeCommand(midlet.rightCommand);
                            midlet.leftCommand = new Command(" ", Command.OK, 0);
                            midlet.rightCommand = new Command(" ", Command.CANCEL, 1);
                            addCommand(midlet.leftCommand);
                            addCommand(midlet.rightCommand);
                        }
                        break;
                    default:
                        break;
                }

                // Fields used here are also changed by paint and keyPressed on the platform's
                // thread; nothing synchronises them.
                Thread.sleep(20);
                repaint();
            }
        }
        catch (Exception e)
        {
        }
    }


    /**
     * Reads a resource byte by byte until a line starts with '#'. Each line becomes a row of
     * menuText and each comma starts a new field. The character that begins a line is only tested
     * against '#' and is not stored. More than 12 lines or 13 fields throws, and the catch ends
     * loading silently.
     */
    private void loadTextResource(String filename) {
        int k =    0;
        int field = 0;
        int row = 0;
        InputStream dis = getClass().getResourceAsStream("/" + filename);
        try {
            k = dis.read();
            char c = (char) k;
            while (c != '#') {
                menuText[row][field] = "";

                while (c != '\n') {
                    k = dis.read();
                    c = (char) k;

                    if (c == ',') {
                        field++;
                        menuText[row][field] = "";
                    }
                    else {
                        // The '\n' that ends the line is appended to the last field before the
                        // inner loop stops; drawGlyphs has no glyph for it and skips it.
                        menuText[row][field] += c;
                    }
                }                //end of line

                k = dis.read();
                field = 0;
                c = (char) k;
                row++;
            }

            dis.close();
            dis = null;
        }
        catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Prepares resources when a screen is entered. Cases 3 and 6 load images only if they are
     * still null, so they survive later visits. Ids without a case, such as 2 and 4, do nothing,
     * and load failures are swallowed.
     */
    public final void loadStateImages(byte id)
    {
        try
        {
            switch (id)
            {
                case 0:
                    this.splashImage = Image.createImage("/v.png");
                    break;
                case 1:
                    this.splashImage = Image.createImage("/jl.png");
                    break;
                case 3:
                    if (this.leftImage == null)
                    {
                        this.leftImage = Image.createImage("/st.png");
                    }
                    if (this.rightImage == null)
                    {
                        this.rightImage = Image.createImage("/sr.png");
                    }
                    break;
                case 5:
                    this.leftImage = null;
                    // Lays out the story file "g" 108 pixels wide, leaving room under it for the
                    // font height plus 20, with a 5-pixel padding and a "STORY" title.
                    layoutText("g", font, 108, 140 - font.getHeight() - 20, 5, "STORY", false);
                    // drawTransition calls this when transitionStep is 6 and then increments it
                    // itself. Example: 6 becomes 7 here and 8 there, so the story appears two
                    // frames later than the game would.
                    this.transitionStep++;
                    break;
                case 6:
                    // Entering the region screen always highlights region 0 and blocks keys until
                    // drawRegionSelect's first frame turns them back on.
                    this.selectedRegion = 0;
                    this.inputEnabled = false;
                    if (this.titleImage == null)
                    {
                        this.titleImage = Image.createImage("/l.png");
                    }
                    if (this.tileImage == null)
                    {
                        this.tileImage = Image.createImage("/d.png");
                    }
                    // Splits the screen into two 70-pixel halves. drawRegionSelect scrolls only
                    // while both heights are 0.
                    this.frame.set(0, 0, 128, 70);
                    this.panel.set(0, 70, 128, 70);
                    System.gc();
                    break;
                case 8:
                    this.inputEnabled = false;
                    System.gc();
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Case 0 falls through into case 1, so both ids clear the splash image and request a garbage
     * collection.
     */
    private void releaseStateImages(byte id)
    {
        switch (id)
        {
            case 0:
                this.splashImage = null;
            case 1:
                this.splashImage = null;
                System.gc();
                break;
            default:
                break;
        }
    }

    /**
     * Puts all layout fields back to their starting values before layoutText computes new ones:
     * page 1, offset 0, empty title.
     */
    private void resetTextState()
    {
        this.textHeaderHeight = 0;
        this.textWidth        = 0;
        this.textHeight       = 0;
        this.innerWidth       = 0;
        this.innerHeight      = 0;
        this.padding          = 0;
        this.pageNumber       = 1;
        this.pageOffset       = 0;
        this.centered         = false;
        this.lineHeight       = 0;
        this.lastPage         = false;
        this.title = "";
    }

    /**
     * Lines of text that fit on one page, set by layoutText and used by drawTextPanel and the
     * paging keys.
     */
    public int linesPerPage;

    /**
     * Loads text up to '#' and breaks it into display lines that fit width minus twice the
     * padding. A '|' forces a break, and overflowing words move to the next line when they fit or
     * are split otherwise. The result goes to textLines as "start,length" strings, and pageOffset
     * and lastPage are set for page 1.
     */
    private void layoutText(String filename, Font textFont, int width, int height, int padding, String title, boolean centred) {

        this.resetTextState();
        InputStream dis = this.getClass().getResourceAsStream("/" + filename);

        // Counts bytes before '#', starting from 1 so that the array also holds the '#'. Example:
        // "AB|C#" gives k = 5.
        int k = 1;

        // Determine the text length up to the '#' terminator.
        textChars = new char[1];
        try {
            while (dis.read() != '#')
                k += 1;
            dis.close();
            InputStreamReader isr = new InputStreamReader(this.getClass().getResourceAsStream("/" + filename));
            // Load the entire text into an array.
            textChars = new char[k];
            // A second reader reopens the resource and reads k chars as a whole, so textChars ends
            // with the '#'.
            isr.read(textChars, 0, k);
            isr.close();
        }
        catch (IOException ex) {
        }

        this.textFont = textFont;
        // One spare pixel between lines: a 12-pixel font gives a 13-pixel line.
        this.lineHeight = (short) (this.textFont.getHeight() + 1);
        this.lineFont = textFont;
        short labelHeight = (short) lineFont.getHeight();

        this.title = title;
        short titleWidth = 0;
        // A title adds a header one label height plus 2 tall. padding still holds 0 from
        // resetTextState here, so titleWidth is just the title's string width.
        if (this.title != "") {
            this.textHeaderHeight = (short) (labelHeight + 2);
            titleWidth = (short) (lineFont.stringWidth(this.title) + (this.padding << 1));
        } else {
            this.textHeaderHeight = 0;
        }
        this.textWidth = width;
        this.textHeight = height;
        this.centered = centred;
        this.padding = padding;

        // Minimum width is four 'W' widths plus the padding on both sides.
        if (this.textWidth < (this.textFont.charWidth('W') << 2) + (this.padding << 1)) {
            this.textWidth = (this.textFont.charWidth('W') << 2) + (this.padding << 1);
        }
        //make sure we have at least one line.
        if (this.textHeight < this.lineHeight + (this.padding << 1) + this.textHeaderHeight) {
            this.textHeight = this.lineHeight + (this.padding << 1) + this.textHeaderHeight;
        }

        // A title wider than the requested width widens the whole panel.
        if (this.textWidth <= titleWidth) {
            this.textWidth = titleWidth;
        }

        // lineNumber and currentLine start equal and move together at each page boundary, and a
        // line entry is stored while they match. pageLines counts the entries on the current page.
        int lineNumber = 1;
        int charCounter = textChars.length;
        this.innerWidth = this.textWidth - (this.padding << 1);
        this.innerHeight = this.textHeight - (this.padding << 1) - this.textHeaderHeight;
        // Example: with a 12-pixel font and height = 140 - 12 - 20 = 108, the inner height is 108
        // - 10 - 14 = 84. With a line height of 13 that gives 6 lines per page.
        linesPerPage = this.innerHeight / this.lineHeight;
        int lineStart = 0;
        int lineWidth = 0;
        int currentLine = 1;
        int pageLines = 0;

        textLines = new Vector(1);
        // Walks the text, adding up character widths until a '|' or an overflow ends a line. pos
        // can be moved back inside the loop, so some characters are measured more than once.
        for (int pos = 0; pos < charCounter; ++pos)
        {
            if (this.textChars[pos] != '|')
            {
                lineWidth += this.textFont.charWidth(this.textChars[pos]);
            }

            // Forced break: the entry covers lineStart up to, but not including, the '|'. The
            // extra pos++ steps the scan past the character after '|', so its width is not
            // counted, though it still begins the next line's text. Example: "AB|CD" stores "0,2"
            // and the next line starts at 3.
            if (this.textChars[pos] == '|')
            {
                // found a line end here
                if (currentLine == lineNumber)
                {
                    this.textLines.addElement(new String(lineStart + "," + (pos - lineStart)));
                    ++pageLines;
                }
                else
                {
                    currentLine++;
                }

                lineStart = pos + 1;
                pos++;
                lineWidth = 0;
            }
            else if (lineWidth > innerWidth)
            {
                // On overflow, scans back to the last space while the word's width stays under
                // innerWidth. Example: 5-pixel characters, innerWidth 98, a space at 15 and an
                // overflow at char 19: the scan stops at 15, so the line is "0,15" and the space
                // begins the next line, which drawTextPanel trims.
                if (this.textChars[pos] != ' ' && this.textChars[pos] != '#') {
                    short wordWidth = (short) this.textFont.charWidth(this.textChars[pos]);
                    int wordEnd = pos;

                    // step back to the start of the word that overflows
                    while (this.textChars[pos] != ' ' && wordWidth < innerWidth) {
                        this.textFont.charWidth(this.textChars[pos - 1]);
                        this.textFont.charWidth(this.textChars[pos]);
                        if (pos > 0) {
                            --pos;
                        }
                        wordWidth += this.textFont.charWidth(this.textChars[pos]);
                    }

                    // A word as wide as the line cannot move down, so the break goes back to the
                    // overflow point and, unless a space is two characters back, two more
                    // characters, splitting the word.
                    if (wordWidth >= innerWidth) {
                        pos = wordEnd;
                        if (wordEnd > 1 && this.textChars[pos - 2] != ' ') {
                            this.textFont.charWidth(this.textChars[pos - 2]);
                            this.textFont.charWidth(this.textChars[pos - 1]);
                            this.textFont.charWidth(this.textChars[pos]);
                            if (pos > 1) {
                                pos -= 2;
                            }
                        }
                    }
                }

                // Stores the line, then starts the next one at pos. pos is moved back one so that
                // the loop's ++pos looks at that character again with lineWidth 0.
                int lineLength = pos - lineStart;
                if (currentLine == lineNumber) {
                    this.textLines.addElement(new String(lineStart + "," + lineLength));
                    ++pageLines;
                }
                else
                    currentLine++;

                lineStart = pos;
                lineWidth = 0;
                if (pos > 0) {
                    --pos;
                }

                this.textFont.charWidth(this.textChars[pos]);
            }

            // A full page of entries moves both counters to the next page.
            if (pageLines == linesPerPage) {
                ++lineNumber;
                ++currentLine;
                pageLines = 0;
            }
        }

        // Final line runs up to the character before the trailing '#', which is the -1 here.
        if (currentLine == lineNumber) {
            this.textLines.addElement(new String(lineStart + "," + (charCounter - lineStart - 1)));
        }
        // Centred layout pages a full linesPerPage at a time; otherwise each page step scrolls one
        // entry. Example: page 3 with 6 lines gives offset 12 centred and 2 otherwise. Every call
        // in this class passes false.
        this.pageOffset = 0;
        if (this.centered) {
            this.pageOffset = (this.pageNumber - 1) * linesPerPage;
        } else {
            this.pageOffset = this.pageNumber - 1;
        }

        // lastPage is set once the window reaches the final entry. Example: 10 entries and 6 lines
        // per page: offset 0 gives 6 > 9, false; offset 4 gives 10 > 9, true, showing entries 4 to
        // 9.
        if (this.pageOffset + linesPerPage > this.textLines.size() - 1) {
            this.lastPage = true;
        } else {
            this.lastPage = false;
        }
    }

    /**
     * Draws the text laid out by layoutText: the title, scroll arrows, then up to linesPerPage
     * lines starting at pageOffset. align and titleAlign take Graphics HCENTER, LEFT or RIGHT.
     */
    public final void drawTextPanel(Graphics g, int x, int y, int align, int titleAlign, int color)
    {
        // Horizontal position of the title inside the panel: half the inner width for HCENTER, the
        // full inner width for RIGHT, 0 for LEFT.
        int titleOffset = 0;
        switch (titleAlign)
        {
            case Graphics.HCENTER:
                titleOffset = this.innerWidth >> 1;
                break;
            case Graphics.LEFT:
                titleOffset = 0;
                break;
            case Graphics.RIGHT:
                titleOffset = this.innerWidth;
                break;
            default:
                break;
        }

        // The title sits 14 pixels above y ((y + 3) - 15 - 2). Example: y 25 puts it at 11, above
        // the separator line the callers draw at 20.
        this.drawText(g, this.title, x + titleOffset + padding, (y + 3) - 15 - 2);
        g.setFont(this.textFont);
        int k = 0;
        // Scroll arrows appear only when there are more entries than one page holds: down-only on
        // page 1, both in the middle, up-only on the last page. They are white in the game and
        // shifted lower there (up +25, down +10); elsewhere they use colour 0x82b3.
        if (textLines.size() > linesPerPage)
        {
            if (lastPage == false && pageNumber - 1 == 0)
            {
                if (state != 9)
                    g.setColor(0x82b3);
                else
                    g.setColor(0xffffff);
                k = y + textHeight - padding;

                int middle = x + (textWidth >> 1) - 8;
                if (state == 9)
                    k += 10;
                // down arrow
                g.drawRect(middle + 1, k + 1, 5, 1);
                g.drawRect(middle + 2, k + 2, 3, 1);
                g.drawRect(middle + 3, k + 3, 1, 1);
            }
            else if (lastPage == false && pageNumber - 1 != 0)
            {
                if (state != 9)
                    g.setColor(0x82b3);
                else
                    g.setColor(0xffffff);
                k = y - padding;
                if (state == 9)
                    k += 25;
                int middle = x + (textWidth >> 1) - 4;

                // up arrow
                g.drawRect(middle - 1, k + 1, 1, 1);
                g.drawRect(middle - 2, k + 2, 3, 1);
                g.drawRect(middle - 3, k + 3, 5, 1);
                middle = x + (textWidth >> 1) - 8;
                k = y + textHeight - padding;
                if (state == 9)
                    k += 10;
                // down arrow
                g.drawRect(middle + 1, k + 1, 5, 1);
                g.drawRect(middle + 2, k + 2, 3, 1);
                g.drawRect(middle + 3, k + 3, 1, 1);
            }
            else if (lastPage)
            {
                if (state != 9)
                    g.setColor(0x82b3);
                else
                    g.setColor(0xffffff);
                k = y - padding;
                if (state == 9)
                    k += 25;
                int middle = x + (textWidth >> 1) - 4;
                // up arrow
                g.drawRect(middle - 1, k + 1, 1, 1);
                g.drawRect(middle - 2, k + 2, 3, 1);
                g.drawRect(middle - 3, k + 3, 5, 1);
            }
        }
        // Lines begin below the padding and the title header, stepping down by lineHeight each.
        int lineX = x + padding;
        int lineY = y + padding + (int) this.textHeaderHeight;
        int alignOffset = 0;
        switch (align) {
            case Graphics.HCENTER:
                alignOffset = innerWidth >> 1;
                break;
            case Graphics.LEFT:
                alignOffset = 0;
                break;
            case Graphics.RIGHT:
                alignOffset = innerWidth;
                break;
            default:
                break;
        }
        // Shows up to linesPerPage entries from pageOffset, stopping at the end of textLines.
        // Example: "15,20" shows characters 15 to 34. trim drops the leading space or newline that
        // a break leaves.
        for (int e = 0; e < this.linesPerPage; ++e) {
            String entry;
            if (this.pageOffset + e < this.textLines.size()) {
                entry = this.textLines.elementAt(this.pageOffset + e).toString();
                int comma = entry.indexOf(",");
                int start = Integer.parseInt(entry.substring(0, comma));
                int length = Integer.parseInt(entry.substring(comma + 1, entry.length()));
                StringBuffer line = new StringBuffer(new String(this.textChars, start, length).trim());
                g.setColor(color);

                // Lines are drawn only in states 4, 5, 6 and 9, and in the game they are 10 pixels
                // lower.
                if (state == 4)
                {
                    drawText(g, line.toString(), (lineX + alignOffset), (lineY));
                }
                if (state == 5)
                {
                    drawText(g, line.toString(), (lineX + alignOffset), (lineY));
                }
                if (state == 6)
                {
                    drawText(g, line.toString(), (lineX + alignOffset), (lineY));
                }
                if (state == 9)
                {
                    drawText(g, line.toString(), (lineX + alignOffset), (lineY + 10));
                }

                lineY += (int) this.lineHeight;
            }
        }
    }

    /**
     * Renders the current state into the back buffer and copies it to the screen.
     *
     * @param g Graphics the graphics
     */
    public final void paint(Graphics g)
    {
        // Called by the platform after run's repaint requests. Every state draws into backBuffer
        // with a full-screen clip, and the buffer is then copied to the screen in one drawImage.
        Graphics buffer = this.backBuffer.getGraphics();

        try
        {
            buffer.setClip(0, 0, 128, 140);
            switch (this.state)
            {
                case 0: // splash screen
                case 1:
                case 2:
                case 3:
                    drawIntro(buffer);
                    break;
                case 4:
                    drawMenu(buffer);
                    break;
                case 5:
                    drawTitle(buffer);
                    break;
                case 6:
                    drawRegionSelect(buffer);
                    break;
                case 7:
                    drawLevelSelect(buffer);
                    break;
                case 9: // game
                    gameScreen.render(buffer);
                    break;
                case 10:
                    // State 10 draws nothing new; it makes the name form the current display, and
                    // its commands reach the midlet's listener.
                    Display.getDisplay(midlet).setCurrent(this.form);
                    break;
                case 14: // transition
                    drawTransition(buffer);
                    break;
                default:
                    break;
            }

            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        catch (Exception e)
        {
            // Any drawing error replaces the frame with a black screen showing the exception text.
            buffer.setColor(0);
            buffer.fillRect(0, 0, 240, 320);
            buffer.setColor(255);
            buffer.drawString("exception in paint" + e, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }


    private void drawIntro(Graphics g)
    {
        switch (state)
        {
            // Example: a 100x40 image lands at (14, 50), centred on 64 and 70, half of 128 and
            // 140.
            case 0: // splash screen
            {
                // Center the splash image on the screen
                int imageX = 64 - (splashImage.getWidth() >> 1);
                int imageY = 70 - (splashImage.getHeight() >> 1);
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 128, 140);
                g.drawImage(splashImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);

                // Screens 0, 1 and 2 move to the next state from inside paint, once run's counter
                // has reached its cap.
                if (frameCounter >= 30)
                {
                    state = 1;
                    releaseStateImages((byte) 0);
                    loadStateImages((byte) 1);
                    frameCounter = 0;
                }
                break;
            }

            case 1: // second splash screen
            {
                // Center the splash image on the screen
                int imageX = 64 - (splashImage.getWidth() >> 1);
                int imageY = 70 - (splashImage.getHeight() >> 1);
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 128, 140);
                g.drawImage(splashImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);

                if (frameCounter >= 30)
                {
                    state = 2;
                    releaseStateImages((byte) 1);
                    loadStateImages((byte) 2);
                    frameCounter = 0;
                    // Resets the last key so a key pressed on the splash screens cannot start the
                    // sound prompt's timer.
                    lastKey = 500;
                }
                break;
            }

            case 2: // sound option

                g.setColor(0x00000000);
                g.fillRect(0, 0, 128, 140);

                g.setFont(font);

                font.stringWidth("Do you want to play sound?");
                int textX = 0;
                font.getHeight();
                int textY = 0;

                g.setColor(0x255971);

                // Text positions are fixed pixel offsets chosen for the bitmap font, not measured.
                drawText(g, "Do you want", 36, 65);
                drawText(g, "to play sound?", 29, 80);

                // The prompt ends ten ticks after a soft key; the layout rectangles used by later
                // screens are created at this point.
                if (frameCounter >= 10)
                {
                    this.state = 3;

                    releaseStateImages((byte) 2);
                    loadStateImages((byte) 3);

                    frameCounter = 0;
                    inSubmenu = false;
                    pointer = new Rect();
                    // The slider starts one screen width off to the left, at y 25 and 2 pixels
                    // high.
                    slider = new Rect(-128, 25, 128, 2);
                    // frame reaches down to the slider's bottom edge: 25 + 2 = 27 pixels.
                    frame = new Rect(0, 0, 128, slider.y + slider.height);
                    // panel starts at the slider and fills the rest of the screen: 140 - 27 = 113
                    // pixels.
                    panel = new Rect(0, slider.y, 128, 140 - frame.height);
                    new Rect(0, 25, 128, 2);
                    cursor = new Rect(121, 129, 3, 8);
                }

                break;

            // Draws rightImage at (17, 0) and leftImage right-aligned just below it, with the
            // "PRESS 5" prompt in the bottom-right corner.
            case 3:
                g.setColor(0x00000000);
                g.fillRect(0, 0, 128, 140);
                g.drawImage(rightImage, 17, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(leftImage, 128 - leftImage.getWidth(), rightImage.getHeight(), Graphics.TOP | Graphics.LEFT);

                drawText(g, "PRESS 5", 88, 129);
                break;
            default:
                break;
        }
    }

    /**
     * Used whenever play returns to the main menu. It drops the name form, creates the layout
     * rectangles if the startup path did not, and resets the menu scroll.
     */
    public final void startGame()
    {
        clearForm();
        this.loadStateImages((byte) 4);
        if (this.cursor == null) {
            this.slider = new Rect(-128, 25, 128, 2);
            this.frame = new Rect(0, 0, 128, this.slider.y + this.slider.height);
            this.panel = new Rect(0, this.slider.y, 128, 140 - this.frame.height);
            new Rect(0, 25, 128, 2);
            this.cursor = new Rect(121, 129, 3, 8);
        }

        this.scrollOffset = 0;
    }

    private void drawMenu(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 128, 140);
        g.setFont(font);
        // List view: rows are spaced 16 pixels apart and the block is centred using 11 pixels per
        // item. Example: 7 items give (140 - 77) / 2 + 5 = 36.
        if (!inMenuDetail) {
            int y = (140 - (9 * menuSizes[menuIndex] + menuSizes[menuIndex] * 2)) / 2 + 5;
            g.setColor(0x00000000);
            g.fillRect(0, 0, 128, 140);

            // Starting at 1 - scrollOffset means that with scrollOffset 0, currentText row 0 is
            // not listed; rows 1 to 6 are.
            for (int i = 1 - this.scrollOffset; i < menuSizes[menuIndex]; ++i)
            {
                if (y <= 0) {
                    y = 0;
                }

                // hintShown stays false until nextRandom(4) returns 0 on some drawn row, and then
                // stays true.
                if (!hintShown && GameMidlet.nextRandom(4) == 0) {
                    hintShown = true;
                }

                // Example with y 36: row 1 is at 39 and row 6 at 119.
                int itemY = y + (i * 16) - 13;

                if (menuIndex == 0)
                {
                    if (!inSubmenu)
                    {
                        if (i == menuCursor[menuIndex])
                        {
                            // Columns of height 8, 6, 4 and 2, stepping left from x 41 and each
                            // starting a pixel lower, make a right-pointing marker beside text at
                            // x 44.
                            pointer.x = 41;
                            pointer.width = 1;
                            pointer.height = 8;
                            pointer.y = itemY - 1;
                            for (int s = 0; s < 4; ++s)
                            {
                                g.setColor(255, 255, 255);
                                g.fillRect(pointer.x, pointer.y, pointer.width, pointer.height);
                                --pointer.x;
                                pointer.width = 1;
                                ++pointer.y;
                                pointer.height -= 2;
                            }
                            drawText(g, this.currentText[i], 44, itemY);
                        }
                        else
                            drawText(g, this.currentText[i], 44, itemY);
                    }
                    // inSubmenu is set by selecting item 1. The menu then starts the transition to
                    // the story from inside paint.
                    if (inSubmenu)
                    {
                        state = 14;
                        nextState = 5;
                    }
                }
            }
        }
        int x = 12;
        if (inMenuDetail)
        {
            g.setColor(0x00000000);
            g.fillRect(0, 0, 128, 140);

            // Cursor 2 or 3 gives direction 0 and 4 or 5 gives 1; cursor 6 keeps the previous
            // value. Direction 1 moves the arrow to x 16 and draws tabs 4 and 5 shifted 60 pixels
            // left.
            if (menuCursor[menuIndex] == 2 || menuCursor[menuIndex] == 3)
                direction = 0;
            else if (menuCursor[menuIndex] == 4 || menuCursor[menuIndex] == 5)
                direction = 1;

            if (direction == 0)
                pointer.x = 108;
            else
                pointer.x = 16;
            pointer.width = 1;
            pointer.height = 8;
            pointer.y = 20;
            // i covers the tabs 2 to 5 (menuSizes[0] - 1 is 6). Only tabs of the current direction
            // are drawn, but x advances past every tab.
            for (int i = 2; i < menuSizes[menuIndex] - 1; ++i)
            {
                for (int s = 0; s < 4; ++s)
                {
                    g.setColor(0, 130, 181);
                    g.fillRect(pointer.x, pointer.y, pointer.width, pointer.height);
                    if (direction == 0)
                        ++pointer.x;
                    else
                        --pointer.x;
                    pointer.width = 1;
                    ++pointer.y;
                    pointer.height -= 2;
                }

                if (menuIndex == 0)
                {
                    if (i == menuCursor[menuIndex])
                    {
                        g.setColor(102, 102, 102);
                        g.fillRect(0, 28, 128, 2);
                        // Grey box behind the selected tab, starting 2 pixels left of its text and
                        // 5 pixels per character plus 7 wide. Example: a 4-character label gives
                        // 27.
                        this.panel.set(x - 2, 13, (this.currentText[i].length() * 5) + 7, 15);
                        g.setColor(102, 102, 102);

                        if (direction == 0 && (i == 2 || i == 3))
                        {
                            g.fillRect(this.panel.x, this.panel.y, this.panel.width, this.panel.height);
                            drawText(g, this.currentText[i], x, 20);
                        }
                        if (direction == 1 && (i == 4 || i == 5))
                        {
                            g.setColor(102, 102, 102);
                            g.fillRect(this.panel.x - 60, this.panel.y, this.panel.width, this.panel.height);
                            drawText(g, this.currentText[i], x - 60, 20);
                        }
                    }
                    else if (direction == 0 && (i == 2 || i == 3))
                        drawText(g, this.currentText[i], x, 20);
                    else if (direction == 1 && (i == 4 || i == 5))
                        drawText(g, this.currentText[i], x - 60, 20);

                    // Example: labels of 5 and 6 characters put the second tab at 12 + 32 = 44.
                    x += (this.currentText[i].length() * 5) + 7;

                    // Settings page: a sound row at y 70 and a hints row at y 90, with the marker
                    // beside the row whose option flag is true. The text reflects
                    // SoundManager.enabled and hintsEnabled.
                    if (menuCursor[menuIndex] == 2)
                    {
                        if (soundOption)
                        {
                            pointer.x = 41;
                            pointer.width = 1;
                            pointer.height = 8;
                            pointer.y = 70 - 1;
                            for (int s = 0; s < 4; ++s)
                            {
                                g.setColor(255, 255, 255);
                                g.fillRect(pointer.x, pointer.y, pointer.width, pointer.height);
                                --pointer.x;
                                pointer.width = 1;
                                ++pointer.y;
                                pointer.height -= 2;
                            }
                            g.setColor(0xff0000);
                            if (SoundManager.enabled)
                                drawText(g, "SOUND ON", 44, 70);
                            else
                                drawText(g, "SOUND OFF", 44, 70);
                        }
                        if (!soundOption)
                        {
                            if (SoundManager.enabled)
                                drawText(g, "SOUND ON", 44, 70);
                            else
                                drawText(g, "SOUND OFF", 44, 70);
                        }
                        if (hintsOption)
                        {
                            pointer.x = 41;
                            pointer.width = 1;
                            pointer.height = 8;
                            pointer.y = 90 - 1;
                            for (int s = 0; s < 4; ++s)
                            {
                                g.setColor(255, 255, 255);
                                g.fillRect(pointer.x, pointer.y, pointer.width, pointer.height);
                                --pointer.x;
                                pointer.width = 1;
                                ++pointer.y;
                                pointer.height -= 2;
                            }
                            if (hintsEnabled)
                                drawText(g, "HINTS On", 44, 90);
                            if (!hintsEnabled)
                                drawText(g, "HINTS Off", 44, 90);
                        }
                        if (!hintsOption)
                        {
                            if (hintsEnabled)
                                drawText(g, "HINTS On", 44, 90);
                            if (!hintsEnabled)
                                drawText(g, "HINTS Off", 44, 90);
                        }
                    }

                    // Items 5 and 3 show the text that handleOption laid out (files "a" and "i"),
                    // drawn from y 35.
                    if (menuCursor[menuIndex] == 5)
                    {
                        g.setClip(0, 0, 128, 140);
                        this.drawTextPanel(g, 0, 35, Graphics.LEFT, Graphics.LEFT, 8360634);
                    }
                    if (menuCursor[menuIndex] == 3)
                    {
                        this.drawTextPanel(g, 0, 35, Graphics.LEFT, Graphics.LEFT, 8360634);
                    }
                }
            }

            // Scores appear on item 4 once showScores is set; item 6 covers the whole screen with
            // the exit question.
            if (menuCursor[menuIndex] == 4 && showScores)
            {
                drawScores(g);
            }
            if (menuCursor[menuIndex] == 6)
            {
                g.setColor(0x00000000);
                g.fillRect(0, 0, 128, 140);
                drawText(g, "DO YOU REALLY WANT", 17, 65);
                drawText(g, "TO EXIT ?", 42, 80);
            }
        }
    }

    /**
     * Every frame of the story screen copies the hints setting and clears the running score totals
     * and the total score, so a game started afterwards begins from zero.
     */
    private void drawTitle(Graphics g)
    {
        GameMidlet.promptsEnabled = hintsEnabled;

        GameMidlet.stageScore = 0;
        GameMidlet.stageBonus = 0;
        GameMidlet.previousTotal = 0;
        GameMidlet.totalScore = 0;

        g.setColor(0x00000000);
        g.fillRect(0, 0, 128, 140);
        // Shows the story text laid out by loadStateImages(5), with a grey separator line at y 20
        // under its title.
        this.drawTextPanel(g, 0, 25, Graphics.LEFT, Graphics.LEFT, 8360634);
        g.setColor(6710886);
        g.fillRect(0, 20, 128, 1);
    }

    /**
     * Two coloured bands at y 47 and 88 hold the region names. The highlighted region gets a white
     * outline, and the other band is covered with a row of tiles. In description mode the whole
     * screen is replaced by the region text.
     */
    private void drawRegionSelect(Graphics g)
    {
        g.setColor(0x00000000);
        g.fillRect(0, 0, 128, 140);
        g.setColor(5268323);
        g.fillRect(0, 47, 128, 25);
        g.setColor(13117470);
        g.fillRect(0, 88, 128, 25);
        drawText(g, "REGIONS", 7, 14);
        g.setColor(6710886);
        g.fillRect(0, 22, 128, 1);
        drawText(g, "JANASTHAN", 7, 39);
        drawText(g, "KHUNDGIRI", 7, 80);

        if (this.selectedRegion == 0 && !inSubmenu)
        {
            if (this.frame.height == 0 && this.panel.height == 0)
            {
                ++this.scrollX1;

                if (this.scrollX1 >= 128)
                {
                    this.scrollX1 = 0;
                }
            }

            // Eighteen 8-pixel tiles from x 0 to 136 run across the full width.
            for (int tileX = 0; tileX <= 136; tileX += 8)
            {
                g.drawImage(this.tileImage, tileX, 88, Graphics.TOP | Graphics.LEFT);
            }

            g.setColor(16777215);
            g.drawRect(0, 47, 127, 26);
        }

        if (this.selectedRegion == 1 && !inSubmenu)
        {
            if (this.frame.height == 0 && this.panel.height == 0)
            {
                ++this.scrollX2;

                if (this.scrollX2 >= 128)
                {
                    this.scrollX2 = 0;
                }
            }

            for (int tileX = 0; tileX <= 136; tileX += 8)
            {
                g.drawImage(this.tileImage, tileX, 47, Graphics.TOP | Graphics.LEFT);
            }

            g.setColor(16777215);
            g.drawRect(0, 87, 127, 26);
        }

        // The image is drawn only while slotStates[0][0] is not 4, the same value keyPressed
        // requires before the up and down keys can switch regions.
        if (midlet.slotStates[0][0] != 4)
        {
            // Example: a 21-pixel-high image gives (131 - 21) * 140 / 208 - 3 = 74 - 3 = 71.
            g.drawImage(this.titleImage, 59, (131 - this.titleImage.getHeight()) * 140 / 208 - 3, Graphics.TOP | Graphics.LEFT);
        }

        // Turns keys back on after loadStateImages(6) blocked them, so keys pressed before this
        // first frame are ignored.
        this.inputEnabled = true;
        if (inSubmenu)
        {
            g.setColor(0x00000000);
            g.fillRect(0, 0, 128, 140);

            g.setClip(0, 0, 128, 140);
            this.drawTextPanel(g, 0, 25, Graphics.LEFT, Graphics.LEFT, 8360634);

            g.setColor(6710886);
            g.fillRect(0, 20, 128, 1);
        }
    }

    private void drawScores(Graphics g)
    {
        // Nothing is listed while the first stored value is 0. Rows start at y 36 and are 14
        // pixels apart: entry 2 is at 64, with the name at x 5 and the value at x 99.
        if (midlet.saveManager.values[0] != 0) {
            for (int i = 0; i < 5; i++) {
                if (midlet.saveManager.names[i] != null) {
                    drawText(g, midlet.saveManager.names[i], 5, (25 + (14 * i) + 11));
                    drawText(g, "" + midlet.saveManager.values[i], 99, (25 + (14 * i) + 11));
                }
            }
        }
    }

    private void drawLevelSelect(Graphics g)
    {
        g.setColor(0x00000000);
        g.fillRect(0, 0, 128, 140);

        g.setColor(6710886);
        g.fillRect(0, 22, 128, 1);
        drawText(g, "LEVELS", 7, 14);

        int level;

        // Both branches draw the same label, so all five levels look alike; only the redraw and
        // the marker show the selection. Row y is scaled by 140/208: level 0 is at 33 and level 4
        // at 100.
        for (level = 0; level < 5; ++level)
        {
            if (level <= midlet.slotStates[GameMidlet.regionIndex][0])
            {
                drawText(g, "LEVEL " + (level + 1), 50, (50 + 25 * level) * 140 / 208);
            }
            else
            {
                drawText(g, "LEVEL " + (level + 1), 50, (50 + 25 * level) * 140 / 208);
            }
        }

        drawText(g, "LEVEL " + (selectedLevel + 1), 50, (50 + 25 * selectedLevel) * 140 / 208);
        pointer.x = 47;
        pointer.width = 1;
        pointer.height = 8;
        // The marker sits one pixel above the selected row and points right at x 47, beside the
        // label at x 50.
        pointer.y = (50 + 25 * selectedLevel) * 140 / 208 - 1;

        for (level = 0; level < 4; ++level)
        {
            g.setColor(16777215);
            g.fillRect(pointer.x, pointer.y, pointer.width, pointer.height);
            --pointer.x;
            pointer.width = 1;
            ++pointer.y;
            pointer.height -= 2;
        }
    }

    /**
     * Runs inside paint, one step per frame. A grey bar at y 69 grows 16 pixels per step; the next
     * screen is loaded at step 6 and entered at step 10.
     */
    private void drawTransition(Graphics g)
    {
        // Example with nextState 9: paint frames 1 to 6 bring the step from 0 to 6, the game loads
        // and the step becomes 7, and frames 7 to 9 bring it to 10, where state becomes 9 and the
        // step goes back to 0.
        if (this.transitionStep < 10)
        {
            g.setColor(0);
            g.fillRect(0, 0, 128, 140);
            g.setColor(45, 45, 45);
            g.fillRect(0, 69, this.transitionStep * 16, 2);

            if (this.transitionStep < 6)
            {
                ++this.transitionStep;
            }
        }

        if (this.transitionStep == 6 && nextState == 9)
        {
            // The first game creates the scene; later ones reset its level. Either way its
            // resources are loaded before the switch.
            if (this.gameScreen == null)
            {
                this.gameScreen = new GameScene(this);
            }
            else
            {
                this.gameScreen.resetLevel();
            }

            this.gameScreen.loadResources();

            if (SoundManager.enabled)
                soundManager.play((byte) 1);
        }

        // The story's text layout happens here, on the same frame.
        if (this.transitionStep == 6 && nextState == 5)
        {
            this.loadStateImages((byte) 5);
        }

        if (this.transitionStep >= 6)
        {
            ++this.transitionStep;

            if (this.transitionStep == 10)
            {
                this.transitionStep = 0;
                this.state = this.nextState;
            }
        }
    }


    /**
     * Process key pressed event
     */
    public final void keyPressed(int keyCode)
    {
        // lastKey is stored before the inputEnabled check, so run sees soft keys even while input
        // is blocked.
        lastKey = keyCode;

        if (!inputEnabled)
        {
            return;
        }

        switch (state)
        {
            case -6:
            // In state 10 any key goes back to the main menu through startGame, which also drops
            // the name form.
            case 10:
                startGame();
                this.state = 4;
                break;
            case -7:
                startGame();
                state = 4;
                if (SoundManager.enabled)
                    this.soundManager.play((byte) 0);
                break;
            // The right soft key (YES) turns sound on and plays sound 0; the left (NO) turns it
            // off. run's counter then leaves the prompt ten ticks later.
            case 2: // sound option
                switch (keyCode) {
                    case -7: // RIGHT
                        SoundManager.enabled = true;
                        soundManager.play((byte) 0);
                        break;
                    case -6: // LEFT
                        SoundManager.enabled = false;
                        break;
                    default:
                        break;
                }
                break;

            // Leaving the "PRESS 5" screen loads the menu file "m", shows row 0 as the menu and
            // puts the cursor on item 1.
            case 3:
                switch (keyCode) {
                    case -6:
                    case -5: // CENTER
                    case KEY_NUM5: // CENTER
                        inSubmenu = true;

                        loadTextResource("m");
                        this.menuIndex = 0;
                        this.currentText = menuText[menuIndex];
                        loadStateImages((byte) 4);
                        menuCursor[menuIndex] = 1;
                        new Rect(0, 0, 0, 0);
                        soundOption = true;

                        inSubmenu = false;
                        this.state = 4;
                        break;
                    default:
                        break;
                }
                break;

            case 4: // menu

                switch (keyCode) {
                    // The right soft key closes an item's page unless the cursor is on item 6. On
                    // item 6 with the exit prompt open, where run labels this key YES, it ends the
                    // midlet.
                    case -7:
                        if (menuCursor[menuIndex] != 6)
                        {
                            inMenuDetail = false;
                            break;
                        }
                        if (menuCursor[menuIndex] == 6 && inMenuDetail)
                        {
                            midlet.destroyApp(false);
                            midlet.notifyDestroyed();
                        }
                        break;

                    case -6:
                    case -5: // CENTER
                    case KEY_NUM5: // CENTER
                        // Centre key on an open page: items 2, 3 and 5 run handleOption (item 2
                        // toggles the highlighted setting), and item 4 shows the scores.
                        if (inMenuDetail)
                        {
                            if (menuCursor[menuIndex] == 2 || menuCursor[menuIndex] == 3 || menuCursor[menuIndex] == 5)
                                handleOption(menuIndex, menuCursor[menuIndex]);
                            if (menuCursor[menuIndex] == 4)
                                showScores = true;
                        }
                        if (!inMenuDetail)
                        {
                            if (menuCursor[menuIndex] != 2 && menuCursor[menuIndex] != 3 && menuCursor[menuIndex] != 4 && menuCursor[menuIndex] != 5) {
                                if (menuCursor[menuIndex] == 1) {
                                    inSubmenu = true;
                                }
                                // Item 0 goes straight to state 9 without the transition. Item 1
                                // sets inSubmenu, which drawMenu turns into a transition to the
                                // story.
                                if (menuCursor[menuIndex] == 0) {
                                    if (SoundManager.enabled)
                                        soundManager.play((byte) 1);
                                    this.state = 9;
                                }
                            }
                            else
                            {
                                // Items 2 to 5 open their page; 3 and 5 also lay out their text
                                // right away, and only item 4 shows scores.
                                inMenuDetail = true;
                                if (menuCursor[menuIndex] != 2)
                                    if (menuCursor[menuIndex] != 4)
                                        handleOption(menuIndex, menuCursor[menuIndex]);

                                if (menuCursor[menuIndex] == 4)
                                    showScores = true;
                                else
                                    showScores = false;
                            }
                        }
                        // On item 6 this toggle opens the exit prompt from the list and closes it
                        // again from the prompt, where the left key is labelled NO.
                        if (menuCursor[menuIndex] == 6)
                            inMenuDetail = !inMenuDetail;
                        break;

                    case -2:
                    case KEY_NUM8:
                        // Down on an open page: on item 2 it moves the highlight between the sound
                        // and hints rows; on items 3 and 5 it pages the text forward using
                        // layoutText's offset and lastPage rules.
                        if (inMenuDetail)
                        {
                            if (menuCursor[menuIndex] == 2 || menuCursor[menuIndex] == 3 || menuCursor[menuIndex] == 4 || menuCursor[menuIndex] == 5)
                            {
                                if (menuCursor[menuIndex] == 2)
                                {
                                    soundOption = !soundOption;
                                    hintsOption = !hintsOption;
                                }
                                if (menuCursor[menuIndex] == 4)
                                    showScores = true;
                            }

                            if (menuCursor[menuIndex] == 3 || menuCursor[menuIndex] == 5)
                            {
                                // The page number only advances while the next page number is less
                                // than the number of entries, and pressing down again on the last
                                // page changes nothing.
                                if (!lastPage && (this.pageNumber + 1) < this.textLines.size()) {
                                    ++this.pageNumber;
                                } else if (lastPage) {
                                    break;
                                }

                                if (this.centered) {
                                    this.pageOffset = (this.pageNumber - 1) * this.linesPerPage;
                                } else {
                                    this.pageOffset = this.pageNumber - 1;
                                }

                                if (this.pageOffset + this.linesPerPage > this.textLines.size() - 1) {
                                    this.lastPage = true;
                                } else {
                                    this.lastPage = false;
                                }

                                break;
                            }
                        }

                        if (!inMenuDetail)
                        {
                            // While inputLocked is set, up and down flip toggleState and leave the
                            // cursor alone.
                            if (inputLocked)
                            {
                                if (toggleState == 0)
                                {
                                    toggleState = 1;
                                }
                                else
                                {
                                    toggleState = 0;
                                }
                            }
                            else
                            {
                                // The cursor wraps within the list. Example: with 7 items it goes
                                // from 6 back to 1 (scrollOffset 0), and up from 1 wraps to 6.
                                if (menuCursor[menuIndex] < (menuSizes[menuIndex] - 1))
                                {
                                    ++menuCursor[menuIndex];
                                }
                                else
                                {
                                    menuCursor[menuIndex] = (byte) (1 - scrollOffset);
                                }
                            }
                        }
                        break;

                    case -1:
                    case KEY_NUM2:
                        if (inMenuDetail) {
                            if (menuCursor[menuIndex] == 2 || menuCursor[menuIndex] == 3 || menuCursor[menuIndex] == 4 || menuCursor[menuIndex] == 5)
                            {
                                if (menuCursor[menuIndex] == 2)
                                {
                                    soundOption = !soundOption;
                                    hintsOption = !hintsOption;
                                }
                                if ((menuCursor[menuIndex] == 3 || menuCursor[menuIndex] == 5))
                                {
                                    if (pageNumber > 1)
                                    {
                                        pageNumber--;
                                        this.lastPage = false;
                                        if (centered)
                                            this.pageOffset = (this.pageNumber - 1) * this.linesPerPage;
                                        else
                                            this.pageOffset = this.pageNumber - 1;
                                    }
                                }
                            }
                        }
                        if (!inMenuDetail)
                        {
                            if (inputLocked) {
                                if (toggleState == 0)
                                {
                                    toggleState = 1;
                                }
                                else
                                {
                                    toggleState = 0;
                                }
                            }
                            else {
                                if (menuCursor[menuIndex] > (1 - scrollOffset))
                                {
                                    --menuCursor[menuIndex];
                                }
                                else
                                {
                                    menuCursor[menuIndex] = (byte) (menuSizes[menuIndex] - 1);
                                }
                            }
                        }

                        break;
                    case -4:
                    case KEY_NUM6:
                        // Right cycles the tabs 2, 3, 4, 5 and back to 2 (menuSizes[0] - 2 is 5);
                        // from the exit item 6 it also lands on 2.
                        if (inMenuDetail) {
                            if (inputLocked) {
                                if (toggleState == 0)
                                {
                                    toggleState = 1;
                                }
                                else
                                {
                                    toggleState = 0;
                                }
                            }
                            else {
                                if (menuCursor[menuIndex] < (byte) (menuSizes[menuIndex] - 2))
                                {
                                    ++menuCursor[menuIndex];
                                }
                                else
                                {
                                    menuCursor[menuIndex] = (byte) 2;
                                }
                                // Landing on 3 or 5 lays out that tab's text at once so drawMenu
                                // has current lines; landing anywhere but 4 hides the scores.
                                if (menuCursor[menuIndex] == 3 || menuCursor[menuIndex] == 5)
                                    handleOption(menuIndex, menuCursor[menuIndex]);
                                if (menuCursor[menuIndex] == 4)
                                    showScores = true;
                                else
                                    showScores = false;
                            }
                        }
                        break;
                    case -3:
                    case KEY_NUM4:
                        if (inMenuDetail) {
                            if (inputLocked) {
                                if (toggleState == 0)
                                {
                                    toggleState = 1;
                                }
                                else
                                {
                                    toggleState = 0;
                                }
                            }
                            else {
                                if (menuCursor[menuIndex] > 2)
                                {
                                    --menuCursor[menuIndex];
                                }
                                else
                                {
                                    // Left cycles 5, 4, 3, 2 and back to 5; from 6 it goes to 5.
                                    menuCursor[menuIndex] = (byte) (menuSizes[menuIndex] - 2);
                                }
                                if (menuCursor[menuIndex] == 3 || menuCursor[menuIndex] == 5)
                                    handleOption(menuIndex, menuCursor[menuIndex]);
                                if (menuCursor[menuIndex] == 4)
                                    showScores = true;
                                else
                                    showScores = false;
                            }
                        }
                        break;
                    default:
                        break;
                }

                break;

            case 5: // story text
                switch (keyCode) {
                    case -6:
                    case -5: // next
                    case KEY_NUM5: // next
                        // Leaving the story goes to the region screen with region 0 highlighted
                        // and keys blocked until its first frame.
                        loadStateImages((byte) 6);

                        state = 6;
                        inSubmenu = false;
                        break;
                    case -2: // next page
                    case KEY_NUM8: // next page
                        // Forward paging is the same as on the menu pages; the page number is
                        // compared with the entry count before it advances.
                        if (!lastPage && (this.pageNumber + 1) < this.textLines.size()) {
                            ++this.pageNumber;
                        } else if (lastPage) {
                            break;
                        }

                        if (this.centered) {
                            this.pageOffset = (this.pageNumber - 1) * this.linesPerPage;
                        } else {
                            this.pageOffset = this.pageNumber - 1;
                        }

                        if (this.pageOffset + this.linesPerPage > this.textLines.size() - 1) {
                            this.lastPage = true;
                        } else {
                            this.lastPage = false;
                        }

                        break;
                    case -1: // PREVIOUS
                    case KEY_NUM2: // PREVIOUS
                        // Stepping back from page p > 1 always leaves page p after it, so lastPage
                        // is cleared.
                        if (this.pageNumber > 1) {
                            --this.pageNumber;
                            this.lastPage = false;
                            if (this.centered) {
                                this.pageOffset = (this.pageNumber - 1) * this.linesPerPage;
                            } else {
                                this.pageOffset = this.pageNumber - 1;
                            }
                        }
                        break;
                    default:
                        break;
                }

                break;
            case 6: // region select
                switch (keyCode) {
                    // Back from the region list returns to the menu; back from a description
                    // returns to the list.
                    case -7:
                        if (state == 6 && !inSubmenu)
                        {
                            this.startGame();
                            state = 4;
                        }

                        if (inSubmenu) {
                            inSubmenu = false;
                        }
                        break;

                    case -5: // SELECT
                    case -6: // SELECT
                    case KEY_NUM5: // SELECT
                        // Select takes two presses: the first opens the region's description (file
                        // "j" or "k"), and the second opens the level list at level 0. The first
                        // test fails on the first press, so only one branch runs per press.
                        if (inSubmenu) {
                            selectedLevel = 0;

                            state = 7;
                            GameMidlet.regionIndex = selectedRegion;
                        }

                        if (!inSubmenu) {
                            inSubmenu = true;
                            if (selectedRegion == 0)
                                layoutText("j", font, 108, 140 - font.getHeight() - 20, 5, "JANASTHAN", false);
                            if (selectedRegion == 1)
                                layoutText("k", font, 108, 140 - font.getHeight() - 20, 5, "KHUNDGIRI", false);

                            GameMidlet.regionIndex = selectedRegion;
                        }
                        break;
                    case -1:
                    case KEY_NUM2:
                        // In the list, up and down switch regions only when slotStates[0][0] is 4.
                        // In the description they page the text.
                        if (!inSubmenu) {
                            if (midlet.slotStates[0][0] == 4)
                                if (selectedRegion == 1)
                                    selectedRegion = 0;
                                else
                                    selectedRegion = 1;
                        }

                        if (inSubmenu)
                        {
                            if (pageNumber > 1)
                            {
                                pageNumber--;
                                this.lastPage = false;
                                if (centered)
                                    this.pageOffset = (this.pageNumber - 1) * this.linesPerPage;
                                else
                                    this.pageOffset = this.pageNumber - 1;
                            }
                        }

                        break;

                    case -2:
                    case KEY_NUM8:
                        if (!inSubmenu) {
                            if (midlet.slotStates[0][0] == 4)
                                if (selectedRegion == 1)
                                    selectedRegion = 0;
                                else
                                    selectedRegion = 1;
                        }
                        if (inSubmenu)
                        {
                            if (!lastPage && (this.pageNumber + 1) < this.textLines.size()) {
                                ++this.pageNumber;
                            } else if (lastPage) {
                                break;
                            }

                            if (this.centered) {
                                this.pageOffset = (this.pageNumber - 1) * this.linesPerPage;
                            } else {
                                this.pageOffset = this.pageNumber - 1;
                            }

                            if (this.pageOffset + this.linesPerPage > this.textLines.size() - 1) {
                                this.lastPage = true;
                            } else {
                                this.lastPage = false;
                            }
                        }

                        break;
                    default:
                        break;
                }
                break;
            case 7: // level select
                switch (keyCode) {
                    // Back to the region screen, which highlights region 0 again.
                    case -7:
                        inSubmenu = false;
                        loadStateImages((byte) 6);
                        state = 6;
                        break;

                    case -5: // SELECT
                    case -6: // SELECT
                    case KEY_NUM5:
                        // Starts the chosen level: stage and speed settings go into GameMidlet,
                        // all sound stops, and the transition loads the game.
                        GameMidlet.stage = selectedLevel;
                        inSubmenu = false;
                        GameMidlet.enemyStep = levelData[0][0];
                        GameMidlet.startHeight = levelData[0][1];
                        GameMidlet.maxSpeed = 50 + 5 * levelData[0][3];
                        soundManager.stopAll();
                        this.state = 14;
                        nextState = 9;
                        break;

                    case -2: // DOWN
                    case KEY_NUM8: // DOWN
                        // Down cycles up to the region's unlocked count and then wraps. Example:
                        // with slotStates[0][0] at 2 it goes 0, 1, 2, 0.
                        if (selectedRegion == 0) {
                            if (this.selectedLevel < midlet.slotStates[0][0])
                            {
                                ++this.selectedLevel;
                            }
                            else
                            {
                                this.selectedLevel = 0;
                            }
                        }
                        if (selectedRegion == 1) {
                            if (this.selectedLevel < midlet.slotStates[1][0])
                            {
                                ++this.selectedLevel;
                            }
                            else
                            {
                                this.selectedLevel = 0;
                            }
                        }
                        break;

                    case -1: // UP
                    case KEY_NUM2: // UP
                        if (this.selectedLevel > 0)
                        {
                            --this.selectedLevel;
                        }
                        else {
                            // Up from level 0 wraps to the highest unlocked level of the
                            // highlighted region.
                            if (selectedRegion == 0)
                                this.selectedLevel = midlet.slotStates[0][0];
                            if (selectedRegion == 1)
                                this.selectedLevel = midlet.slotStates[1][0];
                        }
                        break;
                    default:
                        break;
                }

                break;

            case 9: // game
                // During play every key goes to both the scene's play handler and its menu
                // handler.
                if (this.gameScreen != null)
                {
                    this.gameScreen.handleKey(keyCode);
                    this.gameScreen.handleMenuKey(keyCode);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs the action for item option of menu menu; only menu 0 has actions.
     */
    private void handleOption(int menu, byte option)
    {
        // Any option but 4 hides the score list.
        if (option != 4)
        {
            this.showScores = false;
        }

        switch (menu)
        {
            case 0:
                switch (option)
                {
                    case 0:
                        break;
                    case 1:
                        repaint();
                        break;
                    // Toggles the highlighted setting. The sound row switches sound on, playing
                    // sound 0, or off, stopping all sound; the hints row flips hintsEnabled and
                    // copies it to GameMidlet.promptsEnabled.
                    case 2:
                        if (soundOption)
                        {
                            if (!SoundManager.enabled)
                            {
                                SoundManager.enabled = true;
                                soundManager.play((byte) 0);
                            }
                            else
                            {
                                SoundManager.enabled = false;
                                soundManager.stopAll();
                            }
                        }

                        if (hintsOption)
                        {
                            hintsEnabled = !hintsEnabled;
                            GameMidlet.promptsEnabled = hintsEnabled;
                        }
                        break;
                    case 3:
                        // Lays out file "i" with no title, so there is no header, and 9 pixels
                        // less height than the story.
                        layoutText("i", font, 108, 140 - font.getHeight() - 29, 5, "", false);
                        break;
                    case 4:
                        showScores = true;

                        scoreNames = midlet.saveManager.names;
                        scoreValues = midlet.saveManager.values;
                        break;
                    case 5:
                        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                        layoutText("a", font, 108, 140 - font.getHeight() - 29, 5, "", false);
                        break;
                    case 6:
                        // Locks menu input so the arrow keys flip toggleState.
                        inputLocked = true;
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Key released event
     */
    public final void keyReleased(int keyCode)
    {
    }

    /**
     * Maps each character to a glyph index and draws that glyph by clipping a shifted copy of the
     * whole font image to the glyph's box. x advances by the glyph width plus one pixel. The
     * caller's clip is restored at the end.
     */
    private void drawGlyphs(Image img, Graphics g, int x, int y, String str)
    {
        int c, i, idx;
        idx = 0;

        try
        {
            // Save clip for rendering
            saveClip(g);

            for (int j = 0; j < str.length(); j++)
            {
                c = str.charAt(j);

                // Characters with no mapping, such as '!' or a newline, keep -1 and are skipped
                // without moving x.
                idx = -1;   // Set to invalid

                if (c >= 40 && c <= 57)
                {
                    idx = c - 40;    // '(' to '9' begin at glyph 0
                }

                if (c >= 97 && c <= 122)
                {
                    idx = (c - 97) + 18;   // 'a' to 'z' begin at glyph 18
                }

                // Later checks override earlier ones. Example: 'C' (67) maps to 47; '@', which
                // this range would map to 44, becomes 71, and '?' takes 44 instead.
                if (c >= 64 && c <= 91)
                {
                    idx = (c - 64) + 44;   // '@' to '[' begin at glyph 44
                }

                // Special characters
                if (c == '@') {
                    idx = 71;
                }
                if (c == '`') {
                    idx = 4;
                }
                if (c == ':')
                {
                    idx = 73;
                }
                if (c == ' ')
                {
                    idx = 75;
                }
                if (c == '?')
                {
                    idx = 44;
                }
                if (c == '\u00a9')
                {
                    idx = 74;
                }

                // A space draws nothing and moves x by 3 pixels.
                if (idx >= 0)
                {
                    if (idx == 75)
                    {
                        // Space: nothing to draw, just advance
                        x += 3;
                    }
                    else
                    {
                        // Restore last clip setting
                        restoreClip(g);

                        if (idx >= 0)
                        {
                            // Glyph rows start at y, the top of the text. Punctuation is shifted:
                            // ',' down 3, '.' down 4, '-' down 2 and '`' up 3.
                            i = y;

                            if (c == ',')
                            {
                                i += 3;
                            }

                            if (c == '.')
                            {
                                i += 4;
                            }

                            if (c == '-')
                            {
                                i += 2;
                            }

                            if (c == '`')
                            {
                                i -= 3;
                            }

                            // The clip shows only the glyph's box while the image is drawn offset
                            // so that the glyph's source corner lands at (x, i). Example: a glyph
                            // whose source corner is (30, 7), drawn at (10, 20), puts the image at
                            // (-20, 13).
                            g.setClip(x, i, glyphWidth[idx], glyphHeight[idx]);
                            g.drawImage(img, x - glyphOffsetX[idx], i - glyphOffsetY[idx], Graphics.TOP | Graphics.LEFT);

                            // One pixel of spacing follows every glyph.
                            x += glyphWidth[idx] + 1;        // Horizontal incrementer
                        }
                    }
                }
            }

            // Restore the original clip setting
            restoreClip(g);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The clip is kept in fields rather than locals, so drawGlyphs can reapply the caller's clip
     * before each glyph and after the string.
     */
    private void saveClip(Graphics g)
    {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();
    }

    private void restoreClip(Graphics g)
    {
        // Restore the clip setting
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * All text in this class is drawn from the bitmap font image, so the Font set on g does not
     * change how it looks, while layoutText still measures with a Font.
     */
    public final void drawText(Graphics g, String str, int x, int y)
    {
        drawGlyphs(fontImage, g, x, y, str);
    }

    /**
     * Called by the platform when the canvas becomes visible again. During play it opens the
     * scene's pause menu and plays sound 0 when sound is on.
     */
    public final void showNotify() {
        if (state == 9) {
            if (gameScreen != null)
                gameScreen.enterPauseMenu();
            if (SoundManager.enabled)
                soundManager.play((byte) 0);
        }
        System.out.println("SHOW NOTIFY CALLED");
    }

    /**
     * Only logs; nothing is paused or saved here when the canvas is hidden.
     */
    public final void hideNotify() {
        System.out.println("HIDE NOTIFY CALLED");
    }
}
