/*
 * Builds and runs the main menu. The constructor creates a ScreenManager holding a logo and a
 * vertical stack of image buttons, computes shared margins into GameConfig, and shows the screen
 * list. onEvent maps button tags to game actions and other screens. The exit button pushes a
 * confirmation popup onto the same screen list, and the yes/no choices or key codes 101 and 102
 * reach onCode, which only acts while an exit is pending.
 */
package battleships;

import com.weltalin.mitr.j2me.core.DefaultHandler;
import com.weltalin.mitr.j2me.ui.LayoutStateBuilder;
import com.weltalin.mitr.j2me.ui.ScreenManager;
import com.weltalin.mitr.j2me.ui.SoftKeys;
import com.weltalin.mitr.j2me.container.Container;
import com.weltalin.mitr.j2me.ui.widget.TextWidget;
import com.weltalin.mitr.j2me.ui.widget.Widget;
import com.weltalin.mitr.j2me.dispatch.serial.MitrInteger;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;

public final class MainMenuScreen extends DefaultHandler {

    private ScreenManager menu;
    private String startAction;
    /**
     * Gates the yes/no tags and codes 101 and 102, so they do nothing unless Exit was chosen
     * first.
     */
    private boolean exitPending;
    private boolean compactLayout;
    /**
     * Screen list handed to the display: the menu at index 0 and, while an exit confirmation is
     * open, the popup at index 1.
     */
    private MitrVector confirmDialog;

    public MainMenuScreen(boolean flag, String action) {
        compactLayout = flag;
        menu = new ScreenManager();

        confirmDialog = new MitrVector();
        confirmDialog.add(menu);
        startAction = action;

        int buttonH = GameConfig.itemHeight;
        menu.setStyle(Theme.tiledStyle);

        // background logo
        TextWidget logo = new TextWidget("logo.jpg");
        logo.setHidden(true);
        logo.markCached(true);
        logo.setClip(0, 0);
        menu.addWidget(logo);

        // layout
        GameConfig.screenWidth  = ScreenManager.getScreenHeight() - buttonH;
        GameConfig.screenHeight = ScreenManager.getScreenWidth();

        // Example for the non-compact branch with screenWidth 290 and buttonH 30: leftMargin =
        // (290 − 90) / 2 = 100 and gap = (290 − 120 − 100) / 3 = 23. The compact branch reserves
        // one more button's worth of room for Resume.
        if (compactLayout) {
            GameConfig.leftMargin = (GameConfig.screenWidth - (buttonH << 2)) / 2;
            GameConfig.topMargin  = (GameConfig.screenHeight - 40) / 2;
            GameConfig.gap = (GameConfig.screenWidth - buttonH * 5 - GameConfig.leftMargin) / 4;
        } else {
            GameConfig.leftMargin = (GameConfig.screenWidth - buttonH * 3) / 2;
            GameConfig.topMargin  = (GameConfig.screenHeight - 40) / 2;
            GameConfig.gap = (GameConfig.screenWidth - (buttonH << 2) - GameConfig.leftMargin) / 3;
        }

        // Buttons are stacked downward from this position. The 25-pixel offset applies only to
        // tiers that set a screen flag, so the 177–240 tier gets none.
        int yPos = GameConfig.leftMargin;
        if (GameConfig.largeScreen || GameConfig.mediumScreen || GameConfig.smallScreen)
            yPos += 25;

        // shared button style
        LayoutStateBuilder styleBuilder = new LayoutStateBuilder();
        // One builder serves every button: properties 15 and 16 stay fixed, while the two image
        // names are replaced before each button takes its layout state.
        styleBuilder.setProperty(15, 1);
        styleBuilder.setProperty(16, 2);

        // Resume button (compact only, shown at top)
        if (compactLayout) {
            styleBuilder.setString(19, "resume.png");
            styleBuilder.setString(20, "resume-focus.png");

            Container resumeBtn = new Container();
            resumeBtn.setPreferredSize(ScreenManager.getScreenWidth(), buttonH);
            resumeBtn.setClip(0, yPos);
            resumeBtn.setMode(3);
            resumeBtn.setFlags(8);
            resumeBtn.setStyle(styleBuilder.toLayoutState());
            resumeBtn.setTag("resume");
            resumeBtn.setHidden(true);
            menu.addWidget(resumeBtn);
            // Each button moves the next one down by one button height plus gap, so in compact
            // mode Play and the buttons after it sit one slot lower.
            yPos = yPos + buttonH + GameConfig.gap;
        }

        // Play button
        styleBuilder.setString(19, "new-game.png");
        styleBuilder.setString(20, "new-game-focus.png");

        Container playBtn = new Container();
        playBtn.setPreferredSize(ScreenManager.getScreenWidth(), buttonH);
        playBtn.setClip(0, yPos);
        playBtn.setMode(3);
        playBtn.setFlags(8);
        playBtn.setStyle(styleBuilder.toLayoutState());
        playBtn.setTag("play");
        playBtn.setHidden(true);
        menu.addWidget(playBtn);
        yPos = yPos + buttonH + GameConfig.gap;

        // Help button
        int savedY = yPos;
        styleBuilder.setString(19, "help.png");
        styleBuilder.setString(20, "help-focus.png");

        Container helpBtn = new Container();
        helpBtn.setPreferredSize(ScreenManager.getScreenWidth(), buttonH);
        helpBtn.setClip(0, savedY);
        helpBtn.setMode(3);
        helpBtn.setFlags(8);
        helpBtn.setStyle(styleBuilder.toLayoutState());
        helpBtn.setTag("help");
        helpBtn.setHidden(true);
        menu.addWidget(helpBtn);
        savedY = savedY + buttonH + GameConfig.gap;

        // About button
        styleBuilder.setString(19, "about.png");
        styleBuilder.setString(20, "about-focus.png");

        Container aboutBtn = new Container();
        aboutBtn.setPreferredSize(ScreenManager.getScreenWidth(), buttonH);
        aboutBtn.setClip(0, savedY);
        aboutBtn.setMode(3);
        aboutBtn.setFlags(8);
        aboutBtn.setStyle(styleBuilder.toLayoutState());
        aboutBtn.setTag("about");
        aboutBtn.setHidden(true);
        menu.addWidget(aboutBtn);
        savedY = savedY + buttonH + GameConfig.gap;

        // Exit button
        styleBuilder.setString(19, "exit.png");
        styleBuilder.setString(20, "exit-focus.png");

        Container exitBtn = new Container();
        exitBtn.setPreferredSize(ScreenManager.getScreenWidth(), buttonH);
        exitBtn.setClip(0, savedY);
        exitBtn.setMode(3);
        exitBtn.setFlags(8);
        exitBtn.setStyle(styleBuilder.toLayoutState());
        exitBtn.setTag("exit");
        exitBtn.setHidden(true);
        menu.addWidget(exitBtn);

        // focus the item named by the start action
        if (startAction != null) {
            // Looks up the button whose tag equals startAction, such as "play" passed by
            // SplashScreen.
            menu.setPendingFocus(menu.getWidget(startAction));
        }

        Game.display.setScreens(confirmDialog);
        // Reset after the buttons are placed, so the menu's spacing does not stay in the shared
        // value.
        GameConfig.gap = 0;
        // Shows the menu list, or the unsupported popup when the height check fails.
        onReset();
    }

    public final void onEvent(String tag, int type, Widget source) {
        // Button tags are matched ignoring case, so the "play" tag set above matches "Play"; the
        // popup's yes-icon and no-icon tags are matched exactly.
        if (tag.equalsIgnoreCase("Play")) {
            // start new game
            Game.canResume = false;
            Game.isFleetPlaced = false;
            Game.currentGame = new GameScreen();
            GameConfig.state.resetGrid();
            Game.display.setListener(Game.currentGame);
        }
        if (tag.equalsIgnoreCase("Resume") && Game.canResume) {
            // Running GameConfig again puts back the tier values of the margins and gap that this
            // screen's constructor overwrote. Resume does nothing while canResume is false.
            new GameConfig();
            Game.display.setListener(Game.currentGame);
            return;
        }
        if (tag.equalsIgnoreCase("Help")) {
            Game.display.setListener(new HelpScreen(compactLayout));
            return;
        }
        if (tag.equalsIgnoreCase("About")) {
            Game.display.setListener(new AboutScreen(compactLayout));
            return;
        }
        if (tag.equalsIgnoreCase("Exit")) {
            // confirm exit
            exitPending = true;
            MessagePopup popup = new MessagePopup(
                    "Do you really want" + SoftKeys.getNewline() + "to exit?",
                    true);
            // The popup becomes index 1 of the screen list and is shown above the menu.
            confirmDialog.add(popup.build());
            Game.display.setScreens(confirmDialog);
            return;
        }
        if (tag.equals("yes-icon") && exitPending) {
            onCode(101);
            return;
        }
        if (tag.equals("no-icon") && exitPending) {
            onCode(102);
            return;
        }
    }

    public final int onStatus(int code) {
        // Forwards the code to onCode and returns -23891 whatever onCode returns.
        onCode(code);
        return -23891;
    }

    public final int onCode(int keyCode) {
        // Returns 15278 when it handles a confirm or a cancel, and -23891 for any other code or
        // when no exit is pending.
        if (keyCode == 101 && exitPending) {
            // confirmed exit
            exitPending = false;
            Game.display.closePage();
            return 15278;
        }
        if (keyCode == 102 && exitPending) {
            // cancelled exit
            exitPending = false;
            // Removes only the popup at index 1, keeping the menu at index 0, then reinstalls the
            // list.
            if (confirmDialog.size() > 1) {
                confirmDialog.removeAt(1);
                Game.display.setScreens(confirmDialog);
            }
            return 15278;
        }
        return -23891;
    }

    public final int onReset() {
        // the menu is only shown while the screen height matches the "ch" value
        if (ScreenManager.getScreenHeight() == MitrInteger.parseValue(
                Game.display.getProperty("ch"))) {
            Game.display.setScreens(confirmDialog);
        } else {
            // On a mismatch, the popup replaces the whole screen list with a single screen; 15278
            // is returned in both cases.
            MessagePopup unsupported = new MessagePopup(
                    "Flip not supported", false);
            unsupported.helpMode = true;
            unsupported.icon = null;
            Game.display.setScreen(unsupported.build());
        }
        return 15278;
    }
}
