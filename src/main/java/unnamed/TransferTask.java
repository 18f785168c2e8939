package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import com.weltalin.mitr.j2me.core.Packet;
import com.weltalin.mitr.j2me.dispatch.serial.MitrInteger;
import com.weltalin.mitr.j2me.dispatch.serial.MitrObject;
import com.weltalin.mitr.j2me.dispatch.serial.MitrRecord;
import com.weltalin.mitr.j2me.dispatch.serial.MitrString;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;

/**
 * One transfer. It takes queued packets into pending, sends them via connect(), matches each reply
 * to a pending packet by id, and fails the rest on terminate.
 */
public abstract class TransferTask extends RequestThread {

    protected final ConnectionManager session;
    /**
     * Pre-incremented, so the first task id is 2.
     */
    private static volatile int idCounter = 1;
    private int id;
    protected String url;
    protected long lastActiveTime;
    private int sentCount;
    private boolean discretionary;
    private int status;
    private MitrVector pending = new MitrVector();
    private Hashtable receivedItems = new Hashtable();

    public final int getTaskId() {
        return id;
    }

    public TransferTask(ConnectionManager session, String url, boolean discretionary) {
        this.session = session;
        this.url = url;
        id = ++idCounter;
        this.discretionary = discretionary;
        // -1 means no failure status was recorded, and terminate then fails pending packets with
        // 4.
        status = -1;
    }
    
    protected static int getIdCounter(){
        return idCounter;
    }

    public final boolean isDiscretionary() {
        return discretionary;
    }

    public boolean isAvailable() {
        return false;
    }

    public final int getStatus() {
        return status;
    }

    /**
     * Does nothing unless running. waitForRecords(-1) never waits; it only moves still-queued
     * packets into pending so they are failed too.
     */
    public final synchronized void terminate() {
        if (!running) {
            return;
        }
        waitForRecords(-1);
        int count = pending.size();
        for (int i = 0; i < count; ++i) {
            session.failRequest((Packet) pending.get(i), status != -1 ? status : 4);
        }
        pending.clear();
        interrupt();
        super.terminate();
    }
    
    protected abstract void readResponse();
    
    protected abstract int getTransportMode();

    public boolean isPersistent() {
        return false;
    }

    public final int getPendingCount() {
        return pending.size();
    }

    /**
     * terminate always runs before disconnect, then the task removes itself from the session. A
     * SecurityException sets status 1, which terminate uses for the failures.
     */
    public void run() {
        boolean connected;
        try {
            connected = true;
            lastActiveTime = System.currentTimeMillis();
            try {
                connected = connect();
            } catch (SecurityException exception) {
                status = 1;
                connected = false;
            }
            catch (Throwable exception2) {
                exception2.printStackTrace();
                connected = false;
            }
            if (connected) {
                readResponse();
                session.setModeFromEvent(getTransportMode());
            }
        }
        catch (Throwable x) {
            x.printStackTrace();
        }
        finally {
            terminate();
            disconnect();
        }
        session.removeConnection(this);
    }

    /**
     * The payload is encoded from child when missing and stored back on the packet. An encoding
     * failure leaves the payload null.
     */
    private MitrRecord buildRecord(Packet packet) {
        MitrRecord record = new MitrRecord();
        record.label = new MitrString(packet.getText());
        record.title = new MitrString(packet.name);
        record.kind = new MitrInteger(packet.id);
        record.owner = new MitrInteger(packet.flags);
        record.first = new MitrInteger(session.userId);
        record.last = new MitrInteger(session.jadId);
        if (packet.data == null && packet.child != null) {
            try {
                packet.data = packet.child.encode(null);
            }
            catch (Throwable exception) {
                exception.printStackTrace();
            }
        }
        record.payload = packet.data;
        int x;
        // kind 110 maps to -1, 120 to 1, anything else to 0.
        if (packet.kind == 110) {
            x = -1;
        } else if (packet.kind == 120) {
            x = 1;
        } else {
            x = 0;
        }
        record.children = new MitrInteger(x);
        return record;
    }

    public long getLastActiveTime() {
        return lastActiveTime;
    }

    /**
     * Reads an int length, then that many bytes, at most 1024 per read. The buffer starts at
     * min(length, 1024) and doubles, capped at length: 3000 gives 1024, 2048, then 3000. A
     * negative length or early end of stream throws IOException, and 0 returns an empty array.
     */
    public final byte[] readBytes(DataInputStream stream) throws IOException {
        int length = stream.readInt();
        lastActiveTime = System.currentTimeMillis();
        if (length < 0) {
            throw new IOException();
        }
        byte[] buffer = new byte[length < 1024 ? length : 1024];
        if (length == 0) {
            return buffer;
        }
        int offset = 0;
        int delta = 0;
        do {
            if (offset == buffer.length) {
                byte[] larger = new byte[buffer.length > length / 2 ? length : buffer.length * 2];
                System.arraycopy(buffer, 0, larger, 0, offset);
                buffer = larger;
            }
            int chunk;
            if ((chunk = buffer.length - offset) > 1024) {
                chunk = 1024;
            }
            delta = stream.read(buffer, offset, chunk);
            lastActiveTime = System.currentTimeMillis();
            if (delta == -1) {
                throw new IOException();
            }
        } while ((offset += delta) < length);
        return buffer;
    }

    abstract protected boolean connect();

    abstract protected void disconnect();

    /**
     * Returns true when stopped by an end marker (6), a children value of 5, or running turning
     * false. Returns false at end of stream. Types other than 9, 11 and 6 throw.
     */
    protected final boolean readMessages(DataInputStream stream) {
        try {
            int type = 0;
            while ((type = stream.read()) != -1 && running) {
                MitrRecord record;
                // Cleared per record, so back references never cross records.
                receivedItems.clear();
                long submitTime = System.currentTimeMillis();
                lastActiveTime = System.currentTimeMillis();
                byte t;
                if ((t = (byte)type) == 9) {
                    record = new MitrRecord(this);
                    // Registered before reading, so references back to the record itself resolve.
                    receivedItems.put(new Integer(receivedItems.size()), record);
                    record.read(stream, receivedItems);
                } else {
                    if (t == 6) {
                        break;
                    }
                    if (t != 11) {
                        throw new Exception("Expected MitrData or END of Vector: " + t);
                    }
                    record = (MitrRecord)MitrObject.readValue(t, stream, null, receivedItems);
                }
                lastActiveTime = System.currentTimeMillis();
                session.acknowledge(record);
                // A 5 ends the stream after the acknowledge, without completing a request.
                if (record.children.getValue() == 5) {
                    break;
                }
                ++sentCount;
                // completeRequest receives null when no pending packet has this id.
                Packet packet = removePending(record.kind.getValue());
                session.completeRequest(packet, record, submitTime, this);
            }
            if (type != -1) {
                return true;
            }
        }
        catch (Throwable t2) {
            throw rethrow(t2);
        }
        return false;
    }

    /**
     * Removes only the first packet with a matching id.
     */
    private synchronized Packet removePending(int id) {
        int count = pending.size();
        for (int i = 0; i < count; ++i) {
            Packet packet;
            if ((packet = (Packet)pending.get(i)).id == id) {
                pending.removeAt(i);
                return packet;
            }
        }
        return null;
    }

    /**
     * Stamps each taken packet with the current time, session.activeCount and this task's id
     * before building its record.
     */
    public final MitrVector collectRecords(int maxCount) {
        long currentTime = System.currentTimeMillis();
        MitrVector records = new MitrVector();
        MitrVector filterBuckets = waitForRecords(0);
        int bucketCount = filterBuckets.size();
        for (int i = 0; i < bucketCount; ++i) {
            MitrVector bucket = (MitrVector)filterBuckets.get(i);
            int count = bucket.size();
            for (int k = 0; k < count; ++k) {
                Packet packet;
                (packet = (Packet)bucket.get(k)).lastTime = currentTime;
                packet.retries = session.activeCount;
                packet.sequence = id;
                records.add(buildRecord(packet));
            }
        }
        return records;
    }

    protected final String buildQueryString() {
        String query = "?";
        if (session.userId != -1) {
            query = query + "userid=" + session.userId + "&";
        }
        if (session.jadId != -1) {
            query = query + "jadid=" + session.jadId + "&";
        }
        // E.g. userId 5, jadId -1, sessionId 9, 240x320 gives
        // "?userid=5&sessionid=9&sw=240&sh=320". extraQuery is appended with no separator.
        return query + "sessionid=" + session.sessionId + "&sw=" + session.screenWidth + "&sh=" + session.screenHeight + session.extraQuery;
    }

    /**
     * -1 never waits. 0 waits until pendingCount() is nonzero or not running. A positive value
     * waits up to that many ms. An interrupt is printed and waiting resumes. Taken packets are
     * appended to pending.
     */
    private synchronized MitrVector waitForRecords(int maxCount) {
        long deadline = maxCount;
        while (maxCount != -1 && running && pendingCount() == 0) {
            Throwable x;
            if (maxCount > 0) {
                if (deadline <= 0) break;
                try {
                    long start = System.currentTimeMillis();
                    wait(deadline);
                    deadline -= System.currentTimeMillis() - start;
                    continue;
                }
                catch (InterruptedException exception) {
                    x = exception;
                }
            } else {
                try {
                    wait();
                    continue;
                }
                catch (InterruptedException exception) {
                    x = exception;
                }
            }
            x.printStackTrace();
        }
        MitrVector buckets = takeMatching(null, true);
        int bucketCount = buckets.size();
        for (int i = 0; i < bucketCount; ++i) {
            MitrVector bucket = (MitrVector)buckets.get(i);
            int count = bucket.size();
            for (int k = 0; k < count; ++k) {
                pending.add(bucket.get(k));
            }
        }
        return buckets;
    }

    public TransferTask reopen() {
        return null;
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
