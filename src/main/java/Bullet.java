import javax.microedition.lcdui.Graphics;

public final class Bullet
{
    public int x;
    public int y;
    public boolean active;
    public int kind;
    public boolean chasing;

    public static int colorPhase = 0;  

    public int age;
 

    public Bullet(int XPos, int YPos, int kind, boolean active)
    {
        this.x = XPos;
        this.y = YPos;
        this.active = active;
        this.kind = kind;
        this.chasing = false;
    }

    public final void update(Board board, DataSource data)
    {
        if (active)
        {
            if (13 + this.x < 0)
                active = false;

            age++;
            colorPhase++;
            if (colorPhase > 4)
                colorPhase = 0;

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
     
        int a = data.x - 15;
        int d = x;
        int b = a + SpriteLoader.layers[1][data.state].cells[data.frame].width + 30;
        int e = x + 30;
        int c = board.leftSegment.y + data.y - 15;
        int f = y;
        int g = c + SpriteLoader.layers[1][data.state].cells[data.frame].height + 30;
        int h = y + 30 ;
      
            if (g < f || c > h || b < d || a > e)
            {
                return false;
            }
        
        return true;
    }

    private void chasePlayer(Board board, DataSource data)
    {
        int a = data.x + (SpriteLoader.layers[1][data.state].cells[data.frame].width >> 1) - 7;
        int b = board.leftSegment.y + data.y + (SpriteLoader.layers[1][data.state].cells[data.frame].height >> 1) - 7;
        int diffX = Math.abs(a - this.x);
        int diffY = Math.abs(b - this.y);

        if (diffX > 2)
        {
            if (a < this.x)
                this.x -= (diffX / 2);
            else
                this.x += (diffX / 2);

            chasing = true;
        }
        else
        {
            this.x = a;
        }

        if (diffY > 2)
        {
            if (b < this.y)
                this.y -= (diffY / 2);
            else
                this.y += (diffY / 2);

            chasing = true;
        }
        else
        {
            this.y = b;
        }

        if (diffX <= 10 && diffY <= 10)
        {
            this.chasing = false;
            if (this.kind == 0)
            {
                data.health += 90;
            }

            this.active = false;
            this.x = a;
            this.y = b;
        }
    }

    private void followScroll(DataSource data)
    {
        int a = 0;

        if (data.prevY == 0)
            data.prevY = data.y;

        a = data.prevY - data.y;
        if (data.jumpSpeed > 70)
        {
            if (a >= 0)
                this.y += a;
            else
                this.y -= -a;
        }
    }

    public final void render(Graphics g)
    {
        if(active)
        {
            g.setColor(70, 125, 155);
            g.fillRect((short)x, (short)y, 7, 13);
            g.fillRect((short)x-3, (short)y+3, 13, 7);
            g.setColor(255, 51*colorPhase, 0);    
            g.fillRect((short)x+1, (short)y+1, 5, 11);
            g.fillRect((short)x-2, (short)y+4, 11, 5);
        }
    }

}
