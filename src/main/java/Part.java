/**
 * One piece of a cell: where it is drawn and which frame of the sheet fills it.
 */
public final class Part
{
    public int x;
    public int y;
    public int width;
    public int height;
    /**
     * Selects which Frame of the sheet fills this part.
     */
    public int frameIndex;
    public byte flags;
}
