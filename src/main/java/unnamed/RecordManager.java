/*
 * Each access method wraps one RecordStore call. It reports failure by value, -1 or null, or by
 * nothing for setRecord.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * The game's record store, opened (and created if missing) once and kept open. Failures are
 * printed, not thrown.
 */
public final class RecordManager
{
    private RecordStore store;

    public RecordManager(String name)
    {
        try
        {
            // The true argument creates the store when none with this name exists.
            store = RecordStore.openRecordStore(name, true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * If opening failed, store is null here. The resulting exception is caught the same way, so
     * the method returns -1.
     */
    public int addRecord(byte[] data, int offset, int length)
    {
        try
        {
            return store.addRecord(data, offset, length);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // RMS record ids start at 1, so -1 cannot be confused with a real id.
            return -1;
        }
    }

    public byte[] getRecord(int id)
    {
        try
        {
            return store.getRecord(id);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Callers must check for null, which is returned both for a missing record and for a
            // store that never opened.
            return null;
        }
    }

    public void setRecord(int id, byte[] data, int offset, int length)
    {
        try
        {
            store.setRecord(id, data, offset, length);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
