package unnamed;

import com.weltalin.mitr.j2me.core.Packet;
import com.weltalin.mitr.j2me.dispatch.serial.MitrObject;

/**
 * Accepts only packets whose count is nonzero.
 */
final class FlaggedRecordFilter implements RecordFilter {

    public final boolean matches(MitrObject object) {
        if (((Packet) object).count != 0) {
            return true;
        }
        return false;
    }
}
