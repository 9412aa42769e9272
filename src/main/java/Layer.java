/**
 * One animation of a sprite bank: its cells and the size that the board reads for a tile.
 */
public final class Layer
{
    /**
     * cellCount bounds the frame index, and Enemy wraps its frame at this count.
     */
    public int cellCount;
    public int width;
    public int height;
    public Cell[] cells;
}
