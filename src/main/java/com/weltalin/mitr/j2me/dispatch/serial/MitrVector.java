/*
 * Keeps an ordered list of nodes, with null entries allowed, and marks the node dirty on each
 * change. It is written as a type byte, then each element as a node, then a closing separator
 * byte.
 */
package com.weltalin.mitr.j2me.dispatch.serial;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class MitrVector extends MitrObject {
	private Vector v;

	public MitrVector(){
		v = new Vector();
	}
	
	public MitrVector(int size){
		v = new Vector(10);
	}

	public final void add(MitrObject ro){
		markDirty();
		v.addElement(ro);
	}
	
	public final void setItem(MitrObject ro, int index){
		markDirty();
		v.setElementAt(ro, index);
	}
	
	public final void removeAt(int index){
		markDirty();
		v.removeElementAt(index);
	}
	
	public final void clear()
	{
		markDirty();
		v.removeAllElements();
	}
	
	public final MitrObject get(int index)
	{
		return (MitrObject) v.elementAt(index);
	}
	
	public final int size()
	{
		return v.size();
	}
	
	public final boolean writeBody(DataOutputStream dos, SerialContext context, Hashtable refs)
	throws IOException {
		dos.writeByte(TYPE_VECTOR);
		MitrObject o;
		for(int i = 0; i < v.size(); i++) {
			o = (MitrObject) v.elementAt(i);
			writeValue(o, dos, context, refs);
		}
		// The hashtable separator value also ends vectors, so readBody stops at it. A null element
		// is written as the null type byte rather than the separator, and is read back as null.
		dos.writeByte(TYPE_HASHTABLE_SEP);
		return clearDirty(true);
	}
	
	protected final void readBody(DataInputStream dis, SerialContext context, Hashtable refs)
	throws IOException {
		byte type;
	    MitrObject o;
		// Elements are appended in stream order, so their indexes match the ones that were
		// written.
		while((type = dis.readByte()) != TYPE_HASHTABLE_SEP) {
			o = readValue(type, dis, context, refs);
			v.addElement(o);
	    }
	}
}
