package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class GprsHttpConnection
  extends TransferTask
{
  private DataInputStream input;
  private DataOutputStream output;
  private SocketConnection socket;
  private static final byte[] crlf = "\r\n".getBytes();
  
  public GprsHttpConnection(ConnectionManager paramConnectionManager, String paramString, boolean paramBoolean)
  {
    super(paramConnectionManager, paramString, paramBoolean);
  }
  
  protected final boolean connect()
  {
    try
    {
      this.session.sink.schedule(ConnectionManager.bearer, "gprsData" + getTaskId(), ConnectionManager.timeout, Integer.MAX_VALUE, true, this);
      boolean bool = this.url.startsWith("https://");
      int i = bool ? 8 : 7;
      int j = this.url.indexOf("/", i);
      String str1 = this.url.substring(i, j);
      String str2 = this.url.substring(j);
      if (bool)
      {
        if (this.session.proxy != null) {
          // TLS is opened straight to the host, so HTTPS with a proxy set is rejected.
          throw new RuntimeException("Cannot create secure connection through proxy");
        }
        this.socket = ((SocketConnection)Connector.open("ssl://" + str1, Connector.READ_WRITE, true));
      }
      else
      {
        // Plain HTTP connects to the proxy when one is set, and to the host otherwise.
        String str3 = this.session.proxy != null ? this.session.proxy : str1;
        this.socket = ((SocketConnection)Connector.open("socket://" + str3, Connector.READ_WRITE, true));
      }
      this.socket.setSocketOption(SocketConnection.KEEPALIVE, 1);
      this.input = new DataInputStream(new HttpResponseStream(this.socket.openDataInputStream()));
      this.output = this.socket.openDataOutputStream();
      StringBuffer localStringBuffer = new StringBuffer(270);
      // Through a proxy, the request line carries the absolute URL, as HTTP requires for proxied
      // requests.
      if (this.session.proxy != null) {
        localStringBuffer.append("POST http://").append(str1);
      } else {
        localStringBuffer.append("POST ");
      }
      // Chunked transfer encoding lets the body be sent without a known length; RequestWriter
      // produces the chunks.
      localStringBuffer.append(str2).append(buildQueryString()).append(" HTTP/1.1").append("\r\n").append("Host: ").append(str1).append("\r\n").append("Handset: ").append(this.session.platform).append("\r\n").append("Cache-Control: no-cache, no-transform").append("\r\n").append("User-Agent: UNTRUSTED/1.0,UNTRUSTED/1.0").append("\r\n").append("Content-Type: application/binary").append("\r\n").append("X-Wap-Proxy-Cookie: none").append("\r\n").append("X-ID: ").append(getTaskId()).append("\r\n").append("Connection: close").append("\r\n").append("Transfer-Encoding: chunked").append("\r\n");
      if (isPersistent()) {
        localStringBuffer.append("Persistent: true").append("\r\n");
      }
      // The blank line ends the header block, and the chunked body must follow it.
      localStringBuffer.append("\r\n");
      this.lastActiveTime = System.currentTimeMillis();
      byte[] arrayOfByte = localStringBuffer.toString().getBytes();
      this.output.write(arrayOfByte);
      this.session.addUploadBytes(arrayOfByte.length);
      this.lastActiveTime = System.currentTimeMillis();
      // The body is written on another thread, so connect returns true as soon as the headers are
      // sent.
      new RequestWriter(this).start();
      return true;
    }
    catch (Throwable localThrowable)
    {
      // The helper throws the original throwable itself, checked or not, so this throw is never
      // reached; it only lets the method end without a return.
      throw rethrowUnchecked(localThrowable);
    }
  }
  
  protected final void disconnect()
  {
    // Each resource is closed in its own try, so a failure on one does not skip the rest, and the
    // null checks cover a connect that failed midway.
    try
    {
      if (this.output != null) {
        this.output.close();
      }
    }
    catch (Exception localException1) {}
    try
    {
      if (this.input != null) {
        this.input.close();
      }
    }
    catch (Exception localException2) {}
    try
    {
      if (this.socket != null) {
        this.socket.close();
      }
    }
    catch (Exception localException3) {}
  }
  
  protected final void readResponse()
  {
    readMessages(this.input);
  }
  
  protected final int getTransportMode()
  {
    return 2;
  }
  
  static DataOutputStream getOutput(GprsHttpConnection paramGprsHttpConnection)
  {
    return paramGprsHttpConnection.output;
  }
  
  static byte[] getCrlf()
  {
    return crlf;
  }
  
  // Passes checked exceptions through unchanged without declaring them.
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
  {
    throw (T)thrown;
  }
}
