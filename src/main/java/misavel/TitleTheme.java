/*
 * Each construction builds a layout from two numeric properties and the string title-tile.png, and
 * overwrites the shared static theme with it.
 */
package misavel;

import com.weltalin.mitr.j2me.ui.LayoutState;
import com.weltalin.mitr.j2me.ui.LayoutStateBuilder;

public final class TitleTheme
{
  private LayoutStateBuilder builder = new LayoutStateBuilder();
  public static LayoutState theme;
  
  public TitleTheme()
  {
    this.builder.setProperty(2, 13425890);
    this.builder.setString(19, "title-tile.png");
    this.builder.setProperty(21, 1);
    theme = this.builder.toLayoutState();
  }
}
