/*
 * Base for storage kept in RMS record stores whose names are a prefix plus a numeric suffix, such
 * as prefix_0 and prefix_1. openStore and closeStore manage the single store named by storeName
 * and return 0 or a negative code instead of throwing. listStores finds the stores for the prefix,
 * records the highest suffix in lastIndex and returns the names sorted by suffix; deleteAll builds
 * on it. Subclasses supply committing, writing, loading, removing, purging and message building.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import com.weltalin.mitr.j2me.dispatch.serial.MitrHashtable;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;

public abstract class RecordStoreBase {
  public static int maxBytes = 150000;
  public static int minBytes = 50000;
  public String storeNamePrefix;
  
  protected MitrHashtable index = null;
  
  public abstract int commit();
  public abstract MitrVector buildMessage();
  protected abstract int writeRecord(String storeName, byte[] buffer, int offset, int numBytes);
  public abstract int purge();
  public abstract int removeRecord(String key);
  protected abstract Object loadRecord(String key);
  
  protected String storeName;
  protected int lastIndex;

  protected RecordStore recordStore = null;
  protected RecordStoreBase() {
    
  }

  /**
   * Opens storeName only if no store is held, and creates it when open is true. With open false a
   * missing store is expected, so the exception leaves rc at 0 and recordStore null.
   */
  protected final int openStore(boolean open) {
    int rc = 0;

    try {
      if (this.recordStore == null) {
        this.recordStore = RecordStore.openRecordStore(this.storeName, open);
      }
    } catch (Exception e) {
      if (open) { // don't conclude an error when there is nothing to open
        rc = -100;
        e.printStackTrace();
      }
    }

    return rc;
  }

  protected final int closeStore() {
    int rc = 0;

    try {
      if (this.recordStore != null) {
        this.recordStore.closeRecordStore();
      }
    } catch (Exception e) {
      rc = -300;
      e.printStackTrace();
    }

    // Cleared even when closing failed, so the next openStore opens the store again.
    recordStore = null;
    return rc;
  }

  // sorts the names by the number after the last '_'
  private static void sortStoreNames(Vector storeNames) {
    // Exchange sort by numeric suffix, so "log_10" goes after "log_2", where a string sort would
    // put it first. A name without a numeric suffix ends the sort and leaves the order as it
    // stands at that point.
    try {
      int outerLimit = storeNames.size();
      for (int i = 0; i < outerLimit; i++) {
        for (int j = i + 1; j < outerLimit; j++) {
          String baseStoreName = (String)storeNames.elementAt(i);
          String nextStoreName = (String)storeNames.elementAt(j);

          int last_ = baseStoreName.lastIndexOf('_');
          int storeID1 =
            Integer.parseInt(baseStoreName.substring(last_ + 1, baseStoreName.length()));

          last_ = nextStoreName.lastIndexOf('_');
          int storeID2 =
            Integer.parseInt(nextStoreName.substring(last_ + 1, nextStoreName.length()));

          if (storeID1 > storeID2) {
            storeNames.setElementAt(nextStoreName, i);
            storeNames.setElementAt(baseStoreName, j);
          }
        }
      }
    } catch (NumberFormatException nf) {
    }
  }

  protected final Vector listStores() {
    Vector storeNames = new Vector();
    
    String[] storesList = RecordStore.listRecordStores();
    int idPart = 0;
    
    int maxId = 0;
    for (int i = 0; (storesList != null) && (i < storesList.length); i++) {    
      if (storesList[i].startsWith(this.storeNamePrefix)) {
        try {
          // A name whose suffix doesn't parse keeps the previous name's idPart, which then still
          // feeds maxId.
          idPart = Integer.parseInt(storesList[i].substring(storesList[i].lastIndexOf('_') + 1, storesList[i].length()));
        } catch (NumberFormatException ne) {  
          // ignore
        }
        maxId = idPart > maxId ? idPart : maxId; 
        storeNames.addElement(storesList[i]);
      }
    }
        
    // Highest suffix found, or 0 when there are no stores.
    this.lastIndex = maxId;
    
    sortStoreNames(storeNames);

    // With no store yet, the first name prefix_0 is returned; that store is not created here.
    if (storeNames.size() == 0) { // initialize first store
      storeNames.addElement(new String(this.storeNamePrefix + "_0"));
    }

    return storeNames;
  }
  
  public int deleteAll() {
    int rc = 0;
    
    try {
      Vector storeNames = listStores();
      
      for (int i = 0; i < storeNames.size(); i++) {
        try {
          // A store that is already gone is skipped; any other failure ends the loop and returns
          // -1.
          RecordStore.deleteRecordStore((String)storeNames.elementAt(i));    
        } catch (RecordStoreNotFoundException rsnfe) {
        }
      }
    } catch (Exception e) {
      rc = -1;
      e.printStackTrace();
    }
    
    return rc;
  }
}
