/*
 * Represents a message packet with an id, timing fields and optional payloads, and turns it into a
 * MitrVector for the serial layer. Ids come from a static counter that starts at 1000. encode
 * writes the fields in a fixed order, with times stored relative to the shared baseTime.
 */
package com.weltalin.mitr.j2me.core;

import com.weltalin.mitr.j2me.dispatch.serial.MitrInteger;
import com.weltalin.mitr.j2me.dispatch.serial.MitrObject;
import com.weltalin.mitr.j2me.dispatch.serial.MitrString;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;
import com.weltalin.mitr.j2me.dispatch.serial.SerialContext;

import java.io.DataOutputStream;
import java.util.Hashtable;

public final class Packet extends MitrObject {
	public int type;
	public int kind;
	/**
	 * Incremented for each packet constructed, so ids within one run stay distinct until the int
	 * wraps.
	 */
	private static int nextIdSeed = 1000;
	public int id;
	public String name;
	public MitrObject child;
	public Object payload;
	public Object attachment;
	public byte[] data;
	public byte[] extra;
	public int flags;
	public long startTime;
	public long endTime;
	public long lastTime;
	public long timestamp;
	public int status;
	public int errorCode;
	public int retries;
	public int sequence;
	public boolean enabled = true;
	public int length;
	public int count;
	public static int TYPE_REQUEST = 1;
	public static int TYPE_RESPONSE = 2;
	public static long baseTime;
	public int state = 0;
	public String text;

	/**
	 * The first argument is stored in kind, not type; type stays 0 unless assigned, and encode
	 * writes type but branches on kind.
	 */
	public Packet(int type, String name) {
		this.id = nextIdSeed++;
		this.kind = type;
		this.name = name;
	}

	/**
	 * Replaces a null text with an empty string on first call, so callers never receive null.
	 */
	public final String getText() {
		if (this.text == null) {
			this.text = "";
		}

		return this.text;
	}

	public final int getId() {
		return this.id;
	}

	public final MitrObject getChild() {
		return this.child;
	}

	/**
	 * Builds 16 elements, or 18 when kind is 60: id, a literal 0, type, the start, end and last
	 * times, status, a null time slot, timestamp, the data and extra lengths (0 when null),
	 * another null slot, and a flag that is 1 only for kind 60. For kind 60 the name and child
	 * follow, and then come retries, errorCode and sequence.
	 */
	public final MitrVector encode() {
		MitrVector vector;
		(vector = new MitrVector()).add(new MitrInteger(this.id));
		vector.add(new MitrInteger(0));
		vector.add(new MitrInteger(this.type));
		writeTime(this.startTime, vector);
		writeTime(this.endTime, vector);
		writeTime(this.lastTime, vector);
		vector.add(new MitrInteger(this.status));
		writeTime(0L, vector);
		writeTime(this.timestamp, vector);
		vector.add(new MitrInteger(this.data != null ? this.data.length : 0));
		vector.add(new MitrInteger(this.extra != null ? this.extra.length : 0));
		writeTime(0L, vector);
		MitrInteger hasChild;
		if (this.kind != 60) {
			hasChild = new MitrInteger(0);
		} else {
			hasChild = new MitrInteger(1);
		}

		vector.add(hasChild);
		if (this.kind == 60) {
			vector.add(new MitrString(this.name));
			vector.add(this.child);
		}

		vector.add(new MitrInteger(this.retries));
		vector.add(new MitrInteger(this.errorCode));
		vector.add(new MitrInteger(this.sequence));
		return vector;
	}

	// Times are written relative to baseTime; zero is written as null
	private static void writeTime(long time, MitrVector vector) {
		// The difference is cast to int, so it must fit in int range; e.g. baseTime 5000 and time
		// 7500 write 2500. A real time of 0 cannot be told apart from unset.
		if (time != 0L) {
			vector.add(new MitrInteger((int)(time - baseTime)));
		} else {
			vector.add((MitrObject)null);
		}

	}

	protected final boolean writeBody(DataOutputStream out, SerialContext context, Hashtable written) {
		try {
			throw new Exception("Unimplemented");
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
