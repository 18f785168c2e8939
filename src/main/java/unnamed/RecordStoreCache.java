/*
 * Stores byte records under string keys across numbered record stores and keeps an in-memory index
 * from each key to where its bytes live. An index value is either one "store_record_length" string
 * or, for payloads longer than minBytes, a vector of such strings, one per chunk, in order.
 * writeRecord adds or replaces entries, loadRecord reads them back and joins the chunks,
 * removeRecord deletes records and entries, and purge drops the oldest stores. These methods only
 * change the index in memory and mark it dirty; commit writes it to record 1 of the map store.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import com.weltalin.mitr.j2me.dispatch.serial.MitrHashtable;
import com.weltalin.mitr.j2me.dispatch.serial.MitrObject;
import com.weltalin.mitr.j2me.dispatch.serial.MitrString;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;

public final class RecordStoreCache extends RecordStoreBase {

	private String group = null;
	
	private Vector storeNames = null;
	
	/**
	 * Cleared only for the SWAP group; while false, every write takes the fresh-write path even
	 * for a key that already exists.
	 */
	private boolean swapEnabled = true;
	
	/**
	 * Set whenever the in-memory index changes; commit writes the index only while this is true
	 * and clears it after a successful write.
	 */
	private boolean mapDirty = false;

	/* each bucket keeps its own index store (CONTROL and DATA of one group must not share one) */
	private String mapName;

	/*
	 * Index entries are saved as storeId_recordId_length, e.g.
	 * 20_30_44 = record 30 in record store 20, 44 bytes long.
	 */
	
	public RecordStoreCache(String group, String bucket) {
		
		
		if(group.compareTo("SWAP") == 0) {
			swapEnabled = false;
		}
		
		this.group = group;
		
		mapName = group + "_MAP_" + bucket;
				
		// Group "LOG", bucket "A" and number 2 give the store name "LOG_A__2"; purge recovers the
		// number from after the last underscore.
		storeNamePrefix = group + "_" + bucket + "_";
		
		storeNames = listStores();
		
		storeName = storeNamePrefix + "_" + lastIndex;
		
		try {
			// The saved index lives in record 1 of the map store, which is created if absent; any
			// failure while reading or decoding is swallowed and leaves the index unset.
			RecordStore rms = RecordStore.openRecordStore(mapName, true);
			
			if(rms.getNumRecords() > 0) {
				
				byte[] encdMap = rms.getRecord(1);
				if(encdMap != null) {
					index = (MitrHashtable) MitrObject.decode(encdMap, null);
				}
			}
			
			rms.closeRecordStore();
			rms = null;
		} catch (Exception e) {
		
		}
				
		if(index == null) {
			index = new MitrHashtable();
		}
		
		
	}
	
	/**
	 * For "20_30_44" the text before the first underscore gives store 20.
	 */
	private static int parseStoreId(String key) {
		key = key.substring(0, key.indexOf('_'));
		return Integer.parseInt(key);
	}
	
	/**
	 * Takes the text between the first and last underscore, so "20_30_44" gives record 30.
	 */
	private static int parseRecordId(String key) {
		key = key.substring(key.indexOf('_') + 1, key.lastIndexOf('_'));
		return Integer.parseInt(key);
	}
	
	private static String buildKey(int storeId, int recordId, int length) {
		return "" + storeId + "_" + recordId + "_" + length;
	}
	
	/**
	 * Pairs storeIds and recordIds by position into one string per chunk and stores the vector as
	 * the key's entry; each string carries the full payload length, not the chunk's own size.
	 */
	private int mapRecords(String key, Vector storeIds, Vector recordIds, int length) {
		
		mapDirty = true;
								
		MitrVector entries = new MitrVector();
		
		for(int i = 0; i < recordIds.size(); i++) {
			String entryType = buildKey(((Integer)storeIds.elementAt(i)).intValue(), ((Integer)recordIds.elementAt(i)).intValue(), length);
			MitrString str = new MitrString(entryType);
			entries.add(str);
		}
		
		index.setEntry(key, entries);
		
		return 0;
	}
	
	/**
	 * Returns null when the key is unknown or any read fails. A single entry is read directly,
	 * while a vector entry is read chunk by chunk, opening and closing each chunk's store in turn,
	 * and the chunks are joined in index order.
	 */
	public final Object loadRecord(String recordName) {
		
		byte[] record = null;
		
		try {
			
			MitrObject mat = null;
						
			mat = index.getEntry(recordName);
			
			if(mat != null) {
				
				if(mat instanceof MitrString) {
					
					MitrString mstr = (MitrString) mat;
	
					String entry = mstr.toString();
					
					int storeId = parseStoreId(entry);		
					int recordId = parseRecordId(entry);
					
					RecordStore rms = RecordStore.openRecordStore(storeNamePrefix + "_" + storeId, false);
					
					record = rms.getRecord(recordId);
					
					rms.closeRecordStore();
					rms = null;
						
				} else {
					
					MitrVector vect = (MitrVector) mat;
					Vector chunks = new Vector();
					int totalLength = 0;
					
					for(int i = 0; i < vect.size(); i++) {
						
						MitrString mstr = (MitrString) vect.get(i);
		
						String entry = mstr.toString();
						
						int storeId = parseStoreId(entry);		
						int recordId = parseRecordId(entry);
						
						RecordStore rms = RecordStore.openRecordStore(storeNamePrefix + "_" + storeId, false);
						
						byte[] chunk = rms.getRecord(recordId);
						chunks.addElement(chunk);
						
						rms.closeRecordStore();
						rms = null;
						
						totalLength += chunk.length;
					}
					
					// The result is sized from the summed chunk lengths: chunks of 1000, 1000 and
					// 500 bytes give a 2500-byte record.
					record = new byte[totalLength];
					int currentPos = 0;
					for(int i = 0; i < chunks.size(); i++) {
						System.arraycopy(chunks.elementAt(i), 0, record, currentPos, ((byte[])chunks.elementAt(i)).length);
						currentPos += ((byte[])chunks.elementAt(i)).length;
					}
					
				}
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return record;
	}
	
	/**
	 * An error from opening the current store is returned as is; past that check the store is
	 * closed on every path. Returns 0, -900 when a store is full, -600 on other failures, or the
	 * result of the nested write it delegates to.
	 */
	public final int writeRecord(String key, byte[] buffer, int offset, int length) {
		
		int errorVal = 0;
		
		if((errorVal = openStore(true)) != 0) {
			return errorVal;
		}
		
		try {
			
			MitrObject mat = null;
			
			int storeId = 0;	
			int recordId = 0;
			
			mat = index.getEntry(key);
			
			// A new key, or any key in the SWAP group, gets fresh records; any other existing key
			// goes to the replace or update branches below.
			if(mat == null || !swapEnabled) {
				
				if(length > RecordStoreBase.minBytes) {
					
					int offset1 = 0;
					// Chunk count is a ceiling division: with a chunk size of 1000 and a length of
					// 2500, (2500 + 999) / 1000 = 3 chunks of 1000, 1000 and 500 bytes.
					int length1 = length <= RecordStoreBase.minBytes ? length : (length + RecordStoreBase.minBytes - 1) / RecordStoreBase.minBytes;
					
					Vector recordIds = new Vector();
					Vector rmsIds = new Vector();
					
					for(int i = 0; i < length1; i++) {
						int writeSize = RecordStoreBase.minBytes;
						
						if((offset1 + RecordStoreBase.minBytes) > length) {
							writeSize = length - offset1;
						}
						
						// Before each chunk, if it would push the current store past maxBytes,
						// that store is closed and the next numbered store is opened and listed,
						// so one payload's chunks can span several stores.
						if(currentStoreSize(1) + writeSize > RecordStoreBase.maxBytes) {
							
							closeStore();
							lastIndex++;
							
							storeName = storeNamePrefix + "_" + lastIndex;
							storeNames.addElement(new String(storeName));
							openStore(true);	
							
						}
						
						int idChunk = recordStore.addRecord(buffer, offset + offset1, writeSize);
						
						rmsIds.addElement(new Integer(lastIndex));
						recordIds.addElement(new Integer(idChunk));
						
						offset1 += writeSize;
						
					}
					
					mapRecords(key, rmsIds, recordIds, length);
				
				}
				else {
					
					if((currentStoreSize(1) + length) > RecordStoreBase.maxBytes) {
						
						closeStore();
						lastIndex++;
						
						storeName = storeNamePrefix + "_" + lastIndex;
						storeNames.addElement(new String(storeName));
						openStore(true);
						
					}
									
					recordId = recordStore.addRecord(buffer, offset, length);
					
					storeId = lastIndex;
					
					String entryType = buildKey(storeId, recordId, length);
					index.setEntry(key, new MitrString(entryType));
					mapDirty = true;
				}
			
			} else {
				
				// A chunked entry, or a single-record entry whose new data exceeds minBytes, is
				// deleted and written again from scratch; only small data over a single-record
				// entry is overwritten in place.
				if(mat instanceof MitrVector) {
					
					removeRecord(key);
					index.removeEntry(key); // also when its records could not be deleted, else the rewrite finds it again
					
					errorVal = writeRecord(key, buffer, offset, length);		
				}
				else if(length > RecordStoreBase.minBytes) {
									
					removeRecord(key);
					index.removeEntry(key);
					
					errorVal = writeRecord(key, buffer, offset, length);
					
				} else {
	
					// updateRecord keeps the same store and record id, so the index entry is left
					// as it was.
					errorVal = updateRecord(key, buffer, offset, length);
				}
			
			}			
		} 
		
		catch (RecordStoreFullException e) {
			errorVal = -900;
		} catch (Exception e) {
			errorVal = -600;
			e.printStackTrace();
		}
		
		closeStore();
		
		return errorVal;
	}
	
	/**
	 * Returns -400 when the key has no entry, 0 after deleting its record or all its chunks along
	 * with the entry, -500 on failure, or openStore's error.
	 */
	public final int removeRecord(String key) {
		
		int errorVal = -400;
		
		try {
			RecordStore rms = null;
			
			MitrObject mat = null;
			
			mat = index.getEntry(key);
			
			if(mat != null) {
			
				if(mat instanceof MitrString) {
					MitrString mstr = (MitrString) mat;
			
					String entry = mstr.toString();
					
					int storeId = parseStoreId(entry);
					int recordId = parseRecordId(entry);
					
					// A record in the store named as current is deleted through the shared
					// recordStore handle; a record in any other store is deleted by opening and
					// closing that store on the spot.
					if(storeName.equals(storeNamePrefix + "_" + storeId)) {
						if((errorVal = openStore(false)) != 0) {
							return errorVal;
						}
						else {
							recordStore.deleteRecord(recordId);
						}
					} else {
						rms = RecordStore.openRecordStore(storeNamePrefix + "_" + storeId, false);
						rms.deleteRecord(recordId);
						rms.closeRecordStore();
						rms = null;
					}
					
					index.removeEntry(key);
					mapDirty = true;
				}
				else {
					
					MitrVector vect = (MitrVector) mat;
					for(int i = 0; i < vect.size(); i++) {
						MitrString mstr = (MitrString) vect.get(i);
				
						String entry = mstr.toString();
						
						int storeId = parseStoreId(entry);
						int recordId = parseRecordId(entry);
						
						if(storeName.equals(storeNamePrefix + "_" + storeId)) {
							if((errorVal = openStore(false)) != 0) {
								return errorVal;
							}
							else {
								recordStore.deleteRecord(recordId);
							}
						} else {
							rms = RecordStore.openRecordStore(storeNamePrefix + "_" + storeId, false);
							rms.deleteRecord(recordId);
							rms.closeRecordStore();
							rms = null;
						}
					}
					
					index.removeEntry(key);
					mapDirty = true;
				}
				
				errorVal = 0;
			}	
			
		} catch (Exception e) {
			errorVal = -500;
			e.printStackTrace();
		}
		
		closeStore();
		
		return errorVal;
		
	}
	
	/**
	 * Overwrites a single-record entry in place with setRecord. A missing key returns 0 without
	 * writing, and any failure, including an entry that is a vector and so fails the cast, gives
	 * -700.
	 */
	private int updateRecord(String recordName, byte[] buffer, int offset, int length) {
		int errorVal = 0;
		
		try {
			RecordStore rms = null;
			
			MitrString mstr = null;
			
			mstr = (MitrString) index.getEntry(recordName);
			
			if(mstr != null) {
			
				String entry = mstr.toString();
				
				int storeId = parseStoreId(entry);
				int recordId = parseRecordId(entry);
				
				if(storeName.equals(storeNamePrefix + "_" + storeId)) {	
					if((errorVal = openStore(false)) != 0) {
						return errorVal;
					}
					else {
						recordStore.setRecord(recordId, buffer, offset, length);
					}
				} else {
					rms = RecordStore.openRecordStore(storeNamePrefix + "_" + storeId, false);
					rms.setRecord(recordId, buffer, offset, length);
					rms.closeRecordStore();
					rms = null;
				}
			}	
			
		} catch (Exception e) {
			errorVal = -700;
			e.printStackTrace();
		}
		
		closeStore();
		
		return errorVal;
	}
	
	private int currentStoreSize(int rmsID) {
		int size = -1;
		
		try {
			size = recordStore.getSize();
		} catch (Exception e) {
			
		}
		
		return size;
	}
	
	/**
	 * Returns 0, -600 when the index could not be written, or -300 when closing the current store
	 * fails; recordStore is set to null in every case.
	 */
	public final int commit() {
		
		int errorVal = 0;
		
		try {

			/*
			Persist the index if it changed
			*/
			if(this.mapDirty) {
				
				try {
					RecordStore rms = RecordStore.openRecordStore(mapName, true);					
					try {
						
						byte[] encdMap = index.encode(null);
						
						// The index occupies record 1 alone: it is added on the first commit and
						// overwritten after that.
						if(rms.getNumRecords() == 0) {
							rms.addRecord(encdMap, 0, encdMap.length);
						} else {
							rms.setRecord(1, encdMap, 0, encdMap.length);
						}
						
						mapDirty = false;
					}
					catch (Throwable t) {
						errorVal = -600;
					}
	
					rms.closeRecordStore();
					rms = null;
				} catch (Exception e) {
					errorVal = -600;
				}
			}
			
			if(recordStore != null) {
				recordStore.closeRecordStore();
			}
			
		} catch (Exception e) {
			errorVal = -300;
			e.printStackTrace();
		}
		
		recordStore = null;
		
		return errorVal;
		
	}
	
	/**
	 * Each key gets a table with its store id, record id, size and type, plus an empty table. A
	 * chunked key shows the location of its first chunk, but because every chunk string holds the
	 * full length, the size shown is the whole payload's.
	 */
	public final MitrVector buildMessage() {
		
		/*
		The result is a vector holding the instance details table
		followed by a table describing every record.
		*/
		
		MitrHashtable instanceObj = new MitrHashtable();
		
		instanceObj.setEntry("type", new MitrString("Archive"));
		
		MitrHashtable mainTable = new MitrHashtable();

		MitrVector recordTypes = index.toVector();
		
		for(int z = 0; z < recordTypes.size(); z++) {
			
			MitrString recordName = (MitrString) recordTypes.get(z);
			
			MitrObject recordData = index.getEntry(recordName.toString());
			if (recordData instanceof MitrVector) { // chunked: described by its first chunk
				recordData = ((MitrVector) recordData).get(0);
			}
			
			String entry = recordData.toString();
			
			int storeId = parseStoreId(entry);
			int recordId = parseRecordId(entry);
			
			int recordSize = Integer.parseInt(entry.substring(entry.lastIndexOf('_')  + 1, entry.length()));

			MitrHashtable table = new MitrHashtable();
			
			table.setEntry("Store ID", new MitrString("" + storeId));
			table.setEntry("Record ID", new MitrString("" + recordId));
			table.setEntry("Record Size", new MitrString("" + recordSize));
			table.setEntry("Record Type", new MitrString("ByteArray"));
			
			MitrVector listofTables = new MitrVector();
			
			MitrHashtable innerTable = new MitrHashtable();
			
			listofTables.add(table);
			listofTables.add(innerTable);
			
			mainTable.setEntry(recordName.toString(), listofTables);
			
		}
		
		//the first element is the table that has the instance information
		MitrVector vect = new MitrVector();
		vect.add(instanceObj);
		//next is the table with all the records in it
		vect.add(mainTable);
		
		return vect;
	}
	
	public final int purge() {
		int count = storeNames.size();
		
		if(count == 0)
			return -1;
		
		// One store is removed when only one exists, otherwise half rounded down: 5 stores give 2,
		// and 3 give 1.
		count = count == 1 ? 1 : (count * 50 / 100);
		
		for(int g = 0; g < count; g++) {
			try {
				// Each pass takes the store at the head of the list; the removal at the end of the
				// loop advances the list even when deletion throws.
				String name = (String) storeNames.elementAt(0); 
				RecordStore.deleteRecordStore(name);
				
				// "LOG_A__2" yields 2, which is matched against the store id of each index entry.
				int storeNo = Integer.parseInt(name.substring(name.lastIndexOf('_') + 1, name.length()));
				
				MitrVector recordTypes = index.toVector();
				
				for(int z = 0; z < recordTypes.size(); z++) {
					
					MitrString recordName = (MitrString) recordTypes.get(z);
					
					MitrObject recordData = index.getEntry(recordName.toString());
					if (recordData instanceof MitrVector) { // chunked: its first chunk is in the oldest store
						recordData = ((MitrVector) recordData).get(0);
					}
					
					String entry = recordData.toString();
					
					int storeId = parseStoreId(entry);
					
					// Entries are dropped only from memory here, so commit must run for the
					// trimmed index to be saved.
					if(storeId == storeNo) {
						index.removeEntry(recordName.toString());
					}	
				}
				
				mapDirty = true;

			} catch (Exception e) {
				
			}
			
			storeNames.removeElementAt(0);
		}
		
		return 0;
	}
	
	/**
	 * Deletes every listed store and then the map store, ignoring stores that don't exist; any
	 * other failure sets -1, but the remaining deletions still run.
	 */
	public final int deleteAll() {
		int errorVal = 0;
		
		//delete all the archives and the map
		for(int z = 0; z < storeNames.size(); z++) {
			try {
				RecordStore.deleteRecordStore((String) storeNames.elementAt(z));
				
			} catch (RecordStoreNotFoundException e) {
				
			} catch (Exception e) {
				errorVal = -1;
				e.printStackTrace();				
			}	
		}
				
		try {
			RecordStore.deleteRecordStore(mapName);
			
		} catch (RecordStoreNotFoundException e) {
			
		} catch (Exception e) {
			errorVal = -1;
			e.printStackTrace();				
		}	
		
		return errorVal;
	}

}
