/*
 * Tests a stage's rules by stepping it by hand. The canvas is stopped from drawing, frames are
 * rendered into its back buffer, and keys go straight to the scene. The scene, hero and first
 * board are shared by all tests, so each one relies on the reset before it. The reset turns off
 * the enemies and the pickup, holds spawning at the current progress, and puts the hero at x 5, y
 * 300 with meter 500 and board energy 20.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of a stage, stepped frame by frame. */
public class StageRulesTest
{
    private static GameScene s;
    private static DataSource hero;
    private static Board board;

    @BeforeClass
    public static void start() throws Exception
    {
        Host.boot();
        Host.toMenu(false);
        Host.toStage(0, 0);
        s = Host.freeze();
        hero = s.heroes[0];
        board = s.boards[0];
    }

    /** The hero in mid-air above the ledges, with no enemy, pickup or new wave about. */
    @Before
    public void midAir()
    {
        for (int i = 0; i < 5; i++)
        {
            s.enemies[i].active = false;
        }
        s.bullets[0].active = false;
        // Both spawn marks at the current progress keep a new wave from starting during the test's
        // frames.
        s.spawnMark = s.progress;
        s.lastSpawn = s.progress;
        s.pauseTimer = 0;
        hero.state = 1;
        hero.frame = 0;
        hero.x = 5;
        hero.y = 300;
        hero.knockback = 0;
        hero.recoil = 0;
        hero.health = 500;
        // 20 lies between the limits 8 and 50 that the speed test checks.
        board.energy = 20;
    }

    @Test
    public void aFallingHeroLandsOnALedgeAndJumpsFromIt()
    {
        // With the segment at x 0, the first left ledge's bounds sit at its offsets, so the
        // landing height is predictable.
        Ledge ledge = board.leftParts[0];
        board.leftSegment.x = 0;
        ledge.bounds.x = ledge.offsetX;
        ledge.bounds.y = board.leftSegment.y + ledge.offsetY;
        // Two pixels above where the test expects the hero to rest; one frame must snap y to
        // offsetY - 24.
        hero.y = ledge.offsetY - 24 - 2;
        Host.frames(1);
        assertTrue(hero.state == 3 || hero.state == 5);
        assertEquals(ledge.offsetY - 24, hero.y);

        Host.sceneKey(50);
        // Up (50) on a ledge sets knockback to maxSpeed, and the next frame lifts the hero above
        // the ledge.
        assertEquals(hero.maxSpeed, hero.knockback);
        Host.frames(1);
        assertTrue(hero.y < ledge.offsetY - 24);
    }

    @Test
    public void aHerosCellIsFoundWhicheverBankWasLoadedLast()
    {
        // Bank 1, animation 9, cell 0 must be 16 wide, and animation -1 must give width 0 rather
        // than fail.
        assertEquals(16, SpriteLoader.getRegion(1, (byte) 9, (short) 0).width);
        assertEquals(0, SpriteLoader.getRegion(1, (byte) -1, (short) 0).width);
    }

    @Test
    public void aStrikeKillsAndScoresThenScoresBonusPastTheGoal()
    {
        Enemy e = s.enemies[0];
        int kills = hero.coins;
        int score = GameMidlet.stageScore;
        // Striking with one hit left on the enemy, one frame must count a kill and add pointValue.
        // It must also raise the meter from 500 to 520 and put the enemy in animation 2.
        hero.state = 4;
        e.active = true;
        e.x = 5;
        e.y = hero.y;
        e.hits = 1;
        e.animation = 0;
        Host.frames(1);
        assertEquals(kills + 1, hero.coins);
        assertEquals(score + s.pointValue, GameMidlet.stageScore);
        assertEquals(520, hero.health);
        assertEquals(2, e.animation);

        int bonus = GameMidlet.stageBonus;
        // At the kill goal, the next kill must add bonusValue to stageBonus.
        hero.coins = GameMidlet.killGoal;
        hero.state = 4;
        hero.frame = 0;
        e.x = 5;
        e.y = hero.y;
        e.hits = 1;
        e.animation = 0;
        Host.frames(1);
        assertEquals(bonus + s.bonusValue, GameMidlet.stageBonus);
    }

    @Test
    public void anEnemysStrikeLowersTheMeter()
    {
        Enemy e = s.enemies[0];
        e.active = true;
        e.x = 5;
        e.y = hero.y;
        e.hits = 1;
        // Animation 1 at frame 3 is an attack, and it must take the value set by the constructor,
        // 20, off the meter: 500 to 480.
        e.animation = 1;
        e.frame = 3;
        Host.frames(1);
        assertEquals(500 - e.value, hero.health);
    }

    @Test
    public void thePickupFliesToTheHeroAndRestoresTheMeter()
    {
        Bullet pickup = s.bullets[0];
        // The pickup is still out after one frame, and gone after three with the meter at 590.
        pickup.spawn(hero.x + 20, board.leftSegment.y + hero.y);
        Host.frames(1);
        assertTrue(pickup.active);
        Host.frames(2);
        assertFalse(pickup.active);
        assertEquals(590, hero.health);
    }

    @Test
    public void theBottomOfTheBoardCostsMeterAndBouncesTheHero()
    {
        // One pixel above the bottom: one frame takes 15 off the meter (500 to 485), and the next
        // moves the hero up.
        hero.y = board.leftSegment.height - 24 - 1;
        Host.frames(1);
        assertEquals(485, hero.health);
        int y = hero.y;
        Host.frames(1);
        assertTrue(hero.y < y);
    }

    @Test
    public void leftAndRightChangeTheBoardsSpeedWithinItsLimits()
    {
        Host.sceneKey(54);
        assertTrue(board.energy > 20);
        board.energy = 20;
        Host.sceneKey(52);
        assertTrue(board.energy < 20);
        // At 8, left changes nothing; at 50, right changes nothing.
        board.energy = 8;
        Host.sceneKey(52);
        assertEquals(8, board.energy);
        board.energy = 50;
        Host.sceneKey(54);
        assertEquals(50, board.energy);
    }

    @Test
    public void anEnemyWalksInAttacksAtTheHerosColumnAndDiesWhenStruck()
    {
        Enemy e = s.enemies[0];
        // Inactive, the enemy takes (100, 80) as its screen spot and stores y relative to the
        // board's top.
        e.move(board.leftSegment, 100, 80);
        assertTrue(e.active);
        assertEquals(80 - board.leftSegment.y, e.y);
        e.move(board.leftSegment, 4, 25);
        // Active, it walks left by 4 + 25 / 5 = 9, from 100 to 91.
        assertEquals(100 - 9, e.x);
        e.x = 31;
        // From 31 the step takes it to 22, under 30, so walking turns into attacking.
        e.move(board.leftSegment, 4, 25);
        assertEquals(1, e.animation);

        e.x = 100;
        e.animation = 2;
        e.frame = 0;
        e.hits = 0;
        // With no hits left, a pass through every cell of animation 2 ends in animation 3. A pass
        // through animation 3 then deactivates the enemy.
        for (int i = 0; i < SpriteLoader.layers[3][2].cellCount; i++)
        {
            e.move(board.leftSegment, 0, 0);
        }
        assertEquals(3, e.animation);
        for (int i = 0; i < SpriteLoader.layers[3][3].cellCount; i++)
        {
            e.move(board.leftSegment, 0, 0);
        }
        assertFalse(e.active);
    }
}
