import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Board
{
    public Rect leftSegment;  // left segment bounds
    public Rect rightSegment;  // right segment bounds
    public int offsetX;
    public int offsetY;
    public int nextX;
    public int nextY;

    public int energy;  // scroll speed/energy
    public int verticalSpeed;  // speed
    public int scrollTimer;  // timer
    public int scrollInterval;

    public boolean gameOver;  // game over
    public boolean autoDamage;

    public Cell2[] leftParts;
    public Cell2[] rightParts;
    public int leftTile;
    public int rightTile;

    public String[] levelData = new String[35];
    public int layout = 0;
    public SpriteLoader sprite;
    public Board(Rect bounds, int leftOffsetX, int leftOffsetY, int rightOffsetX, int rightOffsetY, int energy, int timer, int interval, boolean gameOver, boolean autoDamage)
    {
        this.leftSegment = new Rect();
        this.rightSegment = new Rect();
        this.leftSegment.x = bounds.x;
        this.leftSegment.y = bounds.y;
        this.leftSegment.width = bounds.width;
        this.leftSegment.height = bounds.height;
        this.leftParts = new Cell2[25];
        this.rightParts = new Cell2[25];
        this.rightSegment.x = this.leftSegment.x + this.leftSegment.width;
        this.rightSegment.y = this.leftSegment.y;
        this.rightSegment.width = this.leftSegment.width;
        this.rightSegment.height = this.leftSegment.height;
        this.offsetX = this.leftSegment.x + leftOffsetX;
        this.offsetY = this.leftSegment.y + leftOffsetY;
        this.nextX = this.rightSegment.x + rightOffsetX;
        this.nextY = this.rightSegment.y + rightOffsetY;
        this.energy = energy;
        this.verticalSpeed = 0;
        this.scrollTimer = timer;
        this.scrollInterval = interval;
        this.gameOver = gameOver;
        this.autoDamage = autoDamage;

        for (int cc = 0; cc < 25; cc++)
        {
            this.leftParts[cc] = null;
            this.rightParts[cc] = null;
        }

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

                this.leftSegment.x -= this.energy;
                this.rightSegment.x -= this.energy;
                this.leftSegment.y += this.verticalSpeed;
                this.verticalSpeed = 0;
                if (this.leftSegment.y + this.leftSegment.height - 140 <= 0)
                    this.leftSegment.y = -(this.leftSegment.height - 140);
                else if (this.leftSegment.y > 0)
                    this.leftSegment.y = 0;

                this.rightSegment.y = this.leftSegment.y;
                this.scrollTimer = 0;

                if (this.layout == 1)
                {
                    if (this.leftSegment.x + this.leftSegment.width <= 0)
                        this.leftSegment.x = this.rightSegment.x + this.rightSegment.width;

                    if (this.rightSegment.x + this.rightSegment.width <= 0)
                        this.rightSegment.x = this.leftSegment.x + this.leftSegment.width;
                }
                else
                {
                    if (this.leftSegment.x + this.leftSegment.width <= 0)
                    {
                        this.leftTile = GameMidlet.nextRandom(4);
                        if (this.leftTile > 3)
                            this.leftTile = 3;
                        this.leftSegment.width = SpriteLoader.layers[0][this.leftTile].width;
                        this.offsetY = this.leftSegment.height - SpriteLoader.layers[0][this.leftTile].height;
                        this.leftSegment.x = this.rightSegment.x + this.rightSegment.width;
                        loadParts(this.leftTile, this.leftParts, this.leftSegment, this.offsetX, this.offsetY);
                    }

                    if (this.rightSegment.x + this.rightSegment.width <= 0)
                    {
                        this.rightTile = GameMidlet.nextRandom(4);
                        if (this.rightTile > 3)
                            this.rightTile = 3;
                        this.rightSegment.width = SpriteLoader.layers[0][this.rightTile].width;
                        this.rightSegment.x = this.leftSegment.x + this.leftSegment.width;
                        this.nextY = this.rightSegment.height - SpriteLoader.layers[0][this.rightTile].height;
                        loadParts(this.rightTile, this.rightParts, this.rightSegment, this.nextX, this.nextY);
                    }
                }

                if (this.leftParts[0] != null && this.rightParts[0] != null)
                {
                    for (int dd = 0; dd < 25; dd++)
                    {
                        if (this.leftParts[dd].bounds.width != 0)
                        {
                            this.leftParts[dd].bounds.x = this.leftSegment.x + this.leftParts[dd].offsetX;
                            this.leftParts[dd].bounds.y = this.leftSegment.y + this.leftParts[dd].offsetY;
                        }
                       
                        if (this.rightParts[dd].bounds.width != 0)
                        {
                            this.rightParts[dd].bounds.x = this.rightSegment.x + this.rightParts[dd].offsetX;
                            this.rightParts[dd].bounds.y = this.rightSegment.y + this.rightParts[dd].offsetY;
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
        this.energy -= i;
        if (this.energy < 0)
        {
            this.energy = 0;
            this.gameOver = true;
        }
    }

    public final void heal(int i)
    {
        this.energy += i;
        if (this.energy > 50)
            this.energy = 50;
    }

    public final void loadParts(int tile, Cell2[] parts, Rect segment, int baseX, int baseY)
    {
        if (SpriteLoader.layerCount == 0 || levelData == null)
            return;

        int[] xs = new int[25];
        int[] ys = new int[25];
        int[] kinds = new int[25];
        int i = 0 + tile * 4;
        int j = 0;
        int k = Integer.parseInt(levelData[i].trim());
        int l;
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
                parseNumbers(levelData[i + (m + 1)].toCharArray(), xs, k);
            }
            else if (m == 1)
            {
                parseNumbers(levelData[i + (m + 1)].toCharArray(), ys, k);
            }
            else if (m == 2)
            {
                parseNumbers(levelData[i + (m + 1)].toCharArray(), kinds, k);
            }
        }
        for (j = 0; j < k; j++)
        {
            parts[j].set(baseX + xs[j], baseY + ys[j], kinds[j], 5, segment.x, segment.y);
        }
    }

    // Parses comma-separated numbers
    private static void parseNumbers(char[] data, int[] s, int k)
    {
        int i = 0;
        char[] n = new char[4];

        for (int j = 0; j < k; j++)
        {
            n[0] = '\0';
            n[1] = '\0';
            n[2] = '\0';
            n[3] = '\0';
            int i2 = 0;
            while (data[i + i2] != ',')
            {
                n[i2] = data[i + i2];
                i2++;
            }

            s[j] = Integer.parseInt(new String(n).trim());
            i += i2 + 1;
        }
    }

    public final void render(Graphics g )
    {
         //paint the left side of the background
             SpriteLoader.drawSprite(0, g, (byte) leftTile, (byte) 0, (short) (leftSegment.x+offsetX),  (short)(leftSegment.y+offsetY) );
        //paint the right side of the background
             SpriteLoader.drawSprite(0, g, (byte) rightTile, (byte) 0, (short) (rightSegment.x+nextX),  (short)(rightSegment.y+nextY) );
    }

    private void loadLevel(String filename)
    {
        // Open the file and read data
        int cc = 0;
        int dd = 0;
        InputStream inputStream = getClass().getResourceAsStream("/" + filename);
        try
        {
            // Read the data from the file
            cc = inputStream.read();

            while ((char) cc != '#')
            {
                levelData[dd] = "";
                while ((char) cc != '\n')
                {
                    char ch = (char) cc;
                    levelData[dd] = levelData[dd] + ch;
                    cc = inputStream.read();
                }
                cc = inputStream.read();
                dd++;
            }
            inputStream.close();
        }
        catch (Exception e){ e.printStackTrace(); }
        java.lang.System.gc();
    }
}
