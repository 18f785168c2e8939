/*
 * Part of the stand-in for the mItr server (which can't be had): the mItr wire format, written from the
 * protocol description (tags, bodies, back-references), independent of the MIDlet's own classes.
 *
 * Values are read into plain Java objects:
 *   tag 0 null -> null           tag 1 int32 -> Integer        tag 2 UTF -> String
 *   tag 4 vector -> List          tag 5 hashtable -> Map (keys Integer or String)
 *   tag 7 binary -> Binary        tag 9 record -> Record        tag 10 method -> Method
 *   tag 11 int16 -> the object with that back-reference number
 * Containers end with byte 6. Every non-null value read gets the next reference number, the
 * container before what it contains. The writer never emits back-references (allowed by the format).
 */
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Wire {
    public static final int NULL = 0, INTEGER = 1, STRING = 2, VECTOR = 4, HASHTABLE = 5, END = 6,
            BINARY = 7, RECORD = 9, METHOD = 10, REFERENCE = 11;

    private Wire() {
    }

    /** tag 7: named, versioned bytes */
    public static final class Binary {
        public String name = "";
        public int version;
        public String description = "";
        public byte[] content = new byte[0];

        public Binary() {
        }

        public Binary(String name, int version, byte[] content) {
            this.name = name;
            this.version = version;
            this.content = content;
        }
    }

    /** tag 10: a method id and its argument vector */
    public static final class Method {
        public int typeId;
        public List<Object> args;
    }

    /** tag 9: one request or answer */
    public static final class Record {
        public Integer kind, size;
        public String title, label;
        public byte[] payload = new byte[0];
        public Integer parent, children, owner, count, first, last;
        public byte[] data = new byte[0];

        @Override
        public String toString() {
            return "Record[kind=" + kind + " size=" + size + " title=" + title + " label=" + label
                    + " payload=" + payload.length + "B children=" + children + " owner=" + owner
                    + " count=" + count + " first=" + first + " last=" + last + " data=" + data.length + "B]";
        }
    }

    // ------------------------------------------------------------------ reading

    /** Decodes one whole encoding (its own reference table). */
    public static Object decode(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        return read(in, new ArrayList<>());
    }

    /** Reads one value, tag first, with the given reference table. */
    public static Object read(DataInputStream in, List<Object> refs) throws IOException {
        return readTagged(in.readUnsignedByte(), in, refs);
    }

    public static Object readTagged(int tag, DataInputStream in, List<Object> refs) throws IOException {
        switch (tag) {
        case NULL:
            return null;
        case INTEGER: {
            int slot = reserve(refs);
            Integer v = in.readInt();
            refs.set(slot, v);
            return v;
        }
        case STRING: {
            int slot = reserve(refs);
            String v = in.readUTF();
            refs.set(slot, v);
            return v;
        }
        case VECTOR: {
            List<Object> v = new ArrayList<>();
            refs.add(v);
            int t;
            while ((t = in.readUnsignedByte()) != END) {
                v.add(readTagged(t, in, refs));
            }
            return v;
        }
        case HASHTABLE: {
            Map<Object, Object> m = new LinkedHashMap<>();
            refs.add(m);
            int t;
            while ((t = in.readUnsignedByte()) != END) {
                Object key = readTagged(t, in, refs);
                m.put(key, read(in, refs));
            }
            return m;
        }
        case BINARY: {
            Binary b = new Binary();
            refs.add(b);
            b.name = in.readUTF();
            b.version = in.readInt();
            b.description = in.readUTF();
            b.content = readBytes(in);
            return b;
        }
        case RECORD: {
            Record r = new Record();
            refs.add(r);
            r.kind = integer(read(in, refs));
            r.size = integer(read(in, refs));
            r.title = string(read(in, refs));
            r.label = string(read(in, refs));
            r.payload = readBytes(in);
            r.parent = integer(read(in, refs));
            r.children = integer(read(in, refs));
            r.owner = integer(read(in, refs));
            r.count = integer(read(in, refs));
            r.first = integer(read(in, refs));
            r.last = integer(read(in, refs));
            r.data = readBytes(in);
            return r;
        }
        case METHOD: {
            Method m = new Method();
            refs.add(m);
            m.typeId = in.readByte();
            Object args = read(in, refs);
            m.args = args instanceof List ? castList(args) : new ArrayList<>();
            return m;
        }
        case REFERENCE: {
            int index = in.readShort();
            if (index < 0 || index >= refs.size()) {
                throw new IOException("back-reference " + index + " of " + refs.size());
            }
            return refs.get(index);
        }
        default:
            throw new IOException("unknown tag " + tag);
        }
    }

    // integers and strings are immutable: their slot is filled once the body is read
    private static int reserve(List<Object> refs) {
        refs.add(null);
        return refs.size() - 1;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> castList(Object o) {
        return (List<Object>) o;
    }

    private static Integer integer(Object o) throws IOException {
        if (o == null || o instanceof Integer) {
            return (Integer) o;
        }
        throw new IOException("integer expected, got " + o.getClass().getSimpleName());
    }

    private static String string(Object o) throws IOException {
        if (o == null || o instanceof String) {
            return (String) o;
        }
        throw new IOException("string expected, got " + o.getClass().getSimpleName());
    }

    public static byte[] readBytes(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            throw new IOException("negative length " + n);
        }
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    // ------------------------------------------------------------------ writing

    public static byte[] encode(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        write(new DataOutputStream(bytes), value);
        return bytes.toByteArray();
    }

    public static void write(DataOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.writeByte(NULL);
        } else if (value instanceof Integer) {
            out.writeByte(INTEGER);
            out.writeInt((Integer) value);
        } else if (value instanceof String) {
            out.writeByte(STRING);
            out.writeUTF((String) value);
        } else if (value instanceof List) {
            out.writeByte(VECTOR);
            for (Object o : (List<?>) value) {
                write(out, o);
            }
            out.writeByte(END);
        } else if (value instanceof Map) {
            out.writeByte(HASHTABLE);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                write(out, e.getKey());
                write(out, e.getValue());
            }
            out.writeByte(END);
        } else if (value instanceof Binary) {
            Binary b = (Binary) value;
            out.writeByte(BINARY);
            out.writeUTF(b.name);
            out.writeInt(b.version);
            out.writeUTF(b.description);
            writeBytes(out, b.content);
        } else if (value instanceof Record) {
            Record r = (Record) value;
            out.writeByte(RECORD);
            write(out, r.kind);
            write(out, r.size);
            write(out, r.title);
            write(out, r.label);
            writeBytes(out, r.payload);
            write(out, r.parent);
            write(out, r.children);
            write(out, r.owner);
            write(out, r.count);
            write(out, r.first);
            write(out, r.last);
            writeBytes(out, r.data);
        } else if (value instanceof Method) {
            Method m = (Method) value;
            out.writeByte(METHOD);
            out.writeByte(m.typeId);
            write(out, m.args);
        } else {
            throw new IOException("cannot encode " + value.getClass().getName());
        }
    }

    private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        if (b == null) {
            out.writeInt(0);
        } else {
            out.writeInt(b.length);
            out.write(b);
        }
    }
}
