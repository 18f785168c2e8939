/*
 * Builds and animates a full-screen loading view on the host's screen manager. The constructor
 * loads six frame images, frame_1.png to frame_6.png, and takes the label text from entry 1 of the
 * string vector. buildScreen lays out, in order, a hidden top spacer, a title, a bar, the progress
 * slot and the label. The title is either a container supplied from outside or wrapped text from
 * entry 0. Each PROGRESS text passed to onText swaps the next frame into the progress slot, and a
 * message equal to the label text cancels the stored request.
 */
package misavel;

import com.weltalin.mitr.j2me.core.DefaultHandler;
import com.weltalin.mitr.j2me.core.Mobilet;
import com.weltalin.mitr.j2me.core.Packet;
import com.weltalin.mitr.j2me.dispatch.serial.MitrString;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;
import com.weltalin.mitr.j2me.ui.LayoutState;
import com.weltalin.mitr.j2me.ui.LayoutStateBuilder;
import com.weltalin.mitr.j2me.ui.ScreenManager;
import com.weltalin.mitr.j2me.container.Container;
import com.weltalin.mitr.j2me.container.ScrollMenu;
import com.weltalin.mitr.j2me.ui.widget.TextWidget;
import com.weltalin.mitr.j2me.ui.widget.WrappedText;

public final class LoadingScreen
  extends DefaultHandler
{
  /**
   * Null until buildScreen runs, so onText can only be used after buildScreen; onText clears it
   * and refills it with one frame each time.
   */
  private Container progressLayer;
  private ScrollMenu labelLayer;
  /**
   * Index into frameList of the frame last shown; onText advances it before use, so starting from
   * 1 the first frame displayed is index 2.
   */
  private int frameIndex = 1;
  private String framePrefix = "frame_";
  private LayoutState frameAttrs;
  /**
   * Starts as the TitleTheme layout, but onDataReady can replace it with any value, including
   * null.
   */
  LayoutState messageAttrs;
  ScreenManager scene;
  /**
   * When non-null, buildScreen shows this container in place of the title text from string entry
   * 0.
   */
  Container titleLayer;
  /**
   * Request cancelled by onMessage; it is set by MobiStreetApp.onDataReady.
   */
  Packet request;
  Mobilet host;
  private MitrVector stringFile;
  private MitrVector frameList;
  
  public LoadingScreen(Mobilet paramMobilet, MitrVector paramMitrVector)
  {
    this.host = paramMobilet;
    this.stringFile = paramMitrVector;
    this.scene = new ScreenManager();
    this.host.setScreen(this.scene);
    // The theme object is built only so that its constructor fills the static field read on the
    // next line, so this order must stay.
    new ProgressTheme();
    this.frameAttrs = ProgressTheme.theme;
    new TitleTheme();
    this.messageAttrs = TitleTheme.theme;
    this.frameList = new MitrVector();
    // j runs from 1 to 6, so frameList holds six widgets at indices 0 to 5, with index 0 holding
    // frame_1.png.
    for (int j = 1; j <= 6; j++)
    {
      TextWidget localImageWidget = new TextWidget(this.framePrefix + j + ".png");
      localImageWidget.reload(-1);
      localImageWidget.setPreferredSize(-100, -100);
      localImageWidget.setHidden(true);
      localImageWidget.markCached(true);
      this.frameList.add(localImageWidget);
    }
    // Entry 1 of the string vector serves both as the label text and as the message that onMessage
    // compares against.
    this.labelLayer = new ScrollMenu(null, ((MitrString)this.stringFile.get(1)).toString());
  }
  
  public final void buildScreen(boolean paramBoolean)
  {
    this.scene.reset();
    this.scene.setStyle(this.frameAttrs);
    int k = ScreenManager.getScreenWidth();
    int i1 = ScreenManager.getScreenHeight();
    Container localContainer2 = new Container();
    // Hidden spacer one fifth of the screen height tall, for example 64 pixels on a 320-pixel
    // screen, pushing the content below it down.
    localContainer2.setPreferredSize(-100, i1 / 5);
    localContainer2.setMode(2);
    localContainer2.setHidden(true);
    this.scene.addWidget(localContainer2);
    WrappedText localTextWidget = new WrappedText(((MitrString)this.stringFile.get(0)).toString(), k, 2, 2, this.frameAttrs, null, null, true);
    Container localContainer3 = new Container();
    localContainer3.setPreferredSize(k, 2);
    localContainer3.addChild(localTextWidget);
    // A container delivered through onDataReady takes priority over the text built from string
    // entry 0.
    if (this.titleLayer != null) {
      this.scene.addWidget(this.titleLayer);
    } else {
      this.scene.addWidget(localContainer3);
    }
    LayoutStateBuilder localLayoutStateBuilder = new LayoutStateBuilder();
    Container localContainer1 = new Container();
    localContainer1.setPreferredSize(k, 5);
    localContainer1.setMode(2);
    localContainer1.setStyle(localLayoutStateBuilder.toLayoutState());
    this.scene.addWidget(localContainer1);
    Container localContainer6 = new Container();
    // The inner bar is 20 pixels narrower than the screen, for example 220 on a 240-pixel screen.
    localContainer6.setPreferredSize(k - 20, 5);
    localContainer6.setStyle(localLayoutStateBuilder.toLayoutState());
    localContainer1.addChild(localContainer6);
    
    dispatch(this.host, "PROGRESS", 100, -1, true);
    this.progressLayer = new Container();
    this.progressLayer.setPreferredSize(-100, 2);
    this.progressLayer.setMode(2);
    this.scene.addWidget(this.progressLayer);
    
    Container localContainer4 = new Container();
    localContainer4.setPreferredSize(-100, 10);
    localContainer4.setMode(2);
    localContainer4.setHidden(true);
    this.scene.addWidget(localContainer4);
    
    Container localContainer5 = new Container();
    localContainer5.setPreferredSize(-100, 2);
    this.scene.resetScroll();
    // When the flag is true, an empty menu takes the label's place and the method returns before
    // the label is styled or added.
    if (paramBoolean)
    {
      ScrollMenu localScrollMenu = new ScrollMenu(null, "");
      this.scene.addWidget(localScrollMenu);
      return;
    }
    // The check is needed because onDataReady may have stored null here.
    if (this.messageAttrs != null) {
      this.labelLayer.setStyle(this.messageAttrs);
    }
    this.scene.addWidget(this.labelLayer);
  }
  
  public final void onMessage(String paramString)
  {
    // Only the label text from string entry 1 cancels the request; any other message is ignored.
    if (paramString.equals(((MitrString)this.stringFile.get(1)).toString()))
    {
      this.host.cancelRequest(this.request);
    }
  }
  
  public final int onText(String paramString)
  {
    if (paramString.equals("PROGRESS"))
    {
      this.progressLayer.clear();
      this.progressLayer.setPreferredSize(-100, 50);
      this.progressLayer.setMode(2);
      // From 5 the index wraps to 0, and otherwise it grows by one, so repeated calls cycle
      // through all six frames: 2, 3, 4, 5, 0, 1, 2 and so on.
      if (this.frameIndex > 4) {
        this.frameIndex = 0;
      } else {
        this.frameIndex += 1;
      }
      TextWidget localImageWidget = (TextWidget)this.frameList.get(this.frameIndex);
      localImageWidget.setStyle(this.frameAttrs);
      this.progressLayer.addChild(localImageWidget);
    }
    // The same value is returned whether or not the text was PROGRESS.
    return 15278;
  }
}
