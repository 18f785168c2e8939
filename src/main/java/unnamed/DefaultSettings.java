package unnamed;

import com.weltalin.mitr.cache.TextFont;
import com.weltalin.mitr.j2me.ui.LayoutState;

/**
 * Default layout values.
 */
public final class DefaultSettings extends LayoutState {
 
	/**
	 * Every instance starts from the same fixed values, whatever the device.
	 */
	public DefaultSettings() {
		this.x=0;
		// 0xDCDCDCDC, light grey
		this.fillColor = -589505316;
		this.iconIndex=1;
		this.flags=64;
		this.textColor = TextFont.defaultSize;
		this.cellPadding = 1;
		this.state = 20;
	}
}
