/*
 * Each construction builds a layout with property 15 set to 1 and stores it in the shared static
 * theme, overwriting the previous one.
 */
package misavel;

import com.weltalin.mitr.j2me.ui.LayoutState;
import com.weltalin.mitr.j2me.ui.LayoutStateBuilder;

public final class ProgressTheme
{
  private LayoutStateBuilder builder = new LayoutStateBuilder();
  public static LayoutState theme;
  
  public ProgressTheme()
  {
    this.builder.setProperty(15, 1);
    theme = this.builder.toLayoutState();
  }
}
