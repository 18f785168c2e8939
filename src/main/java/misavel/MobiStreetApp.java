/*
 * Wires the loading screen into the host. start creates the loading screen and an UnloadListener,
 * installs the listener and opens the page named by the MartLeader property. onDataReady hands the
 * request, title container and label style to the loading screen. onCustomEvent switches the host
 * listener to the loading screen and builds it. onIndexChanged posts a progress tick, clears the
 * scene and restores the unload listener.
 */
package misavel;

import com.weltalin.mitr.j2me.core.Mobilet;
import com.weltalin.mitr.j2me.core.Packet;
import com.weltalin.mitr.j2me.dispatch.serial.MitrObject;
import com.weltalin.mitr.j2me.dispatch.serial.MitrString;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;
import com.weltalin.mitr.j2me.ui.LayoutState;
import com.weltalin.mitr.j2me.container.Container;
import com.weltalin.mitr.j2me.ui.widget.Widget;

public final class MobiStreetApp
  extends Mobilet
{
  private LoadingScreen loadingScreen;
  private UnloadListener unloadListener;
  private Mobilet gameHost;
  private MitrVector stringFile;
  
  public final void start(MitrObject paramMitrObject, Mobilet paramMobilet)
  {
    // The string vector has to be loaded before the loading screen is created, because that
    // constructor reads entry 1.
    this.stringFile = ((MitrVector)paramMobilet.findResource("stringfile.txt"));
    new ProgressTheme();
    this.loadingScreen = new LoadingScreen(paramMobilet, this.stringFile);
    this.gameHost = paramMobilet;
    this.unloadListener = new UnloadListener(paramMobilet);
    this.gameHost.setListener(this.unloadListener);
    this.gameHost.logMessage("Load:MobiStreet::::MobiStreet app installed............");
    String martLeader = this.gameHost.getProperty("MartLeader");
    // When the property is unset, the page named stock is opened instead.
    if (martLeader == null) {
      martLeader = "stock";
    }
    this.gameHost.openPage(martLeader, new MitrString(""));
  }
  
  /**
   * This must run before onCustomEvent, or buildScreen falls back to the default title text and
   * style.
   */
  public final void onDataReady(Container paramContainer, LayoutState paramLayoutState, Widget paramWidget, String paramString, Packet paramPacket)
  {
    this.loadingScreen.request = paramPacket;
    this.loadingScreen.titleLayer = paramContainer;
    this.loadingScreen.messageAttrs = paramLayoutState;
  }
  
  public final void onIndexChanged(int paramInt)
  {
    this.loadingScreen.host.submit("PROGRESS");
    this.loadingScreen.scene.reset();
    this.gameHost.setListener(this.unloadListener);
  }
  
  public final void onCustomEvent(boolean paramBoolean1, boolean paramBoolean2)
  {
    this.gameHost.setListener(this.loadingScreen);
    this.loadingScreen.buildScreen(paramBoolean2);
  }
  
  public final void onRefresh()
  {
    this.gameHost.logMessage("Unload:MobiStreet:::: MobiStreet destroyed");
    this.gameHost.closePage();
  }
}
