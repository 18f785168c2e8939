/*
 * Matches a packet when the key its UrlBuilder resolves equals the expected key and the owner's
 * ready filter from ConnectionManager also accepts it.
 */
package unnamed;

import com.weltalin.mitr.j2me.core.Packet;
import com.weltalin.mitr.j2me.core.UrlBuilder;
import com.weltalin.mitr.j2me.dispatch.serial.MitrObject;

final class TypeMatchFilter implements RecordFilter {

  private String expectedKey;
  private UrlBuilder keyFunction;
  private final ConnectionManager owner;

  public TypeMatchFilter(ConnectionManager owner0, UrlBuilder keyFunction0, String expectedKey0) {
    owner = owner0;
    expectedKey = expectedKey0;
    keyFunction = keyFunction0;
  }

  public final boolean matches(MitrObject obj) {
    Packet cp = (Packet) obj;
    String key = keyFunction.resolveUrl(cp);
    // The key is compared first, so the ready filter is consulted only for packets whose key
    // matches.
    if (key.equals(expectedKey) == false) {
      return false;
    }

    if (ConnectionManager.getReadyFilter(owner).matches(cp) == false) {
      return false;
    }

    return true;
  }
}
