/*
 * Keeps progress and a five-place score table in one record of a MIDP record store. The progress
 * is the first slotStates entry of each of two regions on the midlet. create reads record 1 back
 * into the midlet and a new manager. save writes the whole record, over record 1 or as a new
 * record when the store is empty. The two region methods first raise a region's entry to
 * GameMidlet.savedSlotStates when that is higher. The table is not kept sorted: add and
 * isHighScore both work from lowestPlace.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the regions' progress and the five best scores in the game's record store.
 */
public final class SaveManager
{
    /**
     * create and save both open the store under this one name, so they read and write the same
     * record.
     */
    private static final String STORE_NAME = "save";

    public GameMidlet midlet;
    /**
     * A null name marks a free place in the table; names and values pair up by index.
     */
    public String[] names = new String[5];
    public int[] values = new int[5];

    /**
     * Opens the store and reads back the saved progress into midlet.slotStates and the scores.
     */
    public static SaveManager create(GameMidlet midlet)
    {
        SaveManager manager = new SaveManager();
        manager.midlet = midlet;
        try
        {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // An empty store means nothing was saved yet, so the midlet's slotStates and the empty
            // table are left as they are.
            if (store.getNumRecords() > 0)
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // Must read in the order save writes: two region ints, then for each place a flag,
                // the name only when the flag is true, and the score.
                midlet.slotStates[0][0] = in.readInt();
                midlet.slotStates[1][0] = in.readInt();
                for (int i = 0; i < 5; i++)
                {
                    if (in.readBoolean())
                    {
                        manager.names[i] = in.readUTF();
                    }
                    manager.values[i] = in.readInt();
                }
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
        // Any failure while opening or reading is caught here, and the manager is returned with
        // whatever was read before it.
        return manager;
    }

    /**
     * Puts a score into the first free place, or in place of the lowest when it is higher.
     */
    public final void add(String name, int score)
    {
        // Example: with values {50,10,40,30,20} all named, lowestPlace gives 1, so a score of 60
        // replaces the 10 there and the table becomes {50,60,40,30,20}.
        int place = lowestPlace();
        if (this.names[place] == null || score > this.values[place])
        {
            this.names[place] = name;
            this.values[place] = score;
        }
    }

    public final boolean isHighScore(int score)
    {
        int place = lowestPlace();
        // A score of zero or less never qualifies. Otherwise a free place, or beating the lowest
        // score, does: with 10 lowest, 10 fails and 11 passes.
        return score > 0 && (this.names[place] == null || score > this.values[place]);
    }

    public final void saveFirstRegion()
    {
        keepProgress(0);
    }

    public final void saveSecondRegion()
    {
        keepProgress(1);
    }

    /**
     * Writes the progress and the scores.
     */
    public final void save()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(this.midlet.slotStates[0][0]);
            out.writeInt(this.midlet.slotStates[1][0]);
            for (int i = 0; i < 5; i++)
            {
                out.writeBoolean(this.names[i] != null);
                if (this.names[i] != null)
                {
                    out.writeUTF(this.names[i]);
                }
                out.writeInt(this.values[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // Only record 1 is used. It is overwritten once it exists and created on the first
            // save.
            if (store.getNumRecords() > 0)
            {
                store.setRecord(1, data, 0, data.length);
            }
            else
            {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void keepProgress(int region)
    {
        // Only a higher saved stage replaces the midlet's: saved 1 against kept 3 leaves 3. The
        // store is written in either case.
        if (GameMidlet.savedSlotStates[region][0] > this.midlet.slotStates[region][0])
        {
            this.midlet.slotStates[region][0] = GameMidlet.savedSlotStates[region][0];
        }
        save();
    }

    // The first free place, or else the place of the lowest score.
    private int lowestPlace()
    {
        int place = 0;
        for (int i = 0; i < 5; i++)
        {
            // Returns the first free place at once, so a lower score in a later place is never
            // looked at.
            if (this.names[i] == null)
            {
                return i;
            }
            if (this.values[i] < this.values[place])
            {
                place = i;
            }
        }
        return place;
    }
}
