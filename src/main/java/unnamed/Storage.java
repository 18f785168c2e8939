/*
 * Contract for the record store that QueueDispatcher writes to, with records addressed by a group
 * and a record name. QueueDispatcher sends primary-buffer entries to writeControl and secondary
 * entries to writeData, and it calls removeRecord when the cache flags the pending key.
 */
package unnamed;

import com.weltalin.mitr.j2me.core.MobiletManager;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;

public abstract interface Storage
{
  public abstract void setBounds(int paramInt1, int paramInt2);
  
  public abstract void close();
  
  public abstract MitrVector getSnapshot();
  
  public abstract MitrVector getStatistics();
  
  public abstract int writeControl(String paramString1, String paramString2, byte[] paramArrayOfByte);
  
  /**
   * QueueDispatcher passes 0 and the array length as the two ints, so the whole array is written.
   */
  public abstract int writeData(String paramString1, String paramString2, byte[] paramArrayOfByte, int paramInt1, int paramInt2);
  
  public abstract int writeSwap(String paramString1, String paramString2, byte[] paramArrayOfByte, int paramInt1, int paramInt2);
  
  public abstract byte[] readRecord(String paramString1, String paramString2);
  
  public abstract void deleteRecord(String paramString);
  
  public abstract void deleteGroup(String paramString);
  
  public abstract void removeRecord(String paramString1, String paramString2);
  
  public abstract String getVersion(String paramString);
  
  public abstract void setListener(MobiletManager paramMobiletManager);
  
  public abstract void deleteAll();
}
