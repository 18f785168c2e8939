/*
 * A widget that holds child widgets in a Vector and lays them out in rows, where a child whose
 * mode has bit 2 set ends its row. addChild and clear set pending, and drawContent calls layout()
 * before drawing whenever pending is set. Negative preferred sizes are percentages of the space
 * available. countRowItems gives layoutContent the per-row number of children that get one extra
 * pixel. Adding and clearing keep the screen's results map (tag to widget) and its focus in step,
 * recursing through nested containers.
 */
package com.weltalin.mitr.j2me.container;

import com.weltalin.mitr.cache.Painter;
import com.weltalin.mitr.j2me.ui.LayoutState;
import com.weltalin.mitr.j2me.ui.ScreenManager;
import com.weltalin.mitr.j2me.ui.widget.Widget;

import java.util.Vector;

public class Container extends Widget{

	/**
	 * Null until the first addChild. Every element is cast to Widget.
	 */
	public Vector children;
	
	private boolean collapsed = false;
	private int scrollOffset = 0;
	private int columns = 1;
	private int contentWidth = 0;
	private int contentHeight = 0;
	private int pendingCount = 0;
	private int gap = 0;
	
	/**
	 * Applies the same flag to each direct child. Nested containers pass it further down through
	 * this same override.
	 */
	public void setFocused(boolean f){
		focused = f;
		if(children != null){
			for(int i = 0; i < children.size(); i++){
				Widget w = (Widget)children.elementAt(i);
				w.setFocused(f);
			}
		}
	}
	
	public Container(){
		super();
		widgetType = 2;
	}
	
	public Container(int width, int height, int mode, LayoutState style, Object userData, String tag){
		super();
		widgetType = 2;
		this.prefWidth = width;
		this.prefHeight = height;
		this.mode = mode;
		if(style != null)this.style = style;
		this.userData = userData;
		if(tag != null)this.tag = tag;
	}
	
	/**
	 * Direct children's tags are removed from screen.results only when this container has a
	 * screen. Deeper descendants are handled by unregisterChildren before the vector is emptied.
	 */
	public final void clear(){
		pending = true;
		style = new LayoutState();
		clipX = Widget.UNSET;
		clipY = Widget.UNSET;
		laidOut = false;
		if(children != null){
			for(int i = 0; i < children.size(); i++){
				Widget w = (Widget)children.elementAt(i);
				if(w.tag != null && this.screen != null){
					this.screen.results.remove(w.tag);
				}
				
				if(w.focused && this.screen != null)
					this.screen.resetFocus();
				
				if(w instanceof Container){
					unregisterChildren((Container)w);
				}
			}
			children.removeAllElements();
		}
		
		if(screen != null){
			// Asks the navigator to prepare again, because the focusable set has changed.
			screen.navigator.prepare = true;
			if(focused)screen.resetFocus();
		}
	}
	
	public boolean isDisabled(){
		return false;
	}
	
	public boolean isHidden(){
		return false;
	}
	
	public void onEvent(int event){}
	
	/**
	 * Each child is given the point, but the result comes only from this widget's own hitTest.
	 */
	public int hitTest(int x, int y){
		Widget w = null;
		if(children != null){
			for(int i = 0; i < children.size(); i++){
				w = (Widget)children.elementAt(i);
				int ret = w.hitTest(x, y);
			}
		}
		return super.hitTest(x, y);
	}
	
	public int onPointerReleased(int x, int y){
		Widget w = null;
		if(children != null){
			for(int i = 0; i < children.size(); i++){
				w = (Widget)children.elementAt(i);
				int ret = w.onPointerReleased(x, y);
			}
		}
		
		return super.onPointerReleased(x, y);
	}
	
	/**
	 * Searches depth first. It returns the first nested container result that is not null, or the
	 * first leaf that reaches below the view's bottom edge, is taller than the view and accepts
	 * the command. Otherwise w is reset, so the result is null.
	 */
	public final Widget findChildAt(int command){
		Widget w = null;
		if(children != null){
			for(int i = 0; i < children.size(); i++){
				w = (Widget)children.elementAt(i);
				if(w instanceof Container){
					if((w = ((Container)w).findChildAt(command)) != null){
						return w;
					}
				}else if(w.posY + w.height >= viewTop + viewHeight + viewExtraX && w.height > viewHeight){
					if(w.getScrollTarget(command) != -1)return w;
					w = null;
				}else{
					w = null;
				}
			}
		}
		return w;
	}
	
	/**
	 * True when this container has a hint or label, or when any descendant reports an image.
	 */
	public final boolean hasImage(){
		if(style.hint != null || style.label != null)return true;
		
		if(children != null){
			for(int i = 0; i < children.size(); i++){
				if(((Widget)children.elementAt(i)).hasImage()){
					return true;
				}
			}
		}
		
		return false;
	}
	
	protected void drawContent(Painter p){
		if(children == null) return;
		
		if(pending){
			layout();
			pending = false;
		}
		
		int pcx = p.getClipX();
		int pcy = p.getClipY();
		int pcw = p.getClipWidth();
		int pch = p.getClipHeight();
		// counter accumulates the dy already given to children in the current row. It is reset at
		// each row end.
		counter = 0;
		Widget w = null;
		for(int i = 0; i < children.size(); i++){
			w = (Widget)children.elementAt(i);
			// With width 200 and lastScrollDelta 10, a 120-wide child gets 6. The 80-wide child
			// that ends the row gets 10 - 6 = 4, so the row moves exactly 10.
			int dy = 0;
			
			// each child gets a share proportional to its width; the row's last child takes the rest
			if((w.mode & 2) == 0 && i != children.size() - 1){
				if(width != 0)dy = (w.width * lastScrollDelta) / width;
			}else{
				dy = lastScrollDelta - counter;
			}
			w.moveBy(counter, dy);
			counter += dy;
			
			// Only children overlapping the band from viewTop to viewTop + viewHeight + viewExtraX
			// are rendered. Children outside it are still moved.
			if(w.posY + w.height >= viewTop && (w.posY <= viewTop + viewHeight + viewExtraX)){
				w.render(p);
			}
			if((w.mode & 2) != 0){
				counter = 0;
			}
			w = null;
		}
	}
	
	protected void layoutContent(){
		pending = false;
		// tracked per row but not read afterwards
		int rowExtent = 0;
		if(children == null || children.size() == 0){
			return;
		}
		
		// startY keeps the original top because drawY itself advances row by row. nextY starts at
		// the old bottom, so drawH can only stay the same or grow.
		int rowHeight = 0, nextY = drawY + drawH, startY = drawY, newRow = 0;
		if(this.focused)layoutDepth++;
		
		Vector rows = this.children;
		Vector rowLengths = new Vector();
		int count = 0;
		// Mode bits 0,2,0,0 give rowLengths [2], and the trailing count then adds 2, giving [2,
		// 2].
		for(int i = 0; i < rows.size(); i++){
			Widget w = (Widget)rows.elementAt(i);
			count ++;
			if((w.mode & 2) != 0){
				rowLengths.addElement(new Integer(count));
				count = 0;
			}
			
		}
		if(count != 0){
			rowLengths.addElement(new Integer(count));
		}
		
		Vector rowItemCounts = countRowItems(children, rowLengths);
		int row = 0;
		// rowLengths is never empty here, because there is at least one child.
		int cur = ((Integer)rowLengths.elementAt(row)).intValue();
		int rowCount = ((Integer)rowItemCounts.elementAt(row)).intValue();
		// s is the row width minus the gaps. With drawW 100, spacing 4 and three children, s = 92.
		int s = drawW - ((cur - 1) * style.spacing);
		int curX = drawX;
		
		for(int i = 0; i < children.size(); i++){
			if(newRow != 0){
				newRow = 0;
				// Later rows start at posX + scrollX + visibility, not at drawX.
				curX = posX + style.scrollX + style.visibility;
				drawY += rowHeight + style.fontSize;
				rowHeight = 0;
				rowExtent = style.fontStyle - style.fontSize;
			}
			Widget w = (Widget)children.elementAt(i);
			int x, y;
			if(w.clipX != Widget.UNSET || w.clipY != Widget.UNSET){
				// A negative clip with clipDirty set is a percentage. clipX -25 with width 200
				// gives posX + 50.
				x = (w.clipX < 0 && w.clipDirty == true) ? posX + (-w.clipX * width / 100): posX + w.clipX;
				y = (w.clipY < 0 && w.clipDirty == true) ? posY + (-w.clipY * height / 100) - style.scrollX - style.fontSize 
						: posY + w.clipY;
			} else {
				x = curX;
				y = drawY;
			}
			w.setPosition( x, y);
			
			// the first children of a row with rounded-down percentage widths get one extra pixel
			int m = rowCount-- > 0 ? 1 : 0;
			
			int width = w.prefWidth < 0 ? ((-(w.prefWidth * s) / 100) + m) : w.prefWidth;
			// A negative height is a percentage of this container's height, less the style insets.
			int height = w.prefHeight < 0 ? ((-(w.prefHeight * this.height) / 100) - (style.alignment + style.fontStyle) - (2 * style.fontSize) - (2 * style.visibility)) :  w.prefHeight;
			w.setSize(width, height);
			w.layout();
			
			rowHeight = Math.max(rowHeight, w.height);
			
			// contentWidth is never reset here, so it keeps the widest right edge seen.
			if(curX - drawX + w.width > contentWidth)contentWidth = curX - drawX + w.width;
			curX += w.width + style.spacing;
			rowExtent = Math.max(rowExtent, w.height + style.fontStyle);
			
			if((w.mode & 2) != 0){
				newRow = 1;
				// The bounds check keeps the last row's values when no row follows.
				if(rowLengths.size() > ++row){
					cur = ((Integer)rowLengths.elementAt(row)).intValue();
					rowCount = ((Integer)rowItemCounts.elementAt(row)).intValue();
				}
				s = drawW - ((cur - 1) * style.spacing);
			}
			if(nextY < w.posY + w.height)nextY = w.posY + w.height;
		}
		this.drawH = nextY - startY;
		contentHeight = nextY - startY;
		// This balances the increment above. The early return happens before that increment.
		if(this.focused)layoutDepth--;
	}
	
	// counts, per row, the children whose percentage width does not divide evenly
	private Vector countRowItems(Vector children, Vector rowLengths){
		int row = -1;
		Vector rowItemCounts = new Vector();
		// row starts at -1 so the pre-increment reads index 0. Past the known rows it falls back
		// to a count of 1.
		int cur = rowLengths.size() > ++row ? ((Integer)rowLengths.elementAt(row)).intValue(): 1;
		int s = drawW - ((cur - 1) * style.spacing);
		int currentWide = 0;
		for(int i = 0; i < children.size(); i++){
			Widget w = (Widget)children.elementAt(i);
			if(w.prefWidth < 0){
				if((-(w.prefWidth * s) / 100) * 100 != (-(w.prefWidth *s))){
					currentWide ++;
				}
			}
			if((w.mode & 2) != 0){
				 cur = rowLengths.size() > ++row ? ((Integer)rowLengths.elementAt(row)).intValue(): 1;
				 s = drawW - ((cur - 1) * style.spacing);
				 rowItemCounts.addElement(new Integer(currentWide));
				 currentWide = 0;
			}
		}
		// Adds the final row when the last child did not end it, so both lists are indexed alike.
		if(rowLengths.size() != rowItemCounts.size())rowItemCounts.addElement(new Integer(currentWide));
		return rowItemCounts;
	}
	
	/**
	 * Descendants are removed before their parent, using the clearing container's screen.
	 */
	private void unregisterChildren(Container c){
		Vector children = c.children;
		int i = 0;
		while(children != null && children.size() > i){
			Widget w = (Widget)children.elementAt(i);
			if(w instanceof Container){
				unregisterChildren((Container)w);
			}
			if(w.tag != null && this.screen != null)
				this.screen.results.remove(w.tag);
			
			if(w.focused && this.screen != null)
				this.screen.resetFocus();
			i++;
			w = null; 
		}
	}
	
	/**
	 * Copies the screen down to every descendant and propagates needsRelayout. A widget with no
	 * tag but nonzero flags gets the key keyLabel plus layoutPass, and the counter is advanced so
	 * each generated key differs. screen must be non-null whenever a descendant has a tag or
	 * flags.
	 */
	public final void registerChildren(Container c){
		Vector children = c.children;
		int i = 0;
		while(children != null && children.size() > i){
			Widget w = (Widget)children.elementAt(i);
			w.screen = screen;
			if(c.needsRelayout){
				w.needsRelayout = true;
			}
			
			if(w instanceof Container){
				registerChildren((Container)w);
			}
			
			if(w.tag != null){
				screen.results.put(w.tag, w);
			}else if(w.flags != 0){
				w.tag = ScreenManager.keyLabel + screen.layoutPass;
				screen.layoutPass++;
				screen.results.put(w.tag, w);
			}
			i++;
			w = null; 
		}
	}
	
	/**
	 * A new child always starts unfocused. Without a screen it is only appended, and nothing is
	 * registered.
	 */
	public final void addChild(Widget w){
		pending = true;
		if(children == null){
			children = new Vector();
		}
		children.addElement(w);
		w.setFocused(false);
		if(screen == null){
			return;
		}
		
		w.screen = this.screen;
		if(w instanceof Container){
			((Container)w).screen = this.screen;
			registerChildren((Container)w);
		}
		
		if(w.tag != null){
			this.screen.results.put(w.tag, w);
		}else if(w.flags != 0){
			w.tag = ScreenManager.keyLabel + screen.layoutPass;
			screen.layoutPass++;
			this.screen.results.put(w.tag, w);
		}
	}
}
