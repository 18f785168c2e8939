/*
 * Draws a single image from the shared CacheManager, looked up by a cache key (the current context
 * by default) and an image name, and draws a placeholder while no image is available.
 * layoutContent() grows the widget to fit the image or the placeholder, and drawContent() places
 * the image inside the widget bounds by the style's vertical and horizontal alignment values. The
 * `cached` flag and `state` decide whether lookups go through addEntry() or getEntry() and which
 * state is asked for.
 */
package com.weltalin.mitr.j2me.ui.widget;

import com.weltalin.mitr.cache.Painter;
import com.weltalin.mitr.cache.SpriteImage;
import com.weltalin.mitr.j2me.core.AppEngine;
import com.weltalin.mitr.j2me.core.CacheManager;
import com.weltalin.mitr.j2me.dispatch.serial.MitrBinary;
import com.weltalin.mitr.j2me.ui.LayoutState;

public final class TextWidget extends Widget {

    private String imageName;
    private String cacheKey = null;
    public static int instanceCount = 0;
    private boolean focusable = false;
    private boolean cached = false;
    private MitrBinary style2 = null;
    private SpriteImage imageCache = null;
    private int state = 0;
    private int index = 0;

    public TextWidget(String str, String str2, boolean flag) {
        this.widgetType = 6;

        this.imageName = str2;

        this.cached = flag;

        // A null key falls back to the current context, so the lookups always have a key.
        if (str == null) {

            str = AppEngine.getCurrentContext();
        }
        this.cacheKey = str;
    }

    public TextWidget(String str, int w, int h, int keyindx, LayoutState style, Object data, String tag) {

        this.widgetType = 6;
        this.cacheKey = null;

        this.cacheKey = AppEngine.getCurrentContext();

        if (str != null) {
            this.imageName = str;
        }

        setPreferredSize(w, h);
        setMode(0);
        if (style != null) {
            setStyle(style);
        }

        setUserData(data);
        setTag(tag);

    }

    public TextWidget(String str) {
        this(null, str, false);
    }

    /**
     * Delegates to the general constructor, then replaces the context key with the one given and
     * turns on caching, so later lookups go through addEntry().
     */
    public TextWidget(int w, int h, LayoutState style, String imageName, String key) {

        this(imageName, w, h, 0, style, null, null);

        this.cacheKey = key;
        this.cached = true;

    }

    public final void setText(String str) {
        if (str != null) {
            this.imageName = str;
        }
    }

    public final void markCached(boolean flag) {
        this.cached = flag;
    }

    /**
     * Records the new state and requests the entry with it; state 1 then removes the entry, and
     * any other state requests it again with -1.
     */
    public final void reload(int value) {

        this.state = value;
        CacheManager.instance.getEntry(this.cacheKey, this.imageName, this.state);
        if (this.state == 1) {

            CacheManager.instance.removeEntry(this.cacheKey, this.imageName);
            return;
        }
        CacheManager.instance.getEntry(this.cacheKey, this.imageName, -1);
    }

    protected final void layoutContent() {

        ImageHolder element;
        if (this.cached) {
            element = CacheManager.instance.addEntry(this.cacheKey, this.imageName, this.cached, this.state, 0);
        } else {
            element = CacheManager.instance.getEntry(this.cacheKey, this.imageName, this.state);
        }
        // Sizes only ever grow here: with no image the widget grows to the placeholder's size,
        // otherwise drawH and drawW grow to the image's size.
        if (element == null || !element.hasComponent()) {

            if (this.height < SpriteImage.placeholderImage.getHeight()) {
                this.height = SpriteImage.placeholderImage.getHeight();
            }
            if (this.width < SpriteImage.placeholderImage.getWidth()) {
                this.width = SpriteImage.placeholderImage.getWidth();
            }
        } else {

            if (this.drawH < element.getHeight()) {
                this.drawH = element.getHeight();
            }
            if (this.drawW < element.getWidth()) {
                this.drawW = element.getWidth();
            }
        }
    }

    public final void moveBy(int i, int j) {
        // Moves horizontally by i plus half of j, so i 4 and j 10 shift posX by 9, and keeps j as
        // the last scroll delta.
        this.posX += i + (j / 2);
        this.lastScrollDelta = j;
    }

    protected final void drawContent(Painter g) {

        SpriteImage image = null;

        // A preset imageCache takes priority over the cache lookup.
        if (this.imageCache != null) {
            image = this.imageCache;

        } else {
            ImageHolder entry;
            // With no usable entry the placeholder is drawn centred in the widget, with no
            // clipping.
            if ((entry = CacheManager.instance.addEntry(this.cacheKey, this.imageName, this.cached, this.state, 0)) == null || !entry.hasComponent()) {
                g.drawImage(SpriteImage.placeholderImage, (this.posX + ((this.width - SpriteImage.placeholderImage.getWidth()) / 2)), (this.posY + ((this.height - SpriteImage.placeholderImage.getHeight()) / 2)));
                return;
            } else {
                image = entry.getComponent();
            }
        }

        // Save the current clip, draw clipped to the widget bounds, then restore it
        int clip_height = g.getClipHeight();
        int clip_width = g.getClipWidth();
        int clip_base_x = g.getClipX();
        int clip_base_y = g.getClipY();

        g.clipRect(this.posX, this.posY, this.width, this.height);
        int position_y = this.posY;
        // Priority 2 centres the image vertically, 32 or 64 puts it at the bottom, and any other
        // value keeps it at the top.
        if (this.style.priority == 2) {
            position_y = (this.posY + ((this.height - image.getHeight()) / 2));
        } else if (this.style.priority == 32 || this.style.priority == 64) {
            position_y = (this.posY + (this.height - image.getHeight()));
        }

        // Padding 4 aligns left and 8 aligns right; anything else centres, so width 100 and image
        // width 40 draw at posX + 30.
        if (this.style.cellPadding == 4) {
            g.drawImage(image, this.posX, (position_y));
        } else if (this.style.cellPadding == 8) {
            g.drawImage(image, ((this.posX + this.width) - image.getWidth()), (position_y));
        } else {
            g.drawImage(image, (this.posX + ((this.width - image.getWidth()) / 2)), (position_y));
        }
        // The saved clip is restored so that drawing after this widget is not limited to its
        // bounds.
        g.setClip(clip_base_x, clip_base_y, clip_width, clip_height);
    }
}
