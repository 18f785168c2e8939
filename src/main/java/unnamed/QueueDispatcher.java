/*
 * Background thread that drains the owning DataCache's two pending buffers into its storage
 * delegate. It waits on the writer lock while both buffers are empty, then empties the primary
 * buffer before the secondary one, pausing getLimit milliseconds before each entry. Each entry is
 * moved into the cache's pending slot under the buffer lock and written outside it. It is removed
 * from storage again if the cache then reports a hit on the pending key.
 */
package unnamed;

import java.util.Hashtable;

final class QueueDispatcher
  extends Thread
{
  private final DataCache owner;
  
  private QueueDispatcher(DataCache paramDataCache, byte paramByte)
  {
    this.owner = paramDataCache;
  }
  
  public final void run()
  {
    while (!DataCache.isClosing(this.owner)) {
      try
      {
        synchronized (DataCache.getWriterLock(this.owner))
        {
          // Waits at most once per pass; the drain loops below recheck both buffers, so waking up
          // early does no harm.
          if ((DataCache.getPrimaryBuffer(this.owner).isEmpty()) && (DataCache.getSecondaryBuffer(this.owner).isEmpty())) {
            DataCache.getWriterLock(this.owner).wait();
          }
        }
        while ((DataCache.getPrimaryBuffer(this.owner).size() > 0) && (!DataCache.isClosing(this.owner)))
        {
          // The pause before every entry spaces the writes getLimit milliseconds apart.
          Thread.sleep(DataCache.getLimit(this.owner));
          dispatch(DataCache.getPrimaryBuffer(this.owner));
        }
        while ((DataCache.getSecondaryBuffer(this.owner).size() > 0) && (!DataCache.isClosing(this.owner)))
        {
          Thread.sleep(DataCache.getLimit(this.owner));
          dispatch(DataCache.getSecondaryBuffer(this.owner));
        }
      }
      catch (Throwable localThrowable1)
      {
        // Errors are printed and the loop goes on, so one bad entry does not stop the thread.
        localThrowable1.printStackTrace();
      }
    }
  }
  
  private void dispatch(Hashtable buffer)
  {
    String key = (String)buffer.keys().nextElement();
    synchronized (DataCache.getBufferLock(this.owner))
    {
      // If another thread removed the key after it was read, remove yields null and dispatch
      // returns below without writing.
      DataCache.setPendingData(this.owner, (byte[])buffer.remove(key));
      DataCache.setPendingKey(this.owner, key);
      DataCache.clearPendingFlag(this.owner);
    }
    if (DataCache.getPendingData(this.owner) == null) {
      return;
    }
    // Keys are group:name split at the first colon, so img:logo gives img and logo; a key without
    // a colon makes substring throw, and run catches that.
    String group = DataCache.getPendingKey(this.owner).substring(0, DataCache.getPendingKey(this.owner).indexOf(":"));
    String name = DataCache.getPendingKey(this.owner).substring(DataCache.getPendingKey(this.owner).indexOf(":") + 1);
    if (buffer == DataCache.getPrimaryBuffer(this.owner)) {
      DataCache.getDelegate(this.owner).writeControl(group, name, DataCache.getPendingData(this.owner));
    } else {
      DataCache.getDelegate(this.owner).writeData(group, name, DataCache.getPendingData(this.owner), 0, DataCache.getPendingData(this.owner).length);
    }
    synchronized (DataCache.getBufferLock(this.owner))
    {
      DataCache.setPendingData(this.owner, null);
      DataCache.setPendingKey(this.owner, null);
    }
    // Checked after the pending slot is cleared; when it is set, the record just written is
    // deleted from storage.
    if (DataCache.isPendingKeyHit(this.owner))
    {
      DataCache.getDelegate(this.owner).removeRecord(group, name);
    }
  }
  
  QueueDispatcher(DataCache paramDataCache)
  {
    this(paramDataCache, (byte)0);
  }
}
