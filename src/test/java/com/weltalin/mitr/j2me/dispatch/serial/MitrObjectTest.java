package com.weltalin.mitr.j2me.dispatch.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Encoding and decoding of the Mitr types. Objects are numbered in the order they are first
 * written, and a repeat is written as a reference to that number.
 */
public class MitrObjectTest {

	/** Every type in one encoding; repeated equal values are written as back-references and read back. */
	@Test
	public void eachTypeRoundTripsWithBackReferences() throws Exception {
		// a binary as the server sends it: tag 7, name "code", version 2, description "", 3 bytes
		byte[] binaryBytes = { 7, 0, 4, 'c', 'o', 'd', 'e', 0, 0, 0, 2, 0, 0, 0, 0, 0, 3, 1, 2, 3 };
		MitrBinary binary = (MitrBinary) MitrObject.decode(binaryBytes, null);
		assertEquals("code", binary.getName());
		assertArrayEquals(new byte[] { 1, 2, 3 }, binary.getContent());

		MitrHashtable headers = new MitrHashtable();
		headers.setEntry("version", new MitrString("3"));
		MitrRecord record = new MitrRecord();
		record.kind = new MitrInteger(1000);
		record.title = new MitrString("first");
		record.label = new MitrString("");
		record.payload = new MitrString("welcome").encode(null);
		record.children = new MitrInteger(0);   // count (0) becomes a reference to it
		record.owner = new MitrInteger(3);
		record.first = new MitrInteger(3);      // a reference to owner
		record.last = new MitrInteger(-1);
		record.data = new byte[] { 9, 8 };

		MitrVector all = new MitrVector();
		all.add(new MitrInteger(42));
		all.add(new MitrString("3"));
		all.add(null);
		all.add(headers);
		all.add(binary);
		all.add(record);
		byte[] bytes = all.encode(null);
		// numbering: vector 0, 42 1, "3" 2, table 3, "version" 4, binary 5, record 6, 1000 7, "first" 8, "" 9, 0 10, 3 11
		assertTrue("repeated \"3\" as reference 2", contains(bytes, 11, 0, 2));
		assertTrue("count as reference to children", contains(bytes, 11, 0, 10));
		assertTrue("first as reference to owner", contains(bytes, 11, 0, 11));

		// A null context is enough to read, because a method comes back as a plain vector.
		MitrVector back = (MitrVector) MitrObject.decode(bytes, null);
		assertEquals(6, back.size());
		assertEquals(42, ((MitrInteger) back.get(0)).getValue());
		assertNull(back.get(2));
		MitrString version = (MitrString) ((MitrHashtable) back.get(3)).getEntry("version");
		assertSame("a reference is the object read before", back.get(1), version);
		assertArrayEquals(new byte[] { 1, 2, 3 }, ((MitrBinary) back.get(4)).getContent());
		MitrRecord r = (MitrRecord) back.get(5);
		assertEquals(1000, r.kind.getValue());
		assertEquals("first", r.title.getText());
		assertEquals("welcome", MitrObject.decode(r.payload, null).toString());
		assertEquals(0, r.children.getValue());
		assertEquals(3, r.first.getValue());
		assertEquals(-1, r.last.getValue());
		assertArrayEquals(new byte[] { 9, 8 }, r.data);
		// Equal bytes show that decoding rebuilds the same numbering and references.
		assertArrayEquals("encoding what was read gives the same bytes", bytes, back.encode(null));
	}

	/** A method reads back as its argument vector, and the references after it still point right; encodeBytes writes it through its context as encode does. */
	@Test
	public void methodKeepsReferenceNumbering() throws Exception {
		final MitrVector args = new MitrVector();
		args.add(new MitrString("x"));
		// The context supplies the method's argument vector and type id when it is written.
		SerialContext context = new SerialContext() {
			public MitrVector createStruct(MitrMethod m) {
				return args;
			}

			public int typeId(MitrMethod m) {
				return 5;
			}
		};
		MitrVector v = new MitrVector();
		// An empty method: what it writes comes entirely from the context.
		v.add(new MitrMethod() {
		});
		v.add(new MitrString("y"));
		v.add(new MitrString("y"));
		MitrVector back = (MitrVector) MitrObject.decode(v.encode(context), null);
		assertEquals("x", ((MitrVector) back.get(0)).get(0).toString());
		// The second "y" is a reference. It resolves to the first "y" only if the method's
		// arguments took their numbers as written.
		assertSame(back.get(1), back.get(2));
		assertEquals("y", back.get(2).toString());
		assertArrayEquals(v.encode(context), MitrObject.encodeBytes(v, context));
	}

	/** A value read from the middle of a buffer, as given by offset and length. */
	@Test
	public void decodeRangeReadsFromItsOffset() throws Exception {
		byte[] one = new MitrString("one").encode(null);
		byte[] two = new MitrString("two").encode(null);
		byte[] both = new byte[one.length + two.length];
		System.arraycopy(one, 0, both, 0, one.length);
		System.arraycopy(two, 0, both, one.length, two.length);
		// Offset and length pick out the second value; the first is skipped, not read.
		assertEquals("two", MitrObject.decodeRange(both, one.length, two.length, null).toString());
	}

	/**
	 * The bytes are compared as signed values, so the expected values must lie between 0 and 127.
	 */
	private static boolean contains(byte[] b, int... seq) {
		outer: for (int i = 0; i + seq.length <= b.length; i++) {
			for (int k = 0; k < seq.length; k++) {
				if (b[i + k] != seq[k]) {
					continue outer;
				}
			}
			return true;
		}
		return false;
	}
}
