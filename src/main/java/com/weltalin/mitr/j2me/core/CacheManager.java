/*
 * Caches image holders in two levels: a table per group name maps keys to holders, and
 * currentCacheSize sums the pixel area of holders that have a component. addEntry creates a holder
 * and asks the engine's runner to load it, and getEntry looks one up; both can set or clear a pin
 * flag. trim evicts unpinned holders whose last-use stamp (TextWidget.instanceCount) is old,
 * halving the age limit until the area fits under maxCacheSize. loadedEntries keeps each holder's
 * area from being counted twice.
 */
package com.weltalin.mitr.j2me.core;

import com.weltalin.mitr.j2me.ui.Bootstrap;
import com.weltalin.mitr.j2me.ui.widget.ImageHolder;
import com.weltalin.mitr.j2me.ui.widget.TextWidget;

import java.util.Enumeration;
import java.util.Hashtable;

public final class CacheManager {
	private Hashtable entries;
	public static CacheManager instance = new CacheManager();
	public static int maxCacheSize = 0;
	public static int currentCacheSize = 0;
	public static int evictionMode = 1;
	/**
	 * Used as a set of the holders whose width times height is currently included in
	 * currentCacheSize.
	 */
	private Hashtable loadedEntries = null;
	private static int lastTrimTime = 0;

	public CacheManager() {
		entries = new Hashtable();
		loadedEntries = new Hashtable();
	}

	/**
	 * Flag -1 pins the holder so non-forced eviction skips it; 0 and 1 unpin it; any other value
	 * leaves the pin unchanged.
	 */
	private static void setLocked(ImageHolder holder, int flags) {
		if (holder == null) {
			return;
		}
		switch(flags) {
			case -1:
				holder.loaded = true;
				break;
			case 0:
			case 1:
				holder.loaded = false;
		}
	}

	public final void removeEntry(String name, String key) {
		ImageHolder holder = null;
		Hashtable hashtable;
		if ((hashtable = (Hashtable)entries.get(name)) != null) {
			holder = (ImageHolder)hashtable.remove(key);
		}

		// Subtracts only if the area was counted, so removing an unloaded or uncounted holder
		// leaves the total alone.
		if (holder != null && holder.hasComponent() && loadedEntries.get(holder) != null) {
			currentCacheSize -= holder.getHeight() * holder.getWidth();
			loadedEntries.remove(holder);
		}

	}

	public final ImageHolder getEntry(String name, String key, int flags) {
		ImageHolder holder = null;
		Hashtable hashtable;
		if ((hashtable = (Hashtable)entries.get(name)) != null) {
			holder = (ImageHolder)hashtable.get(key);
		}

		setLocked(holder, flags);
		return holder;
	}

	public final ImageHolder addEntry(String name, String key,
									  boolean async, int flags, int priority) {
		Hashtable hashtable;
		if ((hashtable = (Hashtable)entries.get(name)) == null) {
			hashtable = new Hashtable();
			entries.put(name, hashtable);
		}

		ImageHolder holder;
		// Only a new holder triggers a load request and a repaint; an existing one is reused as
		// is.
		if ((holder = (ImageHolder)hashtable.get(key)) == null) {
			hashtable.put(key, holder = new ImageHolder(name, key));
			Bootstrap.engine.runner.requestImage(holder, name, key, async, priority);
			AppEngine.requestRepaint();
		}

		// A holder whose component arrived after its first request gets counted on a later
		// addEntry.
		if (holder.hasComponent() && loadedEntries.get(holder) == null) {
			currentCacheSize += holder.getHeight() * holder.getWidth();
			loadedEntries.put(holder, holder);
		}

		// Records the current tick as the holder's last use, and trim measures age from it.
		holder.index = TextWidget.instanceCount;
		setLocked(holder, flags);
		return holder;
	}

	private void evictEntries(Hashtable hashtable, boolean force, int timeLimit) {
		Enumeration enumeration = hashtable.keys();

		while(enumeration.hasMoreElements()) {
			String key = (String)enumeration.nextElement();
			ImageHolder holder = (ImageHolder)hashtable.get(key);
			// Evicts when forced, or when unpinned and idle at least timeLimit ticks; e.g. tick
			// 100, index 85 and limit 10 evict.
			if (force || (!holder.loaded && TextWidget.instanceCount - holder.index >= timeLimit)) {
				hashtable.remove(key);
				if (holder.hasComponent() && loadedEntries.remove(holder) != null) {
					currentCacheSize -= holder.getHeight() * holder.getWidth();
				}
				Bootstrap.engine.runner.releaseImage(holder.name, holder.path);
			} else if (holder.hasComponent()) {
				currentCacheSize += holder.getHeight() * holder.getWidth();
				loadedEntries.put(holder, holder);
			}
		}

	}

	public final void trim(boolean force, String name) {
		// Runs when forced, when evictionMode is not -1, or when a size limit is set and reached.
		if (force || evictionMode != -1 || maxCacheSize != -1 && currentCacheSize >= maxCacheSize) {
			if (force) {
				Hashtable hashtable;
				if ((hashtable = (Hashtable)entries.get(name)) != null) {
					// Forced mode empties the whole named group regardless of pin or age.
					evictEntries(hashtable, true, 1);
				}

			} else {
				// The age limit starts as the ticks since the last trim; e.g. tick 100 and last
				// trim 80 give 20, then 10, 5, 2 and 1 on later passes. With no size limit (-1),
				// one pass runs with limit 1, and halving it to 0 ends the loop.
				int timeLimit = TextWidget.instanceCount - lastTrimTime;
				if (maxCacheSize == -1) {
					timeLimit = 1;
				}

				// Evict older entries, halving the age limit until the cache fits
				do {
					if (maxCacheSize != -1 && currentCacheSize < maxCacheSize || timeLimit <= 0) {
						// Stores the tick matching the limit that ended the loop, so the next trim
						// starts from that age.
						lastTrimTime = TextWidget.instanceCount - timeLimit;
						return;
					}

					currentCacheSize = 0;
					loadedEntries.clear();
					loadedEntries = new Hashtable();
					Enumeration enumeration = entries.keys();

					while(enumeration.hasMoreElements()) {
						String key;
						// The "components" group is never evicted here.
						if ((key = (String)enumeration.nextElement()).compareTo("components") != 0) {
							Hashtable hashtable = (Hashtable)entries.get(key);
							// The group named by the caller is emptied entirely on every pass.
							if (name != null && key.compareTo(name) == 0) {
								evictEntries(hashtable, true, timeLimit);
							} else {
								evictEntries(hashtable, false, timeLimit);
							}

							// Empty group tables are dropped from entries.
							if (hashtable.size() == 0) {
								entries.remove(key);
							}
						}
					}

					timeLimit /= 2;
				} while (true);
			}
		}
	}
}
