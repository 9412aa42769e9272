/*
 * A floating pickup that drifts left 2 pixels per update until it comes within a 15-pixel margin
 * of the player. It then homes in on the player's sprite centre and, when close, deactivates and,
 * for kind 0, adds 90 to the player's health. It also shifts vertically with the player's rise
 * while jumpSpeed exceeds 70. All instances share one static colorPhase that cycles 0 to 4 and
 * sets the green channel of the inner colour.
 */
import javax.microedition.lcdui.Graphics;

public final class Bullet
{
    public int x;
    public int y;
    public boolean active;
    public int kind;
    public boolean chasing;

    /**
     * Every active bullet's update advances this shared counter, so with several bullets the
     * colour cycles faster.
     */
    public static int colorPhase = 0;  

    public int age;
 

    public Bullet(int x, int y, int kind, boolean active)
    {
        this.x = x;
        this.y = y;
        this.active = active;
        this.kind = kind;
        this.chasing = false;
    }

    public final void update(Board board, DataSource data)
    {
        if (active)
        {
            // Deactivating here does not stop the rest of this update.
            if (13 + this.x < 0)
                active = false;

            age++;
            colorPhase++;
            if (colorPhase > 4)
                colorPhase = 0;

            // Once chasing is set it stays on until the pickup completes, so the overlap test is
            // only needed to start the chase.
            if (!collidesWithPlayer(board, data) && !chasing)
            {

                scrollBy(2);

            }
            else
            {
                chasing = true;
                chasePlayer(board, data);
            }

            followScroll(data);
        }
    }

    public final void spawn(int x, int y)
    {
        this.x = x;
        this.y = y;
        this.active = true;
        this.chasing = false;
        this.age = 0;
    }

    private void scrollBy(int p)
    {
        this.x -= p;
    }

    // overlap test with a 15 pixel margin around the player
    private boolean collidesWithPlayer(Board board, DataSource data)
    {
     
        // The hero box is widened by 15 pixels on every side and compared with a 30x30 box at the
        // bullet. leftSegment.y is added because the player's y is relative to the scroll.
        int heroLeft = data.x - 15;
        int left = x;
        int heroRight = heroLeft + SpriteLoader.layers[1][data.state].cells[data.frame].width + 30;
        int right = x + 30;
        int heroTop = board.leftSegment.y + data.y - 15;
        int top = y;
        int heroBottom = heroTop + SpriteLoader.layers[1][data.state].cells[data.frame].height + 30;
        int bottom = y + 30 ;
      
            if (heroBottom < top || heroTop > bottom || heroRight < left || heroLeft > right)
            {
                return false;
            }
        
        return true;
    }

    private void chasePlayer(Board board, DataSource data)
    {
        // The target is the sprite centre minus 7, which centres the drawn cross on the hero.
        int targetX = data.x + (SpriteLoader.layers[1][data.state].cells[data.frame].width >> 1) - 7;
        int targetY = board.leftSegment.y + data.y + (SpriteLoader.layers[1][data.state].cells[data.frame].height >> 1) - 7;
        int diffX = Math.abs(targetX - this.x);
        int diffY = Math.abs(targetY - this.y);

        // Each step halves the gap: 20 becomes 10, then 5, then 3; within 2 pixels it snaps to the
        // target.
        if (diffX > 2)
        {
            if (targetX < this.x)
                this.x -= (diffX / 2);
            else
                this.x += (diffX / 2);

            chasing = true;
        }
        else
        {
            this.x = targetX;
        }

        if (diffY > 2)
        {
            if (targetY < this.y)
                this.y -= (diffY / 2);
            else
                this.y += (diffY / 2);

            chasing = true;
        }
        else
        {
            this.y = targetY;
        }

        // This uses the distances measured before this step's move.
        if (diffX <= 10 && diffY <= 10)
        {
            this.chasing = false;
            if (this.kind == 0)
            {
                data.health += 90;
            }

            this.active = false;
            this.x = targetX;
            this.y = targetY;
        }
    }

    private void followScroll(DataSource data)
    {
        // prevY of 0 is treated as unset and initialised from y.
        if (data.prevY == 0)
            data.prevY = data.y;

        int rise = data.prevY - data.y;
        // Both branches add rise to y; the shift only happens while jumpSpeed exceeds 70.
        if (data.jumpSpeed > 70)
        {
            if (rise >= 0)
                this.y += rise;
            else
                this.y -= -rise;
        }
    }

    /**
     * Draws a cross with a blue-grey outline and an inner fill whose green channel runs from 0 to
     * 204.
     */
    public final void render(Graphics g)
    {
        if(active)
        {
            g.setColor(70, 125, 155);
            g.fillRect(x, y, 7, 13);
            g.fillRect(x-3, y+3, 13, 7);
            g.setColor(255, 51*colorPhase, 0);    
            g.fillRect(x+1, y+1, 5, 11);
            g.fillRect(x-2, y+4, 11, 5);
        }
    }

}
