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
          if ((DataCache.getPrimaryBuffer(this.owner).isEmpty()) && (DataCache.getSecondaryBuffer(this.owner).isEmpty())) {
            DataCache.getWriterLock(this.owner).wait();
          }
        }
        while ((DataCache.getPrimaryBuffer(this.owner).size() > 0) && (!DataCache.isClosing(this.owner)))
        {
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
        localThrowable1.printStackTrace();
      }
    }
  }
  
  private void dispatch(Hashtable paramHashtable)
  {
    String str1 = (String)paramHashtable.keys().nextElement();
    synchronized (DataCache.getBufferLock(this.owner))
    {
      DataCache.setPendingData(this.owner, (byte[])paramHashtable.remove(str1));
      DataCache.setPendingKey(this.owner, str1);
      DataCache.clearPendingFlag(this.owner);
    }
    if (DataCache.getPendingData(this.owner) == null) {
      return;
    }
    String str2 = DataCache.getPendingKey(this.owner).substring(0, DataCache.getPendingKey(this.owner).indexOf(":"));
    String str3 = DataCache.getPendingKey(this.owner).substring(DataCache.getPendingKey(this.owner).indexOf(":") + 1);
    if (paramHashtable == DataCache.getPrimaryBuffer(this.owner)) {
      DataCache.getDelegate(this.owner).writeRecord(str2, str3, DataCache.getPendingData(this.owner));
    } else {
      DataCache.getDelegate(this.owner).writeRange(str2, str3, DataCache.getPendingData(this.owner), 0, DataCache.getPendingData(this.owner).length);
    }
    synchronized (DataCache.getBufferLock(this.owner))
    {
      DataCache.setPendingData(this.owner, null);
      DataCache.setPendingKey(this.owner, null);
    }
    if (DataCache.isPendingKeyHit(this.owner))
    {
      DataCache.getDelegate(this.owner).removeRecord(str2, str3);
    }
  }
  
  QueueDispatcher(DataCache paramDataCache)
  {
    this(paramDataCache, (byte)0);
  }
}
