/*
 * Handler that, when its onFinish callback fires, logs an unload message and closes the current
 * page of the host it was given.
 */
package misavel;

import com.weltalin.mitr.j2me.core.DefaultHandler;
import com.weltalin.mitr.j2me.core.Mobilet;

public final class UnloadListener
  extends DefaultHandler
{
  private Mobilet host;
  
  public UnloadListener(Mobilet paramMobilet)
  {
    this.host = paramMobilet;
  }
  
  public final void onFinish()
  {
    this.host.logMessage("Unload:Mobistreet:::: MobiStreet destroyed");
    this.host.closePage();
  }
}
