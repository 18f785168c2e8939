/*
 * Holds a record's integer and string fields plus two byte arrays, and serializes them in one
 * fixed order. readBody must follow the writeBody order exactly, since nodes carry no field names.
 * When the record is built with a TransferTask, reading both byte arrays is delegated to it
 * instead of to the plain length-prefixed read.
 */
package com.weltalin.mitr.j2me.dispatch.serial;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import unnamed.TransferTask;

public final class MitrRecord extends MitrObject {
	public MitrString title;
	public MitrInteger owner;
	public MitrString label;
	public byte[] payload;
	
	public MitrInteger kind;
	public MitrInteger size;
	private MitrInteger parent;
	public MitrInteger children;
	/**
	 * Starts at zero so that a newly built record writes an integer node here rather than a null
	 * node.
	 */
	private MitrInteger count = new MitrInteger(0);
	public MitrInteger first;
	public MitrInteger last;
		
	public byte[] data;
	private TransferTask reader;
	
	public MitrRecord(TransferTask reader) {
		this.reader = reader;
	}
	
	public MitrRecord() {
	}
	
	protected final boolean writeBody(DataOutputStream dos, SerialContext context, Hashtable refs)
			throws IOException {
		dos.writeByte(MitrObject.TYPE_RECORD);
		writeValue(kind, dos, context, refs);
		writeValue(size, dos, context, refs);
		writeValue(title, dos, context, refs);
		writeValue(label, dos, context, refs);
		// The raw payload sits between label and parent, so a reader must consume it at exactly
		// this position; a null array is written as length zero.
		writeBytes(dos, payload);
		
		writeValue(parent, dos, context, refs);
		writeValue(children, dos, context, refs);
		writeValue(owner, dos, context, refs);
		writeValue(count, dos, context, refs);
		writeValue(first, dos, context, refs);
		writeValue(last, dos, context, refs);
		writeBytes(dos, data);
		return clearDirty(true);
	}

	/**
	 * Reads a record body whose type byte was already consumed, with no serial context. The caller
	 * supplies refs, so back-references can point to nodes read earlier with the same table.
	 */
	public final void read(DataInputStream dis, Hashtable refs) throws IOException {
	     readBody(dis, null, refs);
	}
	
	protected final void readBody(DataInputStream dis, SerialContext context, Hashtable refs)
	throws IOException {
		// Each cast assumes the stream holds the matching node type. A null node leaves the field
		// null, and a type mismatch throws ClassCastException.
		kind = (MitrInteger) readRef(dis, context, refs);
		size = (MitrInteger) readRef(dis, context, refs);
		title = (MitrString) readRef(dis, context, refs);
		label = (MitrString) readRef(dis, context, refs);
		if(reader != null) {
			payload = reader.readBytes(dis);
		} else {
			payload = readBytes(dis);
		}
		parent = (MitrInteger) readRef(dis, context, refs);
		children = (MitrInteger) readRef(dis, context, refs);
		owner = (MitrInteger) readRef(dis, context, refs);
		count = (MitrInteger)  readRef(dis, context, refs);
		first = (MitrInteger) readRef(dis, context, refs);
		last = (MitrInteger) readRef(dis, context, refs);
		if(reader != null) {
			data = reader.readBytes(dis);
		} else {
			data = readBytes(dis);
		}
		
	}
	
	
	
	
}
