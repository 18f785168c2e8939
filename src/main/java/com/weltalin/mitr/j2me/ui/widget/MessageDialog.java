/*
 * A dialog that shows one message with an optional status icon and, when modal, a bar of two
 * soft-key labels that closes it. show() builds the children from the current settings, so
 * setContent() and setIconType() must come before it. layoutContent() centres the icon and body in
 * the view, and drawContent() and the input handlers rely on the soft-key bar that show() creates.
 * While modal, the dialog claims every pointer hit and consumes every key, and `opened` turns
 * false once an enabled soft key is pressed.
 */
package com.weltalin.mitr.j2me.ui.widget;

import com.weltalin.mitr.cache.Painter;
import com.weltalin.mitr.j2me.container.Container;
import com.weltalin.mitr.j2me.container.ScrollMenu;
import com.weltalin.mitr.j2me.dispatch.serial.MitrString;
import com.weltalin.mitr.j2me.ui.LayoutState;
import com.weltalin.mitr.j2me.ui.SoftKeys;

import unnamed.DefaultSettings;

public final class MessageDialog extends Container {

    public boolean opened = false;
    private boolean modal = true;
    private String leftLabel = "";
    private String rightLabel = SoftKeys.dismissLabel;
    private ScrollMenu softKeys;
    private LayoutState softKeyStyle = null;
    private int iconType = 0;
    private TextWidget imageLabel = null;
    private WrappedText bodyLabel = null;

    /**
     * Labels change only if at least one new label is given, and a null one then becomes empty,
     * which disables that key in handleKey(); passing both null keeps the previous labels.
     */
    public final void setContent(boolean modal, LayoutState softKeyStyle, String new_left_label, String new_right_label) {
        this.modal = modal;

        if (new_left_label != null || new_right_label != null) {
            if (new_left_label == null) {
                new_left_label = "";
            }

            this.leftLabel = new_left_label;
            if (new_right_label == null) {
                new_right_label = "";
            }

            this.rightLabel = new_right_label;
        }
        this.softKeyStyle = softKeyStyle;
    }

    public final void setIconType(int i) {
        this.iconType = i;
    }

    public final void show(String text) {

        // The body gets a field-by-field copy of the dialog style, so changes made to the body's
        // style later do not reach the dialog's own style.
        LayoutState binary = null;
        if (this.style != null) {
            // Copy the dialog style for the body text
            binary = this.style;
            LayoutState binary2;
            binary2 = new LayoutState();
            binary2.x = binary.x;
            binary2.y = binary.y;
            binary2.fillColor = binary.fillColor;
            binary2.paddingLeft = binary.paddingLeft;
            binary2.paddingTop = binary.paddingTop;
            binary2.borderColor = binary.borderColor;
            binary2.scrollX = binary.scrollX;
            binary2.scrollY = binary.scrollY;
            binary2.alignment = binary.alignment;
            binary2.fontStyle = binary.fontStyle;
            binary2.spacing = binary.spacing;
            binary2.fontSize = binary.fontSize;
            binary2.textColor = binary.textColor;
            binary2.iconIndex = binary.iconIndex;
            binary2.flags = binary.flags;
            binary2.cellPadding = binary.cellPadding;
            binary2.visibility = binary.visibility;
            binary2.state = binary.state;
            binary2.label = binary.label;
            binary2.hint = binary.hint;
            binary2.level = binary.level;
            binary2.text = binary.text;
            binary2.priority = binary.priority;
            binary = binary2;
        } else {

            binary = new DefaultSettings();
            this.style = new DefaultSettings();
        }
        this.bodyLabel = new WrappedText(text, -100, 10, 2, binary, null, null, true);

        // The style is held across clear() so the dialog keeps it whatever clear() resets, which
        // also lets the visibility and scroll changes at the end apply to it.
        LayoutState savedStyle = this.style;
        this.clear();
        this.style = savedStyle;

        this.opened = true;
        String str = null;
        // Types 1 to 4 pick an icon image; any other value, including the default 0, shows no
        // icon.
        switch (this.iconType) {
            default:
                break;
            case 1:
                str = "info.png";
                break;
            case 2:
                str = "question.png";
                break;
            case 3:
                str = "warning.png";
                break;
            case 4:
                str = "error.png";
                break;
        }
        if (str != null) {

            this.imageLabel = new TextWidget("components", str, true);
            this.imageLabel.setMode(2);
            this.imageLabel.setHidden(true);
            this.addChild(this.imageLabel);
        }
        this.addChild(this.bodyLabel);
        // The bar is built only when modal, and drawContent(), handleKey() and onPointerReleased()
        // use it only on that path.
        if (this.modal) {

            this.softKeys = new ScrollMenu(new MitrString(this.leftLabel), this.rightLabel);
            this.softKeys.detachFromPage();
            this.softKeys.setStyle((this.softKeyStyle != null) ? this.softKeyStyle : new DefaultSettings());

        }

        this.style.visibility = 0;
        this.style.scrollX = 0;
        this.style.scrollY = 0;
    }

    public final void layoutContent() {

        // The soft-key bar is placed just below the visible area, at viewTop + viewHeight.
        if (this.softKeys != null) {

            this.softKeys.setPosition(0, viewTop + viewHeight);
            this.softKeys.setSize((screen.getRoot() != null) ? screen.getRoot().width : viewWidth, (screen.getRoot() != null) ? screen.getRoot().height : 20);
            this.softKeys.measure(this.width);
        }
        int content_height = 0;

        content_height += (this.imageLabel != null) ? this.imageLabel.measure(this.width) : 0;

        content_height += this.bodyLabel.measure(this.width);

        int current_height = this.bodyLabel.measure(this.width);
        // Centres the icon-plus-body block and puts the body below the icon; with viewTop 0,
        // height 100, icon 20 and body 30, the block is 50, the body starts at 25 + 20 = 45 and
        // the icon at 25.
        int label_container_y = viewTop + ((this.height - content_height) / 2) + ((this.imageLabel != null) ? this.imageLabel.measure(this.width) : 0);
        // A body that would run past the bottom of the view is pushed up so it ends exactly there.
        if (label_container_y + current_height > viewTop + viewHeight) {
            label_container_y = (viewTop + viewHeight) - current_height;
        }
        int image_container_y = label_container_y - ((this.imageLabel != null) ? this.imageLabel.measure(this.width) : 0);
        // If that pushes the icon above the view, the icon is pinned to viewTop and the body sits
        // just under it, even if the body then runs past the bottom again.
        if (image_container_y < viewTop) {
            label_container_y = viewTop + ((this.imageLabel != null) ? this.imageLabel.measure(this.width) : 0);
            image_container_y = viewTop;
        }
        // Child positions are set after the superclass layout so that these values are the ones
        // that stay.
        super.layoutContent();

        if (this.imageLabel != null) {
            this.imageLabel.setPosition((this.width - this.imageLabel.getWidth()) / 2, image_container_y);
        }

        this.bodyLabel.setPosition(0, label_container_y);
    }

    public final void drawContent(Painter g) {

        super.drawContent(g);


        if (this.modal) {

            this.softKeys.screen = screen;
            this.softKeys.render(g);
        }
    }

    public final int handleKey(int keyCode) {
        // A key closes the dialog only while modal and only if its soft key has a non-empty label:
        // 102 goes with the right label, 101 with the left; every key returns 1, so none passes on
        // to other handlers.
        if (this.modal && (keyCode == 102 && this.rightLabel != null && this.rightLabel.length() > 0 || keyCode == 101 && this.leftLabel != null && this.leftLabel.length() > 0)) {
            this.opened = false;
            this.screen.forceRepaint = true;

            this.softKeys.handleKey(keyCode);
        }
        return 1;
    }

    public final int hitTest(int i, int j) {
        // A modal dialog claims a hit at any point, which blocks the widgets behind it; a
        // non-modal one claims none.
        if (!this.modal) {
            return 0;
        } else {
            return 1;
        }
    }

    public final int onPointerReleased(int i, int j) {
        if (!this.modal) {
            return 0;
        }

        // The hit area runs from the dialog's top down through the soft-key bar beneath it.
        if (this.posX <= i && this.posX + this.width >= i && this.posY <= j && (this.posY + this.height + this.softKeys.height) >= j) {

            // Only releases below viewHeight + viewExtraX count as soft-key presses; the bar is
            // split at the middle, so with posX 0 and width 240 a release at x 150 gives key 102
            // and one at x 100 gives 101.
            if (j > viewHeight + viewExtraX) {
                int k = this.posX + this.width / 2;

                if (k <= i) {
                    handleKey(102);
                } else {
                    handleKey(101);
                }
            }
            return 1;
        } else {
            return 0;
        }
    }
}
