/*
 * Keeps a table of serialized nodes keyed by strings or integers, and writes it as alternating key
 * and value nodes closed by a separator byte. String keys are stored as plain Java strings and
 * become MitrString only while being written or listed, so getEntry and setEntry look up by text.
 */
package com.weltalin.mitr.j2me.dispatch.serial;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class MitrHashtable extends MitrObject {
	private Hashtable h = new Hashtable();
	
	public final int size()
	{
		return h.size();
	}
	/**
	 * Collects only the keys, in the table's unspecified enumeration order, and wraps each string
	 * key in a new MitrString.
	 */
	public final MitrVector toVector() {
		Enumeration e = h.keys();
		Object key;
		MitrVector v1 = new MitrVector();
		for(;e.hasMoreElements();) {
			key = e.nextElement();
			if(key instanceof MitrInteger) {
				v1.add((MitrInteger) key);
			} else if (key instanceof String) {
				v1.add(new MitrString((String) key));
			}
		}
		return v1;
	}

	public final void setEntry(String s, MitrObject o)
	{
		markDirty();
		h.put(s, o);
	}

    public final MitrObject getEntry(String key)
    {
        return (MitrObject) h.get(key);
    }
                      
    public final MitrObject removeEntry(String key)
	{
		markDirty();
        return (MitrObject) h.remove(key);
    }

	protected final boolean writeBody(DataOutputStream dos, SerialContext context, Hashtable refs)
	throws IOException {
		dos.writeByte(TYPE_HASHTABLE);
		Object key;
		Enumeration e = h.keys();
		while(e.hasMoreElements()) {
			key = e.nextElement();
			if(key instanceof MitrInteger) {
				writeValue((MitrObject) key, dos, context, refs);
			} else if(key instanceof String) {
				writeValue(new MitrString((String) key), dos, context, refs);
			}
			writeValue((MitrObject) h.get(key), dos, context, refs);
		}
		dos.writeByte(TYPE_HASHTABLE_SEP);
		return clearDirty(true);
	}
	
	protected final void readBody(DataInputStream dis, SerialContext context, Hashtable refs)
	throws IOException {
		byte type;
	    MitrObject key, value;
		// The type byte is read here first, so the key goes through readValue, while the value
		// goes through readRef, which reads its own type byte. A MitrString key "a" is stored as
		// the String "a", so getEntry("a") finds it.
		while((type = dis.readByte()) != TYPE_HASHTABLE_SEP) {
			key = readValue(type, dis, context, refs);
			value = readRef(dis, context, refs);
			if(key instanceof MitrInteger) {
				h.put(key, value);
			} else if(key instanceof MitrString) {
				h.put(key.toString(), value);
			}
		}
	}
}
