/*
 * Writes a method node as its type byte, then a one-byte type id from the context, then the
 * argument vector the context builds for it.
 */
package com.weltalin.mitr.j2me.dispatch.serial;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public abstract class MitrMethod extends MitrObject {

	protected final boolean writeBody(DataOutputStream dos, SerialContext context, Hashtable refs)
	throws IOException {
		dos.writeByte(TYPE_METHOD);
		// With the default context the id is -1, which is written as the single byte 0xFF.
		dos.writeByte(context.typeId(this));
		MitrVector argv = context.createStruct(this);
		writeValue(argv, dos, context, refs);
		return clearDirty(true);
	}
}
