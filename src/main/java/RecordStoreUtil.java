/*
 * Wraps MIDP RecordStore calls so that each runs under one static lock and every exception is
 * swallowed. Failures show only as false, -1 or null results. Stores hold a single record:
 * replaceRecord deletes and recreates a store before adding its data, and readFirstRecord reads
 * record ID 1. describeStores and deleteCacheStores work from the list of store names the platform
 * reports.
 */
import javax.microedition.rms.RecordStore;

public final class RecordStoreUtil
{
  /**
   * Java monitors are reentrant, so the deleteStore calls nested inside other locked methods don't
   * block.
   */
  private static final Object lock = new Object();

  public static boolean exists(String name)
  {
    boolean exists = false;

    synchronized (lock)
    {
      try
      {
        RecordStore store;
        // Opening with create set to false throws for a missing store, which leaves exists false.
        exists = (store = RecordStore.openRecordStore(name, false)) != null;
        store.closeRecordStore();
      }
      catch (Throwable ignored)
      {
      }
    }
    return exists;
  }

  // Recreates the store empty and reports its available size
  private static int getFreeSpace(String name)
  {
    int sizeAvailable = -1;
    synchronized (lock)
    {
      deleteStore(name);

      try
      {
        RecordStore recordStore = RecordStore.openRecordStore(name, true);
        try
        {
          sizeAvailable = recordStore.getSizeAvailable();
        }
        catch (Throwable ignored)
        {
        }
        recordStore.closeRecordStore();
      }
      catch (Throwable ignored)
      {
      }
    }
    return sizeAvailable;
  }

  public static byte[][] readFirstRecord(String name)
  {
    // result[0] is the record or null; result[1] holds the free size written by IoUtil.putLong, or
    // -1 when it can't be read.
    byte[][] result = {null, new byte[8]};

    IoUtil.putLong(-1L, result[1]);
    synchronized (lock)
    {
      try
      {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try
        {
          result[0] = store.getRecord(1);
          IoUtil.putLong(store.getSizeAvailable(), result[1]);
        }
        catch (Throwable ignored)
        {
        }

        store.closeRecordStore();
      }
      catch (Throwable ignored)
      {
      }
    }
    return result;
  }

  public static int replaceRecord(String name, byte[] data)
  {
    int freeSpace = -1;

    synchronized (lock)
    {
      // The old contents are gone even if adding the new record then fails.
      deleteStore(name);

      try
      {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try
        {
          store.addRecord(data, 0, data.length);
          freeSpace = store.getSizeAvailable();
        }
        catch (Throwable ignored)
        {
        }
        store.closeRecordStore();
      }
      catch (Throwable ignored)
      {
      }
    }
    return freeSpace;
  }

  public static void deleteStore(String name)
  {
    synchronized (lock)
    {
      try
      {
        RecordStore.deleteRecordStore(name);
      }
      catch (Throwable ignored)
      {
      }
    }
  }

  public static String describeStores()
  {
    synchronized (lock)
    {
      try
      {
        String[] stores = RecordStore.listRecordStores();

        // The scratch store named test is left in place, recreated empty, after it is measured.
        return getFreeSpace("test") + ":" + IoUtil.join(stores, ':');
      }
      catch (Throwable t)
      {
      }
      return null;
    }
  }

  public static void deleteCacheStores()
  {
    synchronized (lock)
    {
      try
      {
        String[] recordStoreNameList;
        if ((recordStoreNameList = RecordStore.listRecordStores()) != null)
        {
          for (int i = 0; i < recordStoreNameList.length; i++)
          {
            // Store names starting with c_ in any letter case count as cache stores.
            if (recordStoreNameList[i].toLowerCase().startsWith("c_"))
            {
              deleteStore(recordStoreNameList[i]);
            }
          }
        }
      }
      catch (Throwable ignored)
      {
      }
    }
  }
}
