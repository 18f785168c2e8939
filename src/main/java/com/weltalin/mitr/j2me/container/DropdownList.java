/*
 * Implements a one-line choice field with a drop button at its right edge that opens into a
 * scrollable list of options. Code 205, which arrives from keys, the open or select soft key, or a
 * pointer release, opens the list; drawContent then builds a panel of visible rows below or above
 * the field, with a scroll bar beside it. While the list is open, the highlight moves by codes
 * 203/204, by pointer rows (pendingScroll), by a typed prefix or by onEvent. Code 205 commits the
 * highlight to the label, userData and the screen's pending queue, and any other close restores
 * pressedIndex. The pointer handlers read listPanel and selectionOffset, so a paint must follow
 * each opening before they run.
 */
package com.weltalin.mitr.j2me.container;

import com.weltalin.mitr.cache.Painter;
import com.weltalin.mitr.j2me.dispatch.serial.MitrString;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;
import com.weltalin.mitr.j2me.ui.Bootstrap;
import com.weltalin.mitr.j2me.ui.KeyCodes;
import com.weltalin.mitr.j2me.ui.LayoutState;
import com.weltalin.mitr.j2me.ui.LayoutStateBuilder;
import com.weltalin.mitr.j2me.ui.ScreenManager;
import com.weltalin.mitr.j2me.ui.ScrollBar;
import com.weltalin.mitr.j2me.ui.SoftKeys;
import com.weltalin.mitr.j2me.ui.TextRow;
import com.weltalin.mitr.j2me.ui.widget.TextEditor;
import com.weltalin.mitr.j2me.ui.widget.TextWidget;
import com.weltalin.mitr.j2me.ui.widget.Widget;
import com.weltalin.mitr.j2me.ui.widget.WrappedText;

import java.util.Vector;

/**
 * A drop-down list container.
 */
public final class DropdownList extends Container {

    /**
     * True while the list is shown; drawContent and every input handler branch on it.
     */
    public boolean open = false;

    /**
     * Created lazily in layoutContent from inputText, so drawContent needs a layout pass first;
     * later text changes go through setText on commit.
     */
    private WrappedText inputLabel = null;

    private WrappedText secondaryLabel = null;

    private Container parentContainer = null;

    /**
     * Matched in drawContent against the lowercased option texts, then cleared; handleKey replaces
     * it with one character on each key rather than appending.
     */
    private String typedPrefix;

    // Label of the soft key that opens the list.
    private String openLabel = SoftKeys.changeLabel;

    // Label of the soft key that closes the open list.
    private String closeLabel = SoftKeys.secondCancelLabel;

    // Label of the soft key that picks the highlighted option.
    private String selectLabel = SoftKeys.selectLabel;

    /**
     * Commands equal to this label are forwarded to inputLabel.
     */
    private String deleteLabel = SoftKeys.deleteLabel;

    /**
     * Width reserved for the drop-down button.
     */
    private int buttonWidth = 13;

    /**
     * Row height of the open list, the widget height is used when it is smaller.
     */
    public static int cellSize = 0;

    /**
     * Row widgets for the visible rows; row i shows option scrollIndex + i, and the array is
     * reallocated whenever visibleCount changes.
     */
    private WrappedText[] optionItems;

    /**
     * Rebuilt on every paint while the list is open; the pointer handlers read its bounds.
     */
    private Container listPanel;

    /**
     * Created on the first paint of the open list and reused afterwards.
     */
    private ScrollBar scrollBar;

    /**
     * Highlighted option; clamped to 0..size-1 during the open paint and written to userData on
     * commit.
     */
    private int selectedIndex = 0;

    //The first row of the selectable option.
    private int scrollIndex = 0;

    //The index of option row that is highlighted.
    private int selectionOffset = 0;

    /**
     * Row offset from a pointer press, relative to the highlighted row; added to selectedIndex at
     * the next paint or on commit, then reset.
     */
    private int pendingScroll = 0;

    // Stores previous value of visibleCount
    private int prevVisibleCount = 0;

    /**
     * Last row widget drawn with the highlight style.
     */
    private Widget selectedItem;

    private boolean pressedFlag = false;

    /**
     * Upper bound on visible rows; the constructor sizes optionItems by it.
     */
    private int maxVisibleRows = 3;

    /**
     * Set by hitTest; onPointerReleased counts a release within 500 ms of it as a commit.
     */
    private long lastTouchTime = 0;

    /**
     * Text of the committed choice, used when inputLabel is first created.
     */
    private String inputText;

    /**
     * Selection at the moment the list opened; restored whenever it closes without a commit.
     */
    private int pressedIndex = 0;

    /**
     * Rows actually shown, recomputed each open paint from the list size and the free screen
     * space.
     */
    private int visibleCount = maxVisibleRows;

    private int lastIndex = -1;

    private boolean firstPaint = true;
    private boolean dirty = false;
    private boolean dirty2 = false;

    // The drop-down button at the right edge, buttonWidth wide.
    private TextWidget dropButton;

    // The options, one MitrString each.
    private MitrVector options;

    // Style of the rows of the open list.
    private LayoutState listStyle;

    // 1 once a press outside the open list closed it.
    private int pointerState = 0;

    /**
     * Default state: the user data holds the index -1, and the soft keys offer only the open
     * label.
     */
    public DropdownList() {
        keyRepeatMs = KeyCodes.getRepeatDelay();
        widgetType = 8;
        userData = new MitrString(String.valueOf(-1));
        typedPrefix = new String();
        optionItems = new WrappedText[maxVisibleRows];
        layoutItems = new MitrVector();
        layoutItems.add(new MitrString(openLabel));
        if (Bootstrap.engine.hasPending()) {
            // cellSize is static, so this sets the list row height for every instance.
            cellSize = ScreenManager.itemGap;
        }
        dropButton = new TextWidget("components", "dd.png", true);
        dropButton.setHidden(true);
        // Uses the inherited style until the full constructor supplies one.
        listStyle = style;
    }

    /**
     * A choice field showing options[selected]; the user's pick is kept as
     * the index in the user data (a MitrString) and queued as event 64 when
     * the flags have 0x40.
     */
    public DropdownList(MitrVector options, int selected, int width, int height, int mode, LayoutState style, String tag) {
        // Runs the defaults first, so the fields set below overwrite them.
        this();
        this.options = options;
        this.selectedIndex = selected;
        this.pressedIndex = selected;
        // selected must index an existing MitrString option.
        this.inputText = ((MitrString) options.get(selected)).toString();
        this.userData = new MitrString(String.valueOf(selected));
        setPreferredSize(width, height);
        this.mode = mode;
        // A null style keeps the one set by this().
        if (style != null) {
            this.style = style;
            this.listStyle = style;
        }
        this.tag = tag;
    }

    protected final void layoutContent() {
        // Widens the button to at least 30 once a screen is attached and the engine is active.
        if (screen != null && ((ScreenManager.isEngineActive())) && (buttonWidth < 30)) {
            buttonWidth = 30;
        }
        dropButton.setPreferredSize(buttonWidth, prefHeight);
        // Right-aligned inside the widget, less the style's right-side insets.
        dropButton.setPosition(posX + width - buttonWidth - style.scrollY - style.visibility, drawY);
        dropButton.height = drawH;
        dropButton.width = dropButton.prefWidth;
        dropButton.layout();

        if (inputLabel == null) {
            inputLabel = new WrappedText(inputText, drawW - buttonWidth - listStyle.spacing, drawH, 1, null, null, null, false);
        }
        inputLabel.setFocused(this.focused);
        inputLabel.setPosition(drawX + style.scrollX, (drawY + style.fontSize));

        inputLabel.height = drawH;
        inputLabel.width = drawW - buttonWidth - style.spacing;
        inputLabel.layout();

        // Grows drawH when the label height plus style.alignment and style.fontStyle exceed it.
        int h;
        if ((h = style.alignment + style.fontStyle + inputLabel.height) > drawH) {
            drawH = h;
        }

    }

    /**
     * Keeps the label's focus in step with the container's.
     */
    public final void setFocused(boolean b) {
        if (inputLabel != null) {
            inputLabel.setFocused(b);
        }
        super.setFocused(b);
    }

    /**
     * Delegates entirely to render.
     */
    public final void paintDecor(Painter g) {
        render(g);

    }

    protected final void drawContent(Painter g) {


        // The label can exist before it has a screen, so it borrows this widget's.
        if (inputLabel.screen == null) {
            inputLabel.screen = screen;
        }

        if (!open) {
            inputLabel.setFocused(this.focused);
            if (inputLabel instanceof TextEditor) {
                ((TextEditor) inputLabel).active = false;
            }
            inputLabel.render(g);

        }
        dropButton.render(g);
        if (open) {
            if (scrollBar == null) {
                scrollBar = new ScrollBar(false, false);
            }

            /* Update the selected index if there's a scroll pending */
            if (pendingScroll != 0) {
                selectedIndex += pendingScroll;
                pendingScroll = 0;
            }
            // With an empty list this gives -1, which the next check raises to 0.
            if (selectedIndex >= options.size()) {
                selectedIndex = options.size() - 1;
            }
            if (selectedIndex < 0) {
                selectedIndex = 0;
            }


            /* Get the cellSize if resetted by settings. */
            int h = cellSize < height ? height : cellSize;

            inputLabel.setFocused(false);
            inputLabel.render(g);

            visibleCount = maxVisibleRows;
            if (options.size() < maxVisibleRows) {
                visibleCount = options.size(); // for short lists
            }


            /* calculate the available drawing area */
            listPanel = new Container(width - buttonWidth, visibleCount * drawH, mode, style, null, null);
            int screenViewYStart = 0;
            int menuHeight = 00;
            if (screen.menu != null) {
                menuHeight = screen.menu.height;
            }
            // Bottom edge of the usable view: viewTop plus the screen height, less the menu bar
            // height.
            screenViewYStart = viewTop + ScreenManager.getScreenHeight() - menuHeight;

            /* compute size: place the list below the widget, else above it, else show fewer rows */
            while (visibleCount > 0) {
                listPanel.setSize(width - buttonWidth - style.visibility, visibleCount * h);
                if (posY + height + listPanel.height <= screenViewYStart) {
                    listPanel.setPosition(posX, posY + height);
                    break;
                }
                if (posY - listPanel.height >= viewTop) {
                    listPanel.setPosition(posX, posY - listPanel.height);
                    break;
                }
                // If neither side fits, try one row fewer; at 0 the loop ends without positioning
                // the panel.
                visibleCount--;
            } // end while

            if (selectedIndex < 0) {
                selectedIndex = 0;
            }
            // jump to the first option that starts with the typed prefix
            if (typedPrefix != null && typedPrefix.length() != 0) {
                for (int i = 0; i < options.size(); ++i) {
                    MitrString str = (MitrString) options.get(i);
                    if (str.toString().toLowerCase().startsWith(typedPrefix)) {
                        selectedIndex = i;
                        typedPrefix = "";
                        break;
                    }
                }
            }
            // keep the selected row inside the visible rows
            if (scrollIndex >= selectedIndex) {
                scrollIndex = selectedIndex - 1;
            }

            // When the highlight reaches the last visible row, scroll so one row stays below it;
            // example: scrollIndex 0, selected 2, 3 rows gives 2-1=1.
            if (((scrollIndex + (visibleCount - 1)) <= selectedIndex)) {
                scrollIndex = selectedIndex - Math.max(visibleCount - 2, 0);
            }
            // Never scroll past the end; with 4 options and 3 rows, 1+3>=4 gives 4-3=1.
            if (scrollIndex + visibleCount >= options.size()) {
                scrollIndex = options.size() - visibleCount;
            }
            if (scrollIndex < 0) {
                scrollIndex = 0;
            }
            // Row of the highlight within the visible rows; the pointer handlers subtract it to
            // turn a row into pendingScroll.
            selectionOffset = selectedIndex - scrollIndex;
            // A new row count discards every cached row, forcing rebuilds below.
            if (prevVisibleCount != visibleCount) {
                optionItems = null;
                optionItems = new WrappedText[visibleCount];
                prevVisibleCount = visibleCount;

            }
            boolean rebuildNeeded = false;
            for (int i = 0; i < visibleCount; i++) {
                // Rows are rebuilt when missing or when the selection changed since the last
                // paint.
                if (optionItems[i] == null || lastShownIndex != selectedIndex) {
                    rebuildNeeded = true;
                    optionItems[i] = new WrappedText(((MitrString) options.get(i + scrollIndex)).toString(), -100, -1, 2, null, null, null, false);
                    optionItems[i].setPosition(listPanel.posX + listPanel.style.scrollX + listPanel.style.visibility, listPanel.posY + (i * h));
                    optionItems[i].setPreferredSize(listPanel.width - 2 * listPanel.style.visibility - listPanel.style.scrollX - listPanel.style.scrollY, h);
                    optionItems[i].disableSmartWrap(false, false);
                    optionItems[i].setFlags(flags);
                }
                // Reapplied every paint so a row that lost the highlight drops its derived style.
                optionItems[i].setStyle(listStyle);

                // Rows go into the fresh panel built for this paint.
                listPanel.addChild(optionItems[i]);

                optionItems[i].setSinglePage(true);

                /* Highlight the selected row */
                if (i + scrollIndex == selectedIndex) {
                    LayoutStateBuilder ls = new LayoutStateBuilder(listStyle);
                    ls.setProperty(17, listStyle.getProperty(17) + 2);
                    ls.setProperty(3, listStyle.getProperty(2));
                    selectedItem = optionItems[i];
                    optionItems[i].setStyle(ls.toLayoutState());
                    optionItems[i].focused = true;
                } else {
                    optionItems[i].focused = false;

                }


            }

            // Recorded so the next paint reuses rows if the selection is unchanged.
            lastShownIndex = selectedIndex;
            if (rebuildNeeded) {
                // The same engine notice is sent when the list closes.
                Bootstrap.engine.showNotice(Bootstrap.splashKey, Bootstrap.textFieldKey);
            }
            listPanel.layout();

            /* Compute popup dimensions */
            int hcell = 0;
            if (optionItems[0] != null) {
                hcell = optionItems[0].height;
            }
            // Show the list with panel
            scrollBar.setModel(this);
            scrollBar.screen = screen;

            scrollBar.setPosition(posX + width - buttonWidth - listStyle.scrollY - style.visibility, listPanel.posY);
            // Example: 10 options, rows 20 high, selected 4 gives content 200 and position 80; the
            // last option uses the full 200.
            if (selectedIndex == options.size() - 1) {
                scrollBar.setListRange(options.size() * hcell, listPanel.height, options.size() * hcell);
            } else {
                scrollBar.setListRange(options.size() * hcell, listPanel.height, selectedIndex * hcell);
            }
            scrollBar.layout();
            listPanel.render(g);
            scrollBar.render(g);

            /* Set the soft keys */
            layoutItems.clear();
            layoutItems.add(new MitrString(selectLabel));
            caption = closeLabel;

        } else {
            inputLabel.setFocused(this.focused);
            layoutItems.clear();
            // No open soft key when there is no room for two heights below the widget and the
            // widget is within one height of viewTop.
            if (posY + height + height > viewTop + ScreenManager.getScreenHeight() - viewExtraY && posY - height <= viewTop) {
                /* not enough space, leave layout empty */
            } else if (screen.computeOverlap(this) != 0) {
                if (caption == null) {
                    caption = inputLabel.caption;
                }
                layoutItems.add(new MitrString(openLabel));
            }

        } // end if for open or close
        if (caption == null) {
            caption = inputLabel.caption;
        }

    }

    /**
     * -1 forces a row rebuild on the next open paint; reset whenever the list closes.
     */
    private int lastShownIndex = -1;

    /**
     * Returns 1 when the command was handled and 0 otherwise; the open and select labels both send
     * code 205, which opens or commits depending on open.
     */
    public final int handleCommand(String command) {
        // Cancel: restores the selection from opening and drops any pending pointer offset.
        if (open && command.equals(closeLabel)) {
            open = false;
            typedPrefix = "";
            caption = null;
            screen.repaintAll = true;
            selectedIndex = pressedIndex;
            pendingScroll = 0;
            lastShownIndex = -1;
            Bootstrap.engine.showNotice(Bootstrap.splashKey, Bootstrap.textFieldKey);
            return 1;
        } else if (command.equals(deleteLabel)) {
            return inputLabel.handleCommand(command);
        } else if (command.equals(openLabel)) {
            layoutItems.clear();
            return handleKey(205);
        } else if (open && command.equals(selectLabel)) {
            return handleKey(205);
        }
        return 0;
    }

    // Multi-tap state used to type a prefix while the list is open.
    private int keyMode = 1;
    //The amount of time requires before two key press can be consider
    // as a rapid key entry.
    private long lastKeyTime = 0;
    // default 800 ms
    private long keyRepeatMs = 800L;
    // last key code
    private int lastKeyCode = 0;
    // repeat count for a key
    private int keyRepeatCount = 1;
    private int selectionFollowed = 0;
    /**
     * Set by handleKeyDown; the next key that reaches the final branch of handleKey is swallowed
     * once and the flag cleared.
     */
    private boolean keyConsumed = false;

    /**
     * Returns 1 when the key was used and 0 when the list is closed and the key is not 205.
     */
    public final int handleKey(int keycode) {
        int result = 0;
        boolean oldState = open;

        if (open) {
            if (keycode == 205) {
                open = false;
                caption = inputLabel.caption;
                typedPrefix = "";
                // Applies a pending pointer offset before the option is read.
                selectedIndex += pendingScroll;
                pendingScroll = 0;
                MitrString selectedText = (MitrString) options.get(selectedIndex);
                String selected = selectedText.toString();
                if (inputLabel != null) {
                    inputLabel.setText(selected);
                }
                this.inputText = selected;
                // The user data is the chosen index as text.
                this.userData = new MitrString(String.valueOf(selectedIndex));
                this.pending = true;
                if (screen != null) {
                    screen.addPending(this);
                }
                // Appends a TextRow for this tag to the vector under WELTALIN_RET_OBJECT in
                // screen.results, creating the vector when absent.
                if ((flags & 0x40) != 0) {
                    TextRow selectionItem = new TextRow();
                    selectionItem.text = tag;
                    selectionItem.style = 64;
                    selectionItem.index = 205;
                    Vector v;
                    if ((v = (Vector) screen.results.get("WELTALIN_RET_OBJECT")) == null) {
                        v = new Vector();
                    }
                    v.addElement(selectionItem);
                    screen.results.put("WELTALIN_RET_OBJECT", v);
                }
                result = 1;
            } else if ((keycode == 203) || (open && keycode == 201)) {
                if (selectedIndex > 0) {
                    selectedIndex--;
                }
                result = 1;
            } else if ((!open) && (keycode == 201)) {
                caption = inputLabel.caption;
                open = false;
                typedPrefix = "";
                selectedIndex = pressedIndex;
                result = 1;
            } else if ((!open) && (keycode == 202)) {
                caption = inputLabel.caption;
                open = false;
                typedPrefix = "";
                selectedIndex = pressedIndex;
                result = 1;
            } else if ((keycode == 204) || (open && keycode == 202)) {
                if (selectedIndex < options.size() - 1) {
                    selectedIndex++;
                }
                result = 1;
            } else {

                // Other codes type a prefix by multi-tap.
                int code = keycode;
                if (keyConsumed) {
                    keyConsumed = false;
                    result = 1;
                } else if (code == 601) { // clear key removes the last typed character
                    if (typedPrefix.length() > 0) {
                        typedPrefix = typedPrefix.substring(0, typedPrefix.length() - 1);
                    }
                    result = 1;

                } else {
                    long currentTime = System.currentTimeMillis();
                    long keyInterval = (currentTime - lastKeyTime);
                    lastKeyTime = currentTime;
                    // a quick repeat of the same key cycles through its characters
                    if (keyInterval < keyRepeatMs
                            && (code == lastKeyCode)) {
                        keyRepeatCount++;
                    } else {
                        lastKeyCode = code;
                        keyRepeatCount = 1;
                    }

                    int repeatedCode = KeyCodes.keyToChar(keyMode, code, keyRepeatCount);

                    // keyToChar returns -10000 when there is no character; the key still counts as
                    // handled.
                    if ((repeatedCode == -10000)) {
                        result = 1;

                    } else {
                        typedPrefix = (char) (repeatedCode) + "";
                        result = 1;
                    } // end else for repeatedCode
                } // end if
            } // end if
        } else // end if for open
        {
            // When closed, only 205 acts: it opens the list and remembers the selection to restore
            // on cancel.
            if (keycode == 205) {
                open = true;
                pressedIndex = selectedIndex;
                result = 1;
            }
        }
        // On any open-to-closed change: full repaint, row rebuild next time and the engine notice.
        if (oldState == true && open == false) {
            screen.repaintAll = true;
            lastShownIndex = -1;
            Bootstrap.engine.showNotice(Bootstrap.splashKey, Bootstrap.textFieldKey);
        }
        // A TextEditor label is focused only while the list is closed.
        if (inputLabel instanceof TextEditor) {
            inputLabel.setFocused(open == false);
        }

        return result;
    }

    /**
     * Returns 1 and sets keyConsumed for any code while open, or when closed for codes other than
     * 203/204; closed 203/204 return 0.
     */
    public final int handleKeyDown(int scrollDir) {
        if (open || ((scrollDir != 203) && (scrollDir != 204))) {
            keyConsumed = true;
            return 1;
        }
        return 0;

    }

    /**
     * Releases are never consumed.
     */
    public final int handleKeyRelease(int key) {
        return 0;
    }

    /**
     * Returns -1 for a press on the scroll bar or the field, 55 for one on or outside the open
     * list, and 0 when closed.
     */
    public final int hitTest(int x, int y) {
        lastTouchTime = System.currentTimeMillis();
        Widget thisView = listPanel;
        if (open) {
            int h = cellSize < height ? height : cellSize;
            if (scrollBar != null && scrollBar.hitTest(x, y) == 1) {
                return -1;
            }
            if (thisView.posX <= x && thisView.posX + thisView.width >= x && thisView.posY <= y && thisView.posY + thisView.height >= y) {
                // Example: rows 20 high, press 45 below the panel top gives row 2; with
                // selectionOffset 1, pendingScroll is 1.
                pendingScroll = (y - thisView.posY) / h - selectionOffset;
                // Keeps the offset within -(visibleCount-1)..visibleCount-1.
                if (pendingScroll <= -1 * visibleCount) {
                    pendingScroll = -1 * visibleCount + 1;
                } else if (pendingScroll > visibleCount - 1) {
                    pendingScroll = visibleCount - 1;
                }
                return 55;
            }
            if (posX <= x && posX + width >= x && posY <= y && posY + height >= y) {
                return -1;
            }
            // a press outside the list closes it
            if ((thisView.posY + thisView.height) < y) {
                handleKey(204);
            } else if (thisView.posY > y) {
                handleKey(203);
            }
            if (screen != null) {
                screen.forceRepaint = true;
            }
            pointerState = 1;
            open = false;
            selectedIndex = pressedIndex;
            caption = null;
            pendingScroll = 0;
            return 55;
        }
        return 0;
    }

    /**
     * Like hitTest, but without the timestamp, and an outside press only nudges via 203/204 and
     * leaves the list open.
     */
    public final int containsFocusable(int x, int y) {
        Widget thisView = listPanel;
        if (open) {
            int h = cellSize < height ? height : cellSize;

            if (scrollBar != null && scrollBar.containsFocusable(x, y) == 1) {
                return -1;
            }

            if (thisView.posX <= x && thisView.posX + thisView.width >= x && thisView.posY <= y && thisView.posY + thisView.height >= y) {
                pendingScroll = (y - thisView.posY) / h - selectionOffset;
                if (pendingScroll <= -1 * visibleCount) {
                    pendingScroll = -1 * visibleCount + 1;
                } else if (pendingScroll > visibleCount - 1) {
                    pendingScroll = visibleCount - 1;
                }
                return 55;
            } else if (posX <= x && posX + width >= x && posY <= y && posY + height >= y) {
                return -1;
            }
            else {
                if ((thisView.posY + thisView.height) < y) {
                    handleKey(204);
                } else if (thisView.posY > y) {
                    handleKey(203);
                }
            }
            return 55;
        }
        // When closed, returns 1 only if focused and the point is inside the field.
        if (focused && posX <= x && posX + width >= x && posY <= y && posY + height >= y) {
            return 1;
        }
        return 0;
    }

    /**
     * While open, a release on the list commits if within 500 ms of the press, and a release
     * elsewhere cancels; while closed, a release on the button or field opens the list.
     */
    public final int onPointerReleased(int x, int y) {
        Widget thisView = listPanel;
        if (open) {
            if (scrollBar != null && scrollBar.onPointerReleased(x, y) == 1) {
                return -1;
            }

            if (thisView.posX <= x && thisView.posX + thisView.width >= x && thisView.posY <= y && thisView.posY + thisView.height >= y) {
                long c = System.currentTimeMillis();
                if (c - lastTouchTime < 500) {
                    handleKey(205);
                }
                return 1;
            }
            open = false;
            caption = null;
            pendingScroll = 0;
            selectedIndex = pressedIndex;
            if (screen != null) {
                screen.addPending(this);
            }
            screen.repaintAll = true;
            return 1;
        }
        if (dropButton.posX <= x && dropButton.posX + dropButton.width >= x && dropButton.posY <= y && dropButton.posY + dropButton.height >= y) {
            handleKey(205); //Call the open button so drop down list can drop down.
            return 1;
        }
        if (posX <= x && posX + width >= x && posY <= y && posY + height >= y) {
            return handleKey(205);
        }
        return 0;
    }

    /**
     * True only while open with an option above the highlight.
     */
    public final boolean isDisabled() {
        if (open && selectedIndex > 0) {
            return true;
        }
        return false;
    }

    /**
     * True only while open with an option below the highlight.
     */
    public final boolean isHidden() {
        if (open && selectedIndex < options.size() - 1) {
            return true;
        }
        return false;
    }

    /**
     * Maps a slide position to an index; example: 3 rows, panel 60 high, slide 40 gives 3*40/60=2,
     * and scrollIndex 1 puts it in the second row.
     */
    public final void onEvent(int verticalSlide) {
        selectedIndex = (Math.min(options.size(), visibleCount) * verticalSlide) / listPanel.height;
        if (selectedIndex >= options.size()) {
            selectedIndex = options.size() - 1;
        }
        scrollIndex = selectedIndex - 1;
        pendingScroll = 0;
    }

    /**
     * visibleCount while open, otherwise -1.
     */
    public final int getId() {
        if (open) {
            return visibleCount;
        }
        return -1;
    }
}
