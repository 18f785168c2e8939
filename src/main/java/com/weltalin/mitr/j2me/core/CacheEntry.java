/*
 * Plain record of one image request: group, name, request id, image holder, mode, state and loaded
 * sprite image.
 */
package com.weltalin.mitr.j2me.core;

import com.weltalin.mitr.cache.SpriteImage;
import com.weltalin.mitr.j2me.ui.widget.ImageHolder;

final class CacheEntry {
	String group;
	String name;
	int requestId;
	ImageHolder holder;
	int mode;
	int state;
	SpriteImage image;

	private CacheEntry() {
	}

	CacheEntry(ResourceLoader loader) {
		this();
	}
}
