/*
 * Base widget whose pointer methods return 0 and whose layout, drawing and placement do nothing;
 * subclasses such as ButtonPair override them and fill in the public placement fields.
 */
package unnamed;

import com.weltalin.mitr.cache.Painter;
import com.weltalin.mitr.j2me.ui.widget.Widget;

public class TouchWidget
  extends Widget
{
  /**
   * Both stay -1 until a subclass's placeOnScreen sets them.
   */
  public int x = -1;
  public int y = -1;
  public int width2 = 0;
  public int anchorY = 0;
  public int offsetHeight = 60;
  public int cellWidth = 60;
  
  protected void layoutContent() {}
  
  protected void drawContent(Painter paramPainter) {}
  
  public int hitTest(int paramInt1, int paramInt2)
  {
    return 0;
  }
  
  public int containsFocusable(int paramInt1, int paramInt2)
  {
    return 0;
  }
  
  public int onPointerReleased(int paramInt1, int paramInt2)
  {
    return 0;
  }
  
  public void placeOnScreen(int paramInt1, int paramInt2) {}
}
