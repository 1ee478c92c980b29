/*
 * Turns the world's stage, the scene count and the party's PlayerData into one byte record and
 * reads it back in the same order. save writes the record through DataOutputStream into
 * Game.instance.records at slot + 2. load first asks Game.instance.hasSaveData, then fills the
 * existing objects field by field. The int tables are written without their sizes, so a load
 * depends on the arrays already having the shapes they had when saved. Both methods print and
 * swallow any exception, so a failure leaves whatever had been written or read up to that point.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * The world's progress, and the save slots: slot n is kept in record n + 2 (record 1 holds the
 * save dates, record 5 the purchase counters).
 */
public final class SaveData
{
    /** Set to make the next GameWorld load Game.instance.selectedSlot. */
    public static boolean loaded;

    /** Scenes passed. */
    public int level;

    /**
     * Writes the world's stage, this level and the party into the slot's record.
     */
    public void save(GameWorld world, int slot)
    {
        PlayerData data = world.data;
        try
        {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            // The write order is the record format: load reads in exactly this order, and a field
            // added to one method but not the other shifts every later value.
            dataOut.writeInt(world.stage);
            dataOut.writeInt(level);
            dataOut.writeInt(data.coins);
            dataOut.writeInt(data.points);
            // Levels and experience go out as a two-row table in one call, levels first.
            writeTable(dataOut, new int[][] { data.levels, data.experience });
            writeTable(dataOut, data.stats);
            writeTable(dataOut, data.maxStats);
            writeTable(dataOut, data.skillLevels);
            writeCards(dataOut, data.heroes);
            writeCards(dataOut, data.equipment);

            byte[] bytes = byteOut.toByteArray();
            Game.instance.records.setRecord(slot + 2, bytes, 0, bytes.length);
            dataOut.close();
            byteOut.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads back what save wrote; an empty slot changes nothing.
     */
    public void load(GameWorld world, int slot)
    {
        // The record id, not the slot, is checked, so the same offset of 2 applies here.
        if (!Game.instance.hasSaveData(slot + 2))
        {
            return;
        }
        PlayerData data = world.data;
        try
        {
            byte[] bytes = Game.instance.records.getRecord(slot + 2);
            DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(bytes));
            world.stage = dataIn.readInt();
            level = dataIn.readInt();
            data.coins = dataIn.readInt();
            data.points = dataIn.readInt();
            // readTable fills the arrays in place, so data.levels and data.experience must already
            // be as long as they were when saved.
            readTable(dataIn, new int[][] { data.levels, data.experience });
            readTable(dataIn, data.stats);
            readTable(dataIn, data.maxStats);
            readTable(dataIn, data.skillLevels);
            readCards(dataIn, data.heroes);
            readCards(dataIn, data.equipment);
            dataIn.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes row-major with no lengths; a 3 by 4 table becomes 12 plain ints.
     */
    private static void writeTable(DataOutputStream dataOut, int[][] table) throws Exception
    {
        for (int i = 0; i < table.length; i++)
        {
            for (int j = 0; j < table[i].length; j++)
            {
                dataOut.writeInt(table[i][j]);
            }
        }
    }

    private static void readTable(DataInputStream dataIn, int[][] table) throws Exception
    {
        for (int i = 0; i < table.length; i++)
        {
            for (int j = 0; j < table[i].length; j++)
            {
                table[i][j] = dataIn.readInt();
            }
        }
    }

    /**
     * A count, then an id and count pair per card; two cards take 1 + 2 * 2 = 5 ints.
     */
    private static void writeCards(DataOutputStream dataOut, Vector cards) throws Exception
    {
        dataOut.writeInt(cards.size());
        for (int i = 0; i < cards.size(); i++)
        {
            HeroCard card = (HeroCard)cards.elementAt(i);
            dataOut.writeInt(card.id);
            dataOut.writeInt(card.count);
        }
    }

    private static void readCards(DataInputStream dataIn, Vector cards) throws Exception
    {
        // Cleared first, so loading replaces the cards instead of appending to them.
        cards.removeAllElements();
        // Counts down from the stored count; a count of 0 adds nothing.
        for (int i = dataIn.readInt(); i > 0; i--)
        {
            // Java evaluates arguments left to right, so the first read is the id and the second
            // the count, matching writeCards.
            cards.addElement(new HeroCard(dataIn.readInt(), dataIn.readInt()));
        }
    }
}
