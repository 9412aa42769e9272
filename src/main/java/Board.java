/*
 * Models a horizontally scrolling background made of two equal-height segments placed side by
 * side. The two segments move left together and are wrapped to the far end once one has fully left
 * the screen. update counts calls and only moves the segments when scrollTimer reaches
 * scrollInterval. In layouts other than 1, a wrapped segment gets a random tile 0 to 3, takes its
 * width and vertical offset from sprite layer 0, and rereads its ledges from the level text that
 * the constructor loads. energy serves both as the horizontal step per move and as a pool that
 * takeDamage drains and heal caps. render draws both tiles from sprite layer 0.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Board
{
    /**
     * Its y is the vertical scroll shared by both segments, and the player and bullet code read it
     * to place themselves on screen.
     */
    public Rect leftSegment;  // left segment bounds
    public Rect rightSegment;  // right segment bounds
    /**
     * The constructor stores these as absolute values by adding the segment origin to the relative
     * offsets it is given.
     */
    public int leftOffsetX;
    public int leftOffsetY;
    public int rightOffsetX;
    public int rightOffsetY;

    /**
     * Both segments move left by this many pixels per scroll step; heal caps it at 50, and going
     * below zero ends the game.
     */
    public int energy;  // scroll speed/energy
    /**
     * A pending vertical shift that the next scroll step applies once and then resets to 0.
     */
    public int verticalSpeed;  // speed
    /**
     * Counts calls up to scrollInterval: with an interval of 2 the timer goes 0, 1, 2, so the
     * segments move on every third update.
     */
    public int scrollTimer;  // timer
    public int scrollInterval;

    public boolean gameOver;  // game over
    /**
     * When true, each scroll step costs one point of energy.
     */
    public boolean autoDamage;

    /**
     * Each segment has 25 ledge slots; update only repositions slots with a non-zero width.
     */
    public Ledge[] leftParts;
    public Ledge[] rightParts;
    /**
     * The tile index (0 to 3) is used by render as the frame and by loadParts to pick a block of
     * level lines.
     */
    public int leftTile;
    public int rightTile;

    /**
     * Holds the lines read by loadLevel, at most 35. Each tile uses four consecutive lines
     * starting at tile * 4.
     */
    public String[] levelData = new String[35];
    /**
     * In layout 1 a wrapped segment keeps its width and ledges; any other value picks a new random
     * tile.
     */
    public int layout = 0;
    public SpriteLoader sprite;
    /**
     * The right segment is placed directly after the left one with the same size. For example,
     * bounds x=0 and width=240 give the right segment x=240.
     */
    public Board(Rect bounds, int leftOffsetX, int leftOffsetY, int rightOffsetX, int rightOffsetY, int energy, int timer, int interval, boolean gameOver, boolean autoDamage)
    {
        this.leftSegment = new Rect();
        this.rightSegment = new Rect();
        this.leftSegment.x = bounds.x;
        this.leftSegment.y = bounds.y;
        this.leftSegment.width = bounds.width;
        this.leftSegment.height = bounds.height;
        this.leftParts = new Ledge[25];
        this.rightParts = new Ledge[25];
        this.rightSegment.x = this.leftSegment.x + this.leftSegment.width;
        this.rightSegment.y = this.leftSegment.y;
        this.rightSegment.width = this.leftSegment.width;
        this.rightSegment.height = this.leftSegment.height;
        this.leftOffsetX = this.leftSegment.x + leftOffsetX;
        this.leftOffsetY = this.leftSegment.y + leftOffsetY;
        this.rightOffsetX = this.rightSegment.x + rightOffsetX;
        this.rightOffsetY = this.rightSegment.y + rightOffsetY;
        this.energy = energy;
        this.verticalSpeed = 0;
        this.scrollTimer = timer;
        this.scrollInterval = interval;
        this.gameOver = gameOver;
        this.autoDamage = autoDamage;

        for (int i = 0; i < 25; i++)
        {
            this.leftParts[i] = null;
            this.rightParts[i] = null;
        }

        // Fills levelData before the SpriteLoader is created from this board.
        loadLevel("t");
        sprite = new SpriteLoader(this);
    }

    public final void update()
    {
        if (!this.gameOver)
        {
            if (this.scrollTimer >= this.scrollInterval)
            {
                if (this.autoDamage)
                    takeDamage(1);

                // Scroll steps run only when the game is not over and the timer has reached the
                // interval.
                this.leftSegment.x -= this.energy;
                this.rightSegment.x -= this.energy;
                this.leftSegment.y += this.verticalSpeed;
                this.verticalSpeed = 0;
                // Clamps the scroll to the range -(height - 140) to 0. For example, height 300 and
                // y=-200 gives -200+300-140 = -40, which is <= 0, so y becomes -160.
                if (this.leftSegment.y + this.leftSegment.height - 140 <= 0)
                    this.leftSegment.y = -(this.leftSegment.height - 140);
                else if (this.leftSegment.y > 0)
                    this.leftSegment.y = 0;

                this.rightSegment.y = this.leftSegment.y;
                this.scrollTimer = 0;

                if (this.layout == 1)
                {
                    // The left segment is tested and wrapped first, so the right-segment test
                    // below uses the left segment's new position. For example, with width 240,
                    // left x=-240 and right x=0, the left segment moves to x=240.
                    if (this.leftSegment.x + this.leftSegment.width <= 0)
                        this.leftSegment.x = this.rightSegment.x + this.rightSegment.width;

                    if (this.rightSegment.x + this.rightSegment.width <= 0)
                        this.rightSegment.x = this.leftSegment.x + this.leftSegment.width;
                }
                else
                {
                    if (this.leftSegment.x + this.leftSegment.width <= 0)
                    {
                        // The clamp keeps the index within the four tiles of layer 0.
                        this.leftTile = GameMidlet.nextRandom(4);
                        if (this.leftTile > 3)
                            this.leftTile = 3;
                        this.leftSegment.width = SpriteLoader.layers[0][this.leftTile].width;
                        // The offset is the segment height minus the tile height, so the tile's
                        // bottom edge lines up with the segment's bottom edge when drawn at y +
                        // offset.
                        this.leftOffsetY = this.leftSegment.height - SpriteLoader.layers[0][this.leftTile].height;
                        this.leftSegment.x = this.rightSegment.x + this.rightSegment.width;
                        // Rebuilds the ledges for the new tile at the segment's new position.
                        loadParts(this.leftTile, this.leftParts, this.leftSegment, this.leftOffsetX, this.leftOffsetY);
                    }

                    if (this.rightSegment.x + this.rightSegment.width <= 0)
                    {
                        this.rightTile = GameMidlet.nextRandom(4);
                        if (this.rightTile > 3)
                            this.rightTile = 3;
                        this.rightSegment.width = SpriteLoader.layers[0][this.rightTile].width;
                        this.rightSegment.x = this.leftSegment.x + this.leftSegment.width;
                        this.rightOffsetY = this.rightSegment.height - SpriteLoader.layers[0][this.rightTile].height;
                        loadParts(this.rightTile, this.rightParts, this.rightSegment, this.rightOffsetX, this.rightOffsetY);
                    }
                }

                // Ledges are only moved once index 0 holds an object in both arrays; the loop then
                // reads all 25 entries of each. Each live ledge is placed at the segment origin
                // plus its stored offset.
                if (this.leftParts[0] != null && this.rightParts[0] != null)
                {
                    for (int i = 0; i < 25; i++)
                    {
                        if (this.leftParts[i].bounds.width != 0)
                        {
                            this.leftParts[i].bounds.x = this.leftSegment.x + this.leftParts[i].offsetX;
                            this.leftParts[i].bounds.y = this.leftSegment.y + this.leftParts[i].offsetY;
                        }
                       
                        if (this.rightParts[i].bounds.width != 0)
                        {
                            this.rightParts[i].bounds.x = this.rightSegment.x + this.rightParts[i].offsetX;
                            this.rightParts[i].bounds.y = this.rightSegment.y + this.rightParts[i].offsetY;
                        }
                    }
                }
            }
            else
            {
                this.scrollTimer++;
            }
        }
    }

    public final void takeDamage(int i)
    {
        // Energy is only clamped when it drops below zero, so reaching exactly 0 does not end the
        // game. For example, energy 1 minus 1 gives 0 and play goes on; the next hit gives -1,
        // which resets energy to 0 and sets gameOver.
        this.energy -= i;
        if (this.energy < 0)
        {
            this.energy = 0;
            this.gameOver = true;
        }
    }

    public final void heal(int i)
    {
        // There is no lower bound here, so a negative argument lowers energy without the game-over
        // check.
        this.energy += i;
        if (this.energy > 50)
            this.energy = 50;
    }

    public final void loadParts(int tile, Ledge[] parts, Rect segment, int baseX, int baseY)
    {
        if (SpriteLoader.layerCount == 0 || levelData == null)
            return;

        int[] xs = new int[25];
        int[] ys = new int[25];
        int[] kinds = new int[25];
        int row = tile * 4;
        int j = 0;
        // A count above 25 runs past the 25-slot arrays and throws.
        int ledgeCount = Integer.parseInt(levelData[row].trim());
        int l;
        // All 25 slots are zeroed first, so ledges left over from the previous tile get width 0
        // and update skips them.
        for (l = 0; l < 25; l++)
        {
            parts[l].set(0, 0, 0, 0, 0, 0);
            xs[l] = 0;
            ys[l] = 0;
            kinds[l] = 0;
        }
        int m;
        for (m = 0; m < 3; m++)
        {
            if (m == 0)
            {
                parseNumbers(levelData[row + (m + 1)].toCharArray(), xs, ledgeCount);
            }
            else if (m == 1)
            {
                parseNumbers(levelData[row + (m + 1)].toCharArray(), ys, ledgeCount);
            }
            else if (m == 2)
            {
                parseNumbers(levelData[row + (m + 1)].toCharArray(), kinds, ledgeCount);
            }
        }
        for (j = 0; j < ledgeCount; j++)
        {
            // Each ledge is placed at the base offset plus its parsed coordinates, with its kind,
            // the constant 5 and the segment origin.
            parts[j].set(baseX + xs[j], baseY + ys[j], kinds[j], 5, segment.x, segment.y);
        }
    }

    // Parses comma-separated numbers
    private static void parseNumbers(char[] data, int[] values, int count)
    {
        // Every value, the last one included, must end with a comma, because the inner loop scans
        // until it finds one. Each value may be at most 4 characters.
        int start = 0;
        char[] digits = new char[4];

        for (int j = 0; j < count; j++)
        {
            digits[0] = '\0';
            digits[1] = '\0';
            digits[2] = '\0';
            digits[3] = '\0';
            int length = 0;
            while (data[start + length] != ',')
            {
                digits[length] = data[start + length];
                length++;
            }

            // Unused slots hold '\0', which trim removes. For example, "12,5,300," with count 3
            // yields 12, 5 and 300.
            values[j] = Integer.parseInt(new String(digits).trim());
            // Skips the digits and the comma to reach the next value.
            start += length + 1;
        }
    }

    public final void render(Graphics g )
    {
         //paint the left side of the background
             SpriteLoader.drawSprite(0, g, (byte) leftTile, (byte) 0, (short) (leftSegment.x+leftOffsetX),  (short)(leftSegment.y+leftOffsetY) );
        //paint the right side of the background
             SpriteLoader.drawSprite(0, g, (byte) rightTile, (byte) 0, (short) (rightSegment.x+rightOffsetX),  (short)(rightSegment.y+rightOffsetY) );
    }

    private void loadLevel(String filename)
    {
        // Open the file and read data
        int next = 0;
        int line = 0;
        // Reads the resource "/t" byte by byte. If it is missing, the null stream throws inside
        // the try, the trace is printed, and levelData keeps its null entries.
        InputStream inputStream = getClass().getResourceAsStream("/" + filename);
        try
        {
            // Read the data from the file
            next = inputStream.read();

            // Each line ends at '\n', and reading stops at a line that begins with '#'. Carriage
            // returns stay in the stored line, which is why loadParts trims the count.
            while ((char) next != '#')
            {
                levelData[line] = "";
                while ((char) next != '\n')
                {
                    char ch = (char) next;
                    levelData[line] = levelData[line] + ch;
                    next = inputStream.read();
                }
                next = inputStream.read();
                line++;
            }
            inputStream.close();
        }
        catch (Exception e){ e.printStackTrace(); }
        System.gc();
    }
}
