/*
 * Runs one stage of the game on a 128 by 140 screen: the constructor builds one board, one hero,
 * one bullet and five reusable enemy slots and calls resetLevel, then loadResources loads images
 * and animations, lays the stage out through restartStage and sets started. Each frame, render
 * picks intro, play, stage result, region end or game over from the hero state and the resultOpen,
 * failed, cleared and regionEnded flags, and then counts pauseTimer down by one. handleKey and
 * handleMenuKey both ignore keys while pauseTimer is above zero; handleMenuKey also drives the
 * pause menu, result paging, saving and the move to the next GameMidlet.stage through
 * advanceDifficulty and restartStage. State is shared through this object's public fields,
 * GameMidlet statics and GameCanvas text fields that layoutText fills for drawTextPanel.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Final and declares no static fields; anything kept across stages or scenes lives in GameMidlet
 * statics, which this class reads and writes.
 */
public final class GameScene
{
  /**
   * Stays false until loadResources finishes, and render draws nothing while it is false.
   */
  public boolean started = false;
  public GameCanvas screen;
  /**
   * Only index 0 is ever used; every loop over this array runs for i < 1.
   */
  public Board[] boards;
  /**
   * Index 0 is the player; its state selects the animation row in SpriteLoader.layers[1] and frame
   * selects the cell, so both must stay within that row.
   */
  public DataSource[] heroes;
  public Bullet[] bullets;
  /**
   * Five fixed slots that are reused; the active flag marks which ones are live, and spawnEnemies
   * fills the first inactive slot.
   */
  public Enemy[] enemies;
  /**
   * Filled from resource "l"; each stage reads six entries from slot, using slot + 4 as its title
   * and slot + 5 as its body text.
   */
  public String[] levelTexts;
  /**
   * Filled from resource "in" and indexed by messageKind; kind 3 also reads the entry after it as
   * a second line.
   */
  public String[] bannerTexts;
  /**
   * Filled from resource "r" and indexed by GameMidlet.regionIndex in renderRegionEnd.
   */
  public String[] regionNames;
  /**
   * Frames counted since progress last rose; progress goes up once tickCount * frameTime reaches
   * 999, so 16 frames at frameTime 65 (1040) or 13 frames at 80.
   */
  public int tickCount;
  /**
   * Progress target for the stage, set by advanceDifficulty to 180, 210 or 220 and copied into
   * GameMidlet.goalValue.
   */
  public int goal;
  public int slot;
  /**
   * Frames during which key handling is blocked; render lowers it by one per drawn frame, and
   * several screens set it to hold input while they animate.
   */
  public int pauseTimer = 5;
  /**
   * The progress value at the last enemy spawn; another spawn needs progress to be at least 5
   * higher.
   */
  public int spawnMark;
  /**
   * The progress value at the last bullet spawn, measured against in spawnBullet.
   */
  public int lastSpawn;
  /**
   * Count of active enemies, recounted from the slots on every play frame and capped per stage by
   * spawnEnemies.
   */
  public int enemyCount;
  /**
   * Which bannerTexts entry renderBannerText draws; checkBanners sets it to 0, 1, 2, 3 or 5.
   */
  public int messageKind;
  /**
   * Together with panelsSliding and levelUpPending this sets the phase of the result, game-over
   * and region-end screens: bars slide in, then a heading with the hero gliding to centre, then
   * the score summary, then message text as the bars slide out.
   */
  public boolean showingMessage;
  public boolean panelsSliding;
  public boolean levelUpPending;
  /**
   * Set while a banner is shown; play logic and handleKey stop, and handleMenuKey clears it on the
   * first key press after pauseTimer reaches zero, using up that press.
   */
  public boolean inputLocked;
  /**
   * Pause menu row: 0 resume, 1 sound, 2 main menu, and 4 means the exit confirmation is showing.
   */
  public int selection;
  /**
   * 0 means the stage message still has to be laid out; renderStage sets it to 1 after one
   * layoutText call, and result key presses reset it to 0.
   */
  public int summaryDrawn = 0;
  public boolean bannerShown;
  public boolean introShown;
  public boolean secondIntroShown;
  public boolean thirdIntroShown;
  public boolean goalShown;
  /**
   * Distance counter for the stage, rising from 0 to goal; spawn timing and the progress bar both
   * read it.
   */
  public int progress;
  public boolean menuOpen;
  /**
   * Black bars used for screen transitions; a topPanel height of 0 means the bars have fully slid
   * away, and handleMenuKey waits for that before moving to the next stage or paging text.
   */
  public Rect topPanel;
  public Rect bottomPanel;
  public Rect messageBox;
  public Image overlayImage;
  public Image backdropImage;
  public Image scoreImage;
  /**
   * Multiplied by tickCount to pace progress; drawIntro sets 80 and the end of the intro sets 65,
   * so progress rises faster in the intro.
   */
  public int frameTime;
  /**
   * Score per kill up to killGoal, with bonusValue per kill beyond it; resetLevel sets 10 and 15
   * for region 0 and 15 and 20 for region 1.
   */
  public int pointValue;
  public int bonusValue;
  /**
   * One enemy animation loader that every Enemy shares; loadResources fills it with the enemy
   * animation for the current region.
   */
  public SpriteLoader animations;
  /**
   * Set when the stage is passed with enough coins; failed is set when progress reaches goal
   * without them, cleared when the hero reaches state 9, and regionEnded once stage 4 has been
   * passed.
   */
  public boolean resultOpen;
  public boolean failed;
  public boolean cleared;
  public boolean regionEnded;
  
  /**
   * Drops the canvas's text layout and image fields, allocates the actor and text arrays, reads
   * the banner texts and builds a fresh level through resetLevel.
   */
  public GameScene(GameCanvas canvas)
  {
    canvas.textLines = null;
    canvas.textChars = null;
    canvas.rightImage = null;
    canvas.slider = null;
    canvas.frame = null;
    canvas.panel = null;
    canvas.cursor = null;
    this.started = false;
    this.screen = canvas;
    // On a new instance these array fields always start as null, so every check here allocates.
    if (this.boards == null) {
      this.boards = new Board[1];
    }
    if (this.heroes == null) {
      this.heroes = new DataSource[1];
    }
    if (this.bullets == null) {
      this.bullets = new Bullet[1];
    }
    if (this.enemies == null) {
      this.enemies = new Enemy[5];
    }
    if (this.levelTexts == null) {
      this.levelTexts = new String[61];
    }
    if (this.bannerTexts == null) {
      this.bannerTexts = new String[7];
    }
    if (this.regionNames == null) {
      this.regionNames = new String[3];
    }
    this.topPanel = new Rect();
    this.bottomPanel = new Rect();
    this.messageBox = new Rect();
    this.animations = new SpriteLoader();
    // The array was just allocated, so resource "in" is read once for each new scene.
    if (this.bannerTexts[0] == null) {
      loadTextLines("in", this.bannerTexts);
    }
    this.selection = 0;
    GameMidlet.stageActive = false;
    resetLevel();
  }
  
  /**
   * Releases level and region text and drops every actor so this scene can be left; after it,
   * boards, heroes, bullets and enemies hold null until resetLevel fills them again.
   * regionNames[2] and bannerTexts are kept.
   */
  private void clearCaches()
  {
    for (int i = 0; i < 61; i++) {
      this.levelTexts[i] = null;
    }
    this.regionNames[0] = null;
    this.regionNames[1] = null;
    // Calls SpriteLoader.loadImage on the same three slots that loadResources uses for hero, board
    // and enemy, using the region 0 enemy image, before System.gc runs.
    SpriteLoader.loadImage(1, "/ra.png");
    SpriteLoader.loadImage(0, "/j.png");
    SpriteLoader.loadImage(3, "/as.png");
    System.gc();
    for (int i = 0; i < 1; i++) {
      this.boards[i] = null;
    }
    for (int i = 0; i < 1; i++) {
      this.heroes[i] = null;
    }
    for (int i = 0; i < 1; i++) {
      this.bullets[i] = null;
    }
    for (int i = 0; i < 5; i++) {
      this.enemies[i] = null;
    }
  }
  
  /**
   * Builds new actors and resets every per-stage counter and flag; GameMidlet.stage must already
   * hold the stage, because advanceDifficulty reads it for goal and killGoal.
   */
  public final void resetLevel()
  {
    // The first bounds value is replaced by 128 by 480 before the board is built, so the board
    // gets the taller rectangle.
    Rect bounds = new Rect(0, 0, 128, 140);
    this.heroes[0] = new DataSource(0, 0, 0, false);
    bounds.set(0, 0, 128, 480);
    this.boards[0] = new Board(bounds, 0, 0, 0, 0, 25, 0, 0, false, false);
    clearStun();
    this.bullets[0] = new Bullet(0, 0, 0, false);
    
    GameMidlet.roundScore = 0;
    // Enemy slots start off to the right at x 128, 133, 138, 143, 148 and y 10, 25, 40, 55, 70;
    // they are created before advanceDifficulty because it writes each enemy's hits.
    for (int i = 0; i < 5; i++) {
      this.enemies[i] = new Enemy(128 + 5 * i, 10 + 15 * i, this.animations, false);
    }
    hidePanels();
    this.topPanel.set(0, 0, 128, 36);
    this.bottomPanel.set(0, 104, 128, 36);
    this.messageBox.x = 5;
    this.messageBox.y = 10;
    this.messageBox.width = 256;
    // Leaves room at the bottom: 140 - (10 + 14) gives a height of 116.
    this.messageBox.height = (140 - (this.messageBox.y + 14));
    
    this.menuOpen = false;
    this.levelUpPending = false;
    this.selection = 0;
    this.tickCount = 0;
    this.progress = 0;
    this.levelUpPending = false;
    this.regionEnded = false;
    this.resultOpen = false;
    this.failed = false;
    this.cleared = false;
    this.pauseTimer = 0;
    this.spawnMark = 0;
    this.lastSpawn = 0;
    this.enemyCount = 0;
    advanceDifficulty();
    this.pauseTimer = 5;
    this.inputLocked = false;
    this.bannerShown = false;
    this.goalShown = false;
    // In stage 0 all three tutorial banners can show; in later stages the first two count as shown
    // already, and thirdIntroShown keeps whatever value it had.
    if (GameMidlet.stage == 0)
    {
      this.introShown = false;
      this.secondIntroShown = false;
      this.thirdIntroShown = false;
    }
    else
    {
      this.introShown = true;
      this.secondIntroShown = true;
    }
    // Each side gets 25 empty ledges; updateMovement skips ledges with zero width, so only those
    // that loadParts fills later can be landed on.
    for (int i = 0; i < 25; i++)
    {
      this.boards[0].leftParts[i] = new Ledge(0, 0, 0, 0);
      this.boards[0].rightParts[i] = new Ledge(0, 0, 0, 0);
    }
    // A regionIndex other than 0 or 1 leaves pointValue and bonusValue as they were.
    if (GameMidlet.regionIndex == 0)
    {
      this.pointValue = 10;
      this.bonusValue = 15;
    }
    else if (GameMidlet.regionIndex == 1)
    {
      this.pointValue = 15;
      this.bonusValue = 20;
    }
  }
  
  /**
   * Lays out the two board segments and places the hero for a new attempt at the current stage,
   * then puts the hero in state 0 so render runs the intro; any exception stops the layout part
   * way with no report.
   */
  private void restartStage()
  {
    try
    {
      // If level text is loaded, it is dropped and the three image slots are loaded again.
      if (this.levelTexts[0] != null)
      {
        for (int i = 0; i < 61; i++) {
          this.levelTexts[i] = null;
        }
        SpriteLoader.loadImage(1, "/ra.png");
        SpriteLoader.loadImage(0, "/j.png");
        SpriteLoader.loadImage(3, "/as.png");
      }
      this.boards[0].leftTile = 0;
      this.boards[0].rightTile = 1;
      // leftOffsetY puts the left tile's image flush with the bottom edge of the board rectangle.
      this.boards[0].leftOffsetY = (this.boards[0].leftSegment.height - SpriteLoader.layers[0][this.boards[0].leftTile].height);
      this.boards[0].leftOffsetX = 0;
      // loadParts places the left tile's ledges using the offsets just computed, so the offsets
      // have to be set before this call.
      this.boards[0].loadParts(this.boards[0].leftTile, this.boards[0].leftParts, this.boards[0].leftSegment, this.boards[0].leftOffsetX, this.boards[0].leftOffsetY);
      
      // Aligns the segment's bottom edge with the bottom of the 140-pixel screen; a height of 480
      // gives y = -340.
      this.boards[0].leftSegment.y = (-(this.boards[0].leftSegment.height - 140));
      
      this.boards[0].rightSegment.y = (-(this.boards[0].rightSegment.height - 140));
      
      this.boards[0].leftSegment.width = SpriteLoader.layers[0][this.boards[0].leftTile].width;
      
      // The right segment sits just to the right of the left one, so the two tile horizontally.
      this.boards[0].rightSegment.x = (this.boards[0].leftSegment.x + this.boards[0].leftSegment.width);
      
      this.boards[0].rightSegment.width = SpriteLoader.layers[0][this.boards[0].rightTile].width;
      
      // Both segments share one height, so the same y alignment and groundY math fit either one.
      this.boards[0].rightSegment.height = this.boards[0].leftSegment.height;
      
      this.boards[0].rightOffsetY = (this.boards[0].rightSegment.height - SpriteLoader.layers[0][this.boards[0].rightTile].height);
      
      this.boards[0].rightOffsetX = 0;
      
      this.boards[0].loadParts(this.boards[0].rightTile, this.boards[0].rightParts, this.boards[0].rightSegment, this.boards[0].rightOffsetX, this.boards[0].rightOffsetY);
      
      this.boards[0].leftSegment.x = -30;
      // rightSegment.x is recomputed after leftSegment.x changes to -30, so the two boards stay
      // adjacent.
      this.boards[0].rightSegment.x = (this.boards[0].leftSegment.x + this.boards[0].leftSegment.width);
      
      this.heroes[0].x = -6;
      // Puts the hero's feet 43 pixels above the bottom of the board, measured with the current
      // animation cell.
      this.heroes[0].y = (this.boards[0].leftSegment.height - SpriteLoader.layers[1][this.heroes[0].state].cells[this.heroes[0].frame].height - 43);
      
      // groundY is the space between the hero's feet and the board bottom, derived from the y
      // just set.
      this.heroes[0].groundY = (this.boards[0].leftSegment.height - (this.heroes[0].y + SpriteLoader.layers[1][this.heroes[0].state].cells[this.heroes[0].frame].height));
      
      this.pauseTimer = (2 + SpriteLoader.layers[1][this.heroes[0].state].cellCount);
      // State 0 is the state in which render draws the intro through drawIntro.
      this.heroes[0].state = 0;
      this.heroes[0].frame = 0;
      this.heroes[0].coins = 0;
      this.heroes[0].frame = 0;
      this.tickCount = 0;
      this.progress = 0;
      this.pauseTimer = 0;
      this.spawnMark = 0;
      this.lastSpawn = 0;
      // At region end the hero is put straight into state 1 so render skips the intro and reaches
      // renderRegionEnd; otherwise the black bars go back to their intro positions.
      if (!this.regionEnded)
      {
        this.topPanel.set(0, 0, 128, 36);
        this.bottomPanel.set(0, 104, 128, 36);
      }
      else
      {
        this.heroes[0].state = 1;
      }
      // Every enemy slot is emptied; spawnEnemies refills them as progress rises.
      for (int i = 0; i < 5; i++) {
        this.enemies[i].active = false;
      }
    }
    catch (Exception e) {}
  }
  
  /**
   * Chooses one screen per frame: hero state 0 comes first and wins over every flag, then
   * resultOpen, then play or region end while neither cleared nor failed, and otherwise game over;
   * the non-play screens stop all sound on every frame.
   */
  public final void render(Graphics g)
  {
    if (this.started)
    {
      if (this.heroes[0].state == 0)
      {
        this.bannerShown = false;
        this.goalShown = false;
        drawIntro(g);
      }
      else if (this.resultOpen)
      {
        this.screen.soundManager.stopAll();
        renderStage(g);
      }
      else if ((!this.cleared) && (!this.failed))
      {
        if (this.regionEnded)
        {
          this.screen.soundManager.stopAll();
          renderRegionEnd(g);
        }
        else
        {
          renderWorld(g);
        }
      }
      else
      {
        this.screen.soundManager.stopAll();
        renderGameOver(g);
      }
      // pauseTimer counts drawn frames, so waits such as 10 or 15 are frame counts, and it only
      // runs down after loadResources has set started.
      if (this.pauseTimer > 0) {
        this.pauseTimer--;
      }
    }
  }
  
  /**
   * Gameplay keys, ignored while the pause menu, a result or end screen, a banner or pauseTimer is
   * active; each negative key code is handled the same way as the numeric key listed with it.
   */
  public final void handleKey(int key)
  {
    if ((this.pauseTimer <= 0) && (!this.menuOpen) && (!this.resultOpen) && (!this.failed) && (!this.cleared) && (!this.regionEnded) && (!this.inputLocked)) {
      switch (key)
      {
      case -5: 
      case Canvas.KEY_NUM5: 
        // An action is only requested in states 1, 3, 5 and 8; the animation restarts from frame
        // 0.
        switch (this.heroes[0].state)
        {
        case 1: 
        case 3: 
        case 5: 
        case 8: 
          this.heroes[0].clearRequests();
          this.heroes[0].actionRequested = true;
          this.heroes[0].frame = 0;
          break;
        default: 
          break;
        }
        break;
      case -4: 
      case Canvas.KEY_NUM6: 
        // Raising energy clears the board's autoDamage, gameOver and scrollInterval, and heal(1)
        // only runs below 50, so this key cannot push energy past 50.
        for (int i = 0; i < 1; i++)
        {
          this.boards[i].autoDamage = false;
          this.boards[i].gameOver = false;
          this.boards[i].scrollInterval = 0;
        }
        if (this.boards[0].energy < 50)
        {
          this.boards[0].heal(1);
          clearStun();
        }
        break;
      case -3: 
      case Canvas.KEY_NUM4: 
        // Energy is only lowered while above 8, so this key cannot take it below 8.
        if (this.boards[0].energy > 8)
        {
          this.boards[0].takeDamage(1);
          clearStun();
        }
        break;
      case -2: 
      case Canvas.KEY_NUM8: 
        // Only in states 3 and 5 with energy left, recoil is set to the hero's maxSpeed.
        if (((this.heroes[0].state == 3) || (this.heroes[0].state == 5)) && (this.boards[0].energy > 0)) {
          this.heroes[0].recoil = this.heroes[0].maxSpeed;
        }
        break;
      case -1: 
      case Canvas.KEY_NUM2: 
        // From states 3 to 6 with energy left, this sets knockback, asks for a restart and puts
        // the hero back into state 1.
        if (((this.heroes[0].state == 3) || (this.heroes[0].state == 4) || (this.heroes[0].state == 5) || (this.heroes[0].state == 6)) && (this.boards[0].energy > 0))
        {
          this.heroes[0].knockback = this.heroes[0].maxSpeed;
          this.heroes[0].clearRequests();
          this.heroes[0].restartRequested = true;
          this.heroes[0].state = 1;
        }
        break;
      case Canvas.KEY_NUM9: 
        // Leaves progress two steps short of goal, so checkStageEnd runs within about two progress
        // ticks.
        this.progress = (this.goal - 2);
        break;
      default: 
        break;
      }
    }
  }
  
  /**
   * Its body is empty, so the calls to it change no state.
   */
  private void clearStun() {}
  
  /**
   * Starts the board's autoDamage cycle with scrollTimer 0 and scrollInterval 1; the guard keeps a
   * running cycle from restarting its timer on each frame that calls this.
   */
  private void triggerJump()
  {
    if ((!this.boards[0].gameOver) && (!this.boards[0].autoDamage))
    {
      this.boards[0].autoDamage = true;
      this.boards[0].scrollTimer = 0;
      this.boards[0].scrollInterval = 1;
    }
  }
  
  // Shifts the camera so the hero stays inside the visible area
  private void keepInBounds()
  {
    // The hero's on-screen top is y + leftSegment.y; when that is less than one cell height from
    // the top, verticalSpeed rises by the shortfall. With a cell height of 20 and a screen top of
    // 5, it rises by 15.
    if (SpriteLoader.layers[1][this.heroes[0].state].cells[this.heroes[0].frame].height - (this.heroes[0].y + this.boards[0].leftSegment.y) > 0)
    {
      this.boards[0].verticalSpeed += SpriteLoader.layers[1][this.heroes[0].state].cells[this.heroes[0].frame].height - (this.heroes[0].y + this.boards[0].leftSegment.y);
      
      return;
    }
    // The lower limit is 140 minus one cell height; with height 20 and an on-screen bottom of 130,
    // verticalSpeed drops by 10. Since the upper case returns first, only one correction runs per
    // call.
    if (this.heroes[0].y + SpriteLoader.layers[1][this.heroes[0].state].cells[this.heroes[0].frame].height + this.boards[0].leftSegment.y - (140 - SpriteLoader.layers[1][this.heroes[0].state].cells[this.heroes[0].frame].height) > 0)
    {
      this.boards[0].verticalSpeed -= this.heroes[0].y + SpriteLoader.layers[1][this.heroes[0].state].cells[this.heroes[0].frame].height + this.boards[0].leftSegment.y - (140 - SpriteLoader.layers[1][this.heroes[0].state].cells[this.heroes[0].frame].height);
    }
  }
  
  /**
   * Moves the hero down in the falling states, lands it on the first ledge it overlaps (left
   * segment first) and picks the landing or falling state; it does nothing while knockback is
   * non-zero.
   */
  private void updateMovement()
  {
    int slide = this.boards[0].energy;
    int gap = this.heroes[0].groundY;
    int hit = -1;
    // Frames 5 and above of state 1 wrap back to 0.
    if ((this.heroes[0].state == 1) && (this.heroes[0].frame >= 5)) {
      this.heroes[0].frame = 0;
    }
    int h = SpriteLoader.layers[1][this.heroes[0].state].cells[this.heroes[0].frame].height;
    if (this.heroes[0].knockback == 0)
    {
      // groundY is the space under the hero's feet; if it no longer fits the board it is worked
      // out again from y, and if it went negative it is clamped to 0, which also starts a
      // knockback while energy remains.
      if (gap + h > this.boards[0].leftSegment.height)
      {
        this.heroes[0].groundY = (this.boards[0].leftSegment.height - (this.heroes[0].y + h));
        
        gap = this.heroes[0].groundY;
      }
      else if (gap < 0)
      {
        this.heroes[0].groundY = 0;
        gap = 0;
        if (this.boards[0].energy > 0) {
          this.heroes[0].knockback = this.heroes[0].maxSpeed;
        }
      }
      // Fall step grows with height above ground and shrinks with energy, but never goes below 4:
      // gap 140 and energy 2 give 4 + 4 - 1 = 7, while energy 25 gives -4, which becomes 4.
      int move = 4 + gap / 35 - slide / 2;
      if (move < 4) {
        move = 4;
      }
      switch (this.heroes[0].state)
      {
      case 1: 
      case 7: 
      case 8: 
      case 9: 
        this.heroes[0].moveDown(move);
        break;
      default: 
        break;
      }
      // In states 8 and 9 ledges are ignored, so the hero keeps falling through them.
      if ((this.heroes[0].state != 8) && (this.heroes[0].state != 9))
      {
        for (int i = 0; i < 25; i++)
        {
          // Only filled ledges whose x is below 30, the strip where the hero stands, are tested,
          // using the fall step as the reach of the check.
          if ((this.boards[0].leftParts[i].bounds.width != 0) && (this.boards[0].leftParts[i].bounds.x < 30) && (collidesWithTile(this.boards[0], this.heroes[0], this.boards[0].leftParts[i], move)))
          {
            hit = i;
            // Puts the feet on the ledge top; ledge bounds are in screen coordinates, so
            // leftSegment.y is subtracted to get back to board coordinates.
            this.heroes[0].y = (this.boards[0].leftParts[i].bounds.y - h - this.boards[0].leftSegment.y);
            
            switch (this.heroes[0].state)
            {
            case 3: 
            case 4: 
            case 5: 
            case 6: 
              break;
            default: 
              // Outside states 3 to 6, landing at least 70 pixels above the board bottom scrolls
              // the board, and the hero is put back at x 5 from frame 0.
              if (this.heroes[0].y + SpriteLoader.layers[1][this.heroes[0].state].cells[this.heroes[0].frame].height <= this.boards[0].leftSegment.height - 70) {
                applyScroll(this.boards[0]);
              }
              this.heroes[0].frame = 0;
              this.heroes[0].x = 5;
              break;
            }
            this.heroes[0].prevY = this.heroes[0].y;
            // A landing becomes state 5 if energy is above 7 and state 3 otherwise; states 4 and 6
            // stay as they are.
            if ((this.heroes[0].state != 6) && (this.heroes[0].state != 4))
            {
              if (this.boards[0].energy > 7) {
                this.heroes[0].state = 5;
              } else {
                this.heroes[0].state = 3;
              }
            }
            // Landing clears knockback and recoil, and the break keeps only the first ledge found.
            this.heroes[0].knockback = 0;
            this.heroes[0].recoil = 0;
            break;
          }
        }
        // The right segment's ledges are checked only if no left one was hit.
        for (int i = 0; (i < 25) && (hit == -1); i++) {
          if ((this.boards[0].rightParts[i].bounds.width != 0) && (this.boards[0].rightParts[i].bounds.x < 30) && (collidesWithTile(this.boards[0], this.heroes[0], this.boards[0].rightParts[i], move)))
          {
            hit = i;
            // Same landing rules as the left loop, with the hero's y taken from the right
            // segment's offset.
            this.heroes[0].y = (this.boards[0].rightParts[i].bounds.y - h - this.boards[0].rightSegment.y);
            
            switch (this.heroes[0].state)
            {
            case 3: 
            case 4: 
            case 5: 
            case 6: 
              break;
            default: 
              if (this.heroes[0].y + SpriteLoader.layers[1][this.heroes[0].state].cells[this.heroes[0].frame].height <= this.boards[0].leftSegment.height - 70) {
                applyScroll(this.boards[0]);
              }
              this.heroes[0].frame = 0;
              this.heroes[0].x = 5;
              break;
            }
            this.heroes[0].prevY = this.heroes[0].y;
            if ((this.heroes[0].state != 6) && (this.heroes[0].state != 4))
            {
              if (this.boards[0].energy > 7) {
                this.heroes[0].state = 5;
              } else {
                this.heroes[0].state = 3;
              }
            }
            this.heroes[0].knockback = 0;
            this.heroes[0].recoil = 0;
            break;
          }
        }
      }
      // With no ledge under it, the hero drops into state 1 unless it is in state 0, 7, 8 or 9; a
      // frame past the new state's cellCount goes back to 0.
      if (hit == -1) {
        switch (this.heroes[0].state)
        {
        case 0: 
        case 7: 
        case 8: 
        case 9: 
          return;
        default: 
          this.heroes[0].state = 1;
          if (this.heroes[0].frame > SpriteLoader.layers[1][this.heroes[0].state].cellCount) {
            this.heroes[0].frame = 0;
          }
          break;
        }
      }
    }
  }
  
  /**
   * Turns the hero's vertical move since the last frame into board scroll speed and into groundY,
   * then clamps groundY into range.
   */
  private void applyScroll(Board b)
  {
    if (!b.gameOver)
    {
      // A prevY of 0 counts as unset, so the first call gives a delta of 0.
      if (this.heroes[0].prevY == 0) {
        this.heroes[0].prevY = this.heroes[0].y;
      }
      // Positive when the hero moved up: prevY 300 and y 290 give delta 10, and groundY grows by
      // 10 as well.
      int delta = this.heroes[0].prevY - this.heroes[0].y;
      if (this.heroes[0].knockback != 0)
      {
        if (this.heroes[0].y + SpriteLoader.layers[1][this.heroes[0].state].cells[this.heroes[0].frame].height <= b.leftSegment.height - 70) {
          // verticalSpeed is assigned, not added to, so only the latest vertical delta drives the
          // scroll.
          b.verticalSpeed = delta;
        }
      }
      else
      {
        b.verticalSpeed = delta;
      }
      if (SpriteLoader.layerCount != 0) {
        if (delta >= 0) {
          this.heroes[0].groundY += delta;
        } else {
          // Subtracting -1 * delta equals adding delta, so both branches move groundY by delta.
          this.heroes[0].groundY -= -1 * delta;
        }
      }
    }
    // Both groundY updates are skipped while SpriteLoader.layerCount is 0, which also keeps the
    // clamp from reading layer cells.
    if (SpriteLoader.layerCount != 0) {
      // groundY stays between 0 and board height minus hero height.
      if (this.heroes[0].groundY < 0)
      {
        this.heroes[0].groundY = 0;
      }
      else if (this.heroes[0].groundY > b.leftSegment.height - SpriteLoader.layers[1][this.heroes[0].state].cells[this.heroes[0].frame].height)
      {
        this.heroes[0].groundY = (b.leftSegment.height - SpriteLoader.layers[1][this.heroes[0].state].cells[this.heroes[0].frame].height);
      }
    }
  }
  
  /**
   * Tests a thin strip under the hero's feet against a ledge rectangle in screen coordinates; the
   * strip is inset 4 pixels on each side and reaches down by the fall step, and edges that only
   * touch still count as overlapping.
   */
  private static boolean collidesWithTile(Board b, DataSource d, Ledge c, int centreY)
  {
    // Steps above 10 shrink to 5, so a step of 12 reaches 5 pixels while a step of 10 reaches 10.
    if (centreY > 10) {
      centreY = 5;
    }
    int aLeft = d.x + 4;
    int bLeft = c.bounds.x;
    // With x 5 and a cell 20 wide, the strip runs from x 9 to 21.
    int aRight = aLeft + SpriteLoader.layers[1][d.state].cells[d.frame].width - 8;
    int bRight = c.bounds.x + c.bounds.width;
    int aTop = b.leftSegment.y + d.y + SpriteLoader.layers[1][d.state].cells[d.frame].height - 4;
    
    int bTop = c.bounds.y;
    int aBottom = aTop + 4 + centreY;
    int bBottom = c.bounds.y + c.bounds.height;
    // In states 3 to 6 the strip reaches 5 pixels further down so the hero keeps its hold on the
    // ledge.
    if ((d.state == 6) || (d.state == 5) || (d.state == 4) || (d.state == 3)) {
      aBottom += 5;
    }
    return (aBottom >= bTop) && (aTop <= bBottom) && (aRight >= bLeft) && (aLeft <= bRight);
  }
  
  /**
   * Overlap test between the hero's cell box and an enemy box, both moved onto the screen by
   * leftSegment.y; edges that touch count as hits.
   */
  private static boolean collidesWithEnemy(Board b, DataSource d, Enemy e, boolean heroStomps)
  {
    int aLeft = d.x;
    int aRight = aLeft + SpriteLoader.layers[1][d.state].cells[d.frame].width;
    int aTop = b.leftSegment.y + d.y;
    int aBottom = aTop + SpriteLoader.layers[1][d.state].cells[d.frame].height;
    int bLeft;
    int bRight;
    int bTop;
    int bBottom;
    // When the flag is true the hero box starts 8 pixels lower and the enemy box has a fixed size:
    // 15 by 10 at y offset 11 in region 0, or 19 by 14 at offset 23 in other regions.
    if (heroStomps)
    {
      aTop = b.leftSegment.y + d.y + 8;
      if (GameMidlet.regionIndex == 0)
      {
        bLeft = e.x;
        bRight = bLeft + 15;
        bTop = b.leftSegment.y + e.y + 11;
        bBottom = bTop + 10;
      }
      else
      {
        bLeft = e.x;
        bRight = bLeft + 19;
        bTop = b.leftSegment.y + e.y + 23;
        bBottom = bTop + 14;
      }
    }
    else if (GameMidlet.regionIndex == 0)
    {
      bLeft = e.x + 5;
      bRight = bLeft + SpriteLoader.layers[3][e.animation].cells[e.frame].width - 10;
      bTop = b.leftSegment.y + e.y;
      bBottom = bTop + SpriteLoader.layers[3][e.animation].cells[e.frame].height;
    }
    else
    {
      bLeft = e.x + 8;
      bRight = bLeft + SpriteLoader.layers[3][e.animation].cells[e.frame].width - 15;
      bTop = b.leftSegment.y + e.y;
      bBottom = bTop + SpriteLoader.layers[3][e.animation].cells[e.frame].height;
    }
    return (aBottom >= bTop) && (aTop <= bBottom) && (aRight >= bLeft) && (aLeft <= bRight);
  }
  
  private void chooseSide(Board b)
  {
    // The hero follows whichever segment's left edge is within 15 pixels of the screen edge,
    // checking the left segment first.
    if (b.leftSegment.x <= 15)
    {
      this.heroes[0].pose = 0;
    }
    else if (b.rightSegment.x <= 15)
    {
      this.heroes[0].pose = 1;
    }
  }
  
  /**
   * Draws the HUD images, a health bar whose length scales with the hero's health against
   * GameMidlet.maxHealth, and the coin count drawn at the score image's left edge.
   */
  private void drawHud(Graphics g)
  {
    Rect r = new Rect();
    
    g.drawImage(this.backdropImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    
    g.drawImage(this.overlayImage, 2, 2, Graphics.TOP | Graphics.LEFT);
    g.drawImage(this.scoreImage, 128 - this.scoreImage.getWidth(), 7, Graphics.TOP | Graphics.LEFT);
    
    g.setClip(0, 0, 128, 140);
    // Bar room is 128 - (29 + score image width + 1); with a 30-pixel image that is 68, so half of
    // maxHealth draws 34 pixels.
    r.set(29, 10, (128 - (29 + this.scoreImage.getWidth() + 1)) * this.heroes[0].health / GameMidlet.maxHealth, 2);
    // Health below zero would give a negative width, so the filled part is clamped to 0.
    if (r.width < 0) {
      r.width = 0;
    }
    g.setColor(16777215);
    // The full bar length is drawn first as the background, then the health part is filled over it
    // from the left.
    g.fillRect(r.x, r.y, 128 - (29 + this.scoreImage.getWidth() + 1), r.height);
    g.setColor(255, 51, 0);
    g.fillRect(r.x, r.y, r.width, r.height);
    
    this.screen.drawText(g, "" + this.heroes[0].coins, 128 - this.scoreImage.getWidth(), 8);
  }
  
  /**
   * Draws a 5-pixel strip along the bottom whose fill shrinks as progress nears goal: goal 180 and
   * progress 90 give 126 * 90 / 180 = 63 pixels.
   */
  private void drawProgressBar(Graphics g)
  {
    Rect r = new Rect();
    
    r.set(0, 135, 128, 5);
    g.setColor(0);
    g.fillRect(r.x, r.y, r.width, r.height);
    
    r.set(1, 136, 126 * (this.goal - this.progress) / this.goal, 3);
    g.setColor(239, 114, 1);
    g.fillRect(r.x, r.y, r.width, r.height);
  }
  
  /**
   * Sets killGoal and goal for GameMidlet.stage and gives every enemy slot one hit; stages 5 and
   * above are clamped to 4 and end the region.
   */
  private void advanceDifficulty()
  {
    // The clamp to 4 means the result flow's stage + 1 after the last stage lands here and turns
    // into regionEnded.
    if (GameMidlet.stage >= 5)
    {
      GameMidlet.stage = 4;
      this.regionEnded = true;
      this.heroes[0].state = 1;
      hidePanels();
    }
    else
    {
      switch (GameMidlet.stage)
      {
      case 0: 
        GameMidlet.killGoal = 30;
        this.goal = 180;
        for (int i = 0; i < 5; i++) {
          this.enemies[i].hits = 1;
        }
        break;
      case 1: 
        GameMidlet.killGoal = 50;
        this.goal = 180;
        for (int i = 0; i < 5; i++) {
          this.enemies[i].hits = 1;
        }
        break;
      case 2: 
        GameMidlet.killGoal = 70;
        this.goal = 210;
        for (int i = 0; i < 5; i++) {
          this.enemies[i].hits = 1;
        }
        break;
      case 3: 
        GameMidlet.killGoal = 80;
        this.goal = 210;
        for (int i = 0; i < 5; i++) {
          this.enemies[i].hits = 1;
        }
        break;
      case 4: 
        GameMidlet.killGoal = 100;
        this.goal = 220;
        for (int i = 0; i < 5; i++) {
          this.enemies[i].hits = 1;
        }
        break;
      // Only a negative stage reaches this branch, since 5 and above are handled before the
      // switch.
      default: 
        this.regionEnded = true;
        this.heroes[0].state = 1;
        hidePanels();
      }
    }
    // Kept in GameMidlet.goalValue so spawnBullet can divide by it.
    GameMidlet.goalValue = this.goal;
  }
  
  /**
   * Runs every play frame, but acts only once progress has reached goal: enough coins opens the
   * result, otherwise the stage fails.
   */
  private void checkStageEnd()
  {
    if (this.progress >= this.goal) {
      if (this.heroes[0].coins >= GameMidlet.killGoal)
      {
        // Passing moves the hero to a clean state 1 at x 5, blocks keys for 15 frames and folds
        // the stage score into the total before the bars start sliding in.
        GameMidlet.roundScore = 0;
        this.inputLocked = false;
        this.resultOpen = true;
        this.bannerShown = false;
        this.goalShown = false;
        this.enemyCount = 0;
        this.heroes[0].state = 1;
        this.heroes[0].frame = 0;
        this.heroes[0].x = 5;
        this.heroes[0].clearRequests();
        this.pauseTimer = 15;
        computeTotal();
        resetPanels();
        // The stage index is saved in the region's slot, capped at 4.
        GameMidlet.savedSlotStates[GameMidlet.regionIndex][0] = GameMidlet.stage;
        if (GameMidlet.savedSlotStates[GameMidlet.regionIndex][0] > 4) {
          GameMidlet.savedSlotStates[GameMidlet.regionIndex][0] = 4;
        }
      }
      else
      {
        // Failing still records the stage and adds up the totals, then slides the bars in for the
        // game-over screen with a 5-frame key block.
        this.failed = true;
        GameMidlet.savedSlotStates[GameMidlet.regionIndex][0] = GameMidlet.stage;
        hidePanels();
        computeTotal();
        this.pauseTimer = 5;
      }
    }
  }
  
  /**
   * Menu, paging and soft-key handling; unlike handleKey it still runs while a result, end screen
   * or menu is open, and each branch ends with a break so one key triggers one action.
   */
  public final void handleMenuKey(int key)
  {
    if ((this.pauseTimer <= 0) && (!this.inputLocked))
    {
      switch (key)
      {
      case -8: 
      case -6: 
        // At region end the first press goes from the summary to the message text; a later press
        // leaves the scene.
        if (this.regionEnded)
        {
          if (this.levelUpPending)
          {
            this.pauseTimer = 9;
            this.levelUpPending = false;
            this.panelsSliding = false;
            this.showingMessage = true;
            break;
          }
          this.regionEnded = false;
          this.screen.soundManager.stopAll();
          GameMidlet.stageActive = false;
          this.screen.scrollOffset = 0;
          this.screen.menuCursor[this.screen.menuIndex] = 1;
          // In region 1 the scene is left only when region 0's saved stage is 4, moving to canvas
          // state 10 after createForm; otherwise the press just resets the flags above.
          if (GameMidlet.regionIndex == 1)
          {
            if (GameMidlet.savedSlotStates[0][0] == 4)
            {
              clearCaches();
              this.screen.createForm();
              this.screen.state = 10;
            }
            break;
          }
          // Region 0 loads image set 4, frees this scene, restarts the canvas and loads image set
          // 6 before moving to canvas state 6.
          this.screen.loadStateImages((byte)4);
          clearCaches();
          this.screen.startGame();
          this.screen.loadStateImages((byte)6);
          this.screen.state = 6;
          break;
        }
        // During normal play this key opens the pause menu and stops the sound.
        if ((!this.menuOpen) && (!this.resultOpen) && (!this.failed) && (!this.cleared) && (!this.regionEnded))
        {
          this.screen.soundManager.stopAll();
          this.screen.soundManager.stopAll();
          this.menuOpen = true;
          break;
        }
        // While the exit question shows, this key goes back to the Main Menu row.
        if ((this.menuOpen) && (this.selection == 4))
        {
          this.selection = 2;
          break;
        }
        if (this.menuOpen)
        {
          // Key -6 acts on the selected row: resume, toggle sound, or ask to confirm leaving; key
          // -8 closes the menu and starts sound again if it is on.
          if (key == -6)
          {
            switch (this.selection)
            {
            case 0: 
              this.menuOpen = false;
              if (SoundManager.enabled) {
                this.screen.soundManager.play((byte)1);
              }
              break;
            case 1: 
              if (SoundManager.enabled) {
                SoundManager.enabled = false;
              } else {
                SoundManager.enabled = true;
              }
              break;
            case 2: 
              this.selection = 4;
              break;
            case 4: 
              this.selection = 2;
              break;
            default: 
              break;
            }
            break;
          }
          this.menuOpen = false;
          this.selection = 0;
          if (SoundManager.enabled) {
            this.screen.soundManager.play((byte)1);
          }
          break;
        }
        // Result presses step the phases: the first shows the score summary with a 3-frame block,
        // the next shows the message text with a 9-frame block, and once the top bar has slid away
        // the stage moves on.
        if (this.resultOpen)
        {
          this.summaryDrawn = 0;
          if ((!this.showingMessage) && (!this.panelsSliding) && (!this.levelUpPending))
          {
            this.levelUpPending = true;
            this.panelsSliding = false;
            this.showingMessage = false;
            this.pauseTimer = 3;
          }
          else if (this.levelUpPending)
          {
            this.levelUpPending = false;
            this.panelsSliding = false;
            this.showingMessage = true;
            this.pauseTimer = 9;
          }
          // The top bar's height only reaches 0 after slidePanelsOut finishes in the message
          // phase, so the next stage cannot start before the message has been shown.
          if (this.topPanel.height == 0)
          {
            this.failed = false;
            this.resultOpen = false;
            this.cleared = false;
            try
            {
              // Saves the stage index for the current region before it is raised; a save exception
              // is swallowed and play goes on.
              if (GameMidlet.regionIndex == 0)
              {
                GameMidlet.savedSlotStates[0][0] = GameMidlet.stage;
                this.screen.midlet.saveManager.saveFirstRegion();
              }
              if (GameMidlet.regionIndex == 1)
              {
                GameMidlet.savedSlotStates[1][0] = GameMidlet.stage;
                this.screen.midlet.saveManager.saveSecondRegion();
              }
            }
            catch (Exception e) {}
            GameMidlet.stageScore = 0;
            GameMidlet.stageBonus = 0;
            
            this.levelUpPending = false;
            this.showingMessage = false;
            this.panelsSliding = false;
            // advanceDifficulty must follow the raise so goal and killGoal belong to the new
            // stage, and restartStage then puts the hero back in state 0 for that stage's intro.
            GameMidlet.stage += 1;
            advanceDifficulty();
            if (GameMidlet.stage > 4)
            {
              this.regionEnded = true;
              GameMidlet.stage = 4;
              hidePanels();
            }
            restartStage();
            this.screen.soundManager.stopAll();
            if (SoundManager.enabled) {
              this.screen.soundManager.play((byte)1);
            }
          }
          break;
        }
        if ((!this.cleared) && (!this.failed))
        {
          if ((!this.resultOpen) && (!this.failed) && (!this.cleared) && (!this.regionEnded) && (this.heroes[0].state != 0)) {
            this.menuOpen = true;
          }
          this.screen.soundManager.stopAll();
          GameMidlet.stageActive = true;
          this.screen.scrollOffset = 1;
          this.screen.menuCursor[this.screen.menuIndex] = 0;
          clearCaches();
          this.screen.startGame();
          this.screen.state = 4;
          break;
        }
        // After failing or clearing, a first press goes from the summary to the message.
        if (this.levelUpPending)
        {
          this.pauseTimer = 9;
          this.levelUpPending = false;
          this.panelsSliding = false;
          this.showingMessage = true;
          break;
        }
        // Wipes the stage counters and leaves the scene: key -8 returns to canvas state 4, a high
        // total opens the form in state 10, and any other key returns to state 4.
        this.failed = false;
        this.resultOpen = false;
        this.cleared = false;
        this.tickCount = 0;
        this.heroes[0].coins = 0;
        this.progress = 0;
        this.pauseTimer = 0;
        this.spawnMark = 0;
        this.lastSpawn = 0;
        GameMidlet.stageActive = false;
        this.screen.scrollOffset = 0;
        this.screen.menuCursor[this.screen.menuIndex] = 1;
        if (key == -8)
        {
          clearCaches();
          this.screen.startGame();
          this.screen.state = 4;
          break;
        }
        if (this.screen.midlet.saveManager.isHighScore(GameMidlet.totalScore))
        {
          this.screen.soundManager.stopAll();
          clearCaches();
          this.screen.createForm();
          this.screen.state = 10;
          break;
        }
        this.screen.soundManager.stopAll();
        clearCaches();
        this.screen.startGame();
        this.screen.state = 4;
        break;
      case -7: 
        // Leaves to canvas state 4 only while the exit question shows; in any other situation this
        // key does nothing.
        if ((this.menuOpen) && (this.selection == 4))
        {
          this.menuOpen = false;
          this.selection = 0;
          this.screen.soundManager.stopAll();
          if (SoundManager.enabled) {
            this.screen.soundManager.play((byte)0);
          }
          GameMidlet.stageActive = false;
          this.screen.scrollOffset = 0;
          this.screen.menuCursor[this.screen.menuIndex] = 1;
          clearCaches();
          this.screen.startGame();
          this.screen.state = 4;
        }
        break;
      case -5: 
      case Canvas.KEY_NUM5: 
        // Confirms leaving from the exit question; no break follows, so the checks below still run
        // with menuOpen now false.
        if ((this.menuOpen) && (this.selection == 4))
        {
          this.menuOpen = false;
          this.selection = 0;
          this.screen.soundManager.stopAll();
          if (SoundManager.enabled) {
            this.screen.soundManager.play((byte)0);
          }
          GameMidlet.stageActive = false;
          this.screen.scrollOffset = 0;
          this.screen.menuCursor[this.screen.menuIndex] = 1;
          clearCaches();
          this.screen.startGame();
          this.screen.state = 4;
        }
        if (this.regionEnded)
        {
          if (this.levelUpPending)
          {
            this.pauseTimer = 9;
            this.levelUpPending = false;
            this.panelsSliding = false;
            this.showingMessage = true;
            break;
          }
          this.regionEnded = false;
          this.screen.soundManager.stopAll();
          GameMidlet.stageActive = false;
          this.screen.scrollOffset = 0;
          this.screen.menuCursor[this.screen.menuIndex] = 1;
          // Same region-end exit as the soft key, but region 0 loads only image set 6 before
          // moving to canvas state 6.
          if (GameMidlet.regionIndex == 1)
          {
            if (GameMidlet.savedSlotStates[0][0] == 4)
            {
              clearCaches();
              this.screen.createForm();
              this.screen.state = 10;
            }
            break;
          }
          clearCaches();
          this.screen.startGame();
          this.screen.loadStateImages((byte)6);
          this.screen.state = 6;
          break;
        }
        // Same result stepping as the soft key, except that the message flag is also cleared
        // before the save and the sound is not restarted.
        if (this.resultOpen)
        {
          this.summaryDrawn = 0;
          if ((!this.showingMessage) && (!this.panelsSliding) && (!this.levelUpPending))
          {
            this.levelUpPending = true;
            this.panelsSliding = false;
            this.showingMessage = false;
            this.pauseTimer = 3;
          }
          else if (this.levelUpPending)
          {
            this.pauseTimer = 9;
            this.panelsSliding = false;
            this.showingMessage = true;
            this.levelUpPending = false;
          }
          if (this.topPanel.height == 0)
          {
            this.failed = false;
            this.resultOpen = false;
            this.cleared = false;
            this.showingMessage = false;
            try
            {
              if (GameMidlet.regionIndex == 0)
              {
                GameMidlet.savedSlotStates[0][0] = GameMidlet.stage;
                this.screen.midlet.saveManager.saveFirstRegion();
              }
              if (GameMidlet.regionIndex == 1)
              {
                GameMidlet.savedSlotStates[1][0] = GameMidlet.stage;
                this.screen.midlet.saveManager.saveSecondRegion();
              }
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
            GameMidlet.stageScore = 0;
            GameMidlet.stageBonus = 0;
            
            GameMidlet.stage += 1;
            advanceDifficulty();
            if (GameMidlet.stage > 4)
            {
              this.regionEnded = true;
              hidePanels();
              GameMidlet.stage = 4;
            }
            restartStage();
          }
          break;
        }
        if ((!this.cleared) && (!this.failed))
        {
          // With the menu open this key picks the row; row 4 leaves straight away without the
          // confirmation step.
          if (this.menuOpen)
          {
            switch (this.selection)
            {
            case 0: 
              this.screen.soundManager.stopAll();
              if (SoundManager.enabled) {
                this.screen.soundManager.play((byte)1);
              }
              this.menuOpen = false;
              break;
            case 1: 
              if (SoundManager.enabled) {
                SoundManager.enabled = false;
              } else {
                SoundManager.enabled = true;
              }
              break;
            case 2: 
              this.selection = 4;
              break;
            case 4: 
              this.menuOpen = false;
              this.selection = 0;
              this.screen.soundManager.stopAll();
              GameMidlet.stageActive = false;
              this.screen.scrollOffset = 0;
              this.screen.menuCursor[this.screen.menuIndex] = 1;
              clearCaches();
              this.screen.startGame();
              this.screen.state = 4;
              break;
            default: 
              break;
            }
            break;
          }
          // With the menu closed it requests the hero action just as handleKey does.
          switch (this.heroes[0].state)
          {
          case 1: 
          case 3: 
          case 5: 
          case 8: 
            this.heroes[0].clearRequests();
            this.heroes[0].actionRequested = true;
            this.heroes[0].frame = 0;
            break;
          default: 
            break;
          }
          break;
        }
        if (this.levelUpPending)
        {
          this.pauseTimer = 9;
          this.levelUpPending = false;
          this.panelsSliding = false;
          this.showingMessage = true;
          break;
        }
        // Same exit as the soft key after failing or clearing, except that there is no separate
        // path for key -8.
        this.failed = false;
        this.resultOpen = false;
        this.cleared = false;
        this.tickCount = 0;
        this.heroes[0].coins = 0;
        this.progress = 0;
        this.pauseTimer = 0;
        this.spawnMark = 0;
        this.lastSpawn = 0;
        GameMidlet.stageActive = false;
        this.screen.scrollOffset = 0;
        this.screen.menuCursor[this.screen.menuIndex] = 1;
        this.screen.soundManager.stopAll();
        if (this.screen.midlet.saveManager.isHighScore(GameMidlet.totalScore))
        {
          clearCaches();
          this.screen.createForm();
          this.screen.state = 10;
          break;
        }
        clearCaches();
        this.screen.startGame();
        this.screen.state = 4;
        break;
      case -4: 
      case Canvas.KEY_NUM6: 
        // Energy keys work as in handleKey, but only while the menu is closed.
        if (!this.menuOpen)
        {
          for (int i = 0; i < 1; i++)
          {
            this.boards[i].autoDamage = false;
            this.boards[i].gameOver = false;
            this.boards[i].scrollInterval = 0;
          }
          if (this.boards[0].energy < 50)
          {
            this.boards[0].heal(1);
            clearStun();
          }
        }
        break;
      case -3: 
      case Canvas.KEY_NUM4: 
        if ((!this.menuOpen) && (this.boards[0].energy > 8))
        {
          this.boards[0].takeDamage(1);
          clearStun();
        }
        break;
      case -2: 
      case Canvas.KEY_NUM8: 
        // At region end, down moves to the next page if there is one; without centring, pages move
        // one line at a time, so with 10 lines and 4 per page, page 7 gives offset 6 and 6 + 4 > 9
        // marks the last page.
        if ((this.regionEnded) && (!this.levelUpPending))
        {
          if ((!this.screen.lastPage) && (this.screen.pageNumber + 1 < this.screen.textLines.size())) {
            this.screen.pageNumber += 1;
          } else if (this.screen.lastPage) {
            return;
          }
          if (this.screen.centered) {
            this.screen.pageOffset = ((this.screen.pageNumber - 1) * this.screen.linesPerPage);
          } else {
            this.screen.pageOffset = (this.screen.pageNumber - 1);
          }
          if (this.screen.pageOffset + this.screen.linesPerPage > this.screen.textLines.size() - 1) {
            this.screen.lastPage = true;
          } else {
            this.screen.lastPage = false;
          }
          break;
        }
        // Menu rows wrap downwards: 0, 1, 2, then back to 0.
        if (this.menuOpen)
        {
          if (this.selection < 2) {
            this.selection += 1;
          } else {
            this.selection = 0;
          }
          break;
        }
        if (this.resultOpen)
        {
          // On a result screen paging only works once the bars have slid away and text is laid
          // out.
          if (this.topPanel.height == 0)
          {
            if ((!this.screen.lastPage) && (this.screen.pageNumber + 1 < this.screen.textLines.size())) {
              this.screen.pageNumber += 1;
            } else if (this.screen.lastPage) {
              return;
            }
            if (this.screen.centered) {
              this.screen.pageOffset = ((this.screen.pageNumber - 1) * this.screen.linesPerPage);
            } else {
              this.screen.pageOffset = (this.screen.pageNumber - 1);
            }
            if (this.screen.pageOffset + this.screen.linesPerPage > this.screen.textLines.size() - 1) {
              this.screen.lastPage = true;
            } else {
              this.screen.lastPage = false;
            }
          }
          break;
        }
        if (((this.heroes[0].state == 3) || (this.heroes[0].state == 5)) && (this.boards[0].energy > 0)) {
          this.heroes[0].recoil = this.heroes[0].maxSpeed;
        }
        break;
      case -1: 
      case Canvas.KEY_NUM2: 
        if ((this.regionEnded) && (!this.levelUpPending))
        {
          // Paging back stops at page 1 and always clears lastPage.
          if (this.screen.pageNumber > 1)
          {
            this.screen.pageNumber -= 1;
            this.screen.lastPage = false;
            if (this.screen.centered) {
              this.screen.pageOffset = ((this.screen.pageNumber - 1) * this.screen.linesPerPage);
            } else {
              this.screen.pageOffset = (this.screen.pageNumber - 1);
            }
          }
          break;
        }
        if (this.menuOpen)
        {
          // Menu rows wrap upwards: from 0 to 2.
          if (this.selection > 0) {
            this.selection -= 1;
          } else {
            this.selection = 2;
          }
          break;
        }
        if (this.resultOpen)
        {
          if ((this.topPanel.height == 0) && (this.screen.pageNumber > 1))
          {
            this.screen.pageNumber -= 1;
            this.screen.lastPage = false;
            if (this.screen.centered) {
              this.screen.pageOffset = ((this.screen.pageNumber - 1) * this.screen.linesPerPage);
            } else {
              this.screen.pageOffset = (this.screen.pageNumber - 1);
            }
          }
          break;
        }
        if (((this.heroes[0].state == 3) || (this.heroes[0].state == 4) || (this.heroes[0].state == 5) || (this.heroes[0].state == 6)) && (this.boards[0].energy > 0))
        {
          this.heroes[0].knockback = this.heroes[0].maxSpeed;
          this.heroes[0].clearRequests();
          this.heroes[0].restartRequested = true;
          this.heroes[0].state = 1;
        }
        break;
      case Canvas.KEY_STAR: 
        // Sets up an instant pass: full health, coins equal to killGoal, progress one short of
        // goal, and scores as if every kill counted, e.g. 30 * 10 = 300 plus 5 * 15 = 75 in region
        // 0 stage 0.
        if (!this.menuOpen)
        {
          this.heroes[0].visible = true;
          this.heroes[0].state = 1;
          this.heroes[0].frame = 0;
          this.heroes[0].x = 5;
          this.heroes[0].dead = false;
          this.heroes[0].health = GameMidlet.maxHealth;
          this.heroes[0].coins = GameMidlet.killGoal;
          this.progress = (this.goal - 1);
          GameMidlet.stageScore = (GameMidlet.killGoal * this.pointValue);
          
          GameMidlet.stageBonus = (5 * this.bonusValue);
        }
        break;
      case Canvas.KEY_NUM3: 
        if (!this.menuOpen) {
          switch (this.heroes[0].state)
          {
          case 1: 
          case 3: 
          case 5: 
          case 8: 
            this.heroes[0].clearRequests();
            this.heroes[0].actionRequested = true;
            this.heroes[0].frame = 0;
            break;
          default: 
            break;
          }
        }
        break;
      default: 
        break;
      }
      return;
    }
    // A key pressed while a banner shows and the timer has run out only unlocks input.
    if ((this.pauseTimer <= 0) && (this.inputLocked)) {
      this.inputLocked = false;
    }
  }
  
  /**
   * Opens the pause menu and hands control back to the canvas in state 4 with scrollOffset 1 and
   * menu cursor 0, stopping all sound.
   */
  public final void enterPauseMenu()
  {
    this.menuOpen = true;
    this.screen.startGame();
    this.screen.scrollOffset = 1;
    this.screen.state = 4;
    this.screen.soundManager.stopAll();
    this.screen.menuCursor[this.screen.menuIndex] = 0;
  }
  
  /**
   * Loads this scene's images and animations, restarts the stage and marks the scene as started;
   * the enemy image and animation depend on GameMidlet.regionIndex.
   */
  public final void loadResources()
  {
    this.screen.soundManager.stopAll();
    // The pause menu opens on return unless a result or end screen is showing or the hero is in
    // the intro state.
    if ((!this.resultOpen) && (!this.failed) && (!this.cleared) && (!this.regionEnded) && (this.heroes[0].state != 0)) {
      this.menuOpen = true;
    }
    this.screen.soundManager.stopAll();
    System.gc();
    GameMidlet.stageActive = true;
    boolean haveHero = SpriteLoader.loadImage(1, "/ra.png");
    boolean haveBoard = SpriteLoader.loadImage(0, "/j.png");
    boolean haveEnemy;
    if (GameMidlet.regionIndex == 0) {
      haveEnemy = SpriteLoader.loadImage(3, "/as.png");
    } else {
      haveEnemy = SpriteLoader.loadImage(3, "/ab.png");
    }
    // Each animation is only loaded when loadImage reported success for its image slot.
    if (haveHero) {
      this.heroes[0].sprite.loadResource(1, "/ra.ani");
    }
    if (haveBoard) {
      this.boards[0].sprite.loadResource(0, "/j.ani");
    }
    if (haveEnemy) {
      if (GameMidlet.regionIndex == 0) {
        this.animations.loadResource(3, "/as.ani");
      } else {
        this.animations.loadResource(3, "/ab.ani");
      }
    }
    // An exception from any createImage leaves that image and the ones after it unset, and is
    // swallowed.
    try
    {
      this.backdropImage = Image.createImage("/pa.png");
      
      this.scoreImage = Image.createImage("/sc.png");
      
      this.overlayImage = Image.createImage("/rm.png");
    }
    catch (Exception e) {}
    restartStage();
    if (SoundManager.enabled) {
      this.screen.soundManager.play((byte)1);
    }
    System.gc();
    // started is only set after restartStage, so render never draws a stage that has not been laid
    // out; transitionStep tells the canvas this step is done.
    this.started = true;
    this.screen.transitionStep += 1;
  }
  
  /**
   * Draws the stage-passed screen in phases: bars slide in over the board, then "LEVEL UP" while
   * the hero glides to centre, then the score summary, then the stage's message text while the
   * bars slide out.
   */
  private void renderStage(Graphics g)
  {
    try
    {
      g.setColor(0);
      g.fillRect(0, 0, 128, 140);
      if (GameMidlet.regionIndex == 0)
      {
        g.setColor(5268323);
        
        g.fillRect(0, 0, 128, 140);
      }
      else if (GameMidlet.regionIndex == 1)
      {
        g.setColor(13117470);
        
        g.fillRect(0, 0, 128, 140);
      }
      // Sliding clears the later phase flags on each frame so the phases always run in order.
      if (this.panelsSliding)
      {
        this.boards[0].render(g);
        slidePanelsIn(g);
        this.showingMessage = false;
        this.levelUpPending = false;
        updateHero(this.heroes[0], this.boards[0]);
      }
      else if (((!this.panelsSliding) && (!this.showingMessage)) || (this.levelUpPending))
      {
        this.panelsSliding = false;
        this.showingMessage = false;
        // The summary also resets the text box to page 1 so the message phase starts paging from
        // the top.
        if (this.levelUpPending)
        {
          g.setColor(0);
          
          g.fillRect(0, 0, 128, 140);
          
          renderScoreSummary(g);
          resetTextBox();
        }
        else
        {
          g.setColor(0);
          g.fillRect(0, 0, 128, 140);
          // Centring assumes 5 pixels per character: 8 characters give (128 - 40) / 2 = 44.
          this.screen.drawText(g, "LEVEL UP", (128 - "LEVEL UP".length() * 5) / 2, 66);
          
          // updateHero sets levelUpPending once the hero's celebration ends, which moves this
          // screen to the summary.
          updateHero(this.heroes[0], this.boards[0]);
        }
      }
      else if (this.showingMessage)
      {
        if (this.levelTexts[0] == null)
        {
          // The first image of each of the four sprite slots is dropped before the level text is
          // read.
          for (int i = 0; i < 4; i++) {
            SpriteLoader.images[i][0] = null;
          }
          loadTextLines("l", this.levelTexts);
        }
        // Each stage owns six consecutive entries; the second region starts after five stages
        this.slot = (GameMidlet.stage * 6 + GameMidlet.regionIndex * 5 * 6);
        
        // For stage 2 in region 1 the slot is 12 + 30 = 42, so the title is entry 46 and the body
        // is entry 47.
        String pool = this.levelTexts[this.slot];
        this.levelUpPending = false;
        this.messageBox.y = 15;
        this.heroes[0].hitTimer = 1;
        
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 128, 140);
        if (pool.startsWith("L")) {
          this.messageBox.x = 5;
        } else if (pool.startsWith("R")) {
          this.messageBox.x = 5;
        }
        this.messageBox.width = 123;
        
        // Leaves 140 - 15 - 14 - 5 = 106 pixels of height for the text.
        this.messageBox.height = (140 - this.messageBox.y - 14 - 5);
        // Text is laid out only once per visit because layoutText rebuilds the page list and
        // recomputes the page offset.
        if (this.summaryDrawn == 0)
        {
          layoutText(this.levelTexts[(this.slot + 5)], this.screen.font, this.messageBox.width, 140 - this.screen.font.getHeight() - 20, 5, this.levelTexts[(this.slot + 4)], false);
          this.summaryDrawn = 1;
        }
        this.screen.drawTextPanel(g, this.messageBox.x, 3, Graphics.LEFT, Graphics.LEFT, 8360634);
        
        // The title is centred with the same 5-pixel-per-character estimate, moved by the box's x
        // minus 5.
        this.screen.drawText(g, this.levelTexts[(this.slot + 4)], this.messageBox.x + (128 - this.levelTexts[(this.slot + 4)].length() * 5) / 2 - 5, 10);
        g.setColor(0);
        g.fillRect(0, 132, 128, 8);
        // Once the bars have gone, topPanel.height is 0 and stays 0, which is what lets
        // handleMenuKey start the next stage.
        if (this.topPanel.height != 0) {
          slidePanelsOut(g);
        }
      }
      // The hero is drawn only in the sliding and heading phases.
      if ((!this.showingMessage) && (!this.levelUpPending)) {
        this.heroes[0].render(g, this.boards[0]);
      }
    }
    catch (Exception e) {}
  }
  
  /**
   * Same phase sequence as renderStage with "GAME OVER" as the heading, except that the message
   * phase shows only the heading again, with no level text.
   */
  private void renderGameOver(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, 128, 140);
    if (GameMidlet.regionIndex == 0)
    {
      g.setColor(5268323);
      
      g.fillRect(0, 0, 128, 140);
    }
    else if (GameMidlet.regionIndex == 1)
    {
      g.setColor(13117470);
      
      g.fillRect(0, 0, 128, 140);
    }
    if (this.panelsSliding)
    {
      this.boards[0].render(g);
      slidePanelsIn(g);
      this.showingMessage = false;
      this.levelUpPending = false;
      updateHero(this.heroes[0], this.boards[0]);
    }
    else if (((!this.panelsSliding) && (!this.showingMessage)) || (this.levelUpPending))
    {
      this.panelsSliding = false;
      this.showingMessage = false;
      if (this.levelUpPending)
      {
        renderScoreSummary(g);
      }
      else
      {
        g.setColor(0);
        g.fillRect(0, 0, 128, 140);
        this.screen.drawText(g, "GAME OVER", (128 - "GAME OVER".length() * 5) / 2, 66);
        
        updateHero(this.heroes[0], this.boards[0]);
      }
    }
    else if (this.showingMessage)
    {
      this.heroes[0].hitTimer = 1;
      g.setColor(0);
      g.fillRect(0, 0, 128, 140);
      this.screen.drawText(g, "GAME OVER", (128 - "GAME OVER".length() * 5) / 2, 66);
      if (this.topPanel.height != 0) {
        slidePanelsOut(g);
      }
    }
    if ((!this.showingMessage) && (!this.levelUpPending)) {
      this.heroes[0].render(g, this.boards[0]);
    }
  }
  
  /**
   * Adds enemies in batches as progress rises, with per-stage limits on how many may be active and
   * how many may be added at once.
   */
  private void spawnEnemies()
  {
    int maxCount = 3;
    int maxPerStep = 1;
    // Limits by stage 0 to 4 are 3/1, 3/2, 4/2, 4/3 and 5/4 (active cap / batch size).
    switch (GameMidlet.stage)
    {
    case 0: 
      maxCount = 3;
      maxPerStep = 1;
      break;
    case 1: 
      maxCount = 3;
      maxPerStep = 2;
      break;
    case 2: 
      maxCount = 4;
      maxPerStep = 2;
      break;
    case 3: 
      maxCount = 4;
      maxPerStep = 3;
      break;
    case 4: 
      maxCount = 5;
      maxPerStep = 4;
      break;
    default: 
      break;
    }
    if ((this.progress - this.spawnMark >= 5) && (this.enemyCount < maxCount))
    {
      // A batch never goes past the cap: in stage 4 with 2 enemies active, a batch of 4 is cut to
      // 3.
      if (maxPerStep > maxCount - this.enemyCount) {
        maxPerStep = maxCount - this.enemyCount;
      }
      for (int i = 0; i < maxPerStep; i++) {
        for (int slot = 0; slot < 5; slot++) {
          if (!this.enemies[slot].active)
          {
            // Each enemy in a batch starts 35 pixels lower than the one before, with a random
            // offset, and is pulled up a little when it would reach within 50 pixels of the screen
            // bottom.
            int yOff = GameMidlet.nextRandom(100) + 20 + 35 * i + GameMidlet.nextRandom(15);
            if (yOff + 50 >= 140) {
              yOff -= GameMidlet.nextRandom(10);
            }
            this.spawnMark = this.progress;
            // The starting x also steps 15 pixels per batch index past 133, so a batch is spread
            // to the right of the screen.
            this.enemies[slot].move(this.boards[0].leftSegment, 133 + 15 * i + GameMidlet.nextRandom(15), yOff);
            
            this.enemyCount += 1;
            // Running advanceDifficulty here sets hits back to 1 in every slot, including enemies
            // already hit.
            advanceDifficulty();
            // This break only leaves the slot search, so the next batch member takes the next free
            // slot.
            break;
          }
        }
      }
    }
  }
  
  /**
   * Starts the single bullet at x 130 once enough progress has passed since the last one; the
   * first random draw is thrown away and only advances the shared generator.
   */
  private void spawnBullet(DataSource h)
  {
    GameMidlet.nextRandom(100);
    // Division binds tighter than the shift, so this is (health / goalValue) * 2; health 100 with
    // goalValue 180 gives 0, which is replaced by 5.
    int div = h.health / GameMidlet.goalValue << 1;
    if (div <= 0) {
      div = 5;
    }
    int minGap = GameMidlet.nextRandom(div);
    // The wait is at least 15 progress steps plus a random extra bounded by div.
    if (this.progress - this.lastSpawn >= minGap + 15)
    {
      int yB = GameMidlet.nextRandom(100) + 40;
      if (yB + 50 >= 140) {
        yB -= GameMidlet.nextRandom(30);
      }
      this.lastSpawn = this.progress;
      this.bullets[0].spawn(130, yB);
    }
  }
  
  private void resetPanels()
  {
    hidePanels();
  }
  
  /**
   * Puts two 75-pixel bars just outside the top and bottom of the screen and starts the slide-in
   * phase.
   */
  private void hidePanels()
  {
    this.topPanel.set(0, -75, 128, 75);
    
    this.bottomPanel.set(0, 140, 128, 75);
    
    this.panelsSliding = true;
    this.showingMessage = false;
  }
  
  /**
   * Moves both bars 5 pixels per frame towards the centre; the top one needs 15 frames to go from
   * -75 to 0, which ends the sliding phase and clears pauseTimer.
   */
  private void slidePanelsIn(Graphics g)
  {
    g.setColor(0);
    g.fillRect(this.topPanel.x, this.topPanel.y, this.topPanel.width, this.topPanel.height);
    
    g.setColor(0);
    g.fillRect(this.bottomPanel.x, this.bottomPanel.y, this.bottomPanel.width, this.bottomPanel.height);
    
    // Holding pauseTimer at 5 on each frame blocks keys for the whole slide.
    this.pauseTimer = 5;
    if (this.topPanel.y < 0) {
      this.topPanel.y += 5;
    }
    // The bottom bar stops at y 70, so the two 75-pixel bars overlap and cover the screen.
    if (this.bottomPanel.y > 70) {
      this.bottomPanel.y -= 5;
    }
    if (this.topPanel.y >= 0)
    {
      this.topPanel.y = 0;
      this.panelsSliding = false;
      this.pauseTimer = 0;
    }
    if (this.bottomPanel.y + this.bottomPanel.height < 140) {
      this.bottomPanel.y = (140 - this.bottomPanel.height);
    }
  }
  
  /**
   * Moves the bars 5 pixels per frame back off the screen; when the top one is fully off, its
   * height becomes 0, the signal the result flow checks.
   */
  private void slidePanelsOut(Graphics g)
  {
    g.setColor(0);
    g.fillRect(this.topPanel.x, this.topPanel.y, this.topPanel.width, this.topPanel.height);
    
    g.fillRect(this.bottomPanel.x, this.bottomPanel.y, this.bottomPanel.width, this.bottomPanel.height);
    
    this.pauseTimer = 5;
    if (this.topPanel.y + this.topPanel.height > 0) {
      this.topPanel.y -= 5;
    }
    if (this.bottomPanel.y < 140) {
      this.bottomPanel.y += 5;
    }
    if (this.topPanel.y + this.topPanel.height <= 0)
    {
      this.topPanel.y = (-1 * this.topPanel.height);
      this.topPanel.height = 0;
      this.pauseTimer = 0;
    }
    if (this.bottomPanel.y > 140)
    {
      this.bottomPanel.y = 140;
      this.bottomPanel.height = 0;
      this.pauseTimer = 0;
    }
  }
  
  /**
   * Centres three or four score lines on the screen, leaving out the previous-total line when it
   * is 0.
   */
  private void renderScoreSummary(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, 128, 140);
    String title = "Score Summary";
    int lines = 4;
    this.screen.drawText(g, title, (128 - title.length() * 5) / 2, 15);
    if (GameMidlet.previousTotal == 0) {
      lines = 3;
    }
    // Four lines give 70 - 42 = 28 and three give 70 - 31 = 39, with each line drawn 14 pixels
    // below the last.
    int curY = 70 - (21 * lines >> 1);
    if (GameMidlet.previousTotal != 0)
    {
      curY += 14;
      this.screen.drawText(g, "Previous :" + GameMidlet.previousTotal, (128 - ("Previous :" + GameMidlet.previousTotal).length() * 5) / 2, curY);
    }
    curY += 14;
    this.screen.drawText(g, "Score :" + GameMidlet.stageScore, (128 - ("Score :" + GameMidlet.stageScore).length() * 5) / 2, curY);
    
    curY += 14;
    this.screen.drawText(g, "Bonus :" + GameMidlet.stageBonus, (128 - ("Bonus :" + GameMidlet.stageBonus).length() * 5) / 2, curY);
    
    // After computeTotal has run, this sum equals GameMidlet.totalScore.
    this.screen.drawText(g, "Total  :" + (GameMidlet.previousTotal + GameMidlet.stageScore + GameMidlet.stageBonus), (128 - ("Total  :" + (GameMidlet.previousTotal + GameMidlet.stageScore + GameMidlet.stageBonus)).length() * 5) / 2, curY + 14);
  }
  
  /**
   * Draws the region-end screen: bars slide in, a short wait, then "REGION ENDS" over the region
   * text while the bars slide out.
   */
  private void renderRegionEnd(Graphics g)
  {
    if (this.regionNames[0] == null)
    {
      for (int i = 0; i < 4; i++) {
        SpriteLoader.images[i][0] = null;
      }
      loadTextLines("r", this.regionNames);
    }
    if (this.panelsSliding)
    {
      slidePanelsIn(g);
      // Resetting the timer on each sliding frame gives a delay after the slide, since the switch
      // to the text waits for pauseTimer to count down to 1.
      this.pauseTimer = 5;
      this.showingMessage = false;
      this.levelUpPending = false;
      resetTextBox();
      return;
    }
    if ((!this.panelsSliding) && (!this.showingMessage))
    {
      this.panelsSliding = false;
      this.showingMessage = false;
      if (this.pauseTimer == 1)
      {
        this.levelUpPending = false;
        this.showingMessage = true;
        this.panelsSliding = false;
      }
    }
    else if (this.showingMessage)
    {
      Rect r = new Rect();
      g.setColor(0);
      g.fillRect(0, 0, 128, 140);
      
      this.messageBox.x = 5;
      this.messageBox.y = 10;
      // The box keeps a 5-pixel margin on each side, giving 118 by 120 pixels.
      this.messageBox.width = (128 - (this.messageBox.x << 1));
      
      this.messageBox.height = (140 - (this.messageBox.y << 1));
      
      r.set(0, 20, 128, 1);
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, 128, 140);
      
      this.screen.drawText(g, "REGION ENDS", this.messageBox.x + (128 - "REGION ENDS".length() * 5) / 2 - 5, 8);
      
      // Unlike renderStage, this lays out the text on every frame, which also recomputes the page
      // offset from the current page number.
      layoutText(this.regionNames[GameMidlet.regionIndex], this.screen.font, this.messageBox.width, 140 - this.screen.font.getHeight() - 20, 5, "REGION ENDS", false);
      
      this.screen.drawTextPanel(g, 0, 3, Graphics.LEFT, Graphics.LEFT, 8360634);
      if (this.topPanel.height != 0) {
        slidePanelsOut(g);
      }
    }
  }
  
  private static void computeTotal()
  {
    // previousTotal is taken before the stage is added, so the summary can show the previous total
    // and the new total separately.
    GameMidlet.previousTotal = GameMidlet.totalScore;
    GameMidlet.totalScore = (GameMidlet.previousTotal + GameMidlet.stageScore + GameMidlet.stageBonus);
  }
  
  // Glides the hero towards the vertical centre of the screen between stages
  private void updateHero(DataSource hero, Board b)
  {
    // roundSpeed 1 means the hero's centre is above screen middle (y 70) and must move down;
    // roundSpeed2 is the distance to it.
    int roundSpeed = 0;
    int roundSpeed2 = 0;
    hero.clearRequests();
    // The level-up summary triggers only after the celebration state 7 has finished, marked by
    // hitTimer 7 and a timer at 0.
    if ((this.pauseTimer < 1) && (hero.hitTimer == 7) && ((hero.state == 1) || (hero.state == 9)))
    {
      this.showingMessage = false;
      this.panelsSliding = false;
      this.levelUpPending = true;
    }
    if (hero.state != 7)
    {
      if (b.leftSegment.y + hero.y + (SpriteLoader.layers[1][hero.state].cells[hero.frame].height >> 1) <= 70)
      {
        roundSpeed = 1;
        roundSpeed2 = 70 - (b.leftSegment.y + hero.y + (SpriteLoader.layers[1][hero.state].cells[hero.frame].height >> 1));
      }
      else
      {
        roundSpeed2 = b.leftSegment.y + hero.y + (SpriteLoader.layers[1][hero.state].cells[hero.frame].height >> 1) - 70;
      }
      // Within 15 pixels, and only at frame 0, the hero snaps to centre; the first arrival starts
      // celebration state 7 with a timer of that animation's cell count plus 10, and later
      // arrivals go back to state 1.
      if ((hero.frame == 0) && (Math.abs(70 - (b.leftSegment.y + hero.y + (SpriteLoader.layers[1][hero.state].cells[hero.frame].height >> 1))) <= 15))
      {
        hero.y = (70 - b.leftSegment.y - (SpriteLoader.layers[1][hero.state].cells[hero.frame].height >> 1));
        
        roundSpeed = 0;
        roundSpeed2 = 0;
        if (this.panelsSliding)
        {
          hero.state = 1;
        }
        else if (hero.hitTimer != 7)
        {
          hero.state = 7;
          hero.hitTimer = 7;
          this.pauseTimer = (SpriteLoader.layers[1][hero.state].cellCount + 10);
        }
        else
        {
          hero.state = 1;
        }
        hero.x = 5;
        hero.frame = 0;
        hero.recoil = 0;
        hero.knockback = 0;
      }
    }
    // Distances under 10 are covered in one step; longer ones move 1 pixel per frame while the
    // bars slide and 2 otherwise, so a centre at 40 moves down 2 per frame.
    if (roundSpeed != 0)
    {
      if (roundSpeed2 < 10) {
        hero.moveDown(roundSpeed2);
      } else if (this.panelsSliding) {
        hero.moveDown(1);
      } else {
        hero.moveDown(2);
      }
    }
    else if (roundSpeed2 < 10) {
      hero.moveUp(roundSpeed2);
    } else if (this.panelsSliding) {
      hero.moveUp(1);
    } else {
      hero.moveUp(2);
    }
    // Hero and board still update each frame so animations keep running on these screens.
    hero.update(this.boards[0]);
    
    for (int i = 0; i < 1; i++) {
      this.boards[i].update();
    }
  }
  
  /**
   * Plays the intro for hero state 0 with the board pinned to the screen bottom, then opens the
   * black bars once the hero animation passes frame 14, and ends the intro by putting the hero in
   * state 1.
   */
  private void drawIntro(Graphics g)
  {
    if (GameMidlet.regionIndex == 0)
    {
      g.setColor(5268323);
      g.fillRect(0, 0, 128, 140);
    }
    else if (GameMidlet.regionIndex == 1)
    {
      g.setColor(13117470);
      g.fillRect(0, 0, 128, 140);
    }
    this.heroes[0].visible = true;
    this.frameTime = 80;
    this.heroes[0].clearRequests();
    // Up to frame 14 energy and scrolling are held at 0 so the board cannot move during the intro
    // animation.
    if (this.heroes[0].frame < 14) {
      for (int i = 0; i < 1; i++)
      {
        this.boards[i].energy = 0;
        this.boards[i].verticalSpeed = 0;
      }
    }
    this.boards[0].leftSegment.y = (-(this.boards[0].leftSegment.height - 140));
    this.boards[0].rightSegment.y = (-(this.boards[0].rightSegment.height - 140));
    this.heroes[0].knockback = 0;
    this.heroes[0].recoil = 0;
    this.heroes[0].update(this.boards[0]);
    if (this.heroes[0].frame > 14)
    {
      this.boards[0].energy = 25;
      clearStun();
      // The top bar shrinks and the bottom bar moves down 6 pixels per frame; when the top reaches
      // 0 both heights are clamped to 0.
      this.topPanel.height -= 6;
      this.bottomPanel.y += 6;
      if (this.topPanel.height <= 0)
      {
        this.topPanel.height = 0;
        this.bottomPanel.height = 0;
      }
    }
    for (int i = 0; i < 1; i++) {
      this.boards[i].update();
    }
    this.boards[0].render(g);
    drawHud(g);
    // Seeing frame 0 after the update ends the intro: state 1 makes render use renderWorld from
    // the next frame, and frameTime drops to 65.
    if (this.heroes[0].frame == 0)
    {
      this.heroes[0].frame = 0;
      this.heroes[0].x = 5;
      this.boards[0].leftSegment.y = (-(this.boards[0].leftSegment.height - 140));
      this.boards[0].rightSegment.y = (-(this.boards[0].rightSegment.height - 140));
      this.heroes[0].state = 1;
      this.frameTime = 65;
      this.boards[0].energy = 25;
      clearStun();
    }
    this.heroes[0].render(g, this.boards[0]);
    // groundY is worked out again from the hero's position each frame so play starts with the
    // right height.
    this.heroes[0].groundY = (this.boards[0].leftSegment.height - (this.heroes[0].y + SpriteLoader.layers[1][this.heroes[0].state].cells[this.heroes[0].frame].height));
    // The bars are drawn last so they cover the board and hero.
    g.setColor(0);
    g.fillRect(this.topPanel.x, this.topPanel.y, this.topPanel.width, this.topPanel.height);
    g.fillRect(this.bottomPanel.x, this.bottomPanel.y, this.bottomPanel.width, this.bottomPanel.height);
  }
  
  /**
   * One play frame: when neither the menu nor a banner is open it runs combat, movement,
   * scrolling, spawning and end checks, then always draws the world, HUD, and any flash, banner or
   * menu.
   */
  private void renderWorld(Graphics g)
  {
    g.setClip(0, 0, 128, 140);
    if (GameMidlet.regionIndex == 0)
    {
      g.setColor(5268323);
      
      g.fillRect(0, 0, 128, 140);
    }
    else if (GameMidlet.regionIndex == 1)
    {
      g.setColor(13117470);
      
      g.fillRect(0, 0, 128, 140);
    }
    boolean onImpact = false;
    if ((!this.menuOpen) && (!this.inputLocked))
    {
      if (this.heroes[0].state == 0)
      {
        this.heroes[0].clearRequests();
        
        this.boards[0].energy = 0;
        this.boards[0].verticalSpeed = 0;
        if (this.heroes[0].frame > 14) {
          this.boards[0].energy = 25;
        }
      }
      // The autoDamage cycle starts once energy reaches 0 outside the intro, and once started it
      // is called on every frame.
      if ((this.boards[0].autoDamage) || ((this.boards[0].energy <= 0) && (this.heroes[0].state != 0))) {
        triggerJump();
      }
      for (int k = 0; k < 5; k++) {
        // An enemy in animation 1 at frame 3 or later (exactly frame 3 in region 1) that overlaps
        // the hero's small box costs the hero health and flashes the border, except in states 8
        // and 9.
        if ((this.heroes[0].visible) && (this.enemies[k].active) && (this.enemies[k].animation == 1) && (this.enemies[k].frame >= 3)
            && (((GameMidlet.regionIndex == 1) && (this.enemies[k].frame == 3)) || (GameMidlet.regionIndex == 0))
            && (collidesWithEnemy(this.boards[0], this.heroes[0], this.enemies[k], true)) && (this.heroes[0].state != 8) && (this.heroes[0].state != 9))
        {
          this.heroes[0].frame = 0;
          // Damage is the enemy's value minus the hero's jumpSpeed; a negative result would
          // raise the meter.
          this.heroes[0].health -= this.enemies[k].value - this.heroes[0].jumpSpeed;
          
          onImpact = true;
        }
      }
      // In states 4, 6 and 7 each enemy the hero touches with hits left switches to animation 2,
      // gives health, and is counted as a kill once its hits reach 0.
      switch (this.heroes[0].state)
      {
      case 4: 
      case 6: 
      case 7: 
        for (int k = 0; k < 5; k++) {
          if ((this.heroes[0].visible) && (this.enemies[k].active) && (collidesWithEnemy(this.boards[0], this.heroes[0], this.enemies[k], false)) && (this.enemies[k].animation != 2) && (this.enemies[k].animation != 3) && (this.enemies[k].hits > 0))
          {
            this.enemies[k].animation = 2;
            this.enemies[k].frame = 0;
            
            this.heroes[0].health += this.enemies[k].value;
            this.enemies[k].hits -= 1;
            if (this.enemies[k].hits <= 0)
            {
              this.heroes[0].coins += 1;
              // Kills up to killGoal add pointValue and later ones add bonusValue: with killGoal
              // 30, kill 30 scores points and kill 31 scores bonus.
              if (this.heroes[0].coins <= GameMidlet.killGoal) {
                GameMidlet.stageScore += this.pointValue;
              } else {
                GameMidlet.stageBonus += this.bonusValue;
              }
            }
          }
        }
        break;
      default: 
        break;
      }
      try
      {
        updateMovement();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      this.heroes[0].update(this.boards[0]);
      // A landing passes a fifth of the energy to takeDamage, 8 for energy 40, and then raises
      // energy to at least 8.
      if (this.heroes[0].landed)
      {
        this.boards[0].takeDamage(this.boards[0].energy / 5);
        if (this.boards[0].energy < 8) {
          this.boards[0].energy = 8;
        }
        clearStun();
      }
      chooseSide(this.boards[0]);
      // Only states 1, 2, 8 and 9 scroll here; landings in other states scroll from inside
      // updateMovement.
      switch (this.heroes[0].state)
      {
      case 1: 
      case 2: 
      case 8: 
      case 9: 
        applyScroll(this.boards[0]);
        break;
      default: 
        break;
      }
      // Bounds are kept after scrolling so verticalSpeed includes both changes before the board
      // updates.
      keepInBounds();
      for (int i = 0; i < 1; i++) {
        this.boards[i].update();
      }
      this.bullets[0].update(this.boards[0], this.heroes[0]);
      if (this.heroes[0].pose == 0)
      {
        int j = 0;
        for (int k = 0; k < 5; k++) {
          if (this.enemies[k].active)
          {
            this.enemies[k].move(this.boards[0].leftSegment, GameMidlet.enemyStep, this.boards[0].energy);
            
            j++;
          }
        }
        // enemyCount - (enemyCount - j) equals j, so the count becomes the number of active slots
        // moved this frame.
        this.enemyCount -= this.enemyCount - j;
      }
      else
      {
        int j = 0;
        for (int k = 0; k < 5; k++) {
          if (this.enemies[k].active)
          {
            this.enemies[k].move(this.boards[0].rightSegment, GameMidlet.enemyStep, this.boards[0].energy);
            
            j++;
          }
        }
        this.enemyCount -= this.enemyCount - j;
      }
      if (GameMidlet.promptsEnabled) {
        checkBanners();
      }
      // Reaching state 9 clears the stage directly, with health set to 1 and an 8-frame key block;
      // otherwise the progress and coin check decides.
      if (this.heroes[0].state != 9)
      {
        checkStageEnd();
      }
      else
      {
        this.cleared = true;
        this.heroes[0].health = 1;
        this.heroes[0].state = 1;
        this.heroes[0].frame = 0;
        hidePanels();
        computeTotal();
        GameMidlet.savedSlotStates[GameMidlet.regionIndex][0] = GameMidlet.stage;
        
        this.pauseTimer = 8;
      }
      // prevY keeps this frame's y so the next applyScroll can measure the move.
      this.heroes[0].prevY = this.heroes[0].y;
      this.heroes[0].prevY = this.heroes[0].y;
      // progress stops at goal, which keeps the progress bar at or above zero width.
      if (this.progress < this.goal)
      {
        this.tickCount += 1;
        if (this.tickCount * this.frameTime >= 999)
        {
          this.tickCount = 0;
          this.progress += 1;
        }
      }
      if (this.heroes[0].state != 0)
      {
        if (this.heroes[0].visible) {
          spawnEnemies();
        }
        // The bullet only starts when the previous one is inactive and health is below 800.
        if ((!this.bullets[0].active) && (this.heroes[0].health < 800)) {
          spawnBullet(this.heroes[0]);
        }
      }
    }
    // The enemies are always drawn against leftSegment, whichever pose the hero has.
    this.boards[0].render(g);
    
    this.heroes[0].render(g, this.boards[0]);
    for (int i = 0; i < 5; i++) {
      if (this.enemies[i].active) {
        this.enemies[i].draw(g, this.boards[0].leftSegment);
      }
    }
    this.bullets[0].render(g);
    
    drawHud(g);
    drawProgressBar(g);
    if ((this.heroes[0].landed) || (onImpact)) {
      drawBorder(g);
    }
    if ((GameMidlet.promptsEnabled) && (this.inputLocked)) {
      renderBannerText(g);
    }
    // landed is kept while the menu is open, so the border flash stays on the paused frame.
    if (!this.menuOpen) {
      this.heroes[0].landed = false;
    }
    if (this.menuOpen) {
      renderPauseMenu(g);
    }
  }
  
  /**
   * Draws the three menu rows at x 44, a small arrow beside the selected row, and when selection
   * is 4 covers them with the exit question.
   */
  private void renderPauseMenu(Graphics g)
  {
    String[] items = { "Resume", "Sound", "Main Menu" };
    String sound;
    Rect box = new Rect();
    box.set(0, 45, 128, 50);
    g.setColor(0);
    g.fillRect(box.x, box.y, box.width, box.height);
    this.screen.drawText(g, items[0], 44, 60);
    if (SoundManager.enabled) {
      sound = " ON";
    } else {
      sound = " OFF";
    }
    this.screen.drawText(g, items[1] + sound, 44, 70);
    
    this.screen.drawText(g, items[2], 44, 80);
    if (this.selection == 0)
    {
      this.screen.drawText(g, items[0], 44, 60);
    }
    else if (this.selection == 1)
    {
      if (SoundManager.enabled) {
        this.screen.drawText(g, items[1] + sound, 44, 70);
      } else {
        this.screen.drawText(g, items[1] + sound, 44, 70);
      }
    }
    else if (this.selection == 2) {
      this.screen.drawText(g, items[2], 44, 80);
    }
    // Small arrow pointing at the selected entry
    int sx = 41;int len = 8;
    // Selection 0 puts the arrow at y 59 and each later row 10 pixels lower; selection 4 draws no
    // arrow because of the check below.
    int sy = 70 + 10 * (this.selection - 1) - 1;
    for (int w = 0; w < 4; w++)
    {
      if (this.selection <= 2)
      {
        g.setColor(255, 255, 255);
        
        g.fillRect(sx, sy, 1, len);
      }
      sx--;
      sy++;
      len -= 2;
    }
    if (this.selection == 4)
    {
      g.setColor(0);
      g.fillRect(box.x, box.y, box.width, box.height);
      
      this.screen.drawText(g, "Do you want to exit?", (128 - "Do you want to exit?".length() * 5) / 2, box.y + (box.height - 7) / 2);
    }
    if (this.selection == 4)
    {
      g.setColor(0);
      g.fillRect(0, 132, 128, 8);
    }
    else
    {
      g.setColor(0);g.fillRect(0, 132, 128, 8);
    }
  }
  
  /**
   * Draws a 4-pixel frame: one white outline and three red ones, each inset one pixel inside the
   * last.
   */
  private void drawBorder(Graphics g)
  {
    Rect r = new Rect(0, 0, 128, 140);
    g.setColor(255, 255, 255);
    g.drawRect(r.x, r.y, r.width, r.height);
    for (int w = 1; w < 4; w++)
    {
      r.set(r.x + 1, r.y + 1, r.width - 2, r.height - 2);
      g.setColor(255, 0, 0);
      g.drawRect(r.x, r.y, r.width, r.height);
    }
  }
  
  /**
   * Draws the current banner in a black box across the middle of the screen, centring text with an
   * estimate of 4.5 pixels per character: 20 characters give (128 - 90) / 2 + 3 = 22.
   */
  private void renderBannerText(Graphics g)
  {
    Rect box = new Rect();
    
    box.set(0, 45, 128, 50);
    g.setColor(0);
    g.fillRect(box.x, box.y, box.width, box.height);
    
    if (this.messageKind == 0)
    {
      // Kind 0 puts GameMidlet.killGoal in front of its text.
      this.screen.drawText(g, GameMidlet.killGoal + " " + this.bannerTexts[this.messageKind], (128 - (GameMidlet.killGoal + " " + this.bannerTexts[this.messageKind]).length() * 9 / 2) / 2 + 3, box.y + (box.height - 7) / 2);
    }
    else
    {
      if (this.messageKind == 3)
      {
        this.screen.drawText(g, this.bannerTexts[this.messageKind], (128 - this.bannerTexts[this.messageKind].length() * 9 / 2) / 2, box.y + (box.height - 10) / 2);
        
        // Banner 3 takes two lines, with its second line stored in the next bannerTexts entry.
        this.screen.drawText(g, this.bannerTexts[(this.messageKind + 1)], (128 - this.bannerTexts[(this.messageKind + 1)].length() * 9 / 2) / 2 - 5, box.y + (box.height - 10) / 2 + 10);
      }
      if (this.messageKind == 2) {
        this.screen.drawText(g, this.bannerTexts[this.messageKind], (128 - this.bannerTexts[this.messageKind].length() * 9 / 2) / 2 + 3, box.y + (box.height - 7) / 2);
      }
      // Kinds other than 0, 1, 2, 3 and 5 draw only the empty box.
      if ((this.messageKind == 1) || (this.messageKind == 5)) {
        this.screen.drawText(g, this.bannerTexts[this.messageKind], (128 - this.bannerTexts[this.messageKind].length() * 9 / 2) / 2 + 3, box.y + (box.height - 7) / 2);
      }
    }
    g.setColor(0);
    g.fillRect(0, 132, 128, 8);
  }
  
  /**
   * Shows at most one banner per frame, each once per stage, by setting messageKind, locking input
   * and starting a 10-frame key block; kind 0 comes first on the first play frame.
   */
  private void checkBanners()
  {
    if (!this.bannerShown)
    {
      this.messageKind = 0;
      this.inputLocked = true;
      this.bannerShown = true;
      this.pauseTimer = 10;
      
      return;
    }
    // Kind 1 shows in stage 0 once the hero's feet are within 30 pixels of the board bottom.
    if ((GameMidlet.stage == 0) && (!this.introShown) && (this.boards[0].leftSegment.height - (this.heroes[0].y + SpriteLoader.layers[1][this.heroes[0].state].cells[this.heroes[0].frame].height) <= 30))
    {
      this.messageKind = 1;
      this.inputLocked = true;
      this.introShown = true;
      this.pauseTimer = 10;
      
      return;
    }
    // Kind 2 shows in stage 0 when an enemy is first active; while it has not shown yet, kinds 5
    // and 3 are not checked.
    if ((GameMidlet.stage == 0) && (!this.secondIntroShown))
    {
      for (int i = 0; i < 5; i++) {
        if (this.enemies[i].active)
        {
          this.messageKind = 2;
          this.inputLocked = true;
          this.secondIntroShown = true;
          this.pauseTimer = 10;
          
          return;
        }
      }
    }
    else
    {
      // Kind 5 shows when coins equal killGoal exactly, and kind 3 the first time the bullet is
      // active.
      if ((!this.goalShown) && (this.heroes[0].coins == GameMidlet.killGoal))
      {
        this.messageKind = 5;
        this.inputLocked = true;
        this.goalShown = true;
        this.pauseTimer = 10;
        
        return;
      }
      if (!this.thirdIntroShown)
      {
        for (int i = 0; i < 1; i++) {
          if (this.bullets[i].active)
          {
            this.messageKind = 3;
            this.inputLocked = true;
            this.thirdIntroShown = true;
            this.pauseTimer = 10;
            
            return;
          }
        }
      }
    }
  }
  
  // Reads '\n'-separated lines from a resource until a line starts with '#'
  private void loadTextLines(String s, String[] txt)
  {
    // lineNo only counts lines for the alert text shown if reading fails.
    int txtIndex = 0;
    int lineNo = 0;
    lineNo++;
    lineNo++;
    try
    {
      InputStream in = getClass().getResourceAsStream("/" + s);
      
      lineNo++;
      int ch = in.read();
      // Each stored line excludes its '\n'; reading stops when a line starts with '#', so the
      // resource must end with such a line and must not hold more lines than the array has room
      // for.
      while ((char)ch != '#')
      {
        txt[txtIndex] = "";
        for (; (char)ch != '\n'; ch = in.read()) {
          txt[txtIndex] = txt[txtIndex] + (char)ch;
        }
        ch = in.read();
        txtIndex++;
        lineNo++;
      }
      in.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // The alert is shown only once, because it is set to null after use and later failures are
      // only printed.
      if (this.screen.alert != null)
      {
        this.screen.alert.setString("exception = " + e + s + "line no" + lineNo);
        Display.getDisplay(this.screen.midlet).setCurrent(this.screen.alert, this.screen);
        this.screen.alert = null;
      }
    }
    System.gc();
  }
  
  // Wraps the text into "start,length" entries in screen.textLines; '|' forces a line break
  private void layoutText(String line, Font textFont, int aWidth, int aHeight, int aPadding, String aTitle, boolean aCentered)
  {
    this.screen.textChars = new char[line.toCharArray().length + 2];
    // The array allocated just before is replaced by the plain character array, and its last
    // character is then overwritten with '#', the end marker the wrapping checks for.
    this.screen.textChars = line.toCharArray();
    this.screen.textChars[this.screen.textChars.length - 1] = '#';
    this.screen.textFont = textFont;
    this.screen.lineHeight = ((short)(this.screen.textFont.getHeight() + 1));
    Font font = textFont;
    short fontHeight = (short)textFont.getHeight();
    this.screen.title = aTitle;
    short titleWidth = 0;
    this.screen.textHeaderHeight = 0;
    // A non-empty title reserves a header one font height plus 2 tall and makes the box at least
    // as wide as the title plus padding.
    if (this.screen.title != "")
    {
      this.screen.textHeaderHeight = ((short)(fontHeight + 2));
      titleWidth = (short)(font.stringWidth(this.screen.title) + (this.screen.padding << 1));
    }
    else
    {
      this.screen.textHeaderHeight = 0;
    }
    this.screen.textWidth = aWidth;
    this.screen.textHeight = aHeight;
    this.screen.centered = aCentered;
    this.screen.padding = aPadding;
    // The box is at least four 'W' widths plus padding wide, and at least one line plus padding
    // and header tall.
    if (this.screen.textWidth < (this.screen.textFont.charWidth('W') << 2) + (this.screen.padding << 1)) {
      this.screen.textWidth = ((this.screen.textFont.charWidth('W') << 2) + (this.screen.padding << 1));
    }
    if (this.screen.textHeight < this.screen.lineHeight + (this.screen.padding << 1) + this.screen.textHeaderHeight) {
      this.screen.textHeight = (this.screen.lineHeight + (this.screen.padding << 1) + this.screen.textHeaderHeight);
    }
    if (this.screen.textWidth <= titleWidth) {
      this.screen.textWidth = titleWidth;
    }
    int page = 1;
    int length = this.screen.textChars.length;
    this.screen.innerWidth = (this.screen.textWidth - (this.screen.padding << 1));
    this.screen.innerHeight = (this.screen.textHeight - (this.screen.padding << 1) - this.screen.textHeaderHeight);
    // For a 12-pixel font with padding 5 and height 108, the inner height is 108 - 10 - 14 = 84
    // and a 13-pixel line gives 6 lines per page.
    this.screen.linesPerPage = (this.screen.innerHeight / this.screen.lineHeight);
    int start = 0;
    int lineWidth = 0;
    int currentPage = 1;
    int linesOnPage = 0;
    // Each line is stored as a "start,count" string of offsets into textChars, which the canvas
    // uses to draw the text.
    this.screen.textLines = new Vector<>(1);
    for (int i = 0; i < length; i++)
    {
      if (this.screen.textChars[i] != '|') {
        lineWidth += this.screen.textFont.charWidth(this.screen.textChars[i]);
      }
      // A '|' ends the line at once and is not counted in the stored line.
      if (this.screen.textChars[i] == '|')
      {
        if (currentPage == page)
        {
          this.screen.textLines.addElement(start + "," + (i - start));
          linesOnPage++;
        }
        else
        {
          currentPage++;
        }
        start = i + 1;
        i++;
        lineWidth = 0;
      }
      else if (lineWidth > this.screen.innerWidth)
      {
        // When the width overflows mid-word, i steps back to the space before the word; if the
        // word alone fills the inner width, the break is made two characters before the overflow
        // point instead.
        if ((this.screen.textChars[i] != ' ') && (this.screen.textChars[i] != '#'))
        {
          // Step back to the start of the current word
          short wordWidth = (short)(0 + this.screen.textFont.charWidth(this.screen.textChars[i]));
          int mark = i;
          for (; (this.screen.textChars[i] != ' ') && (wordWidth < this.screen.innerWidth); wordWidth += this.screen.textFont.charWidth(this.screen.textChars[i]))
          {
            this.screen.textFont.charWidth(this.screen.textChars[i - 1]);
            this.screen.textFont.charWidth(this.screen.textChars[i]);
            if (i > 0) {
              i--;
            }
          }
          if (wordWidth >= this.screen.innerWidth)
          {
            i = mark;
            if ((mark > 1) && (this.screen.textChars[i - 2] != ' '))
            {
              this.screen.textFont.charWidth(this.screen.textChars[i - 2]);
              this.screen.textFont.charWidth(this.screen.textChars[i - 1]);
              this.screen.textFont.charWidth(this.screen.textChars[i]);
              if (i > 1) {
                i -= 2;
              }
            }
          }
        }
        int count = i - start;
        if (currentPage == page)
        {
          this.screen.textLines.addElement(start + "," + count);
          linesOnPage++;
        }
        else
        {
          currentPage++;
        }
        // The next line starts at the break point, and i moves back one so the loop's i++ goes
        // over that character again.
        start = i;
        lineWidth = 0;
        if (i > 0) {
          i--;
        }
        this.screen.textFont.charWidth(this.screen.textChars[i]);
      }
      // Both page counters move together when a page fills, so every line is still recorded.
      if (linesOnPage == this.screen.linesPerPage)
      {
        page++;
        currentPage++;
        linesOnPage = 0;
      }
    }
    // The rest of the text is added as the last line, leaving out the final marker character.
    if (currentPage == page) {
      this.screen.textLines.addElement(start + "," + (length - start - 1));
    }
    this.screen.pageOffset = 0;
    if (this.screen.centered) {
      this.screen.pageOffset = ((this.screen.pageNumber - 1) * this.screen.linesPerPage);
    } else {
      this.screen.pageOffset = (this.screen.pageNumber - 1);
    }
    // lastPage is worked out as in the paging keys, so the down key stops on the right page.
    if (this.screen.pageOffset + this.screen.linesPerPage > this.screen.textLines.size() - 1)
    {
      this.screen.lastPage = true;
      return;
    }
    this.screen.lastPage = false;
  }
  
  /**
   * Clears the canvas text box and returns paging to page 1 with no centring.
   */
  private void resetTextBox()
  {
    this.screen.textWidth = 0;
    this.screen.textHeight = 0;
    this.screen.innerWidth = 0;
    this.screen.innerHeight = 0;
    this.screen.padding = 0;
    this.screen.pageNumber = 1;
    this.screen.pageOffset = 0;
    this.screen.centered = false;
    this.screen.lastPage = false;
  }
}
