/*
 * Writer loop for a NetworkConnection: while running, it takes a batch of records and writes each
 * one as a length-prefixed frame of encoded bytes, then flushes and stamps lastActiveTime. Any
 * error ends the loop and terminates the connection, and the output stream is closed on exit
 * either way.
 */
package unnamed;

import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;

final class WriterThread extends Thread {

  private final NetworkConnection owner;

  WriterThread(NetworkConnection owner0) {
    owner = owner0;
  }

  public final void run() {
    try {
      while (owner.running) {
        MitrVector batch = owner.collectRecords(0);
        // running is checked again after collecting, so a batch taken after the connection stopped
        // is not written.
        if (owner.running) {
          for (int i = 0; i < batch.size(); i++) {
            byte[] packedBytes = batch.get(i).encode(null);
            // Frame: writeInt's four-byte length comes first, then the encoded bytes.
            NetworkConnection.getOutputStream(owner).writeInt(packedBytes.length);
            NetworkConnection.getOutputStream(owner).write(packedBytes);
          }
          NetworkConnection.getOutputStream(owner).flush();
          owner.lastActiveTime = System.currentTimeMillis();
        }
      }
    } catch (Throwable t0) {
      t0.printStackTrace();
      owner.terminate();
    }

    try {
      NetworkConnection.getOutputStream(owner).close();
    } catch (Exception e) {
    }
  }
}
