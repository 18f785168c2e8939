/*
 * Holds the game's shared settings as static fields with defaults, and the constructor overwrites
 * most of them with one of five layout tiers chosen by the screen width. MainMenuScreen later
 * overwrites screenWidth, screenHeight, leftMargin, topMargin and gap with values computed from
 * the real screen, and running the constructor again puts back the tier values. The state field
 * holds the shared Game that the menu resets when a new game starts.
 */
package battleships;

import com.weltalin.mitr.j2me.ui.ScreenManager;

public final class GameConfig {

    public static int headerHeight = 30;
    public static int padding = 5;
    public static int boardPadding = 30;
    public static int itemHeight = 30;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int gridSize = 10;
    /**
     * Must be set before MainMenuScreen handles Play, which calls resetGrid on it.
     */
    public static Game state;
    public static int leftMargin = 5;
    public static int topMargin = 5;
    public static boolean largeScreen;
    public static boolean mediumScreen;
    public static boolean smallScreen;
    public static int gap = 0;
    public static int highlightColor = 8323072;
    public static int maxShips = 3;
    public static int difficulty = 1;
    public static int backgroundColor = 872850;
    public static int hitLimit = 3;
    public static int boardSpacing = 3;
    public static int fontSize = 10;
    public static int iconHeight = 30;
    public static int labelWidth = 27;
    public static int labelHeight = 19;
    public static int cellWidth = 31;
    public static int missileInterval = 100;
    public static int fireDelay = 500;
    public static int popupWidthPercent = 85;
    // gap between the placement grid and the tray of ships waiting to be placed
    public static int boardGap = 5;

    /**
     * Only the first matching tier applies. For widths above 480, no branch runs and every field
     * keeps the value it held before the call. The three screen flags are only ever set to true
     * here and are not cleared by later calls.
     */
    public GameConfig() {
        new ScreenManager();
        // pick the layout values for the screen width
        if (ScreenManager.getScreenWidth() <= 128) {
            itemHeight = 27;
            headerHeight = 16;
            boardPadding = 20;
            // screenWidth and screenHeight are zeroed in every tier; MainMenuScreen fills them
            // from the real screen when it builds its layout.
            screenWidth = 0;
            screenHeight = 0;
            leftMargin = 5;
            topMargin = 5;
            gap = 0;
            fontSize = 7;
            maxShips = 3;
            difficulty = 2;
            hitLimit = 1;
            boardSpacing = 8;
            cellWidth = 18;
            iconHeight = 17;
            labelWidth = 14;
            labelHeight = 12;
            popupWidthPercent = 90;
            smallScreen = true;
        } else if (ScreenManager.getScreenWidth() <= 176) {
            itemHeight = 25;
            headerHeight = 22;
            boardPadding = 20;
            screenWidth = 0;
            screenHeight = 0;
            leftMargin = 0;
            topMargin = 5;
            gap = 0;
            fontSize = 10;
            maxShips = 3;
            difficulty = 2;
            hitLimit = 2;
            boardSpacing = 5;
            cellWidth = 25;
            iconHeight = 22;
            labelWidth = 17;
            labelHeight = 14;
            popupWidthPercent = 80;
            mediumScreen = true;
        } else if (ScreenManager.getScreenWidth() <= 240) {
            itemHeight = 30;
            headerHeight = 30;
            boardPadding = 30;
            screenWidth = 0;
            screenHeight = 0;
            itemHeight = 30;
            leftMargin = 5;
            topMargin = 5;
            gap = 0;
            fontSize = 16;
            maxShips = 3;
            difficulty = 2;
            hitLimit = 3;
            boardSpacing = 0;
            cellWidth = 31;
            iconHeight = 30;
            labelWidth = 27;
            labelHeight = 19;
        } else if (ScreenManager.getScreenWidth() <= 320) {
            itemHeight = 30;
            headerHeight = 30;
            boardPadding = 30;
            screenWidth = 0;
            screenHeight = 0;
            leftMargin = 2;
            topMargin = 5;
            gap = 0;
            fontSize = 16;
            maxShips = 3;
            difficulty = 2;
            hitLimit = 3;
            boardSpacing = 0;
            cellWidth = 31;
            iconHeight = 30;
            labelWidth = 27;
            labelHeight = 19;
            popupWidthPercent = 60;
            largeScreen = true;
        } else if (ScreenManager.getScreenWidth() <= 480) {
            itemHeight = 40;
            headerHeight = 45;
            boardPadding = 36;
            screenWidth = 0;
            screenHeight = 0;
            leftMargin = 5;
            topMargin = 5;
            gap = 0;
            fontSize = 23;
            maxShips = 3;
            difficulty = 2;
            hitLimit = 3;
            boardSpacing = 8;
            cellWidth = 39;
            iconHeight = 32;
            labelWidth = 34;
            labelHeight = 26;
            popupWidthPercent = 60;
            largeScreen = true;
        }
    }
}
