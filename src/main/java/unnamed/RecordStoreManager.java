package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

import com.weltalin.mitr.j2me.core.MobiletManager;
import com.weltalin.mitr.j2me.dispatch.serial.MitrHashtable;
import com.weltalin.mitr.j2me.dispatch.serial.MitrObject;
import com.weltalin.mitr.j2me.dispatch.serial.MitrString;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;

/**
 * A multithreaded RecordStore Wrapper
 */
public final class RecordStoreManager implements Storage
{
    /**
     * Starts true, so the constructor never loads existing stores and buckets are opened lazily by
     * getBucket.
     */
    private boolean loaded = true;
    private Hashtable controlStores = new Hashtable(); //name, bucket
    private Hashtable dataStores = new Hashtable(); //name, bucket

    //monitor
    private int storeCount, activeAdditions, archiveAdditions, deletions, reads, activeReads, archiveReads;
    private MobiletManager callback;

    public RecordStoreManager()
    {
        if (!loaded) loadExistingStores();
        // With loading skipped the table is still empty, so storeCount starts at 0.
        storeCount = controlStores.size();
        activeAdditions = 0;
        archiveAdditions = 0;
        deletions = 0;
        reads = 0;
        activeReads = 0;
        archiveReads = 0;
    }
    
    /**
     * The bounds are static, so they apply to every bucket of every manager.
     */
    public final void setBounds(int maxBytes, int minBytes){RecordStoreBase.maxBytes = maxBytes; RecordStoreBase.minBytes = minBytes;};
    
    public final void setListener(MobiletManager callback)
    {
        this.callback = callback;
    }

    /**
     * Only names present in controlStores are committed and removed. A name with only a data
     * bucket, such as SWAP, stays in dataStores.
     */
    public final void close()
    {
        Enumeration enumeration = controlStores.keys();
        while (enumeration.hasMoreElements())
        {
            releaseStore((String)enumeration.nextElement(), true);
        }
    }

    /**
     * Builds [descriptor, {name: {active, archive}}]. getBucket creates a missing data bucket as a
     * side effect.
     */
    public final synchronized MitrVector getSnapshot()
    {
        MitrHashtable ctlogStore = new MitrHashtable();
        ctlogStore.setEntry("type", new MitrString("StoreManager"));

        MitrHashtable regular = new MitrHashtable();
        Enumeration enumeration = controlStores.keys();
        while (enumeration.hasMoreElements())
        {
            String name = (String)enumeration.nextElement();
            RecordStoreBase control = getBucket(name, 1);
            RecordStoreBase data = getBucket(name, 2);
            MitrVector cTable = control.buildMessage();
            MitrVector dTable = data.buildMessage();
            MitrHashtable store = new MitrHashtable();
            store.setEntry("active", cTable);
            store.setEntry("archive", dTable);
            regular.setEntry(name, store);
        }

        MitrVector result = new MitrVector();
        result.add(ctlogStore);
        result.add(regular);
        return result;
    }

    /**
     * storeCount is set at construction and only lowered by deleteGroup.
     */
    public final MitrVector getStatistics()
    {
        MitrVector result = new MitrVector();

        result.add(new MitrString("Status - of store usage"));
        result.add(new MitrString("             # of stores =" + storeCount));
        result.add(new MitrString("   # of active additions =" + activeAdditions));            
        result.add(new MitrString("   # of archive addtions =" + archiveAdditions));
        result.add(new MitrString("          # of deletions =" + deletions));
        result.add(new MitrString("              # of reads =" + reads));
        result.add(new MitrString("       # of active reads =" + activeReads));
        result.add(new MitrString("      # of archive reads =" + archiveReads));

        return result;
    }

    /**
     * Names ending in "lOgStOrE" are skipped, and the others are cut at the last '_', so "notes_1"
     * gives "notes". A name without '_' throws, and the catch then ends loading of the remaining
     * names.
     */
    private void loadExistingStores()
    {
        Hashtable names = new Hashtable();
        try
        {
            String stores[] = RecordStore.listRecordStores();
            for (int i = 0; i < stores.length; i++)
            {
                if (!stores[i].endsWith("lOgStOrE"))
                {
                    String store = stores[i].substring(0, stores[i].lastIndexOf('_'));
                    names.put(store, store);
                }
            }
            Enumeration enumeration = names.keys();
            while(enumeration.hasMoreElements())
            {
                String store = (String)enumeration.nextElement();

                //preload the control and data buckets
                getBucket(store, 1);
                getBucket(store, 2);
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * kind 1 selects the control map and any other value the data map. A missing bucket is created
     * and cached, so this never returns null.
     */
    private RecordStoreBase getBucket(String name, int kind)
    {
        RecordStoreBase bucket = null;
        Hashtable map;
        switch (kind)
        {
            case 1:
                map = controlStores;
                break;
            default:
                map = dataStores;
                break;
        }

        if ((bucket = (RecordStoreBase)map.get(name)) == null)
        {
            switch (kind)
            {
                case 1:
                    bucket = new RecordStoreCache(name, "CONTROL");
                    break;
                default:
                    bucket = new RecordStoreCache(name, "DATA");
                    break;
            }
            map.put(name, bucket);
        }
        return bucket;
    }

    /**
     * forceClose removes the buckets from the maps, otherwise they stay cached. The data bucket is
     * committed before the control bucket.
     */
    private void releaseStore(String name, boolean forceClose)
    {
        try
        {
            RecordStoreBase bucket = null;
            RecordStoreBase cBucket = null;
            if (!forceClose)
            {
                cBucket = (RecordStoreBase) controlStores.get(name);
                bucket = (RecordStoreBase) dataStores.get(name);
            }
            else
            {
                cBucket = (RecordStoreBase) controlStores.remove(name);
                bucket = (RecordStoreBase) dataStores.remove(name);
            }
            if (bucket != null) bucket.commit();
            if (cBucket != null)
            {
                //while the control store reports -900, free swap space and reopen it
                int code = cBucket.commit();
                while (code == -900 && recoverSwap() != -1)
                {
                    // The control bucket's records are wiped before each reopen.
                    cBucket.deleteAll();
                    cBucket.openStore(true);
                    code = cBucket.commit();
                }
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * data.length is read before the catch in writeInternal, so null data throws here.
     */
    public final synchronized int writeControl(String oStore, String key, byte[] data)
    {
        return writeInternal(oStore, key, data, 0, data.length, 1);
    }

    public final synchronized int writeData(String oStore, String key, byte[] data, int aoffset, int length)
    {
        return writeInternal(oStore, key, data, aoffset, length, 2);
    }
    
    /**
     * A set listener answers instead of the store. Otherwise the result is the MitrString under
     * "version" in the control bucket, or "" when absent.
     */
    public final synchronized String getVersion(String store)
    {
        if (callback != null)
        {
            return callback.getVersion(store);
        }
        
        byte data[];
        String result = "";
        if ((data = (byte[])getBucket(store, 1).loadRecord("version")) != null)
        {
            result = ((MitrString)MitrObject.decode(data, null)).toString();
        }
        return result;
    }

    /**
     * The key has the form store##SWAP##version##SWAP##key in the SWAP data bucket, e.g.
     * "notes##SWAP##2##SWAP##k1". After a version change, readAny no longer finds older entries.
     */
    public final synchronized int writeSwap(String store, String key, byte[] data, int offset, int length)
    {
        String version = getVersion(store);
        return writeInternal("SWAP", store + "##SWAP##" + version + "##SWAP##" + key, data, offset, length, 2);
    }

    public final synchronized byte[] readRecord(String oStore, String key)
    {
        return (byte[])readAny(oStore, key);
    }

    /**
     * Lookup order is control, then data, then swap under the current version. Returns null if
     * nothing is found or on an exception. reads counts every finished lookup, misses included.
     */
    private Object readAny(String oStore, String key)
    {
        Object value = null;

        try
        {
            RecordStoreBase bucket;
            value = null;
            if ((value = getBucket(oStore, 1).loadRecord(key)) != null)
            {
            	this.activeReads++;
            }
            else if ((value = getBucket(oStore, 2).loadRecord(key)) != null)
            {
            	this.archiveReads++;
            }
            else
            {
                bucket = getBucket("SWAP", 2);
                //swap key is made of the store name, its version and the key
                String version = getVersion(oStore);
                value = bucket.loadRecord(oStore + "##SWAP##" + version + "##SWAP##" + key);
            }

            ++reads;
        }
        catch(Exception e){ e.printStackTrace(); }
        return value;
    }

    /**
     * Removes every control key except "master". Data and swap entries are kept.
     */
    public final synchronized void deleteRecord(String store)
    {
       try
       {
          RecordStoreBase cBucket = getBucket(store, 1);
          MitrVector names = cBucket.index.toVector();
          for (int i = 0; i < names.size(); i++)
          {
              String key = names.get(i).toString();
              if (key.compareTo("master") != 0)
              {
                  cBucket.removeRecord(key);
              }
          }
       }
       catch(Exception exception) { exception.printStackTrace(); }
    }

    /**
     * The data bucket goes before the control bucket. If a deleteAll throws, the later steps and
     * the decrement are skipped. storeCount drops even for a name that had no buckets.
     */
    public final synchronized void deleteGroup(String store)
    {
       try
       {
          getBucket(store, 2).deleteAll();
          dataStores.remove(store);
          getBucket(store, 1).deleteAll();
          controlStores.remove(store);
          --storeCount;
       }
       catch(Exception exception) { exception.printStackTrace(); }
    }

    /**
     * A return of 0 counts as removed. Data is tried only when control returns nonzero, and swap
     * only when data also does. Each 0 commits that store and counts a deletion.
     */
    public final synchronized void removeRecord(String store, String key)
    {
       int deleted = 0;
       try
       {
          if ((deleted = getBucket(store, 1).removeRecord(key)) != 0 &&
              (deleted = getBucket(store, 2).removeRecord(key)) != 0)
          {
            RecordStoreBase swapBucket = getBucket("SWAP", 2);
            String version = getVersion(store);
            if (swapBucket.removeRecord(store + "##SWAP##" + version + "##SWAP##" + key) == 0)
            {
               releaseStore("SWAP", false);
               ++deletions;
            }
          }
          if (deleted == 0)
          {
             releaseStore(store, false);
             ++deletions;
          }
       }
       catch(Exception exception) { exception.printStackTrace(); }
    }

    /**
     * Purges and commits the SWAP data bucket. On -1 the whole SWAP group is deleted, and callers
     * stop retrying.
     */
    private int recoverSwap()
    {
        RecordStoreBase storeBucket = null;
        storeBucket = getBucket("SWAP", 2);
        int code = storeBucket.purge();
        releaseStore("SWAP", false);
        if (code == -1) deleteGroup("SWAP");
        return code;
    }
    
    /**
     * Deletes every record store of the suite, including ones never opened here, and ignores
     * failures. The caches are cleared, but the counters are left unchanged.
     */
    public final void deleteAll()
    {
        String names[] = RecordStore.listRecordStores();
        if (names != null)
        {
            for(int i = 0; i < names.length; i++)
            {
                try
                {
                    RecordStore.deleteRecordStore(names[i]);
                }
                catch (Exception exception){}
            }
        }
        controlStores.clear();
        dataStores.clear();
    }

    /**
     * While the write returns -900 it retries after each swap purge, then commits the store.
     * Additions are counted whatever the final code. code holds the last write result, or 0 if the
     * first write threw.
     */
    private int writeInternal(String store, String key, byte[] data, int aoffset, int length, int kind)
    {
       int code = 0;
       try
       {
          RecordStoreBase bucket;
          code = (bucket = getBucket(store, kind)).writeRecord(key, data, aoffset, length);
          while (code == -900 && recoverSwap() != -1)
          {
             code = bucket.writeRecord(key, data, aoffset, length);
          }              

          releaseStore(store, false);
          if (kind == 1)
            activeAdditions++;
          else
            archiveAdditions++;
       }
       catch(Exception exception) { exception.printStackTrace(); }
       return code;
    }
}
