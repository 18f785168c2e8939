/*
 * Matches packets for a ConnectionManager when their count is nonzero, their startTime lies at
 * least ConnectionManager.timeout milliseconds back, and their text is not "res".
 */
package unnamed;

import com.weltalin.mitr.j2me.core.Packet;
import com.weltalin.mitr.j2me.dispatch.serial.MitrObject;

final class PendingFilter implements RecordFilter {

  private final ConnectionManager owner;

  PendingFilter(ConnectionManager owner0) {
    owner = owner0;
  }

  public final boolean matches(MitrObject obj) {
    Packet cp = (Packet) obj;
    // packets that have reached the timeout and are not responses
    return (cp.count != 0) && (System.currentTimeMillis() - cp.startTime >= ConnectionManager.timeout) && !"res".equals(cp.text);
  }  
}
