/*
 * Wraps a non-null string as a serialized node, written as a type byte plus modified UTF-8 text.
 * Equality and hash follow the text, so equal strings share one reference id when encoded.
 */
package com.weltalin.mitr.j2me.dispatch.serial;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class MitrString extends MitrObject {
	private String s;

	public final int hashCode() {
		return s.hashCode();
	}
	
	public MitrString(String s1)
	{
		if (s1 == null) throw new NullPointerException("null in MitrString constructor");
		s = s1;
	}

	public final String getText() {
		return s;
	}
	
	public final String toString() {
		return s;
	}
	
	public final boolean equals(Object obj)
	{
		if (obj instanceof MitrString) {
            String string =((MitrString) obj).s;
	        
	        return s.equals(string);
        }
        else {
            return false;
        }
    }
	
	protected final boolean writeBody(DataOutputStream dos, SerialContext context, Hashtable refs)
	throws IOException {
		dos.writeByte(TYPE_STRING);
		if(s == null) {
			s = "";
		}
		// writeUTF fails with UTFDataFormatException when the encoded text exceeds 65535 bytes.
		dos.writeUTF(s);
		return clearDirty(true);
	}
	
	public final void readBody(DataInputStream dis) throws IOException
	{
		s = dis.readUTF();
	}
}
