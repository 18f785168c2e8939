package com.weltalin.mitr.j2me.dispatch.serial;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * A node of this type holds binary data together with a name, a version and a description.
 */
public final class MitrBinary extends MitrObject {
	private String name;
	private int version;
	private String description;
	private byte[] content;
	
	public MitrBinary() {
	}
	
	public final byte[] getContent() {
		return content;
	}
	
	/**
	 * Layout: type byte, name, version int, description, then length-prefixed content. A null name
	 * or description reads back as "", not null.
	 */
	protected final boolean writeBody(DataOutputStream dos, SerialContext context, Hashtable refs)
	throws IOException {
		dos.writeByte(TYPE_BINARY);
			
		//data about this binary
		if(name == null) {
			// The field itself is overwritten with "", not just the written value.
			name = "";
		}
		dos.writeUTF(name);
		dos.writeInt(version);
		if(description == null) {
			description = ""; 
		}
		dos.writeUTF(description);
		
		//actual data
		writeBytes(dos, content);
		
		return clearDirty(true);
	}

	protected final void readBody(DataInputStream dis) throws IOException
	{
		//data about this binary
		name = dis.readUTF();
		// Fields must be read in exactly the order writeBody wrote them.
		version = dis.readInt();
		description = dis.readUTF();

		//actual data
		content = readBytes(dis);
	}
	/**
	 * @return the name
	 */
	public final String getName() {
		return name;
	}

}
