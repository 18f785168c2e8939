package unnamed;

import com.weltalin.mitr.j2me.dispatch.serial.MitrObject;

/**
 * Predicate over records. The shown implementations cast the object to Packet, so other types
 * throw ClassCastException.
 */
public interface RecordFilter {

    public boolean matches(MitrObject object);
}
