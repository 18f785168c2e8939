/*
 * Base of the serialized node tree and home of the binary codec. Each node writes a type byte and
 * then its body, and decoding dispatches on that byte to build the matching node. Writing and
 * reading both hand out reference ids in refs, in order of first appearance. A node seen again is
 * therefore written as a short back-reference and resolved to the object decoded earlier. Every
 * encode or decode call starts a fresh refs table, so ids never span calls.
 */
package com.weltalin.mitr.j2me.dispatch.serial;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public abstract class MitrObject {
	final static byte TYPE_NULL = 0;
	final static byte TYPE_INTEGER = 1;
	final static byte TYPE_STRING = 2;
	final static byte TYPE_VECTOR = 4;
	final static byte TYPE_HASHTABLE = 5;
	final static byte TYPE_HASHTABLE_SEP = 6;
	final static byte TYPE_BINARY = 7;
	final static byte TYPE_REF_OBJ = 11;
	final static byte TYPE_METHOD = 10;
	final static byte TYPE_RECORD = 9;
	
	/**
	 * Set by subclass mutators and reset by clearDirty, which reports whether changes happened
	 * since the last reset.
	 */
	private boolean dirty = false;

	protected final void markDirty() {
		dirty = true;
	}

	protected final boolean clearDirty(boolean clean) {
		boolean b = dirty;
		dirty = false;
		return b;
	}

	public static MitrObject decode(byte[] bytes, SerialContext context) {
		return decodeRange(bytes, 0, bytes.length, context);
	}

	/**
	 * Any failure while decoding, such as truncated input or a wrong cast, is printed and returned
	 * as null. A null result can therefore mean either a null node or bad data.
	 */
	public static MitrObject decodeRange(byte[] bytes, int offset, int length, SerialContext context) {
		try {
			ByteArrayInputStream buf = new ByteArrayInputStream(bytes, offset, length);
			DataInputStream dis = new DataInputStream(buf);
			Hashtable refs = new Hashtable();
			return readRef(dis, context, refs);
		} catch (Throwable e1) {
			e1.printStackTrace();
			return null;
		}
	}

	protected static MitrObject readRef(DataInputStream dis, SerialContext context, Hashtable refs)
	throws IOException {
		byte type = dis.readByte();
		return readValue(type, dis, context, refs);
	}

	public static MitrObject readValue(byte type, DataInputStream dis, SerialContext context,
	Hashtable refs) {
		MitrObject m = null;
		try {
			switch(type) {
			case TYPE_NULL:
				m = null;
				break;
			case TYPE_INTEGER:
				m = new MitrInteger(0);
				// Each node is registered under the next id before its body is read, just as
				// writeValue registers before writeBody. Children therefore get higher ids than
				// their parent on both sides.
				refs.put(new Integer(refs.size()), m);
				((MitrInteger ) m).readBody(dis);
				break;
			case TYPE_STRING:
				m = new MitrString("");
				refs.put(new Integer(refs.size()), m);
				((MitrString) m).readBody(dis);
				break;
			case TYPE_VECTOR:
				m = new MitrVector();
				refs.put(new Integer(refs.size()), m);
				((MitrVector) m).readBody(dis, context, refs);
				break;
			case TYPE_HASHTABLE:
				m = new MitrHashtable();
				refs.put(new Integer(refs.size()), m);
				((MitrHashtable) m).readBody(dis, context, refs);
				break;
			// Returned as null here, because the vector and hashtable loops test for this byte
			// themselves before they call readValue.
			case TYPE_HASHTABLE_SEP:
				m = null;
				break;
			case TYPE_BINARY:
				m = new MitrBinary();
				refs.put(new Integer(refs.size()), m);
				((MitrBinary) m).readBody(dis);
				break;
			case TYPE_METHOD:
				int size = refs.size();
				// A placeholder takes the method's id before the argument vector is read, because
				// the writer gave the method its id first. The vector then gets the next id, and
				// the slot is filled afterwards.
				refs.put(new Integer(size), new Integer(0));
				byte methodId = dis.readByte();
				MitrVector argv = (MitrVector) readRef(dis, context, refs);
				m = argv;
				if(context != null) {
					throw new Throwable("Mobilet "+context.getClass().getName() +" must implement Method: makeStruct(int, MitrVector) " );
				}
				refs.put(new Integer(size), m);
				break;
			case TYPE_RECORD:
				m = new MitrRecord();
				refs.put(new Integer(refs.size()), m);
				((MitrRecord) m).readBody(dis, context, refs);
				break;
			case TYPE_REF_OBJ:
				// A back-reference resolves to the object decoded earlier under that id; an
				// unknown id gives null.
				short id_s = dis.readShort();
				m = (MitrObject) refs.get(new Integer(id_s));
			}
		} catch (Throwable e1) {
			// passed on unchanged, checked exceptions included
			throw rethrow(e1);
		}
		return m;
	}

	protected abstract boolean writeBody(DataOutputStream dos, SerialContext context, Hashtable refs)
	throws java.io.IOException;

	public static boolean writeValue(MitrObject value, DataOutputStream dos,
	SerialContext context, Hashtable refs) throws IOException {
		if(value == null) {
			dos.write(TYPE_NULL);
			return false;
		} else {
			Integer id;
			// Lookup uses equals and hashCode, so a second MitrString "x", even a different
			// instance, is written as a reference to the first one: a type byte and two id bytes.
			if((id = (Integer) refs.get(value)) != null) {
				dos.writeByte(TYPE_REF_OBJ);
				dos.writeShort(id.intValue());
			} else {
				int idi = refs.size();
				refs.put(value, new Integer(idi));
				value.writeBody(dos, context, refs);
			}
			return value.clearDirty(true);
		}
	}

	public final byte[] encode(SerialContext context) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		MitrObject.writeValue(this, new DataOutputStream(baos), context, new Hashtable());
		return baos.toByteArray();
	}

	public static byte[] encodeBytes(MitrObject value, SerialContext context) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		writeValue(value, new DataOutputStream(os), context, new Hashtable());
		return os.toByteArray();
	}

	public static void writeBytes(DataOutputStream dos, byte[] bytes)
	throws IOException {
		// A null array is written as length 0, so it is read back as an empty array, not as null.
		if (bytes == null) {
			dos.writeInt(0);
		} else {
			dos.writeInt(bytes.length);
			dos.write(bytes);
		}
	}

	public static byte[] readBytes(DataInputStream dis) throws IOException {
		byte[] b;
		int l, r, off;
		// The length is a four-byte int read first; a negative value aborts with IOException.
		if ((l = dis.readInt()) < 0) {
			throw new IOException();
		}
		if (l == 0) {
			return new byte[0];
		}
		/*
		 * read() may return fewer bytes than requested, so keep reading
		 * chunk by chunk until the announced length has arrived; the
		 * result grows only as the data actually comes in
		 */
		b = new byte[Math.min(l, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(b.length);
		for (off = 0;;) {
			// A result of -1 means the stream ended before the announced length, which aborts with
			// IOException.
			if ((r = dis.read(b, 0, Math.min(b.length, l - off))) == -1) {
				throw new IOException();
			}
			out.write(b, 0, r);
			if ((off += r) < l) {
			} else {
				break;
			}
		}
		return out.toByteArray();
	}

	/**
	 * The cast to the type parameter is unchecked and erased, so the original throwable, checked
	 * or not, propagates unchanged while the compiler infers an unchecked type at the call. The
	 * RuntimeException return type lets callers write throw rethrow(e) to end the flow.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
