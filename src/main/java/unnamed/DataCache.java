package unnamed;

import com.weltalin.mitr.j2me.core.MobiletManager;
import com.weltalin.mitr.j2me.dispatch.serial.MitrObject;
import com.weltalin.mitr.j2me.dispatch.serial.MitrString;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Write-behind cache in front of another Storage. Writes are buffered
 * and handed to the delegate by a writer thread or on close.
 */
final public class DataCache implements Storage {
	// keys are store:record
	private Hashtable primaryBuffer;
	/**
	 * Holds data and swap writes; primaryBuffer holds control writes. Keys are index:name.
	 */
	private Hashtable secondaryBuffer;
	
	private Storage delegate;
	private String pendingKey;
	private byte[] pendingData;
	private boolean pendingKeyHit;
	private Object bufferLock;
	private Object writerLock;
	private QueueDispatcher writerThread;
    private boolean closing;
	private int limit;
	
	public DataCache(Storage delegate)
	{
		this.delegate = delegate;
		bufferLock = new Object();
		writerLock = new Object();
		primaryBuffer = new Hashtable();
		secondaryBuffer = new Hashtable();
		
		writerThread = new QueueDispatcher(this);	
		writerThread.start();
	}

	public void setListener(MobiletManager versionSource)
	{
		if (delegate != null)
			delegate.setListener(versionSource);
		this.versionSource = versionSource;
	}
	
	/** setBounds - max and min allowed size of persistent data */
	public void setBounds(int maxKiloBytes, int minKiloBytes)
	{
		RecordStoreBase.maxBytes = maxKiloBytes;
		RecordStoreBase.minBytes = minKiloBytes;
	}
	public void setLimit(int limit)
	{
		this.limit = limit;
	}
	
	/**
	 * Flushs cache entries to underlying storage
	 */
	public synchronized void close()
	{
		if (writerThread != null)
		{
			// The writer thread is woken and joined before the buffers are flushed, so nothing is
			// written twice at once. Each flush has its own try, so a failing data flush still
			// lets control records through.
			closing = true;
			// wake the writer thread so that it can finish
			synchronized (writerLock)
			{
				writerLock.notify();
			}
			try
			{
				writerThread.join();
			} catch (InterruptedException e)
			{
			}
			
			if (delegate != null)
			{
				try
				{
					flushTo(secondaryBuffer, 2);
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
				try
				{
					flushTo(primaryBuffer, 1);
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Writes all entries of the buffer to the delegate and empties the buffer.
	 * Mode 1 writes to the control store, any other mode to the data store.
	 */
	private void flushTo(Hashtable store, int mode)
	{
		Enumeration e = store.keys();
		while (e.hasMoreElements())
		{
			String record = (String)e.nextElement();
			byte[] data = (byte[])store.get(record);
			// Splits at the first colon, so the index must not contain one; the name may.
			String index = record.substring(0, record.indexOf(":"));
			String name = record.substring(record.indexOf(":") + 1);
			if (mode == 1)
			{
				delegate.writeControl(index, name, data);
			}
			else
			{
				delegate.writeData(index, name, data, 0, data.length);
			}
		}
		store.clear();
		
	}

	
	// the inventory and the statistics are those of the store behind the cache
	public MitrVector getSnapshot() {
		return delegate.getSnapshot();
	}

	public MitrVector getStatistics() {
		return delegate.getStatistics();
	}

	public synchronized int writeControl(String index, String name, byte[] data) {
		return storeEntry(index, name, data, 0, data.length, primaryBuffer);
	}
	public synchronized int writeData(String index, String name, byte[] data, int offset, int length) {
		return storeEntry(index, name, data, offset, length, secondaryBuffer);
	}
	/*
	 * Stores the range in the swap store, keyed by index, version and name.
	 */
	public synchronized int writeSwap(String index, String name, byte[] data, int offset, int length) {
		String versionId = getVersion(index);
		// For index a, version 3 and name n the key is SWAP:a##SWAP##3##SWAP##n.
		return storeEntry("SWAP", index + "##SWAP##" + versionId + "##SWAP##" + name, data, offset, length, secondaryBuffer);
	}
	
	private synchronized int storeEntry(String index, String name, byte[] data, int offset, int length, Hashtable store)
	{
		try
		{
			byte[] stored = data;
			// A full-range write stores the caller's array itself, so later changes to that array
			// show in the cache.
			if (offset != 0 || length != data.length)
			{
				stored = new byte[length];
				System.arraycopy(data, offset, stored, 0, length);
			}
			store.put(index + ":" + name, stored);
			// wake the writer thread
			synchronized (writerLock)
			{
				writerLock.notify();
			}
			return 0;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return -1;
	}
	private MobiletManager versionSource;
	
	public String getVersion(String index)
	{
		String versionId = "";
		
		if (versionSource != null)
		{
			versionId = versionSource.getVersion(index);
		}
		else
		{
			byte[] version = readRecord(index, "version");
			if (version != null)
			{
				MitrObject o = MitrObject.decode(version, null);
				versionId = ((MitrString)o).toString();
			}	
		}
		return versionId;
	}

	/**
	 * Reads a record from the buffers, the record being written by the
	 * writer thread, or the delegate, in that order.
	 */
	public synchronized byte[] readRecord(String index, String name) {
		Object cached = null;
		try
		{
			String recordId = index + ":" + name;
			cached = secondaryBuffer.get(recordId);
			if (cached == null)
			{
				String vId = delegate.getVersion(index);
				String swapName = "SWAP:" + index + "##SWAP##" + vId + "##SWAP##" + name;
				cached = secondaryBuffer.get(swapName);
			    if (cached == null)
			    {
				    cached = primaryBuffer.get(recordId);
					if (cached == null)
					{
						if (delegate != null)
						{
							synchronized (bufferLock)
							{
								// The writer has taken this record out of the buffers but not yet
								// stored it, so its copy is the latest.
								if (recordId.equals(this.pendingKey))
								{
									return pendingData;
								}
							}
							cached = delegate.readRecord(index, name);
						}
					}
			    }
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return (byte[]) cached;
	}

	public final void deleteRecord(String index) {
	    try
		{
	    	// Only control entries are purged here; buffered data for the index stays.
	    	purgePrefix(primaryBuffer, index + ":");
	    	if (delegate != null)
	    	{
	    		delegate.deleteRecord(index);
	    	}
		}
	    catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final synchronized void deleteGroup(final String index) {
	    try
		{
	    	purgePrefix(secondaryBuffer, index + ":");
	    	purgePrefix(primaryBuffer, index + ":");
	    	if (delegate != null)
	    	{
	    		delegate.deleteGroup(index);
	    	}
		}
	    catch (Exception e)
		{
	    	e.printStackTrace();
		}
	}

	public synchronized void removeRecord(String index, String name)
	{
		try
		{
			String recordId = index + ":" + name;
			// every copy goes: both buffers may hold one, and the delegate an older one
			primaryBuffer.remove(recordId);
			secondaryBuffer.remove(recordId);
			synchronized (bufferLock)
			{
				if (recordId.equals(pendingKey))
				{
					// Sets the flag the writer thread reads through isPendingKeyHit, for the
					// record it is writing.
					pendingKeyHit = true;
				}
			}
			if (delegate != null)
			{
				delegate.removeRecord(index, name);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// removes all entries whose key starts with the given prefix
	private synchronized int purgePrefix(Hashtable cache, String range)
	{
		Enumeration e = cache.keys();
		while (e.hasMoreElements())
		{
			String key = (String)e.nextElement();
			// A null range matches every key.
			if (range == null || key.startsWith(range))
			{
				cache.remove(key);
			}
		}
		synchronized (bufferLock)
		{
			if (pendingKey != null && pendingKey.startsWith(range))
			{
				pendingKeyHit = true;
			} 
		}
		return -1;
	}
	
	public void deleteAll() {
		primaryBuffer.clear();
		secondaryBuffer.clear();
		
		if (delegate != null)
		{
			delegate.deleteAll();
		}
	}

	// accessors for the writer thread (QueueDispatcher)
	static boolean isClosing(DataCache c) { return c.closing; }
	static Object getWriterLock(DataCache c) { return c.writerLock; }
	static Object getBufferLock(DataCache c) { return c.bufferLock; }
	static Hashtable getPrimaryBuffer(DataCache c) { return c.primaryBuffer; }
	static Hashtable getSecondaryBuffer(DataCache c) { return c.secondaryBuffer; }
	static int getLimit(DataCache c) { return c.limit; }
	static Storage getDelegate(DataCache c) { return c.delegate; }
	static byte[] getPendingData(DataCache c) { return c.pendingData; }
	static void setPendingData(DataCache c, byte[] data) { c.pendingData = data; }
	static String getPendingKey(DataCache c) { return c.pendingKey; }
	static void setPendingKey(DataCache c, String key) { c.pendingKey = key; }
	static boolean isPendingKeyHit(DataCache c) { return c.pendingKeyHit; }
	static void clearPendingFlag(DataCache c) { c.pendingKeyHit = false; }
}
