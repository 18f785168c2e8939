/*
 * Lookup tables that turn the numeric type, phase and target codes of trace events into names,
 * plus a per-type switch that decides whether an event is logged at all. TraceLogger indexes types
 * and phases after subtracting one, so code 1 maps to entry 0. Targets are used as direct indexes
 * starting from zero. Each event line that TraceLogger prints joins these names with ':'
 * separators.
 */
package unnamed;

/**
 * All arrays here are public and static, and typeFlags is not final. typeNames and typeFlags each
 * hold 27 entries, one for each type code from 0x01 to 0x1b, so a type code of 0 or above 27 has
 * no entry in either. recordEvent skips any type whose flag is not 1; in this table those are
 * 0x08, 0x09, 0x0f and 0x11. Entry 0x1a keeps its spelling EXECPTION, and describeError records
 * exceptions under type 26, which is that entry.
 */
public class MessageConstants {
  // type names, indexed by type - 1
  public static final String[] typeNames = {  "M_KEYRELEASED",  //0x01
                                              "M_KEYREPEATED",   //0x02
                                              "EVENTMGR_PUSHDATA", //0x03
                                              "IMG_FETCH",       //0x04
                                              "PG_P",            //0x05
                                              "PG_P_COMPSIZES",  //0x06
                                              "PG_P_PAINT",      //0x07
                                              "PG_P_MENU",       //0x08
                                              "PG_P_MENUHEADER", //0x09
                                              "M_ADDDATA",      //0x0a
                                              "M_ADDDATASWAP",  //0x0b
                                              "M_GETBYTE",      //0x0c
                                              "M_GETOBJECT",    //0x0d
                                              "M_LOADMOBILET",  //0x0e
                                              "M_LOADMOBILETJ2ME",//0x0f
                                              "M_INIT",         //0x10
                                              "M_CONNINT",      //0x11
                                              "M_FINALIZE",     //0x12
                                              "M_PAUSE",        //0x13
                                              "M_REFRESH",      //0x14
                                              "MENU",           //0x15
                                              "VMCODE",         //0x16
                                              "M_TIMEINT",      //0x17
                                              "WORKER",         //0x18
                                              "APP_START",      //0x19
                                              "EXECPTION",      //0x1a 
                                              "M_KEYPRESSED"};  //0x1b

  // 1 where a type is logged
  public static int[] typeFlags = new int[] { 1, //0x01
                                              1, //0x02
                                              1, //0x03
                                              1, //0x04
                                              1, //0x05
                                              1, //0x06
                                              1, //0x07
                                              0, //0x08
                                              0, //0x09
                                              1, //0x0a
                                              1, //0x0b
                                              1, //0x0c
                                              1, //0x0d
                                              1, //0x0e
                                              0, //0x0f
                                              1, //0x10
                                              0, //0x11
                                              1, //0x12
                                              1, //0x13
                                              1, //0x14
                                              1, //0x15
                                              1, //0x16
                                              1, //0x17
                                              1, //0x18
                                              1, //0x19
                                              1, //0x1a
                                              1};//0x1b

  /**
   * Looked up as phase - 1, so only phase 1 (START) and phase 2 (END) have names. In TraceLogger,
   * phase 1 starts a timer for the event's type and phase 2 stops it to yield the elapsed
   * milliseconds.
   */
  public static final String[] phaseNames = {"START",  //0x01 
                                             "END"};   //0x02
                                           
  /**
   * Indexed directly by target, so 0 is COMP and 10 is NONE. TraceLogger names targets through
   * this table only for PG_P events (type 5); key events name the target through KeyCodes, and all
   * other types print the number itself.
   */
  public static final String[] targetNames = {  "COMP",
                                                "PG",
                                                "CONT",
                                                "LABEL",
                                                "MENU",
                                                "ALERT",
                                                "IMAGE",
                                                "TEXTF",
                                                "DDOWN",
                                                "GRID",
                                                "NONE" };
}
