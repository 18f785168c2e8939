package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;

/**
 * HTTP POST transport. The request body is the encoded pending records, and the response body is
 * read as a message stream.
 */
public final class HttpTransfer extends TransferTask {

    private DataInputStream input;
    private DataOutputStream output;
    private HttpConnection connection;

    public HttpTransfer(ConnectionManager session, String url, boolean discretionary) {
        super(session, url, discretionary);
    }

    protected final boolean connect() {
        try {
            session.sink.schedule(ConnectionManager.bearer, "gprsData" + getTaskId(), ConnectionManager.timeout, Integer.MAX_VALUE, true, this);
            connection = (HttpConnection) Connector.open(url + buildQueryString(), Connector.READ_WRITE);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Cache-Control", "no-cache, no-transform");
            connection.setRequestProperty("User-Agent", "UNTRUSTED/1.0,UNTRUSTED/1.0");
            connection.setRequestProperty("Content-Type", "application/binary");
            connection.setRequestProperty("X-Wap-Proxy-Cookie", "none");
            connection.setRequestProperty("Handset", session.platform);
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("X-ID", "" + getTaskId());
            // This blocks with no timeout until pendingCount() is nonzero or the task stops
            // running. The packets it takes are moved into the pending list.
            MitrVector records = collectRecords(0);
            output = connection.openDataOutputStream();
            // Refreshed after the possibly long wait for records, and again after the upload.
            lastActiveTime = System.currentTimeMillis();
            int count = records.size();
            for (int i = 0; i < count; ++i) {
                byte[] raw = records.get(i).encode(null);
                session.addUploadBytes(raw.length);
                output.write(raw);
            }
            lastActiveTime = System.currentTimeMillis();
            // A non-200 status returns false, so run() skips readResponse. The streams and
            // connection are still closed by disconnect().
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                return false;
            }
            input = connection.openDataInputStream();
            return true;
        }
        catch (Throwable x) {
            // Checked exceptions pass through undeclared. run() catches them and treats the
            // connect as failed.
            throw rethrow(x);
        }
    }

    /**
     * Each close is tried on its own, so one failure does not leave the others open. A null field
     * means that step was never reached.
     */
    protected final void disconnect() {
        try {
            if (output != null) {
                output.close();
            }
        }
        catch (Exception e) {
        }
        try {
            if (input != null) {
                input.close();
            }
        }
        catch (Exception e2) {
        }
        try {
            if (connection != null) {
                connection.close();
            }
        }
        catch (Exception e3) {
        }
    }

    protected final void readResponse() {
        readMessages(input);
    }
    
    /**
     * Passed to session.setModeFromEvent after a completed read.
     */
    protected final int getTransportMode() { 
        return 8;
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
