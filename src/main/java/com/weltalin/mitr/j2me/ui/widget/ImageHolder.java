/*
 * Holds an image's name and path together with a lazily attached SpriteImage, so a cache entry can
 * exist before its image does and report its size once attached.
 */
package com.weltalin.mitr.j2me.ui.widget;

import com.weltalin.mitr.cache.SpriteImage;

public final class ImageHolder {

    public int index;
    private SpriteImage component;
    public String name;
    public String path;
    public boolean loaded = false;

    public ImageHolder(String str, String str2) {
        this.name = str;
        this.path = str2;
    }

    public final boolean hasComponent() {
        return this.component != null;
    }

    public final void setComponent(SpriteImage spriter) {
        this.component = spriter;
    }

    /**
     * Reads through to the attached image, so callers must check hasComponent() first or a
     * NullPointerException follows.
     */
    public final int getHeight() {
        return this.component.getHeight();
    }

    public final int getWidth() {
        return this.component.getWidth();
    }

    public final SpriteImage getComponent() {
        return this.component;
    }
}
