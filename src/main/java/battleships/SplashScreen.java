/*
 * On reset, checks that the screen height equals the display's "ch" property, then builds the
 * Theme styles and GameConfig tiers and opens the main menu with Play focused; otherwise it shows
 * a "Flip not supported" popup.
 */
package battleships;

import com.weltalin.mitr.j2me.core.DefaultHandler;
import com.weltalin.mitr.j2me.ui.ScreenManager;
import com.weltalin.mitr.j2me.dispatch.serial.MitrInteger;

public final class SplashScreen extends DefaultHandler {

    public final int onReset() {
        new ScreenManager();
        if (ScreenManager.getScreenHeight()
                == MitrInteger.parseValue(Game.display.getProperty("ch"))) {
            // Theme is built before the menu, whose constructor reads Theme.tiledStyle.
            new Theme();
            new GameConfig();
            Game.display.setListener(
                    new MainMenuScreen(false, "play"));
        } else {
            MessagePopup unsupported = new MessagePopup(
                    "Flip not supported", false);
            unsupported.helpMode = true;
            unsupported.icon = null;
            Game.display.setScreen(unsupported.build());
        }
        return 15278;
    }
}
