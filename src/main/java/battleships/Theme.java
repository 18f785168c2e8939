/*
 * Builds two shared layout styles into static fields each time a Theme is constructed: a
 * tiled-background style using GameConfig.backgroundColor and bg-tile.jpg, and a second style set
 * from fixed numeric properties.
 */
package battleships;

import com.weltalin.mitr.j2me.ui.LayoutState;
import com.weltalin.mitr.j2me.ui.LayoutStateBuilder;

public final class Theme {

    public static LayoutState darkStyle;
    public static LayoutState tiledStyle;

    public Theme() {
        // tiled background
        LayoutStateBuilder tiledBuilder = new LayoutStateBuilder();
        // GameConfig's constructor never changes backgroundColor, so this style is the same
        // whether Theme is built before or after it.
        tiledBuilder.setProperty(2, GameConfig.backgroundColor);
        tiledBuilder.setString(19, "bg-tile.jpg");
        tiledBuilder.setProperty(21, 1);
        tiledStyle = tiledBuilder.toLayoutState();

        // border style (non-tiled)
        LayoutStateBuilder darkBuilder = new LayoutStateBuilder();
        darkBuilder.setProperty(2, 4701691);
        darkBuilder.setProperty(0, 4701691);
        darkBuilder.setProperty(17, 1);
        darkStyle = darkBuilder.toLayoutState();
    }
}
