/*
 * Selects queued packets that are resource requests for one key: the object is cast to Packet and
 * must have a name equal to the key and the text "res".
 */
package unnamed;

import com.weltalin.mitr.j2me.core.Packet;
import com.weltalin.mitr.j2me.dispatch.serial.MitrObject;

/**
 * Matches resource packets whose name equals the given key
 */
final class ResourceFilter implements RecordFilter {
	
	private final String key;
	
	ResourceFilter(String key) {
		this.key = key;
	}

	public final boolean matches(MitrObject recordBytes) {
		Packet packet = (Packet) recordBytes;
		if(packet.name.equals(key) && "res".equals(packet.text)) {
			return true;
		}
		return false;
	}
}
