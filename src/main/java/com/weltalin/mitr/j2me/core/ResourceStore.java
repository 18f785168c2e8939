/*
 * Stores and loads named records grouped by application through a Storage that callers reach via
 * activeStore. Records are encoded and decoded as MitrObjects using the Mobilet registered under
 * the group name in the MappingLoader. loadEntry falls back to bundled ".txt" resources when no
 * stored record decodes. Until configure runs, host and resolver are null, so decoding gets a null
 * Mobilet and the fallback path uses no subdirectory.
 */
package com.weltalin.mitr.j2me.core;

import com.weltalin.mitr.io.DataFileReader;
import com.weltalin.mitr.io.FileStore;
import com.weltalin.mitr.io.ResourceReader;
import com.weltalin.mitr.j2me.dispatch.serial.MitrObject;
import unnamed.DataCache;
import unnamed.RecordStoreManager;
import unnamed.Storage;

import java.util.Vector;

public final class ResourceStore {
	/**
	 * Starts as a DataCache over a RecordStoreManager, and activeStore points at the same object.
	 */
	public Storage primaryStore = new DataCache(new RecordStoreManager());
	public Storage activeStore;
	public FileStore fileStore = new FileStore();
	private MappingLoader host;
	private ResourceLoader resolver;

	public ResourceStore() {
		this.activeStore = this.primaryStore;
	}

	public final void configure(MappingLoader host, ResourceLoader resolver, Settings settings) {
		this.host = host;
		this.resolver = resolver;
		this.primaryStore.setBounds(settings.storageSize, settings.recordSize);
		if (this.primaryStore instanceof DataCache) {
			// A buffer size of 0 closes the DataCache and swaps in a plain RecordStoreManager;
			// activeStore is reassigned too, so it does not keep pointing at the closed store.
			if (settings.bufferSize == 0) {
				this.primaryStore.close();
				this.primaryStore = new RecordStoreManager();
				this.activeStore = this.primaryStore;
			} else {
				((DataCache)this.primaryStore).setLimit(settings.bufferSize);
			}
		}

		// The listener is attached to whichever store remains after the swap.
		this.primaryStore.setListener(host);
	}

	public final void flush() {
		this.activeStore.close();
	}

	public final void deleteGroup(String group) {
		this.activeStore.deleteGroup(group);
	}

	public final void deleteRecord(String group, String name) {
		this.activeStore.removeRecord(group, name);
	}

	public final MitrObject loadEntry(String group, String name) {
		// Reads from activeStore; a missing record leaves result null.
		byte[] bytes = readBytes(group, name, false);
		MitrObject result = null;
		if (bytes != null) {
			Mobilet mobilet = null;
			if (this.host != null) {
				mobilet = (Mobilet)this.host.mobiletsByName.get(group);
			}

			result = MitrObject.decode(bytes, mobilet);
		}

		// Fall back to a bundled text resource
		if (result == null && name.endsWith(".txt")) {
			DataFileReader reader = new ResourceReader();

			try {
				String subdirectory = null;
				if (this.resolver != null) {
					subdirectory = this.resolver.getHeader(group);
				}

				// Examples: group "" with name "a.txt" gives "/a.txt" and group "app" gives
				// "/app/a.txt"; with subdirectory "en" these become "/en/a.txt" and
				// "/app/en/a.txt".
				String path;
				if (group != null && group.length() == 0) {
					path = "/" + name;
				} else {
					path = "/" + group + "/" + name;
				}

				if (subdirectory != null && subdirectory.length() > 0) {
					path = (group.length() == 0 ? "" : "/" + group) + "/" + subdirectory + "/" + name;
				}

				Vector lines;
				if ((lines = reader.readLines(path)) != null) {
					result = DataFileReader.parse(lines);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	public final byte[] readBytes(String group, String name, boolean primary) {
		byte[] bytes = null;
		// primary reads from the underlying primaryStore even when activeStore differs; otherwise
		// the read goes to activeStore.
		if (primary) {
			bytes = this.primaryStore.readRecord(group, name);
		} else {
			bytes = this.activeStore.readRecord(group, name);
		}

		return bytes;
	}

	public final int saveEntry(String group, String name, MitrObject entry) {
		// A null entry deletes the record and reports 0 bytes written.
		if (entry == null) {
			this.deleteRecord(group, name);
			return 0;
		} else {
			int written = 0;

			try {
				Mobilet mobilet = null;
				if (this.host != null && this.host.mobiletsByName != null) {
					mobilet = (Mobilet)this.host.mobiletsByName.get(group);
				}

				byte[] bytes = entry.encode(mobilet);
				// Returns the store's count; on any encode or write failure the error is printed
				// and 0 is returned.
				written = this.activeStore.writeControl(group, name, bytes);
			} catch (Throwable e) {
				e.printStackTrace();
			}

			return written;
		}
	}

	public final int saveBytes(String group, String name, byte[] bytes) {
		int written = 0;
		// Writes the whole array to activeStore; a null array deletes the record instead and
		// returns 0.
		if (bytes != null) {
			int length = bytes.length;
			byte[] data = bytes;
			String recordName = name;
			String recordGroup = group;
			written = this.writeBytes(group, recordName, data, 0, length, false);
		} else {
			this.deleteRecord(group, name);
		}

		return written;
	}

	/**
	 * Returns the count reported by the chosen store, or 0 when the write throws.
	 */
	public final int writeBytes(String group, String name, byte[] bytes, int offset, int length, boolean primary) {
		int written = 0;

		try {
			if (primary) {
				written = this.primaryStore.writeData(group, name, bytes, 0, length);
			} else {
				written = this.activeStore.writeData(group, name, bytes, 0, length);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return written;
	}
}
