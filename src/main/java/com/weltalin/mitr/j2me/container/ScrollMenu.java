/*
 * Drives a soft-key bar whose left label opens a nested option menu and whose right label sends
 * its text straight back to the screen. Before each paint and key press, buildItems merges the
 * fixed content with the navigator's current item (its layout items, select-entry label and
 * caption) into value and label. drawContent then draws the labels and scroll arrows, and while
 * selecting it renders a MenuList over value. The items vector holds the path of indices into that
 * menu. handleKey and the pointer handlers change that path and post TextRow results into the
 * screen's results table under "WELTALIN_RET_OBJECT".
 */
package com.weltalin.mitr.j2me.container;

import com.weltalin.mitr.cache.Painter;
import com.weltalin.mitr.cache.TextFont;
import com.weltalin.mitr.j2me.dispatch.serial.MitrInteger;
import com.weltalin.mitr.j2me.dispatch.serial.MitrObject;
import com.weltalin.mitr.j2me.dispatch.serial.MitrString;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;
import com.weltalin.mitr.j2me.ui.KeyCodes;
import com.weltalin.mitr.j2me.ui.LayoutState;
import com.weltalin.mitr.j2me.ui.ScreenManager;
import com.weltalin.mitr.j2me.ui.SoftKeys;
import com.weltalin.mitr.j2me.ui.TextRow;
import com.weltalin.mitr.j2me.ui.widget.TextWidget;
import com.weltalin.mitr.j2me.ui.widget.Widget;
import com.weltalin.mitr.j2me.ui.widget.WrappedText;

import java.util.Vector;

public final class ScrollMenu extends Container {

	public boolean selecting; /* True while the option menu is open */
	/**
	 * Source menu data. buildItems copies it each time and never changes it.
	 */
	private MitrObject content;
	private String text;
	/**
	 * Rebuilt on every paint while value is a vector, so its state does not carry over between
	 * paints.
	 */
	private MenuList subMenu;
	LayoutState layoutState;
	MitrVector items; /*
	 * Integer index for each menu depth into current selection
	 */
	private static TextWidget leftArrow;
	private static TextWidget rightArrow;
	private static TextWidget upArrow;
	private static TextWidget downArrow;
	/**
	 * Once set, buildItems stops merging the navigator's item and drawLabels stops drawing the
	 * scroll arrows.
	 */
	private boolean dismissed;
	/**
	 * Derived menu or single entry, rebuilt from content by buildItems. A vector's element 0 is
	 * its title and its entries start at index 1.
	 */
	private MitrObject value;
	/**
	 * At least the font height and tall enough for the up/down arrow cluster (see layoutContent).
	 */
	private int minHeight;
	private int fontHeight;
	private String prefix = SoftKeys.optionsLabel;
	/**
	 * Menu titles equal to this are left out of the path that collectSelection returns.
	 */
	public String separator = SoftKeys.moreLabel;
	/**
	 * This label and rightLabel replace the normal labels while the menu is open.
	 */
	private String leftLabel = SoftKeys.selectAltLabel;
	private String rightLabel = SoftKeys.cancelAltLabel;
	/**
	 * Row height handed to the submenu. 0 means it is set to minHeight on the next paint, and it
	 * is never kept below fontHeight + 4.
	 */
	public int height2 = 0;
	private String caption;
	private Widget focusedWidget;
	/**
	 * Set by trackPointer when a press lands on a label, which makes drawLabels tint that label.
	 */
	private boolean hoverLeft;
	private boolean hoverRight;
	private boolean busy;
	/**
	 * Press time from hitTest, used to drop releases on menu rows that come 500 ms or more after
	 * the press.
	 */
	private long lastPressTime2 = 0;
	/**
	 * Lets handleKey act at most once per paint: it is set when a key is handled and cleared at
	 * the start of drawContent.
	 */
	private boolean consumed = false;
	/**
	 * Right-hand label, rebuilt by buildItems from text, or taken from the owner's caption when it
	 * has one.
	 */
	private String label;

	/**
	 * Builds a bar with no explicit style. The preferred height starts at 20 and rises to
	 * ScreenManager.defaultDelay when that is 20 or more.
	 */
	public ScrollMenu(final MitrObject m, final String t) {
		this.selecting = false;
		this.focusedWidget = null;
		this.subMenu = null;
		this.layoutState = null;
		this.items = new MitrVector();
		this.leftLabel = SoftKeys.selectAltLabel;
		this.rightLabel = SoftKeys.cancelAltLabel;
		this.text = "";
		this.dismissed = false;
		this.value = null;
		this.minHeight = 0;
		this.height2 = 0;
		this.fontHeight = 0;
		this.prefix = SoftKeys.optionsLabel;
		this.separator = SoftKeys.moreLabel;
		this.caption = null;
		this.hoverLeft = false;
		this.hoverRight = false;
		this.busy = false;
		this.lastPressTime2 = 0;
		this.setPreferredSize(-100, 20);
		this.content = m;
		if (t != null) {
			this.text = t;
		}
		this.loadArrows();
		final Widget self = this;
		if (20 <= ScreenManager.defaultDelay) {
			self.setPreferredSize(-100, ScreenManager.defaultDelay);
		}
	}

	/**
	 * Uses the given style when non-null. A null t is stored as is, and buildItems turns it into
	 * an empty label.
	 */
	public ScrollMenu(final MitrObject m, final String t, final LayoutState st, final int f) {
		this.selecting = false;
		this.focusedWidget = null;
		this.subMenu = null;
		this.layoutState = null;
		this.items = new MitrVector();
		this.leftLabel = SoftKeys.selectAltLabel;
		this.rightLabel = SoftKeys.cancelAltLabel;
		this.text = "";
		this.dismissed = false;
		this.value = null;
		this.minHeight = 0;
		this.height2 = 0;
		this.fontHeight = 0;
		this.prefix = SoftKeys.optionsLabel;
		this.separator = SoftKeys.moreLabel;
		this.caption = null;
		this.hoverLeft = false;
		this.hoverRight = false;
		this.busy = false;
		this.lastPressTime2 = 0;
		this.setPreferredSize(-100, -8);
		this.content = m;
		this.text = t;
		if (st != null) {
			this.style = st;
		}
		// This is non-zero, so drawContent skips minHeight and raises it to fontHeight + 4; for a
		// 14-pixel font the rows become 18.
		this.height2 = -8;
		this.loadArrows();
	}

	/**
	 * Used to stop the arrows being drawn and the navigator item being merged (see buildItems).
	 */
	public final void detachFromPage() {
		this.dismissed = true;
	}

	/**
	 * Sets the widget type and loads the four arrow images the first time any instance is built.
	 */
	private void loadArrows() {
		this.widgetType = 4;
		new MitrVector();
		if (ScrollMenu.leftArrow == null) {
			(ScrollMenu.leftArrow = new TextWidget("components", "arrowLeft.png", true)).setHidden(true);
		}
		if (ScrollMenu.rightArrow == null) {
			(ScrollMenu.rightArrow = new TextWidget("components", "arrowRight.png", true)).setHidden(true);
		}
		if (ScrollMenu.upArrow == null) {
			(ScrollMenu.upArrow = new TextWidget("components", "arrowUp.png", true)).setHidden(true);
		}
		if (ScrollMenu.downArrow == null) {
			(ScrollMenu.downArrow = new TextWidget("components", "arrowDown.png", true)).setHidden(true);
		}
	}

	/**
	 * Rebuilds value and label and lays out before painting, so key or navigator changes since the
	 * last paint show up.
	 */
	protected final void drawContent(final Painter g) {
		this.consumed = false;
		this.buildItems();
		this.layout();
		// A single string or empty menu cannot be shown as a list, so an open menu closes when
		// value becomes one.
		if (this.selecting && (this.value == null || this.value instanceof MitrString)) {
			this.selecting = false;
		}
		if (this.selecting) {
			if (this.height2 == 0) {
				this.height2 = this.minHeight;
			}
			if (this.fontHeight + 4 >= this.height2) {
				this.height2 = this.fontHeight + 4;
			}
			// The MenuList is recreated from the current value each paint, pinned to this widget's
			// top edge, with the shared row height and style.
			if (this.value instanceof MitrVector) {
				this.subMenu = new MenuList(this);
				this.subMenu.items = (MitrVector) this.value;
				this.subMenu.itemHeight = this.height2;
				this.subMenu.indent = 0;
				this.subMenu.setStyle(super.style);
				this.subMenu.scrollTop = super.posY;
				this.subMenu.scrollBottom = super.posY;
				this.subMenu.hidden = super.hidden;
			}
			if (this.subMenu != null) {
				this.subMenu.scrollTop = super.posY;
				this.subMenu.scrollBottom = super.posY;
				this.subMenu.renderMenu(g, this.items, 0);
			}
		}
		// When KeyCodes is not enabled, no labels or arrows are drawn. layoutContent also gives
		// the bar zero height then.
		if (KeyCodes.isEnabled()) {
			if (!this.selecting) {
				this.drawLabels(g, this.extractText(this.value), this.label);
			} else {
				this.drawLabels(g, this.leftLabel, this.rightLabel);
			}
		}
		// Asks for a full repaint when a nested submenu below the first level is open.
		if (this.selecting && this.subMenu != null && super.screen != null && this.isSelectedIn(this.subMenu)) {
			super.screen.needsFullPaint = true;
		}
	}

	/**
	 * Follows the subMenu chain to its deepest level and reports whether that level is not
	 * this.subMenu, i.e. whether any nested level is open.
	 */
	private boolean isSelectedIn(final MenuList l) {
		if (l.subMenu != null) {
			return this.isSelectedIn(l.subMenu);
		}
		return l != this.subMenu;
	}

	/**
	 * Lays out the shared arrows first because minHeight depends on their size.
	 */
	protected final void layoutContent() {
		ScrollMenu.leftArrow.layout();
		ScrollMenu.rightArrow.layout();
		ScrollMenu.upArrow.layout();
		ScrollMenu.downArrow.layout();
		this.fontHeight = TextFont.create(super.style.flags, super.style.iconIndex, super.style.textColor).getHeight();
		// The up and down arrows sit above and below the centre, half an arrow width away, so they
		// need 2×height + width; a 14-pixel font with 8×12 arrows gives max(14, 28) = 28.
		this.minHeight = Math.max(this.fontHeight, (ScrollMenu.upArrow.height << 1) + ScrollMenu.upArrow.width);
		if (KeyCodes.isEnabled()) {
			if (super.drawH < this.minHeight) {
				super.drawH = this.minHeight;
			}
		} else {
			// With KeyCodes disabled the bar collapses to zero height, which matches measure
			// returning 0.
			super.drawH = 0;
		}
	}

	/**
	 * Reports no size while KeyCodes is disabled, so the bar takes no space.
	 */
	public final int measure(final int i) {
		if (KeyCodes.isEnabled()) {
			return super.measure(i);
		}
		return 0;
	}

	/**
	 * Shifts each RGB channel 100 toward the middle: values above 127 drop by 100, others rise by
	 * 100. For example 0xC83264 becomes 0x6496C8.
	 */
	private static void tintColor(final Painter g, final int color) {
		final int R = color >> 16 & 0xFF;
		final int G = color >> 8 & 0xFF;
		final int B = color & 0xFF;
		int c = (R > 127) ? (R - 100) : (R + 100);
		c = (c << 8) | ((G > 127) ? (G - 100) : (G + 100));
		c = (c << 8) | ((B > 127) ? (B - 100) : (B + 100));
		g.setColor(c);
	}

	/**
	 * Draws left at the left edge and right at the right edge, each 5 pixels in and vertically
	 * centred. The text colour is restored after any hover tint.
	 */
	private void drawLabels(final Painter g, final String left, final String right) {
		g.setColor(super.style.y);
		final TextFont font = TextFont.create(super.style.flags, super.style.iconIndex, super.style.textColor);
		g.setFont(font);
		final int height = font.getHeight();
		if (left != null) {
			if (this.hoverLeft) {
				tintColor(g, super.style.y);
			}
			g.drawString(left, super.drawX + 5, super.drawY + (super.drawH - height) / 2);
			g.setColor(super.style.y);
		}
		if (right != null) {
			// Width of the right label, so it can be placed with its right edge 5 pixels from the
			// bar's right edge.
			final int width = font.charsWidth(right.toCharArray(), right.length());
			if (this.hoverRight) {
				tintColor(g, super.style.y);
			}
			g.drawString(right, super.drawX + (super.drawW - width) - 5, super.drawY + (super.drawH - height) / 2);
			g.setColor(super.style.y);
		}
		// Exceptions from drawing the arrows are printed and swallowed, so a failure there does
		// not stop the paint.
		try {
			if (!this.dismissed) {
				this.drawArrows(g);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws an arrow only for directions the screen reports as scrollable, and only while a
	 * navigator exists and the engine is not active.
	 */
	private void drawArrows(final Painter graphics) {
		if (super.screen.navigator != null && !ScreenManager.isEngineActive()) {
			if (super.screen.canScrollLeft()) {
				// The left arrow ends half an arrow height left of the centre, and the right arrow
				// starts the same distance right of it, rounded up for odd heights.
				ScrollMenu.leftArrow.setPosition(super.drawW / 2 - ScrollMenu.leftArrow.width - ScrollMenu.leftArrow.height / 2, super.drawY + super.drawH / 2 - ScrollMenu.leftArrow.height / 2);
				ScrollMenu.leftArrow.render(graphics);
			}
			if (super.screen.canScrollRight()) {
				ScrollMenu.rightArrow.setPosition(super.drawW / 2 + ScrollMenu.rightArrow.height / 2 + ScrollMenu.rightArrow.height % 2, super.drawY + super.drawH / 2 - ScrollMenu.rightArrow.height / 2);
				ScrollMenu.rightArrow.render(graphics);
			}
			if (super.screen.canScrollUp()) {
				ScrollMenu.upArrow.setPosition(super.drawW / 2 - ScrollMenu.upArrow.width / 2, super.drawY + super.drawH / 2 - ScrollMenu.upArrow.height - ScrollMenu.upArrow.width / 2);
				ScrollMenu.upArrow.render(graphics);
			}
			if (super.screen.canScrollDown()) {
				ScrollMenu.downArrow.setPosition(super.drawW / 2 - ScrollMenu.downArrow.width / 2, super.drawY + super.drawH / 2 + ScrollMenu.downArrow.width / 2 + ScrollMenu.downArrow.width % 2);
				ScrollMenu.downArrow.render(graphics);
				return;
			}
		}
	}

	/**
	 * Returns 1 when the key was handled and 0 otherwise. Both label taps and menu picks in
	 * onPointerReleased arrive here too.
	 */
	public final int handleKey(final int keyCode) {
		// A second key before the next paint is reported as handled but ignored.
		if (this.consumed) {
			return 1;
		}
		this.buildItems();
		boolean handled = true;
		final boolean wasSelecting = this.selecting;
		final int i = this.items.size() - 1;
		final int count = this.items.size();

		/* Current position in the deepest menu level */
		int item = 1;
		// item is the index at the deepest level. It defaults to 1, the first entry after a
		// vector's title, when the path is empty.
		if (i >= 0) {
			item = ((MitrInteger) this.items.get(this.items.size() - 1)).getValue();
		}
		// A tap on the left label sends this code, so it opens the menu, descends, or posts a
		// choice, depending on state.
		if (keyCode == 101) {
			if (this.selecting) {
				final MitrVector res;
				// With the primary flag set, this code closes the menu. Otherwise collectSelection
				// returning null means the highlighted entry is a submenu, so a new level starting
				// at index 1 is pushed.
				if (!KeyCodes.isPrimaryFlag()) {
					if ((res = this.collectSelection()) == null) {
						this.items.add(new MitrInteger(1));
					} else {
						this.postResult(101, res);
					}
				} else {
					this.selecting = false;
					this.items.clear();
				}
			} else if (this.value != null) {
				// A plain string value has no menu, so its text is posted straight away as a
				// result row with index 101.
				if (this.value instanceof MitrString) {
					final TextRow r;
					(r = new TextRow()).text = ((MitrString) this.value).toString();
					r.style = 16;
					r.index = 101;
					Vector returnSet;
					if ((returnSet = (Vector) super.screen.results.get("WELTALIN_RET_OBJECT")) == null) {
						returnSet = new Vector();
					}
					returnSet.addElement(r);
					super.screen.results.put("WELTALIN_RET_OBJECT", returnSet);
				} else {
					this.selecting = true;
					this.items.add(new MitrInteger(1));
				}
			}
		} else if (keyCode == 102) {
			// A tap on the right label sends this code. It closes an open menu, or posts the right
			// label with index 102.
			if (this.selecting) {
				this.selecting = false;
				this.items.clear();
			} else {
				final TextRow r = new TextRow();
				// An empty label gives 0 here without setting consumed.
				if (this.label == null || this.label.length() < 1) {
					return 0;
				}
				r.text = this.label;
				r.style = 16;
				r.index = 102;
				Vector returnSet;
				if ((returnSet = (Vector) super.screen.results.get("WELTALIN_RET_OBJECT")) == null) {
					returnSet = new Vector();
				}
				returnSet.addElement(r);
				super.screen.results.put("WELTALIN_RET_OBJECT", returnSet);
			}
		} else if (keyCode == 604) {
			/* Special case for dropdown lists */
			final Widget owner = super.screen.navigator.currentItem();
			// Closes an open menu. Otherwise it posts the label only when the navigator's current
			// item is an open DropdownList, and leaves the key unhandled in any other case.
			if (this.selecting) {
				this.selecting = false;
				this.items.clear();
			} else if (owner instanceof DropdownList && ((DropdownList) owner).open) {
				if (this.label != null && this.label.length() > 0) {
					final MitrVector selection;
					(selection = new MitrVector()).add(new MitrString(this.label));
					this.postResult(604, selection);
				}
			} else {
				handled = false;
			}
		} else if (this.selecting) {
			// Menu-only codes: 205 picks or descends like the left key, 201 goes up one level or
			// closes at the top, 202 pushes a level, and 203/204 move the deepest index down or up
			// by one.
			if (keyCode == 205) {
				final MitrVector selection2;
				if ((selection2 = this.collectSelection()) == null) {
					this.items.add(new MitrInteger(1));
				} else {
					this.postResult(205, selection2);
				}
			} else if (keyCode == 201) {
				// A path of one entry or none closes the whole menu instead of popping.
				if (i < 1) {
					this.selecting = false;
					this.items.clear();
				} else {
					this.items.removeAt(i);
				}
			} else if (keyCode == 202) {
				this.items.add(new MitrInteger(1));
			} else if (keyCode == 203) {
				this.items.setItem(new MitrInteger(item - 1), i);
			} else if (keyCode == 204) {
				this.items.setItem(new MitrInteger(item + 1), i);
			}
		} else {
			handled = false;
		}
		// A shrunk path or a closed menu leaves stale submenu pixels, so the screen is asked to
		// repaint.
		if (count > this.items.size() || (wasSelecting && !this.selecting)) {
			super.screen.forceRepaint = true;
		}
		this.consumed = handled;
		return handled ? 1 : 0;
	}

	/**
	 * Handles only the two index-moving codes while the menu is open and has no once-per-paint
	 * guard.
	 */
	public final int handleKeyDown(final int keyCode) {
		boolean handled = true;
		final boolean wasSelecting = this.selecting;
		final int i = this.items.size() - 1;
		final int count = this.items.size();

		/* Current position in the deepest menu level */
		int item = 1;
		if (i >= 0) {
			item = ((MitrInteger) this.items.get(this.items.size() - 1)).getValue();
		}
		if (this.selecting) {
			if (keyCode == 203) {
				this.items.setItem(new MitrInteger(item - 1), i);
			} else if (keyCode == 204) {
				this.items.setItem(new MitrInteger(item + 1), i);
			}
		} else {
			handled = false;
		}
		if (count > this.items.size() || (wasSelecting && !this.selecting)) {
			super.screen.forceRepaint = true;
		}
		return handled ? 1 : 0;
	}

	/**
	 * Walks the path through subMenu.items and collects the titles of the submenus passed plus the
	 * final entry's text. For example, with ["Options", ["Edit","Copy","Paste"], "Quit"] and path
	 * [1,2] it returns ["Edit","Paste"]. Relies on subMenu having been built by drawContent.
	 */
	private MitrVector collectSelection() {
		final MitrVector selection = new MitrVector();
		MitrVector current = this.subMenu.items;
		for (int j = 0; j < this.items.size(); ++j) {
			final MitrObject item = current.get(((MitrInteger) this.items.get(j)).getValue());
			if (j != this.items.size() - 1) {
				current = (MitrVector) item;
				final String itemText = this.extractText(item);
				// Titles equal to separator are skipped, so the result holds only real menu names.
				if (itemText.compareTo(this.separator) != 0) {
					selection.add(new MitrString(itemText));
				}
			} else {
				// A last entry that is itself a menu cannot be picked, and null tells the caller
				// to descend into it.
				if (item instanceof MitrVector) {
					return null;
				}
				selection.add(new MitrString(this.extractText(item)));
			}
		}
		return selection;
	}

	/**
	 * Posts the chosen path as a result row whose text is its last entry, then closes the menu.
	 * The rows accumulate in the screen's results vector under one key.
	 */
	private void postResult(final int keyCode, final MitrVector selection) {
		final TextRow r;
		(r = new TextRow()).items = selection;
		if (r.items != null) {
			r.text = ((MitrString) r.items.get(r.items.size() - 1)).toString();
		}
		r.style = 16;
		r.index = keyCode;
		Vector returnSet;
		if ((returnSet = (Vector) super.screen.results.get("WELTALIN_RET_OBJECT")) == null) {
			returnSet = new Vector();
		}
		returnSet.addElement(r);
		super.screen.results.put("WELTALIN_RET_OBJECT", returnSet);
		this.selecting = false;
		this.items.clear();
	}

	/**
	 * Records the press time, which onPointerReleased compares against to spot long presses on
	 * menu rows.
	 */
	public final int hitTest(final int x, final int y) {
		this.lastPressTime2 = System.currentTimeMillis();
		return this.trackPointer(x, y);
	}

	/**
	 * Returns 33 for a press inside the bar and marks the label under the pointer. While
	 * selecting, a press outside goes to the submenu: its 1 or 0 becomes 55, and its 2 becomes 1.
	 * Everything else is 0.
	 */
	private int trackPointer(final int x, final int y) {
		if (super.posX <= x && super.posX + super.width >= x && super.posY <= y && super.posY + super.height >= y) {
			final TextFont font = TextFont.create(super.style.flags, super.style.iconIndex, super.style.textColor);
			if (!this.selecting) {
				// The left label's hit area is its text width plus 10 pixels from the bar's left
				// edge. The right label's area is measured from the right edge the same way.
				if (this.value != null && this.extractText(this.value) != null && super.posX + font.stringWidth(this.extractText(this.value)) + 10 >= x) {
					this.hoverLeft = true;
				} else if (this.label != null && super.posX + super.width - font.stringWidth(this.label) - 10 <= x) {
					this.hoverRight = true;
				}
			}
			return 33;
		}
		if (this.selecting) {
			final int rc;
			if ((rc = this.subMenu.hitTest(x, y)) == 1 || rc == 0) {
				return 55;
			}
			if (rc == 2) {
				return 1;
			}
		}
		return 0;
	}

	public final int containsFocusable(final int x, final int y2) {
		return this.trackPointer(x, y2);
	}

	/**
	 * Turns a release on a label into the matching key code, using the open-menu labels while
	 * selecting. Returns 1 when the release was used and 0 when it fell outside both the bar and
	 * an open menu.
	 */
	public final int onPointerReleased(final int x, final int y) {
		if (super.posX <= x && super.posX + super.width >= x && super.posY <= y && super.posY + super.height >= y) {
			final TextFont font = TextFont.create(super.style.flags, super.style.iconIndex, super.style.textColor);
			if (!this.selecting) {
				if (this.value != null && this.extractText(this.value) != null && super.posX + font.stringWidth(this.extractText(this.value)) + 10 >= x) {
					this.hoverLeft = false;
					this.hoverRight = false;
					this.handleKey(101);
				} else if (this.label != null && super.posX + super.width - font.stringWidth(this.label) - 10 <= x) {
					this.hoverLeft = false;
					this.hoverRight = false;
					this.handleKey(102);
				}
			} else if (super.posX + font.stringWidth(this.leftLabel) + 10 >= x) {
				// While selecting, hit areas are measured from leftLabel and rightLabel, since
				// those are the labels drawn.
				this.handleKey(101);
			} else if (super.posX + super.width - font.stringWidth(this.rightLabel) - 10 <= x) {
				this.handleKey(102);
			}
			return 1;
		}
		if (this.selecting) {
			final int rc;
			if ((rc = this.subMenu.onPointerReleased(x, y)) == 1) {
				/* A long press does not select */
				if (System.currentTimeMillis() - this.lastPressTime2 >= 500L) {
					return -1;
				}
				this.handleKey(205);
			} else if (rc == 0) {
				// A release outside the submenu's rows closes the menu.
				this.selecting = false;
				this.items.clear();
				super.screen.forceRepaint = true;
			}
			return 1;
		}
		return 0;
	}

	/**
	 * Gives a menu's title (element 0), a string's text, or a WrappedText's text, and null for
	 * anything else.
	 */
	private String extractText(final MitrObject clickObj) {
		String s1 = null;
		if (clickObj instanceof MitrVector) {
			s1 = ((MitrString) ((MitrVector) clickObj).get(0)).toString();
		} else if (clickObj instanceof MitrString) {
			s1 = ((MitrString) clickObj).toString();
		} else if (clickObj instanceof WrappedText) {
			s1 = ((WrappedText) clickObj).getText();
		}
		return s1;
	}

	/**
	 * Labels a submenu entry with its title plus " >". Any other entry is cast to MitrString.
	 */
	static String formatEntry(final ScrollMenu x, final MitrObject p) {
		String s;
		if (p instanceof MitrVector) {
			s = new StringBuffer().append(((MitrString) ((MitrVector) p).get(0)).toString()).append(" >").toString();
		} else {
			s = ((MitrString) p).toString();
		}
		return s;
	}

	/**
	 * Always returns false.
	 */
	static boolean hasWidgetItems(ScrollMenu x) {
		return false;
	}

	/**
	 * Always returns null.
	 */
	static Widget getOwner(ScrollMenu x) {
		return null;
	}

	/**
	 * Rebuilds value and label from content and the navigator's current item. The result is then
	 * collapsed: one entry becomes value itself, none becomes null. Returns the count of the
	 * owner's layout items plus any select-entry entries added.
	 */
	private int buildItems() {
		int rsv = 0;
		/* Shallow copy of the content so that entries can be added to it */
		final MitrObject source;
		MitrObject copy;
		// Vectors are copied element by element, so adding to value leaves content's own vector
		// unchanged.
		if ((source = this.content) == null) {
			copy = null;
		} else if (source instanceof MitrString) {
			copy = new MitrString(((MitrString) source).toString());
		} else {
			final MitrVector list = new MitrVector();
			for (int i = 0; i < ((MitrVector) source).size(); ++i) {
				list.add(((MitrVector) source).get(i));
			}
			copy = list;
		}
		this.value = copy;
		this.focusedWidget = null;
		if (this.text != null) {
			this.label = this.text;
		} else {
			this.label = "";
		}
		if (!this.dismissed && super.screen.navigator != null) {
			final Widget owner = super.screen.navigator.currentItem();
			final MitrVector resultSet = new MitrVector();
			if (owner != null && owner.layoutItems != null) {
				rsv = owner.layoutItems.size();
				// Example: content "Back" with layout items ["Copy","Paste"] and no flag 0x8 gives
				// ["Options"-style prefix, Copy, Paste, Back]. value becomes a menu whose title is
				// the left label.
				if (this.value instanceof MitrString) {
					resultSet.add(new MitrString(this.prefix));
					if ((owner.flags & 0x8) != 0x0 && owner.selectEntryLabel != null) {
						final MitrString tempString = new MitrString(owner.selectEntryLabel);
						resultSet.add(tempString);
						++rsv;
					}
					for (int i = 0; i < owner.layoutItems.size(); ++i) {
						resultSet.add(owner.layoutItems.get(i));
					}
					resultSet.add(this.value);
				} else if (this.value instanceof MitrVector) {
					final MitrVector tempVec2 = (MitrVector) this.value;
					resultSet.add(tempVec2.get(0));
					if ((owner.flags & 0x8) != 0x0 && owner.selectEntryLabel != null) {
						final MitrString tempString2 = new MitrString(owner.selectEntryLabel);
						resultSet.add(tempString2);
						++rsv;
					}
					for (int j = 0; j < owner.layoutItems.size(); ++j) {
						resultSet.add(owner.layoutItems.get(j));
					}
					for (int j = 1; j < tempVec2.size(); ++j) {
						resultSet.add(tempVec2.get(j));
					}
				} else if (this.value == null) {
					// A prefix title is added only for two or more items. A single item then
					// collapses into value by itself below.
					if (owner.layoutItems.size() > 1) {
						final MitrString tempString3 = new MitrString(this.prefix);
						resultSet.add(tempString3);
					}
					for (int j = 0; j < owner.layoutItems.size(); ++j) {
						resultSet.add(owner.layoutItems.get(j));
					}
				}
			} else if (owner != null) {
				// Flag 0x8 on the owner adds its select-entry label as a menu entry. With a string
				// value, the prefix is added as a title only when that label exists.
				if ((owner.flags & 0x8) != 0x0) {
					String tempFont = null;
					if (owner.selectEntryLabel != null) {
						tempFont = owner.selectEntryLabel;
					}
					if (this.value instanceof MitrString) {
						if (tempFont != null) {
							resultSet.add(new MitrString(this.prefix));
							resultSet.add(new MitrString(tempFont));
						}
						resultSet.add(this.value);
						++rsv;
					} else if (this.value instanceof MitrVector) {
						final MitrVector tempVec3 = (MitrVector) this.value;
						resultSet.add(tempVec3.get(0));
						if (tempFont != null) {
							final MitrString tempString4 = new MitrString(tempFont);
							resultSet.add(tempString4);
						}
						++rsv;
						for (int k = 1; k < tempVec3.size(); ++k) {
							resultSet.add(tempVec3.get(k));
						}
					} else if (this.value == null) {
						if (tempFont != null) {
							final MitrString itemText = new MitrString(tempFont);
							resultSet.add(itemText);
						}
						++rsv;
					}
				} else if (this.value instanceof MitrString) {
					resultSet.add(this.value);
				} else if (this.value instanceof MitrVector) {
					final MitrVector tempVec2 = (MitrVector) this.value;
					resultSet.add(tempVec2.get(0));
					for (int l = 1; l < tempVec2.size(); ++l) {
						resultSet.add(tempVec2.get(l));
					}
				} else if (this.value == null) {}
			} else if (this.value instanceof MitrString) {
				resultSet.add(this.value);
			} else if (this.value instanceof MitrVector) {
				final MitrVector tempVec2 = (MitrVector) this.value;
				resultSet.add(tempVec2.get(0));
				for (int l = 1; l < tempVec2.size(); ++l) {
					resultSet.add(tempVec2.get(l));
				}
			}
			// A one-element result is unwrapped, so a lone string can still be posted directly by
			// the left key.
			if (resultSet.size() == 1) {
				this.value = resultSet.get(0);
			} else if (resultSet.size() > 0) {
				this.value = resultSet;
			} else if (resultSet.size() == 0) {
				this.value = null;
			}
			// The owner's caption takes over the right label, and the old label moves into the
			// menu as its last entry, or becomes value when there was no menu.
			if (owner != null && owner.caption != null) {
				if (this.value instanceof MitrString) {
					final MitrVector vTemp = new MitrVector();
					vTemp.add(new MitrString(this.prefix));
					vTemp.add(this.value);
					if (this.label != null && this.label.length() > 0) {
						vTemp.add(new MitrString(this.label));
					}
					this.value = vTemp;
				} else if (this.value instanceof MitrVector) {
					if (this.label != null && this.label.length() > 0) {
						((MitrVector) this.value).add(new MitrString(this.label));
					}
				} else if (this.value == null) {
					this.value = new MitrString(this.label);
				}
				this.label = owner.caption;
			}
		}
		return rsv;
	}
}
