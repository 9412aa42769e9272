import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet in MicroEmulator with no window, once per test class, and drives it
 * through GameCanvas.keyPressed as the phone's keys do.
 */
final class Host
{
    static GameMidlet midlet;
    static GameCanvas canvas;

    static void boot()
    {
        // With the system class loader, the cast below sees the same GameMidlet class as the test.
        Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.gameCanvas;
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
    {
        // Polls every 10 ms for at most 1000 tries, about 10 seconds. It then asserts once more,
        // so the failure names what was awaited.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(10);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    static void waitState(int state) throws InterruptedException
    {
        // A state counts as reached only once input is enabled.
        waitFor("state " + state + ", not " + canvas.state, () -> canvas.state == state && canvas.inputEnabled);
        // Gives the new state 50 ms before the next key.
        Thread.sleep(50);
    }

    /** Runs the work on the display's event thread, between frames, as the phone runs its keys. */
    static void onDisplay(String what, Runnable work) throws InterruptedException
    {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs the work on the event thread after pending repaints, so fields are not
        // changed in the middle of a frame.
        midlet.display.callSerially(() -> {
            try
            {
                work.run();
            }
            finally
            {
                done.countDown();
            }
        });
        // Fails after 10 seconds instead of hanging if the work never runs.
        assertTrue(what, done.await(10, TimeUnit.SECONDS));
    }

    /**
     * Key codes follow MIDP: 48 to 57 are '0' to '9', and 42 is '*'.
     */
    static void press(int key) throws InterruptedException
    {
        onDisplay("key " + key + " taken", () -> canvas.keyPressed(key));
        Thread.sleep(50);
    }

    /** Pages the text on screen down one page and back up, with down and up. */
    static void pageDownAndUp() throws InterruptedException
    {
        // 56 is '8' and moves down, 50 is '2' and moves up. The text needs a second page.
        press(56);
        assertEquals(2, canvas.pageNumber);
        press(50);
        assertEquals(1, canvas.pageNumber);
    }

    /** Answers the sound question and passes the title to the main menu. */
    static void toMenu(boolean sound) throws InterruptedException
    {
        waitState(2);
        // -7 turns sound on and -6 leaves it off.
        press(sound ? -7 : -6);
        waitState(3);
        press(53);
        waitState(4);
    }

    /** From the main menu: NEW GAME, the story, the region and the level, into the stage. */
    static GameScene toStage(int region, int level) throws InterruptedException
    {
        // Sets the cursor directly. 1 is NEW GAME.
        canvas.menuCursor[0] = 1;
        press(53);
        waitState(5);
        press(-6);
        waitState(6);
        // Region 1 is one step down from region 0.
        if (region == 1)
        {
            press(56);
        }
        // Two presses pass through the region's description into level select.
        press(-6);
        press(-6);
        waitState(7);
        // Counts down from level 0. The level must be open in slotStates, or the cursor wraps.
        for (int i = 0; i < level; i++)
        {
            press(56);
        }
        press(-6);
        waitState(9);
        GameScene scene = canvas.gameScreen;
        // Hero state 0 is the intro. The stage plays once the state changes.
        waitFor("the intro ends", () -> scene.heroes[0].state != 0);
        return scene;
    }

    /** Turns the hint banners off, as the settings page does, and releases one that is shown. */
    static void noBanners(GameScene scene) throws InterruptedException
    {
        // Set on the display thread so the stage reads the change between frames.
        onDisplay("banners off", () -> GameMidlet.promptsEnabled = false);
        waitFor("input opens", () -> scene.pauseTimer <= 0);
        // A banner already shown holds inputLocked until '5' releases it.
        if (scene.inputLocked)
        {
            press(53);
        }
    }

    /** Leaves a stage for the main menu through the pause menu's exit question. */
    static void leaveStage() throws InterruptedException
    {
        noBanners(canvas.gameScreen);
        // Opens the pause menu, moves up to exit, asks, then answers with -7.
        press(-6);
        press(50);
        press(-6);
        press(-7);
        waitState(4);
    }

    /**
     * Stops the canvas from drawing the stage, so that a test steps it frame by frame with
     * frame() and sends it keys with sceneKey(), as GameCanvas does.
     */
    static GameScene freeze() throws InterruptedException
    {
        // State 8 keeps the canvas from rendering the scene. The 100 ms lets a frame in progress
        // finish.
        canvas.state = 8;
        Thread.sleep(100);
        GameMidlet.promptsEnabled = false;
        GameScene scene = canvas.gameScreen;
        // Cleared so that a banner does not hold back keys sent with sceneKey.
        scene.inputLocked = false;
        return scene;
    }

    static void frames(int count)
    {
        javax.microedition.lcdui.Graphics g = canvas.backBuffer.getGraphics();
        for (int i = 0; i < count; i++)
        {
            // Each render call advances the stage by one frame.
            canvas.gameScreen.render(g);
        }
    }

    static void sceneKey(int key)
    {
        canvas.gameScreen.handleKey(key);
        canvas.gameScreen.handleMenuKey(key);
    }

    /** NEXT, once the stage takes keys. */
    static void next(GameScene s) throws InterruptedException
    {
        // Keys are taken only after the pause timer runs out and the panels stop sliding.
        waitFor("input opens", () -> s.pauseTimer <= 0 && !s.panelsSliding);
        press(-6);
    }

    /** Clears the stage with '*', then NEXT through LEVEL UP, the summary and the stage's text. */
    static void clearStage(GameScene s) throws InterruptedException
    {
        noBanners(s);
        // '*' clears the stage at once.
        press(42);
        waitFor("the stage is cleared", () -> s.resultOpen);
        next(s);
        waitFor("the summary", () -> s.levelUpPending);
        next(s);
        waitFor("the stage's text", () -> s.showingMessage && s.topPanel.height == 0);
    }
}
