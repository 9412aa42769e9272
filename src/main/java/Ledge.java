/**
 * One ledge of a board tile: its offset inside the tile and its bounds on the board.
 */
public final class Ledge
{
    public int offsetX;
    public int offsetY;
    public Rect bounds;

    /**
     * Only the bounds are set here. The offsets stay 0 until set is called.
     */
    public Ledge(int x, int y, int width, int height)
    {
        this.bounds = new Rect(x, y, width, height);
    }

    /**
     * Keeps the offsets and places bounds at origin + offset with the given size.
     */
    public final void set(int offsetX, int offsetY, int width, int height, int originX, int originY)
    {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        // For example, offset (10, 4) on a tile at (100, 50) places the bounds at (110, 54).
        this.bounds.set(originX + offsetX, originY + offsetY, width, height);
    }
}
