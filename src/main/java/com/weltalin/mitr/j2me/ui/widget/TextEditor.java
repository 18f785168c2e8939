/*
 * Edits one text value on a canvas, by multi-tap keys or, in touch mode, through a native LCDUI
 * TextBox. Key handlers turn presses into calls to insertText, which rebuilds the single source
 * string and calls applyEdit to post change records into the screen's results table. Caret keys
 * move caretPos directly. layoutContent and drawContent call wrapLines to break the text into rows
 * of ActionEntry segments, resuming from lineOffsets so long text is wrapped in chunks.
 * drawContent then paints the visible rows and places the caret through paintLine and paintCaret,
 * sharing the running offset lineCaretOffset. Setting textChanged makes the next draw wrap the
 * text again from the start.
 */
package com.weltalin.mitr.j2me.ui.widget;

import com.weltalin.mitr.cache.Painter;
import com.weltalin.mitr.cache.TextFont;
import com.weltalin.mitr.j2me.dispatch.serial.MitrString;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;
import com.weltalin.mitr.j2me.ui.ActionEntry;
import com.weltalin.mitr.j2me.ui.Bootstrap;
import com.weltalin.mitr.j2me.ui.KeyCodes;
import com.weltalin.mitr.j2me.ui.LayoutState;
import com.weltalin.mitr.j2me.ui.SoftKeys;
import com.weltalin.mitr.j2me.ui.TextRow;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextEditor extends WrappedText implements CommandListener {
	private TextBox textBox;
	private Command cancelCommand;
	private Command okCommand;
	/**
	 * Set by handleKeyDown for a digit key and cleared by handleKeyRelease, so further key-down
	 * events during the same press return 1 without doing anything.
	 */
	private boolean keyHeld;
	/**
	 * Recorded on release; handleKey compares the next press with it to decide whether the press
	 * cycles the previous character.
	 */
	private int lastKey;
	private int lastChar;
	/**
	 * Multi-tap press count handed to KeyCodes.keyToChar; it is reset to 1 by a new key or by
	 * caret movement.
	 */
	private int repeatCount;
	private long lastKeyTime;
	private long lastBlinkTime;
	private long lastEditTime;
	private int maxLength;
	private int inputMode;
	/**
	 * Character index of the caret in the text. A value of -1 means the end of the text, which is
	 * resolved when the field is next drawn or edited.
	 */
	private int caretPos;
	/**
	 * Number of characters before the row now being painted. paintLine sets it to -1 once the
	 * caret is drawn, so later rows skip the caret logic.
	 */
	private int lineCaretOffset;
	private int caretColor;
	/**
	 * Value 2 (touch mode) routes every edit through the native TextBox instead of multi-tap.
	 */
	private int editState;
	/**
	 * Counts down once for each masked character in password mode. Only the character where it
	 * reaches zero may be shown readable.
	 */
	private int charsToCaret;
	private boolean passwordMode;
	private boolean editing;
	private boolean textBoxShown;
	private boolean caretVisible;
	private boolean recentlyEdited;
	public boolean active;
	private String title;
	private int touchX;
	private int touchY;
	private boolean switchInputMode;
	private boolean textChanged;
	private int usedWidth;
	private int freeWidth;
	/**
	 * When set, the next insertText discards the current text, and showTextBox opens with an empty
	 * box.
	 */
	private boolean clearOnEdit;
	private boolean repeatingKey;
	private boolean atMaxLength;
	private int visibleLines;
	/**
	 * Two-element resume point for wrapLines: the index of the source string and the character
	 * offset within it.
	 */
	private int[] lineOffsets;
	/**
	 * Row of the caret, counted from the first visible row; it is recorded during painting.
	 */
	private int lineCaretIndex;
	/**
	 * Caret column inside its row, stored by paintCaret. The up and down keys use it to keep the
	 * column.
	 */
	private int wrapOffset;
	/**
	 * Set by paintLine when it draws the caret. drawContent reads it to record lineCaretIndex and
	 * then clears it.
	 */
	private boolean caretAtLineEnd;
	private boolean pendingCommit;
	/**
	 * When true and the field is not a password field, the native TextBox gets NON_PREDICTIVE
	 * instead of a capitalisation constraint.
	 */
	public static boolean numericOnly = false;
	private String deleteLabel;
	private String okLabel;
	private String cancelLabel;
	private int caretY;
	private int caretHeight;
	/**
	 * Shared by all instances and indexed by inputMode. It is built once in layoutContent with one
	 * image per SoftKeys.softKeyLabels entry.
	 */
	private static TextWidget[] blinkImages = null;
	private long blinkStartTime;
	private boolean blinkPending;
	private boolean blinkEnabledFlag;
	private boolean keyPendingFlag;
	private static boolean blinkEnabled = true;
	/**
	 * Allows at most one key to be handled between two paints. drawContent clears it and handleKey
	 * sets it.
	 */
	private boolean handled;

	/**
	 * A text field. inputMode: 0 capitals, 1 lower case, 2 sentence case, 3 numeric (`*`
	 * cycles the first three, a held `#` toggles numeric); maxLength -1 for no limit; title
	 * heads the native TextBox, used instead of multi-tap entry in touch mode. The soft keys
	 * are SoftKeys' Delete, Done and Cancel.
	 */
	public TextEditor(String text, int prefWidth_, int prefHeight_, int mode_, LayoutState style,
			String tag, String title, int maxLength, int inputMode, boolean password, boolean multiline) {
		super(text, prefWidth_, prefHeight_, mode_, style, null, tag, multiline);
		this.title = title;
		this.maxLength = maxLength;
		this.inputMode = inputMode;
		this.passwordMode = password;
		this.deleteLabel = SoftKeys.deleteLabel;
		this.okLabel = SoftKeys.doneLabel;
		this.cancelLabel = SoftKeys.cancelLabel;
		// In touch mode, editState 2 makes Delete, fire-category keys and taps open the native
		// TextBox.
		this.editState = KeyCodes.isTouchMode() ? 2 : 0;
		this.switchInputMode = true;
		this.active = true;
		// The caret colour is the same style value that drawContent uses as the focused text
		// colour.
		this.caretColor = this.style.paddingTop;
		// The -1 sentinels are set before setText. In spaced layout resetCaret then moves the
		// caret to 0; otherwise the first draw places it at the end of the text.
		this.caretPos = -1;
		this.visibleLines = -1;
		// maxLength is already assigned at this point, so setText truncates the initial text to
		// it.
		setText(text);
	}

	/**
	 * The Delete soft key behaves like key 601 in handleKeyDown. In touch state it opens the
	 * TextBox; otherwise insertText with an empty string and replace set removes the character
	 * before the caret. Any other label returns 0.
	 */
	public final int handleCommand(String label) {
		if (label.equals(this.deleteLabel)) {
			if (this.focused && this.editState == 2) {
				return this.showTextBox();
			}
			return this.insertText("", true, 601);
		}
		return 0;
	}

	/**
	 * Returns the segment that contains the caret joined to the segment before it, and leaves
	 * lineCaretOffset at the start of that earlier segment. For segments "ab", "cd", "ef" and
	 * caret 5, the scan passes "ab" and "cd" and stops at "ef" (4+2>=5). It returns "cdef" and
	 * sets lineCaretOffset to 2. Line-break entries are not counted here.
	 */
	private String textAroundCaret() {
		String separator = "";
		TextFont.create(this.style.flags, this.style.iconIndex, this.style.textColor);
		int counted = 0;
		String previous = "";
		for (int line = 0; line < this.lineGroups.size(); line++) {
			Vector row = (Vector) this.lineGroups.elementAt(line);
			for (int i = 0; i < row.size(); i++) {
				int length = ((ActionEntry) row.elementAt(i)).key.length();
				if (counted + length >= this.caretPos) {
					return previous + separator + ((ActionEntry) row.elementAt(i)).key;
				}
				previous = ((ActionEntry) row.elementAt(i)).key;
				this.lineCaretOffset = counted;
				counted += length;
			}
		}
		// Reached only when the caret lies beyond every segment; an empty string is returned.
		return separator;
	}

	protected final void drawContent(Painter painter) {
		// A new paint allows handleKey to act on the next key again.
		this.handled = false;
		if (!this.focused) {
			this.caption = null;
		}
		if (this.focused && this.editing) {
			this.editing = false;
		}
		// On gaining focus, the engine is told about the field, and the call differs when an
		// indicator is pending or an edit was made within the last 800 ms.
		if (this.focused && !this.editing && !this.textBoxShown) {
			if (this.blinkPending || System.currentTimeMillis() - this.lastEditTime < 800L) {
				Bootstrap.engine.showMessage("O_n_E_t_I_m_E_i_N_t_E_r_R_u_P_t", Bootstrap.textFieldKey, 400, 1);
			}
			this.editing = true;
		}
		// On losing focus while the native box is not shown, the engine gets the matching notice
		// once.
		if (!this.focused && this.editing && !this.textBoxShown) {
			if (!this.focused) {
				Bootstrap.engine.showNotice(Bootstrap.splashKey, Bootstrap.textFieldKey);
			}
			this.editing = false;
		}
		// Clamps the caret into the range 0 to the text length before any row arithmetic uses it.
		if (this.caretPos == -1) {
			this.caretPos = this.getText().length();
		}
		if (this.caretPos > this.getText().length()) {
			this.caretPos = this.getText().length();
		}
		this.lineCaretOffset = 0;
		this.charsToCaret = this.caretPos;
		long now = System.currentTimeMillis();
		long sinceLastKey = now - this.lastKeyTime;
		int textLength = this.getText().length();
		// Within the repeat delay of the last key press, and below the length limit, the caret is
		// drawn as a highlighted character. Otherwise atMaxLength is recomputed, and it becomes
		// true only when the length equals maxLength exactly.
		if (sinceLastKey < KeyCodes.getRepeatDelay() && !this.atMaxLength && (this.maxLength < 1 || textLength <= this.maxLength)) {
			this.repeatingKey = true;
		} else {
			this.repeatingKey = false;
			if (textLength == this.maxLength) {
				this.atMaxLength = true;
			} else {
				this.atMaxLength = false;
			}
		}
		Vector styleList;
		if (this.styles != null) {
			styleList = this.styles;
		} else {
			styleList = new Vector();
			styleList.addElement(this.style);
		}
		// After an edit, the text is wrapped again from the first character. The firstVisiblePage
		// increment raises the row count that wrapLines must reach before it may stop.
		if (this.textChanged) {
			this.textChanged = false;
			this.lineGroups = new Vector();
			this.pageOffsets = new Vector();
			this.lineOffsets = new int[2];
			this.lineOffsets[0] = 0;
			this.lineOffsets[1] = 0;
			int[] previousOffsets = new int[2];
			previousOffsets[0] = this.lineOffsets[0];
			previousOffsets[1] = this.lineOffsets[1];
			this.firstVisiblePage++;
			this.wrapLines(this.sourceLines, this.lineGroups, styleList, this.pageOffsets, this.drawW, this.lineOffsets, false);
			// Layout is complete when wrapLines did not move its resume point, or when the resume
			// point sits at the end of the last source string.
			if (previousOffsets[0] == this.lineOffsets[0] && previousOffsets[1] == this.lineOffsets[1] || this.lineOffsets[0] == this.sourceLines.size() - 1 && this.lineOffsets[1] == this.totalLength()) {
				this.layoutDone = true;
			} else {
				this.layoutDone = false;
			}
		}
		// Finds the caret row by counting characters, with one extra for each line-break entry.
		// Because the loop increments before testing, caretLine ends one past the matching row.
		// For rows "abc" and "de" with caret 4, the second row reaches 5>=4 and caretLine becomes
		// 2.
		int counted = 0;
		boolean searching = true;
		int caretLine;
		for (caretLine = 0; caretLine < this.lineGroups.size() && searching; caretLine++) {
			Vector row = (Vector) this.lineGroups.elementAt(caretLine);
			for (int i = 0; i < row.size(); i++) {
				counted += ((ActionEntry) row.elementAt(i)).key.length();
				if (((ActionEntry) row.elementAt(i)).enabled) {
					counted++;
				}
				if (counted >= this.caretPos) {
					searching = false;
					break;
				}
			}
		}
		// The caret lies past the rows wrapped so far, so another chunk is wrapped, continuing
		// from lineOffsets.
		if (this.caretPos > counted) {
			int[] previousOffsets = new int[2];
			previousOffsets[0] = this.lineOffsets[0];
			previousOffsets[1] = this.lineOffsets[1];
			this.wrapLines(this.sourceLines, this.lineGroups, styleList, this.pageOffsets, this.drawW, this.lineOffsets, false);
			if (previousOffsets[0] == this.lineOffsets[0] && previousOffsets[1] == this.lineOffsets[1] || this.lineOffsets[0] == this.sourceLines.size() - 1 && this.lineOffsets[1] == this.totalLength()) {
				this.layoutDone = true;
			} else {
				this.layoutDone = false;
			}
		}
		// When the wrapped text is taller than the box and a page was drawn before, the window is
		// scrolled so the caret row is the last visible one. For example, caretLine 5 with
		// visibleLines 3 gives a first row of 3.
		if (this.pageOffsets.size() > 0 && ((Integer) this.pageOffsets.elementAt(this.pageOffsets.size() - 1)).intValue() > this.drawH && this.lastVisiblePage >= 0) {
			this.firstVisiblePage = caretLine - (this.visibleLines >= 0 ? this.visibleLines - 1 : 0);
		} else {
			this.firstVisiblePage = 0;
		}
		Vector lines;
		// A single row, or a spaced multi-line layout, is painted as wrapped. A non-spaced field
		// that wrapped into several rows is replaced by one row.
		if (this.lineGroups.size() <= 1) {
			lines = this.lineGroups;
		} else if (this.spacedLayout) {
			lines = this.lineGroups;
		} else {
			// single-line field: show only the part around the caret
			ActionEntry visibleEntry = new ActionEntry();
			visibleEntry.item = this.style;
			String visibleText = this.textAroundCaret();
			Vector visibleRow = new Vector();
			visibleEntry.key = visibleText;
			visibleRow.addElement(visibleEntry);
			lines = new Vector();
			lines.addElement(visibleRow);
		}
		ActionEntry entry = null;
		String text = "";
		int spacing = 0;
		// Priority 2 spreads the rows evenly over the spare height. With drawH 60, contentHeight
		// 30 and two rows, the spacing is 30/3 = 10. The gap is never below DEFAULT_SPACING.
		if (this.style.priority == 2) {
			spacing = (this.drawH - super.contentHeight) / (lines.size() + 1);
		}
		int gap = Math.max(spacing, DEFAULT_SPACING);
		int x = this.drawX;
		int y = this.drawY + gap;
		// Priorities 32 and 64 push the text down by the whole spare height.
		if (this.style.priority == 32 || this.style.priority == 64) {
			y += this.drawH - super.contentHeight;
		}
		int rowHeight = 0;
		TextFont font = null;
		// Only spaced layout scrolls; single-line fields always paint from row 0, and a negative
		// start is clamped to 0.
		if (super.firstVisiblePage < 0 || !super.spacedLayout) {
			super.firstVisiblePage = 0;
		}
		if (super.spacedLayout) {
			this.lineCaretOffset = 0;
		}
		// Adds the characters of the rows above the window, plus one for each line break, so that
		// paintLine measures the caret from the first visible row.
		for (int line = 0; line < super.firstVisiblePage; line++) {
			Vector row = (Vector) lines.elementAt(line);
			for (int i = 0; i < row.size(); i++) {
				ActionEntry skipped = (ActionEntry) row.elementAt(i);
				this.lineCaretOffset += skipped.key.length();
				if (skipped.enabled) {
					this.lineCaretOffset++;
				}
			}
		}
		// If the caret sits at or before the start of the first visible row, the window moves up
		// one row at a time and subtracts that row's characters, until the caret falls inside the
		// window.
		if (super.spacedLayout) {
			while (this.lineCaretOffset >= this.caretPos && super.firstVisiblePage > 0) {
				super.firstVisiblePage--;
				Vector row = (Vector) lines.elementAt(super.firstVisiblePage);
				for (int i = 0; i < row.size(); i++) {
					ActionEntry skipped = (ActionEntry) row.elementAt(i);
					this.lineCaretOffset -= skipped.key.length();
					if (skipped.enabled) {
						this.lineCaretOffset--;
					}
				}
			}
		}
		this.caretAtLineEnd = false;
		int line;
		for (line = super.firstVisiblePage; line < lines.size(); line++) {
			Vector row = (Vector) lines.elementAt(line);
			for (int i = 0; i < row.size(); i++) {
				entry = (ActionEntry) row.elementAt(i);
				// Focused fields use the style's paddingTop colour and unfocused fields use its y
				// colour.
				painter.setColor(this.focused ? entry.item.paddingTop : entry.item.y);
				font = TextFont.create(entry.item.flags, entry.item.iconIndex, entry.item.textColor);
				painter.setFont(font);
				rowHeight = font.getHeight();
				String segment = entry.key;
				if (!this.passwordMode) {
					text = segment;
				} else {
					// Builds a masked copy one character at a time. Only the character that brings
					// charsToCaret to zero, which is the character just before the caret, can stay
					// readable.
					for (int c = 0; c < segment.length(); c++) {
						StringBuffer buffer = new StringBuffer().append(text);
						char original = segment.charAt(c);
						char shown;
						if (this.focused) {
							long time = System.currentTimeMillis();
							this.charsToCaret--;
							if (this.lastEditTime <= 0L) {
								this.lastEditTime = time;
							}
							if (this.charsToCaret == 0) {
								// the character just typed stays readable for a moment
								if (time - this.lastEditTime < 800L && this.recentlyEdited) {
									shown = original;
								} else {
									if (this.recentlyEdited) {
										this.recentlyEdited = false;
									}
									shown = '*';
								}
							} else {
								shown = '*';
							}
						} else {
							shown = '*';
						}
						text = buffer.append(shown).toString();
					}
				}
				int textWidth = font.stringWidth(text);
				// A row wider than the box is shifted left so that the caret ends 2 pixels inside
				// the right edge: x = drawW + posX - width(text before caret) - 2.
				if (textWidth > this.drawW) {
					x = this.drawW + this.posX - font.stringWidth(text.substring(0, this.caretPos - this.lineCaretOffset)) - 2;
				}
				int offset = this.drawAligned(font, text, painter, x, y, entry.item.cellPadding);
				this.paintLine(font, text, painter, x + offset, y, rowHeight + gap, entry.enabled);
				if (this.caretAtLineEnd) {
					this.lineCaretIndex = line - super.firstVisiblePage;
					this.caretAtLineEnd = false;
				}
				// The next segment starts after the unmasked text's width, because it is measured
				// from entry.key.
				x += font.stringWidth(entry.key);
				this.caption = null;
				// Outside touch mode, a non-empty field that overlaps the screen shows the Delete
				// label as its caption.
				if (!KeyCodes.isTouchMode() && text.length() > 0 && this.screen.computeOverlap(this) != 0) {
					this.caption = this.deleteLabel;
				}
				// A tap that paintLine did not match to any row puts the caret at the end of the
				// last painted segment.
				if (this.touchX > 0 && this.touchY > 0 && line == lines.size() - 1 && i == row.size() - 1) {
					this.caretPos = this.lineCaretOffset + text.length();
					this.paintCaret(font, text, painter, x + offset, y, text.length());
					this.touchX = -1;
					this.touchY = -1;
				}
			}
			text = "";
			y += rowHeight + gap;
			rowHeight = 0;
			x = this.drawX;
			// Painting stops once the next row would start below the box or below the visible
			// view.
			if (y >= this.drawH + this.drawY || y > viewTop + viewExtraX + viewHeight) {
				break;
			}
		}
		// When the caret lies just past the last painted row's line break, no row drew it, so it
		// is drawn on an empty row at the next y.
		if (this.caretPos == this.lineCaretOffset && lines != null && lines.size() > 0) {
			this.paintLine(font, "", painter, x, y, gap, entry.enabled);
		}
		boolean showIndicator = false;
		long time = System.currentTimeMillis();
		// The input-mode indicator is shown for 800 ms after a mode change or after gaining focus.
		// It is not shown in touch state, and only when enabled both globally and for this
		// instance.
		if (this.blinkPending && this.editState != 2 && this.blinkEnabledFlag && this.focused && blinkEnabled && this.screen.computeOverlap(this) != 0) {
			if (this.blinkStartTime > 0L) {
				if (time - this.blinkStartTime < 800L) {
					showIndicator = true;
				}
			} else {
				this.blinkStartTime = time;
				showIndicator = true;
			}
		}
		if (showIndicator) {
			blinkImages[this.inputMode].setPosition(this.posX + this.width - 15 - this.style.scrollY - this.style.visibility, Math.max(this.drawY, viewTop + viewExtraX));
			blinkImages[this.inputMode].render(painter);
		} else if (this.screen.computeOverlap(this) != 0) {
			this.blinkPending = false;
			this.blinkStartTime = -1L;
		}
		// The last row reached is stored so that the next layout and scrolling know the size of
		// the window.
		super.lastVisiblePage = line;
		this.visibleLines = super.lastVisiblePage - super.firstVisiblePage + 1;
	}

	/**
	 * Draws the caret at a character position within one row, clipped to the content box. The
	 * caller's clip is restored on both exit paths.
	 */
	private void paintCaret(TextFont font, String text, Painter painter, int x, int y, int position) {
		long now = System.currentTimeMillis();
		if (lastBlinkTime <= 0L) {
			lastBlinkTime = now;
		}
		// caretVisible flips every 400 ms of paint time.
		if (now - lastBlinkTime > 400L) {
			lastBlinkTime = now;
			caretVisible = !caretVisible;
		}
		if (!this.focused) {
			return;
		}
		int clipX = painter.getClipX();
		int clipY = painter.getClipY();
		int clipWidth = painter.getClipWidth();
		int clipHeight = painter.getClipHeight();
		painter.clipRect(this.drawX, this.drawY, this.drawW, this.drawH);
		// The column is kept so that the up and down keys can aim for the same column on the next
		// row.
		this.wrapOffset = position;
		// A plain 1-pixel bar is drawn unless a multi-tap key is still cycling and a character
		// lies before the caret.
		if (!repeatingKey && !KeyCodes.isSecondaryFlag() || position <= 0) {
			int color = painter.getColor();
			painter.setColor(caretColor);
			painter.fillRect(x + font.stringWidth(text.substring(0, position)), y, 1, font.getHeight() + 2);
			painter.setColor(color);
			painter.setClip(clipX, clipY, clipWidth, clipHeight);
			return;
		}
		// highlight the character that is still being cycled through
		int color = painter.getColor();
		painter.setColor(caretColor);
		painter.fillRect(x + font.stringWidth(text.substring(0, position - 1)), y, font.stringWidth(text.substring(position - 1, position)) + 1, font.getHeight() + 2);
		// The cycling character is drawn in white on a box of the caret colour.
		painter.setColor(16777215);
		painter.drawString(text.substring(position - 1, position), x + font.stringWidth(text.substring(0, position - 1)), y);
		painter.setColor(color);
		painter.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Called once per painted segment in order. It either places the caret in this segment, or
	 * moves the running offset past it, adding one for a trailing line break.
	 */
	private void paintLine(TextFont font, String text, Painter painter, int x, int y, int lineHeight, boolean lineBreak) {
		if (!this.focused || !this.active) {
			return;
		}
		// A negative offset means the caret was already placed on an earlier segment during this
		// paint.
		if (lineCaretOffset < 0) {
			return;
		}
		if (touchX > 0 && touchY > 0) {
			// A tap inside this segment sets the caret to the number of characters whose prefix
			// width is still left of the tap. With 6-pixel characters, x 0 and a tap at 10 in
			// "abc", prefixes 0 and 6 count, 12 stops the loop, and the caret goes after "ab".
			if (touchY >= y && touchY <= y + lineHeight && touchX >= x && touchX <= x + font.stringWidth(text)) {
				int count = 0;
				for (int i = 0; i < text.length() && (touchX < x || touchX > x + font.stringWidth(text.substring(0, i))); i++) {
					count++;
				}
				paintCaret(font, text, painter, x, y, count);
				caretPos = lineCaretOffset + count;
				touchX = -1;
				touchY = -1;
				lineCaretOffset = -1;
				return;
			}
		} else if (text.length() >= caretPos - lineCaretOffset) {
			caretHeight = font.getHeight();
			caretY = y;
			paintCaret(font, text, painter, x, y, caretPos - lineCaretOffset);
			caretAtLineEnd = true;
			lineCaretOffset = -1;
			return;
		}
		lineCaretOffset += text.length();
		if (lineBreak) {
			lineCaretOffset++;
		}
	}

	/**
	 * Opens the native editor with the current text, unless clearOnEdit is set. This control
	 * registers itself to receive the OK and Cancel commands, and commandAction later copies the
	 * result back.
	 */
	private int showTextBox() {
		int constraints = 0;
		String text = "";
		if (!this.clearOnEdit) {
			text = this.getText();
		}
		this.okCommand = new Command(this.okLabel, Command.OK, 1);
		this.cancelCommand = new Command(this.cancelLabel, Command.EXIT, 2);
		// Input mode 3 makes the box numeric. After that, only one extra flag is added: password
		// first, then NON_PREDICTIVE, then a capitalisation flag for mode 0 or mode 2.
		if (this.inputMode == 3) {
			constraints = TextField.NUMERIC;
		}
		if (this.passwordMode) {
			constraints |= TextField.PASSWORD;
		} else if (numericOnly) {
			constraints |= TextField.NON_PREDICTIVE;
		} else if (this.inputMode == 0) {
			constraints |= TextField.INITIAL_CAPS_WORD;
		} else if (this.inputMode == 2) {
			constraints |= TextField.INITIAL_CAPS_SENTENCE;
		}
		try {
			// Without a limit, the capacity is at least 1000 characters, or the text length if
			// that is larger.
			this.textBox = new TextBox(this.title, text, this.maxLength == -1 ? Math.max(1000, text.length()) : this.maxLength, constraints);
		}
		catch (Exception e) {
			text = "";
			this.textBox = new TextBox(this.title, text, this.maxLength == -1 ? Math.max(1000, text.length()) : this.maxLength, constraints);
		}
		this.textBox.addCommand(this.okCommand);
		this.textBox.addCommand(this.cancelCommand);
		this.textBox.setCommandListener(this);
		Bootstrap.engine.setDisplay(this.textBox, false);
		Bootstrap.engine.showNotice(Bootstrap.splashKey, Bootstrap.textFieldKey);
		this.textBoxShown = true;
		return 1;
	}

	/**
	 * Records an edit: it sets textChanged and shows the Delete caption when there is text. It
	 * posts a TextRow for the tag into the screen's results table, with style 2048 for a mode
	 * switch when flag 0x0800 is set, or style 4 for a text change when flag 0x0004 is set. It
	 * always returns 1.
	 */
	private int applyEdit(boolean changed, int key, boolean modeSwitched) {
		this.caption = null;
		this.textChanged = changed;
		if (!KeyCodes.isTouchMode()) {
			if (this.sourceLines != null && this.sourceLines.size() > 0 && ((String) this.sourceLines.elementAt(0)).length() > 0) {
				this.caption = this.deleteLabel;
			}
		}
		if (modeSwitched && (this.flags & 0x0800) != 0) {
			TextRow row = new TextRow();
			row.text = this.tag;
			row.style = 2048;
			row.index = key;
			// Rows accumulate in one Vector under a fixed key, which is created on first use.
			Vector results = (Vector) this.screen.results.get("WELTALIN_RET_OBJECT");
			if (results == null) {
				results = new Vector();
			}
			results.addElement(row);
			this.screen.results.put("WELTALIN_RET_OBJECT", results);
		} else if (this.textChanged && (this.flags & 0x0004) != 0) {
			TextRow row = new TextRow();
			row.text = this.tag;
			row.style = 4;
			row.index = key;
			Vector results = (Vector) this.screen.results.get("WELTALIN_RET_OBJECT");
			if (results == null) {
				results = new Vector();
			}
			results.addElement(row);
			this.screen.results.put("WELTALIN_RET_OBJECT", results);
		}
		return 1;
	}

	/**
	 * Key-down path for digit keys. It may switch input mode, or insert the character that
	 * keyToChar gives with a repeat count of 0. Before inserting, it removes the character that
	 * handleKey inserted for the same press, if there is one.
	 */
	public final int handleKeyDown(int key) {
		if (key == 601) {
			if (this.focused && this.editState == 2) {
				return this.showTextBox();
			}
			return this.insertText("", true, 601);
		} else if (!KeyCodes.isDigitKey(key)) {
			return 0;
		} else if (this.keyHeld) {
			return 1;
		}
		this.keyHeld = true;
		// A mode change here also removes the character the same press already inserted, when
		// keyPendingFlag shows there is one.
		int mode = KeyCodes.nextState(this.inputMode, key, 502);
		if (mode != this.inputMode && this.switchInputMode) {
			this.inputMode = mode;
			this.applyEdit(false, key, true);
			this.blinkPending = true;
			this.blinkStartTime = -1L;
			if (this.keyPendingFlag) {
				this.insertText("", true, 601);
			}
			return 1;
		}
		this.blinkPending = false;
		int character = KeyCodes.keyToChar(this.inputMode, key, 0);
		if (this.focused && this.editState == 2) {
			return this.showTextBox();
		}
		if (character == -10000) {
			return 1;
		}
		// Replaces the multi-tap character from handleKey rather than adding a second one, unless
		// the field is at its limit.
		if (this.pendingCommit && this.keyPendingFlag && !this.atMaxLength) {
			this.insertText("", true, 601);
		}
		this.pendingCommit = false;
		this.insertText(((char) character) + "", false, character);
		return this.applyEdit(true, character, false);
	}

	/**
	 * Ends a press. Clearing keyPendingFlag means a later key-down no longer removes the character
	 * that was inserted.
	 */
	public final int handleKeyRelease(int key) {
		this.lastKey = key;
		if (this.keyHeld) {
			this.keyHeld = false;
			this.keyPendingFlag = false;
			return 1;
		}
		return 0;
	}

	/**
	 * Main key handler; it returns nonzero when the key was used. Mode keys change inputMode. Keys
	 * 201 and 202 move the caret left and right, and 203 and 204 move it up and down. 601 deletes,
	 * 205 and keys 101 and 102 are not handled, and other keys go through multi-tap entry.
	 */
	public final int handleKey(int key) {
		if (this.handled) {
			return 1;
		}
		this.pendingCommit = true;
		int result;
		done: {
			int mode = KeyCodes.nextState(this.inputMode, key, 501);
			if (mode != this.inputMode && this.switchInputMode) {
				this.inputMode = mode;
				this.applyEdit(false, key, true);
				this.blinkStartTime = -1L;
				this.blinkPending = true;
				this.keyPendingFlag = false;
				result = 1;
			} else if (key != 101 && key != 102) {
				// Any handled key restarts the caret blink.
				this.lastBlinkTime = System.currentTimeMillis();
				this.caretVisible = false;
				if (key == 202) {
					this.repeatCount = 1;
					this.recentlyEdited = false;
					// Moving right stops at the end of the text and moving left stops at 0; at
					// either limit the key returns 0.
					if (this.caretPos < this.getText().length()) {
						this.caretPos++;
						result = 1;
					} else {
						result = 0;
					}
				} else if (key == 201) {
					this.repeatCount = 1;
					this.recentlyEdited = false;
					if (this.caretPos > 0) {
						this.caretPos--;
						result = 1;
					} else {
						result = 0;
					}
				} else if (key == 204) {
					this.repeatCount = 1;
					this.recentlyEdited = false;
					if (this.spacedLayout) {
						// Down in spaced layout: if rows exist below the window, and the caret is
						// not too close to the bottom of the view, the window scrolls by one row
						// while the caret keeps its row in the window.
						if (this.firstVisiblePage + this.visibleLines < this.pageCount && this.visibleLines > 0 && this.firstVisiblePage + this.lineCaretIndex < this.lineGroups.size() && (this.posY + this.height > viewTop + viewExtraX + viewHeight && this.caretY + 2 * this.caretHeight < viewTop + viewExtraX + viewHeight || this.posY + this.height <= viewTop + viewExtraX + viewHeight)) {
							this.screen.forceRepaint = true;
							int currentLength = this.lineLength(this.firstVisiblePage + this.lineCaretIndex);
							this.firstVisiblePage++;
							int nextLength = this.lineLength(this.firstVisiblePage + this.lineCaretIndex);
							// Moves the caret to the same column on the next row, clamped to that
							// row's length. With a current row of 10, column 4 and a next row of
							// 3, the step is 10-4+3 = 9, which lands at the end of the next row.
							// lineLength measures only a row's first entry.
							int step = currentLength - this.wrapOffset + Math.min(nextLength, this.wrapOffset);
							this.lineCaretOffset += step;
							this.caretPos += step;
							// From column 0, one more character is skipped, except when the next
							// row is a single character that ends with a line break.
							if (this.wrapOffset == 0 && (nextLength > 1 || nextLength == 1 && !this.lineEndsWithBreak(this.firstVisiblePage + this.lineCaretIndex))) {
								this.lineCaretOffset++;
								this.caretPos++;
							}
							if (this.lineCaretIndex == 0 && this.wrapOffset == 0) {
								this.caretPos++;
							}
							result = 1;
						} else if (this.caretPos < this.getText().length() - this.lineLength(this.lineGroups.size() - 1) && this.firstVisiblePage + this.lineCaretIndex < this.lineGroups.size() && (this.posY + this.height > viewTop + viewExtraX + viewHeight && this.caretY + 2 * this.caretHeight < viewTop + viewExtraX + viewHeight || this.posY + this.height <= viewTop + viewExtraX + viewHeight)) {
							this.screen.forceRepaint = true;
							int currentLength = this.lineLength(this.firstVisiblePage + this.lineCaretIndex);
							this.lineCaretIndex++;
							if (this.firstVisiblePage + this.lineCaretIndex > this.lastVisiblePage) {
								this.firstVisiblePage++;
								this.lineCaretIndex = 0;
							}
							int nextLength = this.lineLength(this.firstVisiblePage + this.lineCaretIndex);
							int step = currentLength - this.wrapOffset + Math.min(nextLength, this.wrapOffset);
							this.lineCaretOffset += step;
							this.caretPos += step;
							if (this.wrapOffset == 0 && (nextLength > 1 || nextLength == 1 && !this.lineEndsWithBreak(this.firstVisiblePage + this.lineCaretIndex))) {
								this.lineCaretOffset++;
								this.caretPos++;
							}
							if (this.lineCaretIndex == 0 && this.wrapOffset == 0) {
								this.caretPos++;
							}
							this.screen.forceRepaint = true;
							result = 1;
						} else {
							result = 0;
						}
					} else if (!this.spacedLayout) {
						result = 0;
					} else if (this.lineGroups != null) {
						int total = 0;
						for (int line = 0; line < this.lineGroups.size(); line++) {
							Vector row = (Vector) this.lineGroups.elementAt(line);
							int rowLength = 0;
							for (int i = 0; i < row.size(); i++) {
								rowLength += ((ActionEntry) row.elementAt(i)).key.length();
							}
							if ((total += rowLength) > this.caretPos) {
								if (line == this.lineGroups.size() - 1) {
									result = 0;
									break done;
								}
								this.caretPos += rowLength;
								result = 1;
								break done;
							}
						}
						result = 0;
					} else {
						result = 0;
					}
				} else if (key == 203) {
					this.repeatCount = 1;
					this.recentlyEdited = false;
					if (this.spacedLayout) {
						// Up in spaced layout: the caret moves up a row, and the window scrolls
						// when the caret is already on its first row. This happens only when the
						// caret is not too close to the top of the view.
						if (this.firstVisiblePage > 0 && (this.caretY - this.caretHeight > viewTop + viewExtraX && this.posY < viewTop + viewExtraX || this.posY >= viewTop + viewExtraX)) {
							if (this.lineCaretIndex > 0) {
								this.lineCaretIndex--;
							} else {
								this.firstVisiblePage--;
							}
							this.screen.forceRepaint = true;
							int previousLength = this.lineLength(this.firstVisiblePage + this.lineCaretIndex);
							// Moves back to the same column of the previous row, or to its end if
							// it is shorter. For a previous row of 8 and column 3, the step is
							// 3+8-3 = 8. For a previous row of 2 and column 5, the step is 5,
							// which reaches the start of the current row. One more character is
							// counted for a line break, and the result is clamped at 0.
							int step = this.wrapOffset + previousLength - Math.min(previousLength, this.wrapOffset);
							if (this.lineEndsWithBreak(this.firstVisiblePage + this.lineCaretIndex)) {
								step++;
							}
							this.lineCaretOffset -= step;
							this.caretPos -= step;
							if (this.caretPos < 0) {
								this.caretPos = 0;
								this.lineCaretOffset = 0;
							}
							result = 1;
						} else if (this.caretPos >= this.lineLength(0) && this.caretPos > 0 && (this.caretY - this.caretHeight > viewTop + viewExtraX && this.posY < viewTop + viewExtraX || this.posY >= viewTop + viewExtraX)) {
							if (this.lineCaretIndex > 0) {
								this.lineCaretIndex--;
							}
							int previousLength = this.lineLength(this.firstVisiblePage + this.lineCaretIndex);
							int step = this.wrapOffset + previousLength - Math.min(previousLength, this.wrapOffset);
							if (this.lineEndsWithBreak(this.firstVisiblePage + this.lineCaretIndex)) {
								step++;
							}
							this.lineCaretOffset -= step;
							this.caretPos -= step;
							if (this.caretPos < 0) {
								this.caretPos = 0;
								this.lineCaretOffset = 0;
							}
							this.screen.forceRepaint = true;
							result = 1;
						} else {
							result = 0;
						}
					} else if (!this.spacedLayout) {
						result = 0;
					} else if (this.lineGroups != null) {
						int total = 0;
						int previousRowLength = 0;
						for (int line = 0; line < this.lineGroups.size(); line++) {
							Vector row = (Vector) this.lineGroups.elementAt(line);
							int rowLength = 0;
							for (int i = 0; i < row.size(); i++) {
								rowLength += ((ActionEntry) row.elementAt(i)).key.length();
							}
							if ((total += rowLength) >= this.caretPos) {
								if (total == rowLength) {
									result = 0;
									break done;
								}
								this.caretPos -= previousRowLength;
								result = 1;
								break done;
							}
							previousRowLength = rowLength;
						}
						result = 0;
					} else {
						result = 0;
					}
				} else {
					this.blinkPending = false;
					int category;
					// Keys of category 4 or 5, and key 601, open the native box in touch state.
					// Category 4 also posts a style-8 TextRow when flag 0x0008 is set.
					if ((category = KeyCodes.keyCategory(key)) == 4 || category == 5 || key == 601) {
						if (this.focused && this.editState == 2) {
							result = this.showTextBox();
							break done;
						}
						if (category == 4 && (this.flags & 0x0008) != 0) {
							TextRow row = new TextRow();
							row.text = this.tag;
							row.style = 8;
							row.index = 4;
							Vector results = (Vector) this.screen.results.get("WELTALIN_RET_OBJECT");
							if (results == null) {
								results = new Vector();
							}
							results.addElement(row);
							this.screen.results.put("WELTALIN_RET_OBJECT", results);
						}
					}
					if (key == 601) {
						result = this.insertText("", true, key);
					} else if (key == 205) {
						result = 0;
					} else {
						long now = System.currentTimeMillis();
						long elapsed = now - this.lastKeyTime;
						this.lastKeyTime = now;
						boolean replace = false;
						// a quick repeat of the same key cycles through its characters
						if (elapsed < KeyCodes.getRepeatDelay() && key == this.lastKey) {
							// The new character replaces the one inserted by the previous press.
							replace = true;
							this.repeatCount++;
						} else {
							// A new key at the length limit is refused and still counted as
							// handled, unless the text is about to be cleared.
							if (this.getText().length() >= this.maxLength && this.maxLength != -1 && !this.clearOnEdit) {
								result = 1;
								break done;
							}
							this.repeatCount = 1;
						}
						int character;
						// If the cycled character equals the previous one, it is added rather than
						// replacing it.
						if ((character = KeyCodes.keyToChar(this.inputMode, key, this.repeatCount)) == this.lastChar) {
							replace = false;
						} else {
							this.lastChar = character;
						}
						// keyToChar returns -10000 when there is no character for the key; the key
						// still counts as handled.
						if (character == -10000) {
							result = 1;
						} else {
							this.insertText(((char) character) + "", replace, character);
							// Marks that this press inserted a character, so a held key-down can
							// take it back.
							this.keyPendingFlag = true;
							result = 1;
						}
					}
				}
			} else {
				result = 0;
			}
		}
		// A handled key blocks further keys until the next paint.
		this.handled = result != 0;
		return result;
	}

	/**
	 * Inserts insert at the caret, or replaces the character before it when replace is set.
	 * Replacing with an empty string deletes that character. It applies case rules, limits and
	 * caret movement, and returns applyEdit's 1 when the text changed, otherwise 0.
	 */
	private int insertText(String insert, boolean replace, int key) {
		this.pending = true;
		int back = 0;
		if (replace) {
			back = 1;
		}
		String current = this.getText();
		String original = current;
		if (this.clearOnEdit) {
			current = "";
			this.caretPos = 0;
			this.clearOnEdit = false;
			this.atMaxLength = false;
		}
		// An edit that would exceed maxLength is dropped and reported as handled.
		if (this.maxLength != -1 && insert.length() + current.length() - (replace ? 1 : 0) > this.maxLength) {
			current.substring(0, this.maxLength);
			return 1;
		}
		if (this.caretPos == -1) {
			this.caretPos = current.length();
		}
		if (this.caretPos > current.length()) {
			this.caretPos = current.length();
		}
		int caret;
		// At caret 0 there is no character to replace, so nothing is removed.
		if ((caret = this.caretPos) - back < 0) {
			back = 0;
		}
		if (this.inputMode != 0) {
			if (this.inputMode == 2) {
				// capitalize at the start and after the end of a sentence
				if (current.length() == 0 || caret - back < 1) {
					insert = insert.toUpperCase();
				} else if (current.charAt(caret - back - 1) == ' ' && (current.length() < 2 - back || caret - back >= 2 && current.charAt(caret - back - 2) == '.')) {
					insert = insert.toUpperCase();
				}
			}
		} else {
			insert = insert.toUpperCase();
		}
		// Deletions always proceed; insertions stop once atMaxLength is set.
		if (replace && insert.length() == 0 || !this.atMaxLength) {
			String updated = new StringBuffer().append(current.substring(0, caret - back)).append(insert).append(current.substring(caret, current.length())).toString();
			if (insert.length() > 0) {
				// Insertion moves the caret forward and deletion moves it back, while replacing a
				// character keeps the caret where it is.
				if (!replace && caret <= updated.length()) {
					caret++;
				}
			} else if (caret > 0) {
				caret--;
			}
			this.caretPos = caret;
			this.recentlyEdited = false;
			if (!updated.equals(original)) {
				// Only edits that do not shorten the text mark a fresh character, which lets
				// drawContent show it unmasked for 800 ms.
				if (updated.length() >= original.length()) {
					this.recentlyEdited = true;
					this.lastEditTime = System.currentTimeMillis();
				}
				// The whole value is kept as one source string, and the wrapped rows are discarded
				// so that the next draw wraps again.
				super.sourceLines = new Vector();
				super.sourceLines.addElement(updated);
				super.lineGroups = null;
				this.resetLines(false);
				TextFont font = TextFont.create(this.style.flags, this.style.iconIndex, this.style.textColor);
				int widthChange = font.stringWidth(updated) - font.stringWidth(original);
				// The width change is tracked against the last row. In spaced layout, a negative
				// used or free width means the row count may change, so a full repaint is forced.
				this.usedWidth += widthChange;
				this.freeWidth -= widthChange;
				if (super.spacedLayout && (this.usedWidth < 0 || this.freeWidth < 0) && this.screen != null) {
					this.screen.forceRepaint = true;
				}
				return this.applyEdit(true, key, false);
			}
			return 0;
		}
		return 0;
	}

	/**
	 * Called by the native TextBox. OK copies its text back, posts a change record, and then posts
	 * a style-16 TextRow that carries the OK label. Cancel only records an unchanged edit. Both
	 * paths return the display to the canvas.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == this.okCommand) {
			if (this.screen != null) {
				this.screen.forceRepaint = true;
			}
			super.sourceLines = new Vector();
			String value = this.textBox.getString();
			if (!super.spacedLayout) {
				// A single-line field cannot hold line breaks, so they become spaces.
				value = value.replace('\n', ' ');
			}
			super.sourceLines.addElement(value);
			// A full reset puts the caret at 0; single-line fields then take the caret position
			// from the native box.
			this.resetLines(true);
			if (!super.spacedLayout) {
				this.caretPos = this.textBox.getCaretPosition();
			}
			this.clearOnEdit = false;
			this.applyEdit(true, 205, false);
			String label = this.okLabel;
			TextRow row = new TextRow();
			MitrVector items = new MitrVector();
			items.add(new MitrString(label));
			row.items = items;
			row.text = label;
			row.style = 16;
			row.index = 205;
			Vector results = (Vector) this.screen.results.get("WELTALIN_RET_OBJECT");
			if (results == null) {
				results = new Vector();
			}
			results.addElement(row);
			this.screen.results.put("WELTALIN_RET_OBJECT", results);
		} else {
			this.applyEdit(false, 205, false);
		}
		Bootstrap.engine.setDisplay(null, true);
		// The layout depth counter is raised before the engine's message is shown.
		Widget.layoutDepth++;
		this.textBoxShown = false;
		Bootstrap.engine.showMessage(Bootstrap.splashKey, Bootstrap.textFieldKey, 400, 10000);
	}

	/**
	 * Drops all wrapped rows and the resume point so that layout starts again. A full reset also
	 * forgets the visible window and puts the caret at the start.
	 */
	private void resetLines(boolean full) {
		super.lineGroups = null;
		super.pageOffsets = null;
		super.layoutDone = false;
		this.lineOffsets = null;
		if (full) {
			super.lastVisiblePage = -1;
			this.visibleLines = -1;
			this.caretPos = 0;
		}
	}

	/**
	 * Wraps enough text for the current window and measures contentHeight. In spaced layout it
	 * also records pageCount and the last row's used and free width. Several early exits skip work
	 * when the rows already cover the window or the layout is complete.
	 */
	protected final void layoutContent() {
		if (blinkImages == null && this.blinkEnabledFlag && blinkEnabled) {
			blinkImages = new TextWidget[SoftKeys.softKeyLabels.length];
			for (int i = 0; i < blinkImages.length; i++) {
				// Each indicator image is named from its soft-key label, a dash, its index and
				// ".png".
				blinkImages[i] = new TextWidget(15, 11, null, new StringBuffer().append(SoftKeys.softKeyLabels[i]).append("-").append(i).append(".png").toString(), "components");
				blinkImages[i].setPosition(this.posX + this.width - 15 - this.style.scrollY - this.style.visibility, this.drawY);
				blinkImages[i].height = 11;
				blinkImages[i].width = blinkImages[i].prefWidth;
				blinkImages[i].layout();
			}
		}
		// A finished single-line layout that is taller than the box only grows the box.
		if (super.lineGroups != null && super.layoutDone && !super.spacedLayout && super.contentHeight > this.drawH) {
			this.drawH = super.contentHeight;
			return;
		}
		// An unchanged spaced layout that has not started wrapping in chunks needs no work here.
		if (!this.textChanged && (this.lineOffsets == null || this.lineOffsets[0] == 0 && this.lineOffsets[1] == 0) && super.spacedLayout) {
			return;
		}
		// Work stops when the rows already reach past the last visible row, or when wrapping has
		// finished.
		if (super.lineGroups != null && super.lineGroups.size() - 1 >= super.lastVisiblePage + 1 || super.layoutDone) {
			return;
		}
		// Single-line fields always wrap from the start, while spaced layouts keep appending from
		// lineOffsets.
		if (super.lineGroups == null || !super.spacedLayout) {
			super.lineGroups = new Vector();
			super.pageOffsets = new Vector();
			this.lineOffsets = new int[2];
			this.lineOffsets[0] = 0;
			this.lineOffsets[1] = 0;
		}
		Vector styleList;
		if (super.styles != null) {
			styleList = super.styles;
		} else {
			styleList = new Vector();
			styleList.addElement(this.style);
		}
		if (this.lineOffsets == null) {
			this.lineOffsets = new int[2];
			this.lineOffsets[0] = 0;
			this.lineOffsets[1] = 0;
		}
		int[] previousOffsets = new int[2];
		previousOffsets[0] = this.lineOffsets[0];
		previousOffsets[1] = this.lineOffsets[1];
		super.contentHeight = 0;
		if (this.textChanged) {
			super.firstVisiblePage++;
		}
		this.wrapLines(super.sourceLines, super.lineGroups, styleList, super.pageOffsets, this.drawW, this.lineOffsets, false);
		if (previousOffsets[0] == this.lineOffsets[0] && previousOffsets[1] == this.lineOffsets[1] || this.lineOffsets[0] == super.sourceLines.size() - 1 && this.lineOffsets[1] == this.totalLength()) {
			super.layoutDone = true;
		} else {
			super.layoutDone = false;
		}
		if (super.spacedLayout) {
			// Spaced height is the tallest font of each row plus DEFAULT_SPACING for each row and
			// one extra.
			for (int line = 0; line < super.lineGroups.size(); line++) {
				Vector row = (Vector) super.lineGroups.elementAt(line);
				int tallest = 0;
				for (int i = 0; i < row.size(); i++) {
					LayoutState itemStyle = ((ActionEntry) row.elementAt(i)).item;
					tallest = Math.max(tallest, TextFont.create(itemStyle.flags, itemStyle.iconIndex, itemStyle.textColor).getHeight());
				}
				super.contentHeight += tallest;
			}
			int lastRowWidth = 0;
			if (super.lineGroups.size() > 0) {
				Vector row = (Vector) super.lineGroups.elementAt(super.lineGroups.size() - 1);
				for (int i = 0; i < row.size(); i++) {
					ActionEntry entry = (ActionEntry) row.elementAt(i);
					LayoutState itemStyle = entry.item;
					lastRowWidth += TextFont.create(itemStyle.flags, itemStyle.iconIndex, itemStyle.textColor).stringWidth(entry.key);
				}
				this.usedWidth = lastRowWidth;
				this.freeWidth = this.drawW - lastRowWidth;
			}
			super.contentHeight += DEFAULT_SPACING * (super.lineGroups.size() + 1);
			super.pageCount = super.lineGroups.size();
			return;
		}
		// Single-line height adds the tallest font plus twice DEFAULT_SPACING for each row that
		// still fits in drawH. The first row is always counted, and pageCount is updated only for
		// the rows after it.
		for (int line = 0; line < super.lineGroups.size(); line++) {
			Vector row = (Vector) super.lineGroups.elementAt(line);
			int tallest = 0;
			for (int i = 0; i < row.size(); i++) {
				LayoutState itemStyle = ((ActionEntry) row.elementAt(i)).item;
				tallest = Math.max(tallest, TextFont.create(itemStyle.flags, itemStyle.iconIndex, itemStyle.textColor).getHeight());
			}
			if (super.contentHeight == 0) {
				super.contentHeight += tallest;
				super.contentHeight += DEFAULT_SPACING << 1;
			} else {
				if (super.contentHeight + tallest + (DEFAULT_SPACING << 1) > this.drawH) {
					break;
				}
				super.contentHeight += tallest;
				super.contentHeight += DEFAULT_SPACING << 1;
				super.pageCount = line + 1;
			}
		}
		if (super.contentHeight > this.drawH) {
			this.drawH = super.contentHeight;
		}
	}

	/**
	 * Reports a hit only while the field is focused.
	 */
	public final int hitTest(int x, int y) {
		if (!this.focused) {
			return -1;
		}
		return 0;
	}

	/**
	 * A tap inside a focused field is stored for the next paint, which places the caret there. In
	 * touch state it opens the native box and returns 22. A tap outside returns 0.
	 */
	public final int onPointerReleased(int x, int y) {
		if (!this.focused) {
			return -1;
		}
		if (this.posX <= x && this.posX + this.width >= x && this.posY <= y && this.posY + this.height >= y) {
			this.touchX = x;
			this.touchY = y;
			if (this.editState == 2) {
				this.showTextBox();
				return 22;
			}
			return -1;
		}
		return 0;
	}

	/**
	 * Breaks the source strings into rows of ActionEntry segments that fit width, appending to
	 * rows and appending cumulative row heights to offsets. It resumes from position and may stop
	 * early once the rows cover the window and the caret. It then writes the resume point back
	 * into position and returns the row count.
	 */
	protected final int wrapLines(Vector sources, Vector rows, Vector styleList, Vector offsets, int width, int[] position, boolean skipSpaces) {
		int sourceIndex = 0;
		int skip = 0;
		if (position != null) {
			sourceIndex = position[0];
			skip = position[1];
		}
		int consumed = skip;
		int rowHeight = 0;
		int totalHeight = 0;
		if (offsets.size() > 0) {
			totalHeight = ((Integer) offsets.elementAt(offsets.size() - 1)).intValue();
		}
		int remaining = width;
		// With no width nothing is wrapped and rows are left untouched.
		if (width <= 0) {
			return 0;
		}
		Vector row = new Vector();
		String segment = "";
		boolean lineBreak = false;
		boolean skippedSpace = false;
		int stop = 0;
		for (; sourceIndex < sources.size() && stop == 0; sourceIndex++) {
			LayoutState itemStyle = WrappedText.elementOrDefault(styleList, sourceIndex);
			String rest = (String) sources.elementAt(sourceIndex);
			if (skip != 0) {
				rest = rest.substring(skip);
				skip = 0;
			}
			TextFont font = TextFont.create(itemStyle.flags, itemStyle.iconIndex, itemStyle.textColor);
			// The width of "e" estimates how many characters fit before the exact measurement.
			int charWidth = font.stringWidth("e");
			if (rest.length() == 0) {
				ActionEntry entry = new ActionEntry();
				entry.visible = skippedSpace;
				skippedSpace = false;
				entry.item = itemStyle;
				entry.key = rest;
				row.addElement(entry);
			}
			while (rest.length() > 0 && stop == 0) {
				// Text up to SoftKeys.NEWLINE forms one segment that ends its row. With skipSpaces
				// set, one leading space after the break is dropped, and the next entry is marked
				// visible.
				if (rest.indexOf(SoftKeys.NEWLINE) != -1) {
					int breakIndex = rest.indexOf(SoftKeys.NEWLINE);
					segment = rest.substring(0, breakIndex);
					if (breakIndex < rest.length() - 1) {
						rest = rest.substring(breakIndex + 1, rest.length());
					} else {
						rest = "";
					}
					if (skipSpaces) {
						int restLength;
						if ((restLength = rest.length()) > 1) {
							if (rest.charAt(0) == ' ') {
								rest = rest.substring(1);
								skippedSpace = true;
							}
						} else if (restLength == 1) {
							if (rest.charAt(0) == ' ') {
								rest = "";
								skippedSpace = true;
							}
						}
					}
					lineBreak = true;
				} else {
					segment = rest;
					rest = "";
				}
				// An empty line still gets an entry, flagged as a line break and counted as one
				// consumed character.
				if (segment.length() == 0 && lineBreak) {
					ActionEntry entry = new ActionEntry();
					entry.visible = skippedSpace;
					entry.item = itemStyle;
					entry.enabled = lineBreak;
					entry.key = "";
					consumed++;
					row.addElement(entry);
					rowHeight = Math.max(rowHeight, font.getHeight());
					skippedSpace = false;
				}
				int pieceWidth = 0;
				while (segment.length() > 0 && stop == 0) {
					// The first guess is remaining divided by charWidth. With 60 pixels and
					// 6-pixel characters it is 10 characters, and the piece is then widened or
					// narrowed against the real width.
					int end = remaining / charWidth;
					String piece;
					if (end > segment.length()) {
						piece = segment;
						end = segment.length();
					} else {
						piece = segment.substring(0, end);
					}
					// grow the piece word by word while it still fits
					for (pieceWidth = font.stringWidth(piece); pieceWidth <= remaining && end < segment.length(); pieceWidth = font.stringWidth(piece)) {
						int spaceIndex;
						if ((spaceIndex = segment.indexOf(32, piece.length() + 1)) > 0) {
							end = spaceIndex;
							piece = segment.substring(0, end);
						} else {
							end++;
							piece = segment.substring(0, end);
						}
					}
					// then shrink it until it fits
					for (; pieceWidth > remaining; pieceWidth = font.stringWidth(piece)) {
						// Only spaced layout backs up to the last space; single-line fields trim
						// one character at a time.
						int spaceIndex = 0;
						if (super.spacedLayout) {
							spaceIndex = piece.lastIndexOf(32);
						}
						if (spaceIndex > 0) {
							end = spaceIndex;
							piece = segment.substring(0, end);
						} else {
							end--;
							piece = segment.substring(0, end);
						}
					}
					ActionEntry entry = new ActionEntry();
					entry.visible = skippedSpace;
					skippedSpace = false;
					entry.item = itemStyle;
					entry.key = piece;
					consumed += piece.length();
					row.addElement(entry);
					rowHeight = Math.max(rowHeight, font.getHeight());
					// A segment that did not fit closes the row and records its cumulative height,
					// including lineSpacing.
					if (end < segment.length()) {
						rows.addElement(row);
						totalHeight += rowHeight + super.lineSpacing;
						offsets.addElement(new Integer(totalHeight));
						row = new Vector();
						remaining = width;
						// Stop 1 ends wrapping once the height passes the box or view bottom, the
						// window's rows exist, and the consumed characters reach the caret.
						if (totalHeight > (super.spacedLayout ? this.drawH : viewTop + viewHeight + viewExtraX) && (this.visibleLines < 0 || this.visibleLines > 0 && rows.size() >= super.firstVisiblePage + this.visibleLines - 1) && consumed >= this.caretPos) {
							stop = 1;
						}
					}
					segment = segment.substring(end);
					if (skipSpaces) {
						int segmentLength;
						if ((segmentLength = segment.length()) > 1) {
							if (segment.charAt(0) == ' ') {
								segment = segment.substring(1);
								skippedSpace = true;
							}
						} else if (segmentLength == 1 && segment.charAt(0) == ' ') {
							segment = "";
							skippedSpace = true;
						}
					}
				}
				remaining -= pieceWidth;
				if (lineBreak && stop == 0) {
					// A row closed by a line break gets its last entry flagged as a break, which
					// the caret counting elsewhere treats as one character. It may also trigger
					// stop 2.
					rows.addElement(row);
					((ActionEntry) row.elementAt(row.size() - 1)).enabled = true;
					totalHeight += rowHeight + super.lineSpacing;
					offsets.addElement(new Integer(totalHeight));
					if (totalHeight > (super.spacedLayout ? this.drawH : viewTop + viewHeight + viewExtraX) && (this.visibleLines < 0 || this.visibleLines > 0 && rows.size() >= super.firstVisiblePage + this.visibleLines) && consumed >= this.caretPos) {
						stop = 2;
					}
					row = new Vector();
					remaining = width;
					lineBreak = false;
				}
			}
			if (stop > 0) {
				// remember where wrapping has to continue
				position[0] = sourceIndex;
				// position[1] is the offset into the current source that is not yet placed in
				// rows, corrected for a pending line break and for the stop kind. An offset of 0
				// or the full length moves the resume point to the next source.
				String source = (String) sources.elementAt(sourceIndex);
				position[1] = source.length() - rest.length() - (segment.length() + (lineBreak ? 1 : 0)) - (stop == 1 ? 0 : 1);
				if (segment.length() == 0 && position[1] != source.length()) {
					position[1]++;
				}
				if (position[1] == 0 || position[1] == source.length()) {
					position[0] = sourceIndex + 1;
				}
			}
		}
		// A partly filled last row is added with its height.
		if (row.size() > 0) {
			int lastHeight = totalHeight + (rowHeight + super.lineSpacing);
			offsets.addElement(new Integer(lastHeight));
			rows.addElement(row);
		}
		return rows.size();
	}

	/**
	 * Length of a row's first entry, plus one for a line break and one for a skipped space; rows
	 * past the end give 0.
	 */
	private int lineLength(int line) {
		if (line > this.lineGroups.size() - 1) {
			return 0;
		}
		ActionEntry first = (ActionEntry) ((Vector) this.lineGroups.elementAt(line)).elementAt(0);
		int length = first.key.length();
		if (first.enabled) {
			length++;
		}
		if (first.visible) {
			length++;
		}
		return length;
	}

	private boolean lineEndsWithBreak(int line) {
		if (line > this.lineGroups.size() - 1) {
			return false;
		}
		return ((ActionEntry) ((Vector) this.lineGroups.elementAt(line)).elementAt(0)).enabled;
	}

	/**
	 * Truncates to maxLength when one is set. It marks the text for a full rewrap on the next
	 * draw.
	 */
	public final void setText(String text) {
		if (text != null && text.length() > this.maxLength && this.maxLength != -1) {
			text = text.substring(0, this.maxLength);
		}
		super.setText(text);
		this.resetCaret();
		this.textChanged = true;
	}

	/**
	 * Stores the decimal form of value under the same truncation rule as setText.
	 */
	public final void setIntValue(int value) {
		String text = "" + value;
		if (text != null && text.length() > this.maxLength && this.maxLength != -1) {
			text = text.substring(0, this.maxLength);
		}
		super.setText(text);
		this.resetCaret();
		this.textChanged = true;
	}

	/**
	 * Only spaced layouts restart at the first character; single-line fields keep the caret, which
	 * drawContent clamps to the new length.
	 */
	private void resetCaret() {
		if (super.spacedLayout) {
			this.caretPos = 0;
		}
	}

	/**
	 * Total characters in all source strings, used to detect that wrapping has reached the end.
	 */
	private int totalLength() {
		if (super.sourceLines == null) {
			return 0;
		}
		int total = 0;
		for (int i = 0; i < super.sourceLines.size(); i++) {
			total += ((String) super.sourceLines.elementAt(i)).length();
		}
		return total;
	}

	/**
	 * Always returns -1.
	 */
	public final int getScrollTarget(int key) {
		return -1;
	}

	/**
	 * Gaining focus queues the input-mode indicator for the next draw.
	 */
	public final void setFocused(boolean focused) {
		if (focused && !this.focused) {
			this.blinkPending = true;
		}
		super.setFocused(focused);
	}
}
