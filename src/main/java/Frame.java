/**
 * A region of a sprite sheet.
 */
public final class Frame
{
    /**
     * Offsets place this region within the sheet, and width and height give its size.
     */
    public int offsetX;
    public int offsetY;
    public int width;
    public int height;

    /**
     * Widens each short to the int field of the same name, keeping all four values as passed.
     */
    public Frame(short offsetX, short offsetY, short width, short height)
    {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
    }
}
