package com.weltalin.mitr.j2me.core;

import com.weltalin.mitr.j2me.dispatch.serial.MitrString;
import com.weltalin.mitr.j2me.ui.widget.ImageHolder;
import com.weltalin.mitr.cache.SpriteImage;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Manages asynchronous fetching of images, either from local storage or from the server.
 *
 * Entry states: 1 newly created, 2 waiting to be loaded, 3 failed.
 * Loading modes: 0 local first then server, 1 server only, 2 local only,
 * 3 server first then local after a failure.
 */
public final class ResourceLoader {
	
	/**
	 * Must be set before request, loadNext or cancel run. Storage, logger, runtime and
	 * eventDispatcher are all reached through it.
	 */
	public AppEngine context;
	/**
	 * the list of images that remain to be loaded
	 */
	Vector pending = null;
	/**
	 * the list of images whose request has been sent to the server
	 */
	private Vector completed = null;
	
	/**
	 * Maps a group to an override subfolder used by loadLocal. While it is null, getHeader returns
	 * null for every key.
	 */
	public Hashtable headers = null;

	/**
	 * Creates the cache. 
	 * 
	 */
	public ResourceLoader() {
			pending = new Vector();
			completed = new Vector();
		
	}
	/**
	 * Requests a new image to be loaded. If local loading is allowed and the image is found
	 * locally, it is given to the holder at once. Otherwise a pending entry is queued, unless
	 * the image has already been requested from the server.
	 * @param holder the requestor
	 * @param group the group of the image, "components" when null
	 * @param name the name of the image
	 * @param flag indicates whether the image may be loaded locally right away
	 * @param origin the loading mode
	 */
	public final synchronized void request(ImageHolder holder, String group, String name, boolean flag, int origin) {

		if(group == null) {
			group= "components";
		}
		SpriteImage i = null;
		if(flag) {
			i = loadLocal(group, name);
			if(i != null) {
				holder.setComponent(i);
				return;
			}
		}
		// Actions 0 only looks. An image already requested from the server is not queued again,
		// and the new holder is not attached.
		CacheEntry entry = findOrCreate(completed, group, name, 0);
		if(entry != null) {
			return;
		}
		// Actions 2 creates a state-1 entry when none matches. An existing entry keeps its first
		// holder and mode; only a fresh one is filled in.
		entry = findOrCreate(pending, group, name, 2);
		if(entry.state == 1) {
			entry.holder = holder;
			entry.mode = origin;
			entry.state = 2;
		}
	}
	
	/**
	 * Looks up an entry by group and name.
	 * @param actions bit 1 removes a found entry, bit 2 creates a missing one
	 */
	private synchronized CacheEntry findOrCreate(Vector list, String group, String name, int actions) {
		// Entries match on group and name together, and null slots are skipped. Returns null when
		// nothing matched and bit 2 is clear.
		int len = list.size();
		CacheEntry entry = null;
		for(int i = 0; i < len; i++) {
			entry = (CacheEntry) list.elementAt(i);
			if(entry != null && entry.group.equals(group) && entry.name.equals(name)) {
				if((actions & 1) != 0) {
					// Returning right after the removal keeps the loop index valid.
					list.removeElementAt(i);
				}
				return entry;
			}
		}
		entry = null;
		if((actions & 2) != 0) {
			
				entry = new CacheEntry(this);
				entry.name = name;
				entry.group = group;
				entry.state = 1;
				list.addElement(entry);
				return entry;
		}
		return entry;
	}
	
	 public final String getHeader(String key) {
	        if(headers == null) {
	            return null;
	        }
	        return (String) headers.get(key);
	    }
	
	/**
	 * Loads an image from the local storage or, failing that, from the bundled resource
	 * at /group/name, or /group/override/name when the group has an override header.
	 * @param group the group of the image
	 * @param name the image name.
	 * @return a platform dependent image object
	 */
	 private SpriteImage loadLocal(String group, String name) {
	        // The header is looked up with the group as given, before any trailing slash is
	        // trimmed.
	        String overrideName = getHeader(group);
	        // Storage is tried first. Bundled resources are read only when it returns null.
	        byte[] data = context.storage.readBytes(group, name, true);
	        if(data == null) {
	            // fix slashes to avoid doubling
	            if(group.endsWith("/")) {
	                group = group.substring(0, group.length() - 1);
	            }
	            if(name.startsWith("/")) {
	                name = name.substring(1, name.length());
	            }
	            // Surrounding slashes are trimmed from the override; if nothing is left, the plain
	            // path is used. Example: group "ui/", header "/hd/", name "/a.png" gives
	            // "/ui/hd/a.png".
	            if(overrideName != null) {
	                if(overrideName.startsWith("/")) {
	                    overrideName = overrideName.substring(1, overrideName.length());
	                }
	                if(overrideName.endsWith("/")) {
	                    overrideName = overrideName.substring(0, overrideName.length() - 1);
	                }
	                if (overrideName.length() > 0) {
	                    overrideName = "/" + group + "/" + overrideName+ "/" + name;
	                } else {
	                    overrideName = null;
	                }
	              

	            }
	            String fullPath = overrideName;
	            if(fullPath == null) {
	  
	                fullPath = "/" + group + "/" + name;
	            }
	  
	            data =  com.weltalin.mitr.io.ResourceLoader.load(fullPath);

	        }
	        if(data != null) {
	            SpriteImage sprite = SpriteImage.fromBytes(data, 0, data.length);
	            
	            return sprite;
	        }
	       return null;
	    }
	
	/**
	 * Hands the next ready image to its holder, if any.
	 * @return true if an image was handed over, false otherwise
	 */
	public final boolean loadNext() {
	    try {

	        // nextReady runs under the lock, but handing the image to the holder happens outside
	        // it.
	        CacheEntry entry = nextReady();
	        if(entry == null) {
	            return false;
	        }
	        SpriteImage component = entry.image;
	        // A failed entry (state 3) carries no image. It has already left pending and is
	        // reported as false.
	        if(component == null) {
	            return false;
	        }
	        

	        entry.holder.setComponent(component);
	        // Cache size grows by pixel count, e.g. a 16x16 image adds 256.
	        CacheManager.currentCacheSize+= component.getHeight() * component.getWidth();
	        
	        return true;
	    } catch (Exception ex) {
            ex.printStackTrace();
	        return false;
	    }
	}
	
	 private synchronized CacheEntry nextReady() {
	        CacheEntry res = null;
	        // Scans from the end, so removing index i does not shift entries that are still to be
	        // visited.
	        for(int i = pending.size() - 1 ; i >= 0 ; i--) {
	            res = (CacheEntry) pending.elementAt(i);
	            try {
	            if(res.state != 1) {
	            	// Entries still in state 1 are skipped. A failed entry is retried only in mode
	            	// 3, where failure switches to local loading.
	            	if(res.image == null && (res.state != 3 || res.mode == 3)) {
		                context.logger.logCounts(res.group, 4, 1);
		                SpriteImage component = null;
		                if(res.mode == 2) {
		                    component = loadLocal(res.group, res.name);
		                    if(component == null) {
		                        res.state = 3;
		                    } 
		                } 
		                if(res.mode == 0) {
		                    // A requestId of 0 means no server request has been sent yet.
		                    if(component == null && res.requestId == 0) {
		                        component = loadLocal(res.group, res.name);

		                    }
		                    if(component == null) {
		                        if(res.requestId != 0) {
		                            // Once a request is out, the image is taken from the holder,
		                            // where onResponse placed it.
		                            component = res.holder.getComponent();
		                        } else {
		                            // startFetch moves the entry from pending to completed, so it
		                            // is not returned on this call. It comes back through
		                            // onResponse.
		                            startFetch(res); 
		                        }
		                    }
		                }
		                if(res.mode == 1) {
		                    if(component == null) {
		                        if(res.requestId != 0) {
		                            component = res.holder.getComponent();
		                        } else {
		                            startFetch(res);
		                        }
		                    }
		                }
		                if(res.mode == 3) {
		                	if(component == null) {
		                		if(res.state == 3) {
		                			component = loadLocal(res.group, res.name);
		                		} else {
			                		if(res.requestId != 0) {
			                			component = res.holder.getComponent();
			                		} else {
			                			startFetch(res);
			                		}
		                		}
		                	}
		                }
		                context.logger.logCounts(res.group, 4, 2);
		                res.image = component;
		            }
	            }
	            }
	            catch(Exception e) {
	            	// Any failure while loading marks the entry failed, so it is removed and
	            	// returned below.
	            	res.state = 3;
	            }
	            // Only finished entries, holding an image or failed, leave the queue. The others
	            // stay for the next call.
	            if(res.image != null || res.state == 3) {
	                pending.removeElementAt(i);
	                return res;
	            }
	          
	        }
	        return null;
	    }
	
	/**
	 * Cancels all pending and requested images associated with a given (app) group.
	 * @param group the group name
	 */
	public final synchronized void cancel(String group) {
		CacheEntry entry = null;
		
		int len = pending.size();
		// Walks backwards so removals do not skip entries; every entry of the group is dropped.
		for(int i = len - 1; i >= 0; i--) {
			entry = (CacheEntry) pending.elementAt(i);
			if(entry.group.equals(group)) {
				pending.removeElement(entry);
			}
		}
		len = completed.size();
		for(int i = len - 1; i >= 0; i--) {
			entry = (CacheEntry) completed.elementAt(i);
			if(entry.group.equals(group)) {
				completed.removeElement(entry);
			}
		}
		// Also cancels the sender's queued packets for the group.
		context.runtime.sender.cancelQueued(group, -1);
		
		
		
	}
	
	/**
	 * Processes the response to an image request. The matching requested entry gets
	 * the received image, or is marked as failed, and is queued again for loading.
	 * @param p the response packet
	 */
	public final synchronized void onResponse(Packet p) {

		// Bit 1 removes the matching requested entry. The packet name is the group and the child
		// string is the image name.
		CacheEntry f = findOrCreate(completed, p.name, ((MitrString) p.getChild()).toString(), 1);
		if(f != null) {
			// A response whose id differs from the entry's requestId is ignored, though the entry
			// has already been taken out of completed.
			if(f.requestId == p.id) {
				
				// A negative type marks failure. On success the image goes straight to the holder.
				if(p.type >= 0) {
		    		SpriteImage i = SpriteImage.fromBytes(p.extra, 0, p.length);
					f.holder.setComponent(i);
				} else {
					f.state =  3;
				}
				// Back into pending with requestId still set, so nextReady reads the image from
				// the holder instead of fetching again.
				pending.addElement(f);
			}
		}
}
	/**
	 * Drops the pending entry of an image or, when the runtime cache reports entries
	 * for its request, its requested entry
	 * @param group the group of the image
	 * @param name the image name
	 */
	public final synchronized void release(String group, String name) {
		Object o = null;
		// Bit 1 removes a pending entry directly.
		CacheEntry req = findOrCreate(pending, group, name, 1);
		if(req ==  null) {
			req = findOrCreate(completed, group, name, 0);
			if(req != null) {
				// The requested entry is removed only when the sender reports cancelled packets
				// for its request id.
				if(context.runtime.sender.cancelQueued(group, req.requestId).size() > 0) {
					o = findOrCreate(completed, group, name, 1);
				}
			}
		}
	}
	
	
	
	private void startFetch(CacheEntry entry) {
		// The packet is built before taking the lock, and its id becomes the entry's requestId.
		Packet p = new Packet(60, entry.group);
		synchronized(this) {
			// Only an entry still in pending is sent. If cancel or release removed it meanwhile,
			// nothing is dispatched.
			if(pending.removeElement(entry)) {
				entry.requestId = p.id;
				completed.addElement(entry);
			} else {
				return;
			}
		}
		
		p.text = "res";
		p.child = new MitrString(entry.name);
		// Modes 0 and 3 use TYPE_RESPONSE and mode 1 TYPE_REQUEST. Mode 2 never reaches
		// startFetch.
		if(entry.mode == 0 ||
				entry.mode == 3) {
			p.state = Packet.TYPE_RESPONSE;
		} else if(entry.mode == 1) {
			p.state = Packet.TYPE_REQUEST;
		}
		// Dispatched outside the lock.
		context.eventDispatcher.dispatch(p, false, null, false, false);
		
	}


}
