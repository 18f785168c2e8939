/*
 * Receives progress callbacks about typed trace events, prints them to the console and records
 * them into a tree of string lists that createRecord hands out. recordEvent is the shared path: it
 * drops types switched off in MessageConstants.typeFlags, times START/END pairs per type, and,
 * while recording, appends an entry numbered from the inherited counter total under the list for
 * its message. Unless an entry is an exception event, the source and message are stored as small
 * integer ids kept in the appNames and focusedNames tables of the same tree. onStart must run
 * first, because it creates these tables. onFinish either trims the tree or starts a new one.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import com.weltalin.mitr.j2me.dispatch.serial.MitrHashtable;
import com.weltalin.mitr.j2me.dispatch.serial.MitrInteger;
import com.weltalin.mitr.j2me.dispatch.serial.MitrString;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;
import com.weltalin.mitr.j2me.ui.KeyCodes;

public final class TraceLogger extends ProgressListener {
  private MitrHashtable tree;
  
  private MitrVector nameStack;

  private Hashtable startTimes = new Hashtable(); // for calculating elapsed time
  private Hashtable focusStartTimes = new Hashtable(); //also for elapsed time
  /**
   * Console lines that are finished while outer timers are still open; they are printed together,
   * in reverse order, once no timer is open.
   */
  private Vector pendingLines = new Vector();
  private MitrHashtable appNames = null;
  private MitrHashtable focusedNames = null;
  /**
   * Next id for a new source string; appCounter does the same for messages. Ids start at 0 and are
   * not reused within a run.
   */
  private int focusCounter = 0;
  private int appCounter = 0;

  public final void onStart() {
    this.nameStack = new MitrVector(); // messages reported before an error
    this.appNames = new MitrHashtable(); // <String, MitrInteger>
    this.focusedNames = new MitrHashtable();
    this.tree = new MitrHashtable();
    this.tree.setEntry("appNames", this.appNames);
    this.tree.setEntry("focusedNames", this.focusedNames);
    
    String pType = System.getProperty("microedition.platform");
    // print traces to the console on this platform
    if (pType.startsWith("SunMicroSystems")) {
      printToConsole = true;
      return;
    }
  }
  
  /**
   * Builds num spaces; recordEvent passes three per open timer.
   */
  private static String indent(int num) {
    StringBuffer b = new StringBuffer(num);
    for (int i = 0; i < num; i++) {
      b.append(' ');
    }
    return b.toString();
  }

  /**
   * Formats one flat console line "elapsed:src:msg:TYPE:PHASE:target", with the target named for
   * PG_P and key events. It shares startTimes with the nested console path: a START stores the
   * time and the matching END of the same type gets the difference, e.g. START at 1000 and END at
   * 1250 gives 250. An END without a START shows 0.
   */
  private String formatEntry(String dyn,
                             String stat,
                             int type,
                             int phase,
                             int target,
                             long currT) {
    String line = null;
    long elapsedTime = 0;
    String phaseName = MessageConstants.phaseNames[phase - 1];
    if (phase == 1) { // START
      this.startTimes.put(new Integer(type), new Long(currT));
    } else if (phase == 2) { // END
      Long startT = (Long) this.startTimes.remove(new Integer(type));
      if (startT != null) {
        elapsedTime = currT - startT.longValue();
      }
    }
    try {
      if (type == 5) { // PG_P
        line = "" + elapsedTime + ":" + dyn + ":" + stat + ":" +
            MessageConstants.typeNames[type - 1] + ":" + phaseName + ":" +
            MessageConstants.targetNames[target];
      } else if ((type == 1) ||
          (type == 2)) { // key events
        line = "" + elapsedTime + ":" + dyn + ":" + stat + ":" +
            MessageConstants.typeNames[type - 1] + ":" + phaseName + ":" +
            KeyCodes.keyName(target);
      } else {
        line = "" + elapsedTime + ":" + dyn + ":" + stat + ":" +
            MessageConstants.typeNames[type - 1] + ":" + phaseName + ":" +
            target;
      }
      if (line != null) {
        line = line + "\n";
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }

    return line;
  }

  public final void onUpdate(Object src,
                       String msg,
                       int type,
                       int phase,
                       int target) {
    
    // Progress updates are recorded with ids in place of strings; only describeError passes
    // isEvent as true.
    recordEvent(src, msg, type, phase, target, false);
  }
  
  private void recordEvent(Object src,
      String msg,
      int type,
      int phase,
      int target,
      boolean isEvent) {

    long currT = System.currentTimeMillis();
    
    // Types are 1-based; a flag other than 1 drops the event before any timer or record is
    // touched.
    if (MessageConstants.typeFlags[type - 1] != 1) { // log this?
      return;
    }
    
    String stat = msg;
    // A missing message, or the text "null", becomes a single space, which also serves as the tree
    // key.
    if ((stat == null) || stat.equals("null")) {
      stat = " ";
    }
    
    String dyn = null;
    if (printToConsole) {
      String line = null;
      if (this.printFlat) {
        line = formatEntry((String)src, stat, type, phase, target, currT);
      } else {
        dyn = (String) src;
        // Nested console output: a START only stores a timer, while an END builds the line,
        // indents it three spaces per timer still open and queues it. The queue is flushed when no
        // timer is left open.
        buildLine: {
          long elapsedTime = 0;
          if (phase == 1) { // START
            this.startTimes.put(new Integer(type), new Long(currT));
          } else if (phase == 2) { // END
            Long startT = (Long) this.startTimes.remove(new Integer(type));
            if (startT != null) {
              elapsedTime = currT - startT.longValue();
              
              // A VMCODE END with target 0 queues nothing, though its timer has already been
              // removed.
              if ((type == 22) && (target == 0)) { // VMCODE without a target
                break buildLine;
              }
              String out = "";
              if (type == 5) { // PG_P
                out = "" + elapsedTime + ":" + dyn + ":" + stat + ":" +
                    MessageConstants.typeNames[type - 1] + ":" + MessageConstants.targetNames[target];
              } else if ((type == 1) ||
                  (type == 2)) { // key events
                out = "" + elapsedTime + ":" + dyn + ":" + stat + ":" +
                MessageConstants.typeNames[type - 1] + ":" + KeyCodes.keyName(target);
              } else {
                out = "" + elapsedTime + ":" + dyn + ":" + stat + ":" +
                MessageConstants.typeNames[type - 1] + ":" + target;
              }
              pendingLines.addElement(indent(this.startTimes.size()*3) + out);
            }
          }
          if (this.startTimes.size() == 0) {
            String buffer = "";
            for (int i = 0; i < pendingLines.size(); i++) {
              // Lines are joined newest first. For outer START, inner START, inner END, outer END,
              // the outer line (no indent) prints above the inner line (three spaces).
              buffer = buffer + pendingLines.elementAt(pendingLines.size() - 1 - i) + "\n";
            }
            pendingLines.removeAllElements();
            line = buffer;
          }
        }
      }
      
      if (line != null) {
        System.out.print(line);
      }
    }

    // The record path keeps its own timers in focusStartTimes, so console and record timing never
    // remove each other's START entries.
    if (this.recording && (this.tree != null)) {
      MitrVector v = (MitrVector) this.tree.getEntry(stat);

      if (v == null) {
        this.tree.setEntry(stat, (v = new MitrVector()));
      }

      StringBuffer b = new StringBuffer();
      // total numbers every recorded entry, and onFinish reads this prefix back to drop entries
      // older than errorCode.
      b.append(total++);
      b.append(':');
      
      dyn = (String) src;
      
      long elapsedTime = 0;
      if (phase == 1) { // START
        this.focusStartTimes.put(new Integer(type), new Long(currT));
      } else if (phase == 2) { // END
        Long startT = (Long) this.focusStartTimes.remove(new Integer(type));
        if (startT != null) {
          elapsedTime = currT - startT.longValue();
        }
      }
      
      if (dyn == null) {
        dyn = "null";
      }
      if (stat == null) {
        stat = "null";
      }
      
      MitrInteger localFocusedId = null;
      // The first sighting of a string gets the next counter value and later ones reuse it, e.g.
      // sources "a", "b", "a" get ids 0, 1, 0.
      if ((localFocusedId = (MitrInteger)this.focusedNames.getEntry(dyn)) == null) {
        this.focusedNames.setEntry(dyn, new MitrInteger(this.focusCounter));
        localFocusedId = new MitrInteger(this.focusCounter);
        this.focusCounter++;
      }
      
      MitrInteger localAppId = null;
      if ((localAppId = (MitrInteger)this.appNames.getEntry(stat)) == null) {
        this.appNames.setEntry(stat, new MitrInteger(this.appCounter));
        localAppId = new MitrInteger(this.appCounter);
        this.appCounter++;
      }
      
      String strOutput = null;
      // Exception entries keep the full strings; other entries store
      // "time:elapsed:srcId:msgId:type:phase:target" after the "n:" prefix.
      if (isEvent) {
        strOutput = "" + currT + ":" + elapsedTime + ":" + dyn
            + ":" + stat + ":" + type + ":" + phase + ":" + target;
      } else {
         strOutput = "" + currT + ":" + elapsedTime + ":" + (localFocusedId.getValue())
            + ":" + (localAppId.getValue()) + ":" + type + ":" + phase + ":" + target;
      }
      
      b.append(strOutput);
      
      v.add(new MitrString(b.toString()));
    }
  }

  public final void onFinish() {
    try {// delete temporary storage
      // Deletes a temporary store of fixed name, and a missing store is ignored.
      RecordStore.deleteRecordStore("dUmPlOgStOrE");
    } catch (Exception e) {
    }

    // Example: with errorCode 3, an entry "2:..." is removed and "3:..." is kept, and a message
    // list left empty is removed too. The id tables are skipped. Otherwise the tree is replaced,
    // but the id tables are kept.
    if (this.paused && (this.errorCode < total)) { // drop the entries recorded before errorCode
      MitrHashtable h1 = this.tree;

      int errIndex = this.errorCode;

      MitrVector keys = h1.toVector(); // all strings
      for (int i = 0; i < keys.size(); i++) {
        MitrString key = (MitrString) keys.get(i);
        if ((key.toString()).compareTo("appNames") == 0) continue;
        if ((key.toString()).compareTo("focusedNames") == 0) continue;
        MitrVector h2 = (MitrVector) h1.getEntry( key.toString());
        // Walking backward keeps the remaining indexes valid while removing.
        for (int j = h2.size() - 1; j >= 0; j--) {
          String indexStr = ((MitrString) h2.get(j)).toString();
          int index =
              Integer.parseInt(indexStr.substring(0, indexStr.indexOf(':')));
          if (errIndex > index) {
            h2.removeAt(j);
          }
        }
        if (h2.size() == 0) {
          h1.removeEntry( key.toString());
        }
      }
    } else { // start a fresh log
      this.tree = new MitrHashtable();
      this.tree.setEntry("appNames", this.appNames);
      this.tree.setEntry("focusedNames", this.focusedNames);
    }
  }

  /**
   * Returns the live tree itself, which onFinish may later trim or replace.
   */
  public final MitrHashtable createRecord() {
    return this.tree;
  }

  /**
   * Builds "menuItem#msg1#msg2#class#message" from the messages gathered by onMessage. It turns
   * every ':' into '#', since entries are ':'-separated, records the result as an EXECPTION START
   * under message "main", then clears the gathered messages.
   */
  public final String describeError(Throwable t, int menuItem) {
    String stack = menuItem + "#";
    for (int i = 0; i < this.nameStack.size(); i++) {
      stack = stack + ((MitrString) this.nameStack.get(i)).toString() + "#";
    }
    
    StringBuffer clientName = new StringBuffer();
    clientName.append(stack).append(t.getClass()).append('#');
    clientName.append(t.getMessage());
    
    String name = clientName.toString();
    name = name.replace(':', '#');
    
    this.recordEvent(name, "main", 26, 1, 0, true); // EXECPTION, START
    
    this.nameStack.clear();
    
    return name;
  }

  /**
   * Messages gather here until the next describeError clears them.
   */
  public final void onMessage(String msg) {
    this.nameStack.add(new MitrString(msg));
  }
}
