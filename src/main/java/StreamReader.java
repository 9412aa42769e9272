import java.io.DataInputStream;
import java.io.IOException;

/**
 * Big-endian reads of the sprite bank files.
 */
public final class StreamReader
{
    public static short readShort(DataInputStream in) throws IOException
    {
        return in.readShort();
    }

    public static byte readByte(DataInputStream in) throws IOException
    {
        return in.readByte();
    }
}
