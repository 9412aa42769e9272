/*
 * Holds the player's position, animation state, health and movement, and updates them once per
 * call. update clamps health, enters the death state at zero health, and applies halving knockback
 * (up) or recoil (down). It then advances the animation, adds the per-frame movement from the
 * sprite layer 1 region, and clears input requests. Finally it clamps y against the board and the
 * floor and publishes the bounds to GameMidlet.heroBounds. Input arrives through restartRequested
 * and actionRequested set before update, which consumes or clears them in the same call. y is
 * relative to the board's vertical scroll, which render adds back.
 */
import javax.microedition.lcdui.Graphics;

public final class DataSource
{
    public int x;      // position x
    public int y; // position y
    /**
     * Bullets compare this with y to follow the player's rise, and it is reset to y on every
     * clamp; 0 means unset to Bullet.
     */
    public int prevY;  // previous y
    public int groundY;
    public int jumpSpeed;
    public int knockback;
    public int recoil;
    /**
     * Indexes layer 1 animations. 1 is WALK; actions lead into 7, 4 or 6; 9 is the death loop.
     */
    public int state;     // animation state
    public int pose;
    public int frame;   // animation frame
    public int hitTimer;
    /**
     * Clamped to 0 through GameMidlet.maxHealth at the start of each update.
     */
    public int health;  // health
    public int maxSpeed;
    public int coins;
    public boolean dead; // dead?
    public boolean landed;
    public boolean visible;
    public boolean restartRequested;
    public boolean actionRequested;

    public SpriteLoader sprite;

    public DataSource(int x, int y, int jumpSpeed, boolean dead)
    {
        this.x = x;
        this.y = y;
        this.prevY = 0;
        this.hitTimer = 0;
        this.groundY = GameMidlet.startHeight;
        this.jumpSpeed = jumpSpeed;
        this.dead = dead;
        this.state = 0;
        this.pose = 0;
        this.restartRequested = false;
        this.actionRequested = false;
        this.coins = 0;
        this.visible = true;
        this.landed = false;
        this.maxSpeed = GameMidlet.maxSpeed;
        this.health = GameMidlet.maxHealth;
        this.sprite = new SpriteLoader(this);
    }

    public final void update(Board board)
    {
        if (!this.dead)
        {
            // restrict health to its valid range
            if (this.health < 0)
                this.health = 0;
            else if (this.health > GameMidlet.maxHealth)
                this.health = GameMidlet.maxHealth;

            // Enters state 9 once at frame 0; advanceAnimation loops state 9 without ever leaving
            // it.
            if (this.health <= 0 && this.state != 9)
            {
                this.state = 9;
                this.frame = 0;
            }
            // These states cancel any pending knockback and recoil.
            if (this.state == 0 || this.state == 9 || this.state == 8 || this.state == 3 || this.state == 4 || this.state == 5 || this.state == 6)
            {
                this.knockback = 0;
                this.recoil = 0;
            }

            // Knockback is halved before it is used, so 100 moves up 50, 25, 12, 6, 3 and 1, which
            // is 97 pixels in all. Knockback takes precedence over recoil.
            if (this.knockback != 0)
            {
                this.knockback /= 2;
                if (this.knockback > 0)
                    moveUp(this.knockback);

            }
            else if (this.recoil != 0)
            {
                this.recoil /= 2;
                if (this.recoil > 0)
                    moveDown(this.recoil);
            }


            advanceAnimation();
            // Runs after advanceAnimation so the movement matches the frame that will be drawn.
            Rect step = SpriteLoader.getRegion(1, (byte) this.state, (short) this.frame);
            this.x += step.x;
            this.y += step.y;
            // Requests are dropped every update, whether or not they were consumed.
            clearRequests();


            // Keeps y from going above the board's scroll position, then from going above 0.
            if (this.y < board.leftSegment.y)
            {
                this.y = board.leftSegment.y;
                this.prevY = this.y;
                this.knockback = 0;
            }

            if (this.y < 0)
            {
                this.y = 0;
                this.prevY = this.y;
                this.knockback = 0;
            }
            else if (this.state != 0 && this.state != 9)
            {
                // When the sprite's bottom passes the segment height, the player is put on the
                // floor, loses 15 health and restarts walking at x=5. For example, height 300 and
                // cell height 40 gives y=260. Knockback 100 applies from the next update because
                // WALK is not one of the cancelling states.
                if (this.y > board.leftSegment.height - SpriteLoader.layers[1][this.state].cells[this.frame].height)
                {
                    this.y = board.leftSegment.height - SpriteLoader.layers[1][this.state].cells[this.frame].height;
                    this.prevY = this.y;
                    this.landed = true;
                    this.jumpSpeed = 0;
                    this.recoil = 0;
                    this.knockback = 100;
                    this.health -= 15;
                    if (this.health < 0)
                        this.health = 0;
                    this.frame = 0;
                    this.x = 5;
                    this.state = WALK;
                }
            }
            // A fallback that pins any state but 0 at the segment height.
            if (this.state != 0 && this.y > board.leftSegment.height)
            {
                this.y = board.leftSegment.height;
                this.x = 5;
            }

        }
        // Refreshed on every call, even when dead, using the unscrolled y.
        GameMidlet.heroBounds.set(this.x, this.y, SpriteLoader.layers[1][this.state].cells[this.frame].width, SpriteLoader.layers[1][this.state].cells[this.frame].height);
    }

    public final void moveUp(int distance)
    {
        this.y -= distance;
    }

    public final void moveDown(int distance)
    {
        this.y += distance;
    }

    public final void render(Graphics g, Board board)
    {
        if (this.visible)
        {
            SpriteLoader.drawSprite(1, g, (byte) this.state, (byte) this.frame, (short) this.x, (short) (board.leftSegment.y + this.y));
        }
    }

    private void advanceAnimation()
    {
        // A restart request takes precedence over any action and returns to WALK at frame 0.
        if (this.restartRequested)
        {
            this.frame = 0;
            this.x = 5;
            this.state = WALK;
            this.restartRequested = false;
        }
        else if (this.state == WALK || this.state == 8)
        {

            if (this.restartRequested)
            {
                this.frame = 0;
                this.x = 5;
                this.state = WALK;
                this.restartRequested = false;
            }
            if (this.actionRequested)
            {
                this.frame = 0;
                this.x = 5;
                // Any k below 90 gives state 7. For k from 90 to 99 the state is unchanged, but
                // the request is still consumed.
                int k = GameMidlet.nextRandom(100);
                if (k < 10)
                {
                    this.state = 7;
                }
                else if (k < 15)
                {
                    this.state = 7;
                }
                else if (k < 20)
                {
                    this.state = 7;
                }
                else if (k < 30)
                {
                    this.state = 7;
                }
                else if (k < 35)
                {
                    this.state = 7;
                }
                else if (k < 45)
                {
                    this.state = 7;
                }
                else if (k < 60)
                {
                    this.state = 7;
                }
                else if (k < 75)
                {
                    this.state = 7;
                }
                else if (k < 90)
                {
                    this.state = 7;
                }
                actionRequested = false;
            }

        }
        else if (this.state == 3)
        {
            if (this.actionRequested)
            {
                this.frame = 0;
                this.x = 5;
                // Every value of k leads to state 4.
                int k = GameMidlet.nextRandom(100);
                if (k < 10)
                {
                    this.state = 4;
                }
                else if (k < 15)
                {
                    this.state = 4;
                }
                else if (k < 20)
                {
                    this.state = 4;
                }
                else if (k < 30)
                {
                    this.state = 4;
                }
                else if (k < 35)
                {
                    this.state = 4;
                }
                else if (k < 45)
                {
                    this.state = 4;
                }
                else if (k < 60)
                {
                    this.state = 4;
                }
                else if (k < 75)
                {
                    this.state = 4;
                }
                else if (k < 90)
                {
                    this.state = 4;
                }
                else
                    this.state = 4;

                this.actionRequested = false;
            }
        }
        else if (this.state == 5)
        {
            if (this.actionRequested)
            {
                this.frame = 0;
                this.x = 5;
                // Every value of k leads to state 6.
                int k = GameMidlet.nextRandom(100);
                if (k < 10)
                {
                    this.state = 6;
                }
                else if (k < 15)
                {
                    this.state = 6;
                }
                else if (k < 20)
                {
                    this.state = 6;
                }
                else if (k < 30)
                {
                    this.state = 6;
                }
                else if (k < 35)
                {
                    this.state = 6;
                }
                else if (k < 45)
                {
                    this.state = 6;
                }
                else if (k < 60)
                {
                    this.state = 6;
                }
                else if (k < 75)
                {
                    this.state = 6;
                }
                else if (k < 90)
                {
                    this.state = 6;
                }
                else
                    this.state = 6;

                this.actionRequested = false;
            }
        }

        // Each case moves one frame forward and wraps at the layer's cell count. On wrapping,
        // states 0, 4, 6, 7 and 8 return to WALK, states 1, 2, 3 and 5 loop, and state 9 loops
        // without resetting x.
        switch (this.state)
        {
            case 0:
                this.frame += 1;

                if (this.frame >= SpriteLoader.layers[1][this.state].cellCount)
                {
                    this.frame = 0;
                    this.x = 5;
                    this.state = WALK;
                }
                break;

            case WALK:
                this.frame += 1;

                if (this.frame >= SpriteLoader.layers[1][this.state].cellCount)
                {
                    this.frame = 0;
                    this.x = 5;
                }
                break;
            case 2:
                this.frame += 1;
                if (this.frame >= SpriteLoader.layers[1][this.state].cellCount)
                {
                    this.frame = 0;
                    this.x = 5;
                }
                break;
            case 3:
                this.frame += 1;
                if (this.frame >= SpriteLoader.layers[1][this.state].cellCount)
                {
                    this.frame = 0;
                    this.x = 5;
                }
                break;
            case 4:
                this.frame += 1;
                if (this.frame >= SpriteLoader.layers[1][this.state].cellCount)
                {
                    this.frame = 0;
                    this.x = 5;
                    this.state = WALK;
                }
                break;
            case 5:
                this.frame += 1;
                if (this.frame >= SpriteLoader.layers[1][this.state].cellCount)
                {
                    this.frame = 0;
                    this.x = 5;
                }
                break;
            case 6:
                this.frame += 1;
                if (this.frame >= SpriteLoader.layers[1][this.state].cellCount)
                {
                    this.frame = 0;
                    this.x = 5;
                    this.state = WALK;
                }
                break;
            case 7:
                this.frame += 1;
                if (this.frame >= SpriteLoader.layers[1][this.state].cellCount)
                {
                    this.frame = 0;
                    this.x = 5;
                    this.state = WALK;
                }
                break;
            case 8:
                this.frame += 1;
                if (this.frame >= SpriteLoader.layers[1][this.state].cellCount)
                {
                    this.frame = 0;
                    this.state = WALK;
                    this.x = 5;
                }
                break;
            case 9:

                this.frame += 1;
                if (this.frame >= SpriteLoader.layers[1][this.state].cellCount)
                {
                    this.frame = 0;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Called by update after movement, so requests never carry over to the next update.
     */
    public final void clearRequests()
    {
        this.restartRequested = false;
        this.actionRequested = false;
    }
    private final static int WALK = 1;
}
