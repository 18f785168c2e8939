/*
 * Draws a vertical scrollbar for a Container and turns pointer presses on it into scrolling. It
 * works in one of two units. After setListRange, thumb size and position come from list height,
 * window height and list position, and track taps call model.onEvent with a list index; otherwise
 * they come from the model's pixel height and the view, and taps set screen.scrollY directly.
 * layoutContent sizes the track and thumb, then drawContent places the thumb and paints it, either
 * as filled rectangles with arrow sprites or, in touch mode, as stacks of image widgets in child
 * containers. The pressed flags set by hitTest and containsFocusable and cleared by
 * onPointerReleased choose which colors or images get drawn.
 */
package com.weltalin.mitr.j2me.ui;

import com.weltalin.mitr.cache.Painter;
import com.weltalin.mitr.cache.SpriteImage;
import com.weltalin.mitr.j2me.dispatch.serial.MitrHashtable;
import com.weltalin.mitr.j2me.container.Container;
import com.weltalin.mitr.j2me.container.DropdownList;
import com.weltalin.mitr.j2me.ui.widget.TextWidget;
import com.weltalin.mitr.j2me.ui.widget.Widget;

public final class ScrollBar extends Widget {
   /**
    * Pixel width of the bar. The touch constructor sets it from button 1; otherwise layoutContent
    * sets it from the arrow sprite, or to 30 when the engine is active.
    */
   public int barWidth = 13;
   /**
    * Width of the arrow sprite, used to center the sprite when the bar is wider.
    */
   private int minWidth = 13;
   /**
    * Length the thumb moves within; outside touch mode it excludes the two arrow boxes.
    */
   private int trackLength = 285; // The size of the usable track
   private int thumbLength = trackLength; // The size of the "thumb"
   private int thumbOffset = 0; // Offset of the thumb in the track
   /**
    * Stays 0 in touch mode, so the arrow terms in the hit tests drop out.
    */
   private int arrowSize = 0; // The size of each arrow
   private Container model = null;
   /**
    * List-mode values from setListRange, all -1 until then. The listPos != -1 guard in drawContent
    * stops those two -1 defaults from counting as the list end.
    */
   private int windowHeight = -1;
   private int listHeight = -1;
   private int listPos = -1;
   private int dragCount = 0;
   private boolean hasListRange = false;
   /**
    * Styles for the middle pieces in touch mode: topLine for the idle track, bottomLine for the
    * pressed track, upTrack for the idle thumb and downTrack for the pressed thumb. Each names a
    * line image.
    */
   private LayoutState topLine = new LayoutState();
   private LayoutState bottomLine = new LayoutState();
   private LayoutState upTrack = new LayoutState();
   private LayoutState downTrack = new LayoutState();
   private boolean pressedUp = false;
   private boolean pressedDown = false;
   /**
    * Touch-mode canvases. upCanvas holds the track and downCanvas the thumb; each gets an end
    * button, a middle canvas (topCanvas or bottomCanvas) and another end button.
    */
   private Container topCanvas;
   private Container bottomCanvas;
   private Container upCanvas;
   private Container downCanvas;
   /**
    * True when the thumb fills the whole track.
    */
   private boolean fullyVisible = false;
   private LayoutState trackColors = new LayoutState(); // Track color
   private LayoutState thumbColors = new LayoutState(); // Thumb color
   /**
    * End-cap images keyed "1" to "8": 1 and 5 cap the idle thumb, 2 and 6 the pressed thumb, 3 and
    * 7 the idle track, and 4 and 8 the pressed track.
    */
   private MitrHashtable buttons = new MitrHashtable();
   /**
    * Smallest touch thumb. It is raised to twice the button height when that exceeds the cell
    * size, so both caps fit.
    */
   private int minThumb = DropdownList.cellSize;
   private int buttonSize = 5;
   /**
    * Running heights of the middle thumb and track pieces. Each is reduced by buttonSize for every
    * cap drawn.
    */
   private int bottomPos = 0;
   private int topPos = 0;

   private boolean useTouch = false;

   public ScrollBar(boolean centered, boolean useSplit)
   {
       super();
   
       // useSplit alone chooses touch-style layout and drawing; centered only decides, together
       // with it, whether the touch images are built below.
       useTouch = useSplit;
       
       trackColors.fillColor = 0xe3f7ff;
       trackColors.borderColor = 0xe3f7ff;
       
       thumbColors.fillColor = 0xbed0fc;
       thumbColors.borderColor = 0xbed0fc;
                       
       // The canvases, styles and buttons are created only in this branch, and the touch paths in
       // layoutContent and drawContent use them.
       if (!centered && useTouch)
       {
          upTrack.level = 21;
          downTrack.level = 21;
          topLine.level = 21;
          bottomLine.level = 21;

          topCanvas = new Container();
          bottomCanvas = new Container();
          upCanvas = new Container();
          downCanvas = new Container();

          upTrack.text = "components";
          downTrack.text = "components";
          topLine.text = "components";
          bottomLine.text = "components";

          upTrack.label = "/line-1.png";    
          downTrack.label = "/line-2.png";    
          topLine.label = "/line-3.png";    
          bottomLine.label = "/line-4.png";    

          buttons.setEntry("1", new TextWidget("components", "top-1.png", true));
          buttons.setEntry("2", new TextWidget("components", "top-2.png", true));
          buttons.setEntry("3", new TextWidget("components", "top-3.png", true));
          buttons.setEntry("4", new TextWidget("components", "top-4.png", true));          

          buttons.setEntry("5", new TextWidget("components", "bottom-1.png", true));
          buttons.setEntry("6", new TextWidget("components", "bottom-2.png", true));
          buttons.setEntry("7", new TextWidget("components", "bottom-3.png", true));
          buttons.setEntry("8", new TextWidget("components", "bottom-4.png", true));
         
          // Prepare the button images
          for(int i = 0; i < buttons.size(); i++) {
             // Keys are the strings "1" to "8" built from the loop index. Each button is laid out
             // once, hidden and marked cached before use.
             TextWidget tmp = (TextWidget)buttons.getEntry(new String(""+(i+1)));
             if(tmp != null)
             {
                tmp.setMode(2);
                tmp.setHidden(true);
                tmp.markCached(true);
                tmp.layout();
             }
          }

          // Only button "1" is read, whatever i is, and the loop stops at once. Its width becomes
          // the bar width, and its measured height at that width becomes buttonSize.
          for(int i = 0; i < buttons.size(); i++) {
                TextWidget tmp = (TextWidget)buttons.getEntry("1");
                if(tmp != null) {
                   barWidth = ((TextWidget)buttons.getEntry("1")).getWidth();
                   buttonSize = ((TextWidget)buttons.getEntry("1")).measure(
                                barWidth);
                   break;
                }
          }
          // Example: buttonSize 12 with cellSize 20 gives minThumb 24.
          if((buttonSize << 1) > DropdownList.cellSize)
                minThumb = buttonSize << 1;
       }
   }

   /**
    * layoutContent does nothing until a model is set, and the paths without a list range divide by
    * model.height.
    */
   public final void setModel(Container container) {
        this.model = container;
   }
   
   /**
    * Switches all later sizing, drawing and tap handling to list units. listHeight must be
    * non-zero, since the thumb formulas divide by it.
    */
   public final void setListRange(int listHeight, int windowHeight, int listPos) {
      this.listPos = listPos;
      this.dragCount = 0;
      this.windowHeight = windowHeight;
      this.listHeight = listHeight;
      hasListRange = true;    
   }
   
   protected final void layoutContent() {
        if(model == null)
           return;
        
        if(!useTouch)
        {

            // Besides the width, the sprite's height sets the height of each arrow box.
            if(screen != null && 
              ScreenManager.isEngineActive())
            {
                // Wider scrollbars on touch screens
                barWidth = 30;
            } else {
                barWidth = SpriteImage.ddImage.getWidth();
            }
            
            minWidth = SpriteImage.ddImage.getWidth();
            arrowSize = SpriteImage.ddImage.getHeight();
            
            // The bar is as tall as the shorter of the window (or content) and the view. Example:
            // a window of 200 in a view of 300 gives 200.
            if(hasListRange)
                trackLength = java.lang.Math.min(windowHeight, viewHeight);
            else 
                trackLength = java.lang.Math.min(model.height, viewHeight);

            // height keeps the full length, while trackLength below loses both arrow boxes.
            width = barWidth;
            height = trackLength ;
            
            // The arrows take space at both ends of the track
            trackLength -= 2 * arrowSize;
            // The thumb gets the visible fraction of the track plus one pixel, capped at the
            // track. Example: arrowSize 10 leaves 180, and a window of 200 over a list of 600
            // gives 180*200/600 + 1 = 61.
            if(hasListRange) {
                thumbLength = trackLength * windowHeight / listHeight + 1;
                thumbLength = java.lang.Math.min(thumbLength, trackLength);
            }else {
               // Example without a list range: a model of 900 in a view of 300 with arrowSize 10
               // gives track 280 and thumb 280*300/900 + 1 = 94.
               thumbLength = trackLength * viewHeight / (model.height);
               thumbLength = java.lang.Math.min(thumbLength+ 1, trackLength);
            }
        
            // When the thumb fills the track there is nothing to scroll. drawContent then paints
            // the thumb in the track color, and taps do not scroll.
            if (thumbLength >= trackLength)
                fullyVisible = true;
            else
                fullyVisible = false;
        
        } else {
            // We calculate the size of the track and thumb, and size the
            // canvases that hold the scrollbar images
            if(hasListRange)
                trackLength = java.lang.Math.min(windowHeight, viewHeight);
            else 
                trackLength = java.lang.Math.min(model.height, viewHeight);

            width = barWidth;
            height = trackLength ;
            if(hasListRange) {
                thumbLength = trackLength * windowHeight / listHeight + 1;
                thumbLength = java.lang.Math.min(thumbLength, trackLength);
            }else {
               thumbLength = trackLength * viewHeight / (model.height);
               thumbLength = java.lang.Math.min(thumbLength+ 1, trackLength);
            }
        
            if (thumbLength >= trackLength)
               fullyVisible = true;
            else
               fullyVisible = false;
         
            // Touch thumbs never shrink below minThumb and never outgrow the track. fullyVisible
            // was already decided above, from the unclamped size.
            if(thumbLength <= minThumb)
               thumbLength = java.lang.Math.min(minThumb, trackLength);

            // Set up our scrollbar thumbs
            upCanvas.clear();
            // Both canvases are emptied and resized here, and drawContent refills them on every
            // draw.
            downCanvas.clear();
            
            upCanvas.setSize(barWidth, trackLength);
            downCanvas.setSize(barWidth, thumbLength);

            // These starting heights are reset in drawContent before the caps are subtracted.
            bottomPos = thumbLength;
            topPos = trackLength;
            bottomCanvas.setMode(2);
            topCanvas.setMode(2);
        }  
   }

   /**
    * Positions the thumb, then paints either the rectangle style or the touch canvases. It relies
    * on trackLength and thumbLength from layoutContent.
    */
   protected final void drawContent(Painter g)
   {
        // Position of the thumb in the track
        if(listPos == 0) {
            thumbOffset = 0;
        } else if(listPos != -1 &&
                         listPos == listHeight) {
            // When listPos equals listHeight, the thumb sits flush with the end of the track.
            thumbOffset = trackLength - thumbLength;
        } else if(hasListRange) {
            // List position is scaled over the room the thumb can travel. Example: listPos 300 of
            // 600, with track 180 and thumb 61, gives 300*119/600 = 59.
            thumbOffset = java.lang.Math.max(listPos * (trackLength - thumbLength) / listHeight, 0);
        }else {
            // Pixel mode scales viewTop over the whole track length instead.
            thumbOffset = java.lang.Math.max(viewTop * (trackLength) / (model.height), 0);
        }
        
        if(!useTouch)
        {
            int trackColor = trackColors.fillColor;
            // Pressing either part switches the track to its border color; a press on the thumb
            // also switches the thumb color.
            if(pressedUp || pressedDown)
                trackColor = trackColors.borderColor;
            
            g.setColor(trackColor);
            g.fillRect(drawX,drawY,drawW,drawH);
            
            int thumbColor = thumbColors.fillColor;
            if(pressedDown)
                thumbColor = thumbColors.borderColor;
            int edgeColor = 0xb4c8f6;
            // With everything visible, the thumb and arrow boxes take the track color, leaving a
            // plain bar.
            if(fullyVisible) {
                thumbColor = trackColor; edgeColor = trackColor;
            }
            
            // Draw the upper arrow box, the thumb and the lower arrow box
            g.setColor(thumbColor);
            g.fillRect(drawX + 1,
                       drawY + 1,
                       drawW-2,
                       arrowSize - 1);

            g.setColor(edgeColor);
            g.drawRect(drawX + 1,
                   drawY + 1,
                   drawW-2,
                   arrowSize - 1);
            
            // The thumb starts arrowSize plus the offset below the top. Its outline height stays
            // at least 0 even when thumbLength is 0.
            g.setColor(thumbColor);
            g.fillRect(drawX + 1,
                       drawY + thumbOffset + arrowSize + 1,
                       drawW-2,
                       thumbLength);
            g.setColor(edgeColor);
            g.drawRect(drawX + 1, drawY + thumbOffset + arrowSize + 1,
                   drawW-2, (thumbLength > 0 ? thumbLength : 1)-1);

            g.setColor(thumbColor);
            // The lower arrow box begins right after the track.
            g.fillRect(drawX + 1,
                      drawY + arrowSize + trackLength,
                      drawW-2,
                      arrowSize - 1);

            g.setColor(edgeColor);
            g.drawRect(drawX + 1, drawY + arrowSize + trackLength,
                     drawW-2,arrowSize - 2);

            // Arrow sprites are centered across the bar: barWidth 30 with a 13-pixel sprite shifts
            // them by 8. A drawing failure is printed and skipped, so the outline below is still
            // drawn.
            try{
           g.drawImage(SpriteImage.ddImage, drawX + (barWidth - minWidth)/2, drawY + arrowSize + trackLength);
           g.drawImage(SpriteImage.ddAltImage, drawX + (barWidth - minWidth)/2, drawY);
            }catch(Exception e){e.printStackTrace();}
            
            g.setColor(0xb4c8f6);
            g.drawRect(drawX,drawY,drawW,drawH-1);
                
            // Returning here keeps the touch drawing below from running.
            return;
        }
        
        // Touch mode rebuilds both canvases on each draw, so the cap images follow the current
        // pressed state.
        bottomPos = thumbLength;
        topPos = trackLength;
        upCanvas.setPosition(drawX, drawY);
        // The thumb canvas sits one pixel right of and below its offset in the track.
        downCanvas.setPosition(drawX + 1, drawY + thumbOffset + 1);
        
        // Fill the track canvas with its end images and middle line
        upCanvas.clear();
        downCanvas.clear();
        // The idle track uses caps 3 and 7 with the topLine style, and its middle height is
        // trackLength less one buttonSize for each cap found. Example: 300 with 12-pixel caps
        // leaves 276.
        if(!pressedUp && !pressedDown) {
            TextWidget topTW = (TextWidget)buttons.getEntry("3");
            if(topTW != null)
            {
                upCanvas.addChild(topTW);
                topPos -= buttonSize;
            }
            topCanvas.setStyle(topLine);
            TextWidget bottomTW = (TextWidget)buttons.getEntry("7");
            if(bottomTW != null)
            {
                topPos -= buttonSize;
                topCanvas.setPreferredSize(barWidth, topPos);
                upCanvas.addChild(topCanvas);
                upCanvas.addChild(bottomTW);
            } else {
                topCanvas.setPreferredSize(barWidth, topPos);
                upCanvas.addChild(topCanvas);
            }
        } else {
            // Any press swaps in caps 4 and 8 and the bottomLine style.
            TextWidget topTW = (TextWidget)buttons.getEntry("4");
            if(topTW != null)
            {
                upCanvas.addChild(topTW);
                topPos -= buttonSize;
            }
            topCanvas.setStyle(bottomLine);
            TextWidget bottomTW = (TextWidget)buttons.getEntry("8");
            if(bottomTW != null)
            {
                topPos -= buttonSize;
                topCanvas.setPreferredSize(barWidth, topPos);
                upCanvas.addChild(topCanvas);
                upCanvas.addChild(bottomTW);
            } else {
                topCanvas.setPreferredSize(barWidth, topPos);
                upCanvas.addChild(topCanvas);
            }
        }

        // Fill the thumb canvas the same way
        if(pressedDown) {
            // Only a press on the thumb switches it to caps 2 and 6 with the downTrack style;
            // otherwise it uses caps 1 and 5 with upTrack.
            TextWidget topTW = (TextWidget)buttons.getEntry("2");
            if(topTW != null)
            {
                downCanvas.addChild(topTW);
                bottomPos -= buttonSize;
            }
            bottomCanvas.setStyle(downTrack);
            TextWidget bottomTW = (TextWidget)buttons.getEntry("6");
            if(bottomTW != null)
            {
                bottomPos -= buttonSize;
                bottomCanvas.setPreferredSize(barWidth, bottomPos);
                downCanvas.addChild(bottomCanvas);
                downCanvas.addChild(bottomTW);
            } else {
                bottomCanvas.setPreferredSize(barWidth, bottomPos);
                downCanvas.addChild(bottomCanvas);
            }
        } else {
            TextWidget topTW = (TextWidget)buttons.getEntry("1");
            if(topTW != null)
            {
                downCanvas.addChild(topTW);
                bottomPos -= buttonSize;
            }
            bottomCanvas.setStyle(upTrack);
            TextWidget bottomTW = (TextWidget)buttons.getEntry("5");
            if(bottomTW != null)
            {
                bottomPos -= buttonSize;
                bottomCanvas.setPreferredSize(barWidth, bottomPos);
                downCanvas.addChild(bottomCanvas);
                downCanvas.addChild(bottomTW);
            } else {
                bottomCanvas.setPreferredSize(barWidth, bottomPos);
                downCanvas.addChild(bottomCanvas);
            }
        }

        // Children are laid out once all are added. The track is rendered before the thumb, so the
        // thumb paints over it.
        upCanvas.layout();
        downCanvas.layout();
        upCanvas.setHidden(true);
        downCanvas.setHidden(true);
        upCanvas.render(g);
        downCanvas.render(g);
   }
       
    
   /**
    * Returns 1 if the point lies on the scrollbar, 0 otherwise
    */

    public final int hitTest(int mouseX, int mouseY) {
       
        // Bounds are inclusive on all four edges.
        if((posX > mouseX || (posX + width) < mouseX) || 
            (posY > mouseY || (posY + height) < mouseY) )
            return 0;
            
        // A hit inside the thumb's span also marks the thumb pressed. Every hit marks the track
        // pressed, which drawContent shows through color or cap images.
        if(mouseY < (thumbOffset + thumbLength + arrowSize + drawY) && 
              mouseY > (thumbOffset + arrowSize + drawY))
            {
                pressedDown = true;
            }
            
        pressedUp = true;
       
       return 1;
    }
    
    /**
     * Handles a press. It returns 0 off the bar, and otherwise 1 after either pressing the thumb
     * or scrolling according to where the track was hit.
     */
    public final int containsFocusable(int mouseX, int mouseY) {
       
        if((posX > mouseX || (posX + width) < mouseX) || 
            (posY > mouseY || (posY + height) < mouseY) )
            return 0;
            
        if(mouseY < (thumbOffset + thumbLength + arrowSize + drawY) && 
              mouseY > (thumbOffset + arrowSize + drawY))
            {
                // A press on the thumb only sets both pressed flags; it does not scroll.
                pressedUp = true;
                pressedDown = true;
                return 1;
            }
            
        if(fullyVisible)
            return 1;
        
        // A press below the track sends the down ID 204, above it the up ID 203, and inside it
        // jumps in proportion. Example with a list range: 90 pixels into a 180 track over a list
        // of 600 gives onEvent(300).
        if(mouseY > drawY + arrowSize + trackLength) {
            screen.handleKeyPress(204, false);
        }else if(mouseY < (drawY + arrowSize)) {
           screen.handleKeyPress(203, false);
        } else if(hasListRange) {
            model.onEvent((mouseY - drawY - arrowSize) * listHeight / trackLength);
        } else {
            screen.scrollY = (mouseY - drawY - arrowSize ) * model.height / trackLength;
        }
            
        // Pixel scrolling is clamped first to 0 and then to model height less view height.
        if(!hasListRange) {
            if(screen.scrollY < 0)
                screen.scrollY = 0;
            if(screen.scrollY > model.height - viewHeight)
                screen.scrollY = model.height - viewHeight;
        }
       return 1;
    }
    
    public final int onPointerReleased(int mouseX, int mouseY) {
        // The flags are cleared before the bounds test, so releasing off the bar still ends the
        // press.
        pressedUp = false;
        pressedDown = false;
         if((posX > mouseX || (posX + width) < mouseX) || 
            (posY > mouseY || (posY + height) < mouseY) )
            return 0;
            
        // Releasing on the thumb returns without scrolling; anywhere else the same jump rules as a
        // press apply.
        if(mouseY < ((thumbOffset + thumbLength + arrowSize + drawY)) && 
              mouseY > ((thumbOffset + arrowSize + drawY)))
            return 1;
            
        if(fullyVisible)
            return 1;
            
        if(mouseY > ((drawY + arrowSize + trackLength))) {
            screen.handleKeyPress(204, false);
        }else if(mouseY < (drawY + arrowSize)) {
           screen.handleKeyPress(203, false);
        } else if(hasListRange) {
            model.onEvent((mouseY - drawY - arrowSize ) * listHeight / trackLength);
        } else {
            screen.scrollY = (mouseY - drawY - arrowSize ) * model.height / trackLength;
        }
            
        if(!hasListRange) {
            if(screen.scrollY < 0)
                screen.scrollY = 0;
            if(screen.scrollY > model.height - viewHeight)
                screen.scrollY = model.height - viewHeight;
        }
       return 1;
    }
    
}
