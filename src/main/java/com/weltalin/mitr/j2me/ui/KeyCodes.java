/*
 * Translates raw J2ME canvas key codes and game actions into the program's own key IDs, and turns
 * digit-key IDs into characters for multi-tap text entry. mapKey produces the IDs, keyToChar
 * cycles through one numpad row by repeat count, and nextState switches among input modes 0 to 3,
 * where mode 3 selects the plain digit table. All state is static and shared. loadKeyConfig
 * overwrites the key codes, flags and tables from a positional config vector, and the textMode
 * flag it loads changes how all three translators behave.
 */
package com.weltalin.mitr.j2me.ui;

import com.weltalin.mitr.j2me.dispatch.serial.MitrInteger;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;
import javax.microedition.lcdui.Canvas;

public class KeyCodes{
    
    /**
     * Trigger IDs compared by nextState. STAR and POUND default to the IDs mapKey gives '*' and
     * '#', and loadKeyConfig may replace all four from entries 16 to 19.
     */
    public static int KEY_STAR = 310;
    public static int KEY_FIRE = 501;
    public static int KEY_POUND = 312;
    public static int KEY_SOFT = 502;
    /**
     * Raw codes that mapKey reports as the left softkey 101. loadKeyConfig replaces the list with
     * the single code in entry 5, as it does for the right list with entry 6.
     */
    protected static int[] leftMenuKeys = new int[]{ 
        -6
    };
    protected static int[] rightMenuKeys = new int[]{ 
        -7
    };
    /**
     * Raw codes mapped to 601, 603 and 602 in every mode; they are reloaded from entries 7, 9 and
     * 8.
     */
    protected static int backspaceKey = -8;
    protected static int volumeUpKey = -36;
    protected static int volumeDownKey = -37;
    /**
     * Raw code mapped to 604, but only outside text mode.
     */
    private static int returnKey = -11;
    protected static boolean touchMode = false;
    /**
     * Loaded from config entry 13. isEnabled reports keysEnabled instead.
     */
    public static boolean enabled = true;
    public static long repeatDelay = 800L;
    /**
     * Game action value that mapKey passes through unchanged instead of reporting -10000.
     */
    private static int noKey = -15000;

    /**
     * Multi-tap table for the alpha modes. Row i lists the characters for key ID 301 + i in
     * cycling order, so ID 302 uses the row 97, 98, 99, 50.
     */
    protected static int[][] numpadKeys = new int[][]{
        new int[] {46,44,45,63,33,64,58,59,47,40,41,49}, // . , - ? ! @ : ; / ( ) 1
        new int[] {97,98,99,50},                       // a b c 2
        new int[] {100,101,102,51},                    // d e f 3
        new int[] {103,104,105,52},                    // g h i 4
        new int[] {106,107,108,53},                    // j k l 5
        new int[] {109,110,111,54},                    // m n o 6 
        new int[] {112,113,114,115,55},                // p q r s 7
        new int[] {116,117,118,56},                    // t u v 8
        new int[] {119,120,121,122,57},                // w x y z 9
        new int[] {42},                              // *
        new int[] {43,48},                           // +0
        new int[] {35,32},                           // #' '
    };

    /**
     * Digit-mode table used when mode is 3. Its rows line up with numpadKeys, so ID 311 cycles
     * between 48 and 43.
     */
    protected static int[][] numpadMirror = new int[][]{
        new int[] {49},                              // 1
        new int[] {50},                              // 2
        new int[] {51},                              // 3
        new int[] {52},                              // 4
        new int[] {53},                              // 5
        new int[] {54},                              // 6 
        new int[] {55},                              // 7
        new int[] {56},                              // 8
        new int[] {57},                              // 9
        new int[] {42},                              // *
        new int[] {48,43},                           // 0+
        new int[] {35},                              // #
    };
    
    private static boolean primaryFlag = false;
    private static boolean secondaryFlag = false;
    private static boolean keysEnabled = true;
    /**
     * When true, printable keys arrive as character codes offset by 301, and the multi-tap tables
     * and mode switching are bypassed.
     */
    private static boolean textMode = false;

    // Key handling
    public static int nextState(int lastState, int lastKey, int curKey) {
        // The state can change only outside text mode; in text mode every call returns lastState.
        // Comparing pound against -10000 treats an unset pound key like a shared one, so control
        // falls through to the single-key cycle.
        if(!textMode) {
            // See if we need to change text entry mode
            if(KEY_STAR != KEY_POUND && 
                    KEY_POUND != -10000)
            {
                // Separate * and # keys: * cycles through the alpha
                // modes, # toggles to/from numeric mode.
                if(lastKey == KEY_STAR && curKey == KEY_FIRE && lastState != 3)
                    return (lastState+1)%3;
                // Example: from state 2, star then fire gives (2+1)%3 = 0. In state 3 the star
                // rule is skipped, so only pound then soft leaves numeric mode, and it returns 1.
                if(lastKey == KEY_POUND && curKey == KEY_SOFT) {
                    if(lastState == 3)
                        return 1;
                    return 3;
                }
            } else if(lastKey == KEY_STAR && curKey == KEY_FIRE) {
                // A single key cycles through all modes.
                return (lastState+1)%4;
            }
        }
        
        return lastState;
    }
    
    /**
     * Returns the character for a key ID, given the mode and how many times the key was pressed in
     * a row, or -10000 when the key has no character. A repeatCount of 1 picks the first option.
     */
    public static int keyToChar(int mode, int unicode, int repeatCount) {
        // In text mode, we may be able to bind printable char keys
        // directly to their associated character value.
        if(textMode) {
            if(isDigitKey(unicode)) {            
                if(mode != 3) {
                    // Undoes mapKey's +301 offset, so code 97 that was mapped to 398 comes back as
                    // 97.
                    return unicode - 301;
                }
                // In numeric mode only the digits, '*' and '#' survive; any other printable key
                // falls through to -10000.
                int curKey = unicode - 301;
                if((curKey >= 48 && curKey <= 57) ||
                   curKey == 42 || curKey == 35)
                {
                    return curKey;
                }
            }
            return -10000;
        }

        // We're not in text-mode. Map the digit-key to a cycled set
        // of symbols associated with that keyID
        int[] options = null;

        // The upper bound check stops IDs such as 398 from indexing past the table's rows.
        // isDigitKey already keeps unicode - 301 from going negative.
        if(mode == 3) {
            // (0-9, *, #)
            if(!isDigitKey(unicode) || 
                (unicode-301) >= numpadMirror.length)
            {
            return -10000;
            }
            options = numpadMirror[unicode-301];
        } else {
            // (letters and punctuation)
            if(!isDigitKey(unicode) || 
                (unicode-301) >= numpadKeys.length)
            {
                return -10000;
            }
            options = numpadKeys[unicode-301];
        }

        // Adjust the repeat count for the fact that we start at 0.
        repeatCount--;
        // A count of 0 or less wraps backwards: 0 becomes -1, then length - 1, which selects the
        // last option. Example: ID 302 with count 3 gives index 2, which is 99; count 5 gives 4 %
        // 4 = 0, which is 97.
        while (repeatCount < 0)
            repeatCount += options.length;

        // Rows are never empty, because parseKeyMatrix fills blank rows with a single -10000. The
        // modulo therefore never divides by zero.
        return options[repeatCount % options.length];
    }

    /**
     * Linear scan; a null list matches nothing.
     */
    private static boolean containsKey(int[] keyList, int key) {
        if(keyList != null) {
            for(int i = 0; i < keyList.length; i++) {
                if(key == keyList[i])
                    return true;
            }
        }
        return false;
    }
    
    // Map a J2ME canvas key to a local keyID
    public static int mapKey(int key, int gameKey) {
        // When in text mode, J2ME ANSI chars can be mapped directly
        // to their underlying glyphs.
        if(textMode && key >= 32 && key <= 126)
            return key + 301;

        // Otherwise, if it's a menu key, set to the IDs for the softkeys
        if(containsKey(leftMenuKeys, key))
            return 101;
        // Menu, backspace and volume codes are checked before the mappings that apply only outside
        // text mode, so they work in both modes. In text mode, though, a code in the range 32 to
        // 126 has already been taken as a character.
        if(containsKey(rightMenuKeys, key))
            return 102;
        if(backspaceKey == key)
            return 601;
        if(volumeDownKey == key)
            return 603;
        if(volumeUpKey == key)
            return 602;

        // Map special keys
        if(!textMode) {
            // The character '0' maps to 311, after star, so the IDs 301 to 312 line up with the
            // table rows, where row 10 is the zero key.
            if(key == returnKey)
                return 604;
            switch(key) {
                case '#': return 312;
                case '*': return 310;
                case '0': return 311;
                case '1': return 301;
                case '2': return 302;
                case '3': return 303;
                case '4': return 304;
                case '5': return 305;
                case '6': return 306;
                case '7': return 307;
                case '8': return 308;
                case '9': return 309;
                default: break;
            }
        }

        // Do we have a game action for this key?
        switch(gameKey) {
            // Keys with no direct match fall back to their Canvas game action, which turns a
            // device's arrow and select keys into the IDs 201 to 205.
            case Canvas.UP:
                return 203;
            case Canvas.LEFT:
                return 201;
            case Canvas.RIGHT:
                return 202;
            case Canvas.DOWN:
                return 204;
            case Canvas.FIRE:
                return 205;
            default:
                // We don't know what this key is.
                if(gameKey == noKey)
                    return noKey;
                // -10000 is the no-key ID, which keyName reports as Key_None.
                return -10000;
        }
    }
    
    // Return a keyname for the specified code
    public static String keyName(int keyid) {
      // Unknown IDs give null. These include text-mode character IDs such as 398 and the -15000
      // pass-through.
      switch(keyid) {
          case -10000:
              return "Key_None";
          case 101:
              return "Menu_Left";
          case 102:
              return "Menu_Right";
          case 201:
              return "Mouse_Left";
          case 202:
              return "Mouse_Right";
          case 203:
              return "Mouse_Up";
          case 204:
              return "Mouse_Down";
          case 205:
              return "Mouse_Enter";
          case 301:
              return "Key_1";
          case 302:
              return "Key_2";
          case 303:
              return "Key_3";
          case 304:
              return "Key_4";
          case 305:
              return "Key_5";
          case 306:
              return "Key_6";
          case 307:
              return "Key_7";
          case 308:
              return "Key_8";
          case 309:
              return "Key_9";
          case 310:
              return "Key_Star";
          case 311:
              return "Key_0";
          case 312:
              return "Key_Pound";
          case 601:
              return "Backspace";
          case 602:
              return "Volume_Up"; 
          case 603:
              return "Volume_Down";
          case 604:
              return "Return";
          default:
              return null;
      }
    }
    
    public final static boolean isVerticalKey(int keyid) {
        return keyid == 203 ||
                keyid == 204;
    }
    
    public final static boolean isHorizontalKey(int keyid) {
        return keyid == 201 ||
                keyid == 202;
    }
    
    public final static boolean isDigitKey(int unicode) {
        // The range 301 to 499 covers both the keypad IDs 301 to 312 and the text-mode character
        // IDs 333 to 427.
        return unicode > 300 && unicode < 500;
    }

    // Categorize a key
    public static int keyCategory(int keyID) {
        // Categories are tested in order: menu 1, vertical 2, horizontal 3, fire 4, digit or
        // character 5. Backspace, volume, return and -10000 get -1.
        boolean isMenu = keyID > 100 && keyID < 200;
        if(isMenu)
            return 1;

        if(isVerticalKey(keyID))
            return 2;

        if(isHorizontalKey(keyID))
            return 3;

        boolean isFire = keyID == 205;
        if(isFire)
            return 4;

        if(isDigitKey(keyID))
            return 5;
        
        return -1;
    }

    public final static boolean isTouchMode() {
        return touchMode;
    }
    
    public static boolean isEnabled() {
        // Reports keysEnabled, which comes from config entry 3, and not the public enabled field.
        return keysEnabled;
    }

    public final static long getRepeatDelay() {
        return repeatDelay;
    }

    public final static boolean isPrimaryFlag() {
        return primaryFlag;
    }

    public final static boolean isSecondaryFlag() {
        return secondaryFlag;
    }
    
    /**
     * Converts a vector of vectors of MitrInteger into a ragged int table with one row per outer
     * entry. A null or empty row becomes {-10000}, so keyToChar still finds an option and returns
     * the no-key ID. An element of any other type throws ClassCastException.
     */
    private static int[][] parseKeyMatrix(MitrVector keys) {
        int [][] matrix = new int[keys.size()][];
        int outer_count = keys.size();
        for(int i = 0; i < outer_count; i++) {
            MitrVector items = (MitrVector)keys.get(i);
            if(items == null || items.size() <= 0) {
                matrix[i] = new int[1];
                matrix[i][0] = -10000;
                continue;
            }
            
            int [] row = new int [items.size()];
            int inner_count = items.size();
            for(int j = 0; j < inner_count; j++)
                row[j] = ((MitrInteger)items.get(j)).getValue();
            matrix[i] = row;
        }
        return matrix;
    }

    // Load the key configuration from a MitrVector
    public static void loadKeyConfig(MitrVector config) {
        // Entries are positional, and all but 14 and 15 must be MitrInteger; any value above 0
        // counts as true. textMode is read first because it decides whether entries 14 to 19 are
        // read at all. Nothing is caught, so a bad entry stops loading after earlier fields have
        // already changed.
        textMode = ((MitrInteger)config.get(0)).getValue() > 
                                    0 ? true : false;
        primaryFlag = ((MitrInteger)config.get(1)).getValue() > 
                                    0 ? true : false;
        secondaryFlag = ((MitrInteger)config.get(2)).getValue() > 
                                    0 ? true : false;
        keysEnabled = ((MitrInteger)config.get(3)).getValue() > 
                                    0 ? true : false;
        // Takes the raw integer, widened to long.
        repeatDelay = ((MitrInteger)config.get(4)).getValue();
        // Each menu list shrinks to exactly one code, which drops any other entries.
        leftMenuKeys = new int [] {((MitrInteger)config.get(5)).getValue()};
        rightMenuKeys = new int [] {((MitrInteger)config.get(6)).getValue()};
        backspaceKey = ((MitrInteger)config.get(7)).getValue();
        volumeUpKey = ((MitrInteger)config.get(8)).getValue();
        volumeDownKey = ((MitrInteger)config.get(9)).getValue();
        returnKey = ((MitrInteger)config.get(10)).getValue();
        touchMode = ((MitrInteger)config.get(11)).getValue() > 
                                    0 ? true : false;
        // Entry 12 is read but not used
        config.get(12);
        enabled = ((MitrInteger)config.get(13)).getValue() > 
                                    0 ? true : false;
            
        // In text mode the tables and mode triggers keep their old values, and only entries 0 to
        // 13 are read.
        if(!textMode) {
            // Load the key bindings from the structure
            numpadKeys = parseKeyMatrix((MitrVector)config.get(14));
            numpadMirror = parseKeyMatrix((MitrVector)config.get(15));
            KEY_STAR = ((MitrInteger)config.get(16)).getValue();
            KEY_FIRE = ((MitrInteger)config.get(17)).getValue();
            KEY_POUND = ((MitrInteger)config.get(18)).getValue();
            KEY_SOFT = ((MitrInteger)config.get(19)).getValue();
        }
    } 
    
}
