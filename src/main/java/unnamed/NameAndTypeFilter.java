package unnamed;

import com.weltalin.mitr.j2me.core.Packet;
import com.weltalin.mitr.j2me.dispatch.serial.MitrObject;

/**
 * Matches packets whose name equals key. A type of -1 accepts any id, and a null packet name
 * throws.
 */
final class NameAndTypeFilter implements RecordFilter {

    private final String key;
    private final int type;

    NameAndTypeFilter(String key, int type) {
        this.key = key;
        this.type = type;
    }

    public final boolean matches(MitrObject object) {
        Packet packet;
        if ((packet = (Packet) object).name.equals(key) && (type == -1 || packet.id == type)) {
            return true;
        }
        return false;
    }
}
