/**
 * One animation frame: the parts drawn for it, its size and the x, y step it moves its owner by.
 */
public final class Cell
{
    public int partCount;
    public int width;
    public int height;
    public int x;
    public int y;
    /**
     * Each part is drawn from one Frame of the sheet. partCount gives how many entries of parts
     * are in use.
     */
    public Part[] parts;
}
