package unnamed;

import com.weltalin.mitr.j2me.dispatch.serial.MitrHashtable;

/**
 * Base listener whose callbacks do nothing. createRecord returns an empty table and describeError
 * an empty string.
 */
public class ProgressListener extends MessageConstants {
  
  public boolean printToConsole = false;
  
  public int progress = 0;
  
  public int total = 0;
  
  public boolean recording = false;
  
  public boolean printFlat;
  
  public boolean paused = false;
  
  public int errorCode = 0;
  
  public void onStart() {}

  public void onUpdate(Object source, String message, int type, int phase, int target) {}
  
  public void onFinish() {}
  
  public MitrHashtable createRecord() {
    return new MitrHashtable();
  }
  
  public String describeError(Throwable t, int errCode) {
    return "";
  }
  
  public void onMessage(String message) {}
}
