import javax.microedition.lcdui.Graphics;

/**
 * An enemy of sprite bank 3. Animation 0 walks, 1 attacks, 2 is struck and 3 dies. Its y is
 * relative to the board's top.
 */
public final class Enemy
{
    public int x;
    public int y;
    public int animation;
    public int frame;
    public int hits;
    public int value;
    public boolean active;

    public Enemy(int x, int y, SpriteLoader sprites, boolean active)
    {
        this.x = x;
        this.y = y;
        this.active = active;
        this.value = 20;
    }

    /**
     * An inactive enemy appears at screen position (a, b). An active one walks left by a + b / 5
     * and steps its animation.
     */
    public final void move(Rect board, int a, int b)
    {
        if (!this.active)
        {
            this.x = a;
            // Stored relative to the board's top. draw adds board.y back.
            this.y = b - board.y;
            this.animation = 0;
            this.frame = 0;
            this.active = true;
            return;
        }

        // Walks left by a + b / 5. For example, a = 4 and b = 25 moves it 9.
        this.x -= a + b / 5;
        this.frame++;
        // At the end of an animation, an attack goes back to walking. A strike leads to death once
        // hits is 0 or less, and a finished death deactivates the enemy.
        if (this.frame >= SpriteLoader.layers[3][this.animation].cellCount)
        {
            this.frame = 0;
            if (this.animation == 1)
            {
                this.animation = 0;
            }
            else if (this.animation == 2)
            {
                this.animation = (this.hits <= 0) ? 3 : 0;
            }
            else if (this.animation == 3)
            {
                this.active = false;
            }
        }

        // A walking enemy that comes within 30 of the left edge starts its attack at frame 0.
        if (this.animation == 0 && this.x < 30)
        {
            this.animation = 1;
            this.frame = 0;
        }

        // The enemy is gone once its right edge passes left of the screen. The width comes from
        // the cell chosen after the changes above.
        if (this.x + SpriteLoader.layers[3][this.animation].cells[this.frame].width < 0)
        {
            this.active = false;
        }
    }

    public final void draw(Graphics g, Rect board)
    {
        SpriteLoader.drawSprite(3, g, (byte) this.animation, (byte) this.frame, (short) this.x, (short) (board.y + this.y));
    }
}
