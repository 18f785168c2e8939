/*
 * Draws two buttons side by side, splitting the widget's width in half. hitTest and
 * containsFocusable mark the half under the pointer as pressed, so drawContent paints the box
 * image behind that button. onPointerReleased reports which half was released and clears both
 * press flags. placeOnScreen sizes and centres the pair from the button image dimensions.
 */
package unnamed;

import com.weltalin.mitr.cache.Painter;
import com.weltalin.mitr.cache.SpriteImage;
import com.weltalin.mitr.j2me.ui.widget.Widget;

public final class ButtonPair
  extends TouchWidget
{
  private boolean leftPressed = false;
  private boolean rightPressed = false;
  private int buttonWidth = SpriteImage.aeroboxUpImage.getWidth();
  private int buttonHeight = SpriteImage.aeroboxDownImage.getHeight();
  
  public ButtonPair()
  {
    this.hidden = true;
  }
  
  protected final void layoutContent() {}
  
  protected final void drawContent(Painter paramPainter)
  {
    paramPainter.setColor(0);
    int i = this.posX;
    int j = this.posY;
    int k = this.width;
    // The right button starts at half the widget width, and each button is drawn 2 pixels right of
    // the edge of its half.
    int m = k / 2;
    // The box image is drawn first so the button image paints over it.
    if (this.leftPressed) {
      paramPainter.drawImage(SpriteImage.boxImage, i + 2, j);
    }
    paramPainter.drawImage(SpriteImage.aeroboxUpImage, i + 2, j);
    paramPainter.setColor(0);
    int n = i + m;
    if (this.rightPressed) {
      paramPainter.drawImage(SpriteImage.boxImage, n + 2, j);
    }
    paramPainter.drawImage(SpriteImage.aeroboxDownImage, n + 2, j);
    paramPainter.setColor(0);
  }
  
  public final int onPointerReleased(int paramInt1, int paramInt2)
  {
    int i = 0;
    if ((this.posX <= paramInt1) && (this.posX + this.width >= paramInt1) && (this.posY <= paramInt2) && (this.posY + this.height >= paramInt2))
    {
      int j = this.width / 2;
      // The half index comes from the pointer offset. With width 100 and posX 10, x=60 gives
      // 50/50+1=2, the right button, while the right edge gives 3 and returns 0. A width below 2
      // makes the divisor zero, and the division then throws ArithmeticException.
      int k = (paramInt1 - this.posX) / j + 1;
      switch (k)
      {
      case 1: 
        i = 11111;
        break;
      case 2: 
        i = 22222;
        break;
      }
    }
    // Both flags are cleared even when the release lands outside, so a press dragged away leaves
    // neither button highlighted.
    this.rightPressed = false;
    this.leftPressed = false;
    return i;
  }
  
  public final int containsFocusable(int paramInt1, int paramInt2)
  {
    if ((this.posX <= paramInt1) && (this.posX + this.width >= paramInt1) && (this.posY <= paramInt2) && (this.posY + this.height >= paramInt2))
    {
      int i = this.width / 2;
      int j = (paramInt1 - this.posX) / i + 1;
      switch (j)
      {
      case 1: 
        this.leftPressed = true;
        this.rightPressed = false;
        break;
      case 2: 
        this.leftPressed = false;
        this.rightPressed = true;
      }
      // Returns 1 for any point in bounds, including the right edge, where neither flag changes.
      return 1;
    }
    return 0;
  }
  
  public final int hitTest(int paramInt1, int paramInt2)
  {
    // Same bounds test and flag update as containsFocusable, so either path can start a press.
    if ((this.posX <= paramInt1) && (this.posX + this.width >= paramInt1) && (this.posY <= paramInt2) && (this.posY + this.height >= paramInt2))
    {
      int i = this.width / 2;
      int j = (paramInt1 - this.posX) / i + 1;
      switch (j)
      {
      case 1: 
        this.leftPressed = true;
        this.rightPressed = false;
        break;
      case 2: 
        this.leftPressed = false;
        this.rightPressed = true;
      }
      return 1;
    }
    return 0;
  }
  
  public final void placeOnScreen(int paramInt1, int paramInt2)
  {
    // Height is the button height plus half of the spare space in viewExtraY: button height 20 and
    // viewExtraY 40 give 20+10=30.
    this.offsetHeight = (this.buttonHeight + (Widget.viewExtraY - this.buttonHeight) / 2);
    // Each button gets a seventh of its width as padding, doubled for two buttons: width 35 gives
    // (35+5)*2=80.
    this.cellWidth = ((this.buttonWidth + (this.buttonWidth / 7)) * 2);
    // Centres horizontally, so 240 available with a cell of 80 gives x=80; y is set offsetHeight
    // above the given value.
    this.x = ((paramInt1 - this.cellWidth) / 2);
    this.y = (paramInt2 - this.offsetHeight);
    this.width2 = this.cellWidth;
    this.anchorY = this.offsetHeight;
  }
}
