/*
 * Holds at most one open RecordStore in a static field. Each open method does nothing when a store
 * of the wanted name is already open; otherwise it closes the current store and opens or creates
 * the requested one. writeRecord and readRecord then work on whichever store is open, using
 * 1-based record ids. Exceptions are printed and swallowed, so callers see a failure only as a
 * null result or an unchanged store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStoreUtil
{
    private static RecordStore recordStore = null;

    public static void openAndFillRecords(String recordStoreName, int numberOfRecords, byte[] data)
    {
        try
        {
            if (recordStore == null || !recordStore.getName().equals(recordStoreName))
            {
                closeStore();
                recordStore = RecordStore.openRecordStore(recordStoreName, true);
                // A new store is filled with n one-byte records so that ids 1 to n exist for later
                // setRecord calls; an existing store is left as it is.
                if (recordStore.getNumRecords() == 0)
                {
                    byte[] dummy = new byte[]{0};
                    for (int i = 0; i < numberOfRecords; i++)
                    {
                        recordStore.addRecord(dummy, 0, dummy.length);
                    }
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void openWithDefaults(String recordStoreName, int numberOfRecords)
    {
        try
        {
            // When the named store is already open, it returns before the reset below, so the
            // records keep their contents.
            if (recordStore != null && recordStore.getName().equals(recordStoreName))
            {
                return;
            }

            closeStore();
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            byte[] zero = new byte[]{0};

            if (recordStore.getNumRecords() == 0)
            {
                for (int i = 0; i < numberOfRecords; i++)
                {
                    recordStore.addRecord(zero, 0, zero.length);
                }
            }
            else
            {
                // Resets records 1 to n to a single zero byte in an existing store; this throws if
                // the store has fewer than n records.
                for (int i = 0; i < numberOfRecords; i++)
                {
                    recordStore.setRecord(i + 1, zero, 0, zero.length);
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void copyStore(String sourceStoreName, String targetStoreName)
    {
        try
        {
            // When the source is already the open store, nothing is copied.
            if (recordStore != null && recordStore.getName().equals(sourceStoreName))
            {
                return;
            }

            closeStore();
            recordStore = RecordStore.openRecordStore(sourceStoreName, true);
            // Every record of the source is read into memory by ids 1 to n, so the read throws if
            // any id in that range has no record.
            byte[][] records = new byte[recordStore.getNumRecords()][];

            for (int i = 0; i < records.length; i++)
            {
                records[i] = recordStore.getRecord(i + 1);
            }

            recordStore.closeRecordStore();
            // The target stays open as the current store after the copy.
            recordStore = RecordStore.openRecordStore(targetStoreName, true);

            // An empty target gets the records appended. Otherwise ids 1 to n are overwritten,
            // which throws if the target has fewer records.
            if (recordStore.getNumRecords() == 0)
            {
                for (int i = 0; i < records.length; i++)
                {
                    recordStore.addRecord(records[i], 0, records[i].length);
                }
            }
            else
            {
                for (int i = 0; i < records.length; i++)
                {
                    recordStore.setRecord(i + 1, records[i], 0, records[i].length);
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void closeStore()
    {
        if (recordStore != null)
        {
            try
            {
                recordStore.closeRecordStore();
                // The field is cleared only after the close succeeds; if closing throws, the old
                // reference stays.
                recordStore = null;
                System.gc();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }

    public static void writeRecord(byte[] data, int id)
    {
        try
        {
            if (recordStore == null)
            {
                return;
            }

            // In an empty store, id is ignored and the data is appended as a new record.
            if (recordStore.getNumRecords() > 0)
            {
                recordStore.setRecord(id, data, 0, data.length);
            }
            else
            {
                recordStore.addRecord(data, 0, data.length);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static byte[] readRecord(int id)
    {
        try
        {
            // Returns null when no store is open or the open store is empty.
            if (recordStore != null && recordStore.getNumRecords() > 0)
            {
                return recordStore.getRecord(id);
            }
            return null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public static DataInputStream readRecordStream(int id)
    {
        try
        {
            byte[] data = readRecord(id);
            // A null record makes the ByteArrayInputStream constructor throw NullPointerException,
            // which is caught, so the method returns null.
            return new DataInputStream(new ByteArrayInputStream(data));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
}
