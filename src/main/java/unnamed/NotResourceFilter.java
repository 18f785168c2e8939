package unnamed;

import com.weltalin.mitr.j2me.core.Packet;
import com.weltalin.mitr.j2me.dispatch.serial.MitrObject;

/**
 * Accepts packets with a nonzero count whose text is not "res". A null text is accepted.
 */
final class NotResourceFilter implements RecordFilter {

    public final boolean matches(MitrObject object) {
        Packet packet;
        if ((packet = (Packet) object).count != 0 && !("res".equals(packet.text))) {
            return true;
        }
        return false;
    }
}
