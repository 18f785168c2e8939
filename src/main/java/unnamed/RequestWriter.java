/*
 * Thread started by GprsHttpConnection.connect once the headers are sent; it writes the request
 * body as HTTP chunks. Each record from collectRecords(0) is encoded and framed as its hex length,
 * CRLF, the bytes and CRLF, and a zero-length chunk followed by a blank line ends the body.
 */
package unnamed;

import com.weltalin.mitr.j2me.dispatch.serial.MitrObject;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;

final class RequestWriter
  extends Thread
{
  private final GprsHttpConnection connection;
  
  private RequestWriter(GprsHttpConnection paramGprsHttpConnection, byte paramByte)
  {
    this.connection = paramGprsHttpConnection;
  }
  
  public final void run()
  {
    try
    {
      MitrVector localMitrVector1 = this.connection.collectRecords(0);
      int i = localMitrVector1.size();
      for (int j = 0; j < i; j++)
      {
        MitrObject localMitrObject = localMitrVector1.get(j);
        byte[] localObject = localMitrObject.encode(null);
        // Counts only the encoded payload bytes; the chunk size lines and CRLFs are not added.
        this.connection.session.addUploadBytes(localObject.length);
        // The chunk size is written in hexadecimal, so a 300-byte record is prefixed with 12c.
        GprsHttpConnection.getOutput(this.connection).write(Integer.toHexString(localObject.length).getBytes());
        GprsHttpConnection.getOutput(this.connection).write(GprsHttpConnection.getCrlf());
        GprsHttpConnection.getOutput(this.connection).write(localObject);
        GprsHttpConnection.getOutput(this.connection).write(GprsHttpConnection.getCrlf());
      }
      GprsHttpConnection.getOutput(this.connection).write("0".getBytes());
      GprsHttpConnection.getOutput(this.connection).write(GprsHttpConnection.getCrlf());
      GprsHttpConnection.getOutput(this.connection).write(GprsHttpConnection.getCrlf());
      GprsHttpConnection.getOutput(this.connection).flush();
      this.connection.lastActiveTime = System.currentTimeMillis();
    }
    catch (Throwable localThrowable)
    {
      // Any failure ends the whole connection rather than skipping a record, since the chunked
      // body can no longer be completed.
      localThrowable.printStackTrace();
      this.connection.terminate();
    }
  }
  
  RequestWriter(GprsHttpConnection paramGprsHttpConnection)
  {
    this(paramGprsHttpConnection, (byte)0);
  }
}
