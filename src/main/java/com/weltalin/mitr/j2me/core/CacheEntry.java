package com.weltalin.mitr.j2me.core;

import com.weltalin.mitr.cache.SpriteImage;
import com.weltalin.mitr.j2me.ui.widget.ImageHolder;

final class CacheEntry {
	String group;
	String name;
	int lastUsed;
	ImageHolder data;
	int sizeBytes;
	int hitCount;
	SpriteImage owner;

	private CacheEntry() {
	}

	CacheEntry(ResourceLoader loader) {
		this();
	}
}
