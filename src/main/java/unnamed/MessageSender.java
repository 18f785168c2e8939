/*
 * Batches encoded messages in a bounded queue and posts them to a server over HTTP. enqueue adds a
 * message while fewer than 100 are waiting. send swaps out the whole queue, encodes it as one body
 * and posts it with user, jad and session ids in the query string; on any status other than 200,
 * or any error after the swap, it puts the batch back. The constructor starts a SenderThread given
 * this object. All queue access is synchronized on this object.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import com.weltalin.mitr.j2me.dispatch.serial.MitrObject;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;

public final class MessageSender {
  private MitrVector queue;
  public String url;
  private int userId = -1;
  private int jadId = -1;
  private String sessionId = "";
  private final Thread worker = new SenderThread(this);
  
  public MessageSender(String s) {
    this.url = s;
    this.queue = new MitrVector();
    this.worker.start();
  }

  public final synchronized void enqueue(MitrVector mv) {
    // Null messages are dropped, and so is anything beyond 100 waiting entries, without notice.
    if ((mv != null) && (this.queue.size() < 100)) {
      this.queue.add(mv);
    }
  }

  /**
   * Swapping in a new vector lets enqueue keep adding while the taken batch is encoded and sent
   * outside the lock.
   */
  private synchronized MitrVector takeQueue() {
    MitrVector temp = this.queue;
    this.queue = new MitrVector();
    return temp;
  }

  // puts a batch that was not delivered back in front of what came since, up to the queue's limit
  private synchronized void restoreQueue(MitrVector mv) {
    // Example: if a batch of 98 fails while 5 new entries arrived, the first 2 new ones are
    // appended and the other 3 are lost.
    for (int i = 0; (i < this.queue.size()) && (mv.size() < 100); i++) {
      mv.add(this.queue.get(i));
    }
    this.queue = mv;
  }
  
  public final void setUserId(int id) {
    this.userId = id;
  }
  
  public final void setJadId(int id) {
    this.jadId = id;
  }
  
  public final void setSessionId(long sid) {
    this.sessionId = ("" + sid);
  }
  
  public final void send() {
    HttpConnection httpCon = null;
    DataOutputStream dataOS = null;
    DataInputStream dataIS = null;
    MitrVector mv = null;
    try {
      // Builds e.g. "?userid=7&jadid=3&sessionid=42". Ids still at -1 are left out, and sessionid
      // is always present, though it is empty until setSessionId is called.
      String startUrl = "?";
      if (this.userId != -1) {
        startUrl = startUrl + "userid=" + this.userId + "&";
      }
      if (this.jadId != -1) {
        startUrl = startUrl + "jadid=" + this.jadId + "&";
      }
      httpCon = (HttpConnection)Connector.open(this.url + startUrl + "sessionid=" + this.sessionId, Connector.READ_WRITE);
      httpCon.setRequestMethod("POST");
      httpCon.setRequestProperty("Cache-Control", "no-cache, no-transform");
      httpCon.setRequestProperty("User-Agent", "UNTRUSTED/1.0,UNTRUSTED/1.0");
      httpCon.setRequestProperty("Content-Type", "application/binary");
      httpCon.setRequestProperty("X-Wap-Proxy-Cookie", "none");
      httpCon.setRequestProperty("Connection", "Keep-Alive");
      
      // The queue is taken only after the connection is set up, so a failure while opening leaves
      // mv null and nothing is taken from the queue.
      mv = takeQueue();
      byte[] ba = MitrObject.encodeBytes(mv, null);
      httpCon.setRequestProperty("Content-Length", Integer.toString(ba.length));
      
      dataOS = httpCon.openDataOutputStream();
      dataOS.write(ba);
      dataOS.flush();

      // Any other status, or any exception from here on, keeps mv set, so the batch is put back
      // after cleanup.
      int responseCode = httpCon.getResponseCode();
      if (responseCode == HttpConnection.HTTP_OK) {
        mv = null; // delivered
        int size = (int)httpCon.getLength();
      
        dataIS = httpCon.openDataInputStream();      
      
        byte[] readData = new byte[size > 0 ? size : 1]; // an empty buffer would never reach the end
      
        // the response body is read and discarded
        while (dataIS.read(readData) != -1) {
        }
      }
    } catch (Throwable t) {
      t.printStackTrace();
    } finally {
      try { 
        if (dataIS != null) { 
          dataIS.close(); 
        } 
      } catch (Exception e) {} // Ignore those
      try {
        if (dataOS != null) { 
          dataOS.close(); 
        }
      } catch (Exception e) {} // Ignore those
      try {
        if (httpCon != null) { 
          httpCon.close(); 
        }
      } catch (Exception e) {} // Ignore those
    }
    // The batch is put back only after the streams and connection are closed.
    if (mv != null) {
      restoreQueue(mv);
    }
  }
  
  final synchronized boolean hasQueued() {
    return this.queue.size() > 0;
  }
  
  public final synchronized boolean hasBacklog() {
    // More than 5 waiting messages count as a backlog.
    if (this.queue.size() > 5) {
      return true;
    }
    
    return false;
  }
}
