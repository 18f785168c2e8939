/*
 * Builds a popup screen: a bordered container sized to a wrapped message, with an optional icon
 * row above the text and, when choices are requested, yes and no icon widgets near the bottom
 * corners of the screen. The constructor only stores the text and the choice flag, while icon and
 * helpMode are public fields that build reads, so they must be set before build is called. build
 * derives the width from the screen width and the height from the wrapped line count. It then
 * adjusts the height for the icon and centres the pane using the final height and width.
 */
package battleships;

import com.weltalin.mitr.j2me.core.DefaultHandler;
import com.weltalin.mitr.j2me.ui.LayoutStateBuilder;
import com.weltalin.mitr.j2me.ui.ScreenManager;
import com.weltalin.mitr.j2me.container.Container;
import com.weltalin.mitr.j2me.ui.widget.TextWidget;
import com.weltalin.mitr.j2me.ui.widget.WrappedText;

/**
 * Popup with a message and optional Yes/No choices.
 */
public final class MessagePopup extends DefaultHandler {
    /*
     * Fill color of the popup.
     */
    private int fillColor = 15972354;

    /*
     * Boundary color of the popup.
     */
    private int borderColor = 8323072;

    /*
     * Height of the popup.
     */
    private int height = 50;

    /*
     * Width of the popup.
     */
    private int width;

    /**
     * Screen that shows the popup over the game screen.
     */
    private ScreenManager pane;

    /**
     * Popup message.
     */
    private String text;

    /**
     * Whether this popup has choices options (Yes/No).
     */
    private boolean hasChoices;

    /**
     * Icon image shown above the message.
     */
    public String icon;

    /**
     * Whether this popup is in help mode.
     */
    public boolean helpMode;

    /**
     * Popup constructor.
     * @param text Popup message.
     * @param hasChoices Whether this popup has choices options (Yes/No).
     */
    public MessagePopup(String text, boolean hasChoices) {
        this.text = text;
        this.hasChoices = hasChoices;
        pane = new ScreenManager();
    }

    /**
     * Build the popup.
     * @return The popup.
     */
    public ScreenManager build() {
        Container container = null;

        // Multiplying before dividing keeps integer precision: a 240-pixel screen at a 75 percent
        // setting gives 240 * 75 / 100 = 180.
        width = ScreenManager.getScreenWidth() * GameConfig.popupWidthPercent / 100;

        LayoutStateBuilder titleLayoutBuilder = new LayoutStateBuilder();
        titleLayoutBuilder.setProperty(13, 1);
        titleLayoutBuilder.setProperty(2, fillColor);
        titleLayoutBuilder.setProperty(15, 1);
        titleLayoutBuilder.setProperty(16, 2);

        LayoutStateBuilder iconLayoutBuilder = new LayoutStateBuilder();
        iconLayoutBuilder.setProperty(15, 1);
        iconLayoutBuilder.setProperty(16, 2);

        LayoutStateBuilder layoutBuilder = new LayoutStateBuilder();
        layoutBuilder.setProperty(2, fillColor);
        layoutBuilder.setProperty(17, 2);
        layoutBuilder.setProperty(0, borderColor);

        // Height is one more line than the text needs, times the line height, plus one cell width:
        // three lines of 12 pixels with a 20-pixel cell give (3 + 1) * 12 + 20 = 68.
        height = WrappedText.countLines(text, titleLayoutBuilder.toLayoutState(),
                                        width);
        height = (height + 1) *
                 WrappedText.getLineHeight(titleLayoutBuilder.toLayoutState());
        height += GameConfig.cellWidth;

        container = new Container(width, height, 0, layoutBuilder.toLayoutState(),
                                  null, "Body");
        container.setStyle(layoutBuilder.toLayoutState());

        // The icon row is always created but is only added to the body when an icon is set.
        Container iconContainer = new Container();
        iconContainer.setPreferredSize(-100, 1);
        iconContainer.setMode(2);
        iconContainer.setHidden(true);

        if (hasChoices == false) {
            if (icon != null) {
                TextWidget iconWidget = new TextWidget(icon);
                iconWidget.setPreferredSize(-100, 1);
                iconWidget.setStyle(iconLayoutBuilder.toLayoutState());
                iconWidget.setMode(2);
                iconWidget.setHidden(true);

                iconWidget.markCached(true);
                iconContainer.addChild(iconWidget);

                container.addChild(iconContainer);
            }

            // The text area's height leaves out the cell width that was added to the body height
            // above.
            WrappedText wrappedText = new WrappedText(
                    text,
                    -100,
                    height - GameConfig.cellWidth,
                    2,
                    titleLayoutBuilder.toLayoutState(),
                    null,
                    "PopUpLabel",
                    false);
            // An icon adds one cell width to the body height so the icon row fits above the text,
            // and property 8 of the body style is set to half a cell.
            if (icon != null) {
                height += GameConfig.cellWidth;
                container.setPreferredSize(width, height);

                layoutBuilder.setProperty(8, GameConfig.cellWidth / 2);
                container.setStyle(layoutBuilder.toLayoutState());
            } else {
                wrappedText.setPreferredSize(-100, -100);
            }
            container.addChild(wrappedText);
            pane.addWidget(container);
        } else {
            if (icon != null) {
                TextWidget iconWidget = new TextWidget(icon);
                iconWidget.setStyle(iconLayoutBuilder.toLayoutState());
                iconWidget.setPreferredSize(-100, 1);
                iconWidget.setHidden(true);

                iconWidget.markCached(true);
                iconContainer.addChild(iconWidget);
                container.addChild(iconContainer);

                // With an icon, the text height shrinks by half a cell while the body grows by two
                // cells: with 68 and a 20-pixel cell, the text gets 58 and the body 98.
                height -= GameConfig.cellWidth / 2;
                container.setPreferredSize(width,
                                           height + 2 * GameConfig.cellWidth);
                layoutBuilder.setProperty(8, GameConfig.cellWidth / 2);
                container.setStyle(layoutBuilder.toLayoutState());
            }

            WrappedText wrappedText = new WrappedText(
                    text,
                    -100,
                    height,
                    2,
                    titleLayoutBuilder.toLayoutState(),
                    null,
                    "PopUpLabel",
                    true);

            container.addChild(wrappedText);
            pane.addWidget(container);

            // Yes sits 5 pixels from the left edge and no sits one label height plus 5 pixels from
            // the right edge, both one label height plus 2 pixels above the bottom. They are added
            // to the pane beside the body, not inside it.
            TextWidget yes = new TextWidget("yes-icon.png");
            yes.setClip(5,
                        ScreenManager.getScreenHeight() - GameConfig.labelHeight - 2);
            yes.setTag("yes-icon");
            yes.setFlags(8);
            yes.setHidden(true);

            yes.markCached(true);
            TextWidget no = new TextWidget("no-icon.png");
            no.setTag("no-icon");
            no.setClip(ScreenManager.getScreenWidth() - GameConfig.labelHeight - 5,
                       ScreenManager.getScreenHeight() - GameConfig.labelHeight - 2);
            no.setFlags(8);
            no.setHidden(true);

            no.markCached(true);
            pane.addWidget(yes);
            pane.addWidget(no);

            // Brings height up to the body's preferred height (98 in the example above) so the
            // centring below uses the body's real size.
            if (icon != null) {
                height += 2 * GameConfig.cellWidth;
            }
        }

        // Help popups use their own background tile and leave the background unlocked; other
        // popups use a black tile and lock it.
        LayoutStateBuilder paneLayoutBuilder = new LayoutStateBuilder();
        if (helpMode) {
            paneLayoutBuilder.setString(19, "bg-tile-help.jpg");
        } else {
            paneLayoutBuilder.setString(19, "black-tile.png");
        }
        paneLayoutBuilder.setProperty(2, GameConfig.backgroundColor);
        paneLayoutBuilder.setProperty(21, 1);
        // The offsets centre the body: a 320-pixel-high screen and a 98-pixel body give (320 - 98)
        // / 2 = 111.
        paneLayoutBuilder.setProperty(8,
                                      (ScreenManager.getScreenHeight() - height) /
                                      2);
        paneLayoutBuilder.setProperty(6,
                                      (ScreenManager.getScreenWidth() - width) / 2);
        if (!helpMode) {
            pane.lockBackground(true);
        }
        pane.setStyle(paneLayoutBuilder.toLayoutState());
        return pane;
    }
}
