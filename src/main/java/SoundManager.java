/*
 * Holds two audio clips, id 0 for the menu and id 1 for in-game music. load creates a clip, play
 * starts it only while the static enabled flag is set, and stopAll stops both. Every exception is
 * caught and printed to the console, so sound failures never interrupt the game.
 */
import com.samsung.util.AudioClip;

public final class SoundManager
{
    public AudioClip menuClip;
    public AudioClip ingameClip;
    public static boolean enabled;

    public SoundManager(GameCanvas parent)
    {
    }

    public final void load(int id)
    {
        String strSound = "";
        try
        {
            // Ids other than 0 and 1 do nothing.
            switch (id)
            {
                case 0:
                    menuClip = new AudioClip(1, strSound);
                    strSound = null;
                    break;

                case 1:
                    strSound = "/ingame.mmf";
                    ingameClip = new AudioClip(1, strSound);
                    strSound = null;
                    break;
            }
        }
        catch (Exception ex)
        {
            System.out.println("Exception1111111:" + ex);
        }
    }

    public final void play(byte id)
    {    
        try
        {
            if (enabled)
            {
                // Ids other than 0 and 1 are ignored.
                switch (id)
                {
                    case 0:
                        menuClip.play(0, 2);
                        break;
                    case 1:
                        ingameClip.play(0, 2);
                        break;
                }
            }
        }
        catch (Exception ex)
        {
            System.out.println("Error sound" + ex.toString());
        }
    }

    public final void stopAll()
    {
        try
        {
            // Only menuClip is null-checked. A null ingameClip throws, which is caught and
            // printed.
            if (menuClip != null)
                menuClip.stop();
            ingameClip.stop();
        }
        catch (Exception ex)
        {
            System.out.println("Cannot Stop Sound of type  Exception is " + ex);
        }
    }
}
