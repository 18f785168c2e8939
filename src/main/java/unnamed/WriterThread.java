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
        MitrVector batch = owner.takeBatch(0);
        if (owner.running) {
          for (int i = 0; i < batch.size(); i++) {
            byte[] packedBytes = batch.get(i).toBytes(null);
            NetworkConnection.outputOf(owner).writeInt(packedBytes.length);
            NetworkConnection.outputOf(owner).write(packedBytes);
          }
          NetworkConnection.outputOf(owner).flush();
          owner.lastActiveTime = System.currentTimeMillis();
        }
      }
    } catch (Throwable t0) {
      t0.printStackTrace();
      owner.terminate();
    }

    try {
      NetworkConnection.outputOf(owner).close();
    } catch (Exception e) {
    }
  }
}
