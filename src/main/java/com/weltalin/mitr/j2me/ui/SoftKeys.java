/*
 * Holds the softkey and command labels as shared static strings with English defaults, and
 * replaces them from a received vector of twelve MitrString values.
 */
package com.weltalin.mitr.j2me.ui;

import com.weltalin.mitr.j2me.dispatch.serial.MitrString;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;

public final class SoftKeys {

    public final static String NEWLINE = new String("\n");
    /**
     * getNewline hands out this separate String instance, which has the same content as NEWLINE.
     */
    private static String newlineCopy = new String(NEWLINE);
    public static String deleteLabel = new String("Delete");
    public static String doneLabel = new String("Done");
    public static String cancelLabel = new String("Cancel");
    public static String secondCancelLabel = new String("Cancel");
    public static String changeLabel = new String("<Change>");
    public static String selectLabel = new String("Select");
    public static String selectBracketLabel = new String("<Select>");
    public static String moreLabel = new String("More");
    public static String selectAltLabel = new String("Select");
    public static String cancelAltLabel = new String("Cancel");
    public static String optionsLabel = new String("Options");
    public static String dismissLabel = new String("Dismiss");
    public static String[] softKeyLabels = null;
    
     public static String getNewline() {
        return newlineCopy;
    }
    
     /**
      * A vector whose size is not exactly 12 leaves every label unchanged. Positions are fixed and
      * do not follow field order: 0 is delete, 1 the second cancel, 9 done, 10 cancel and 11 more.
      */
     public static void loadLabels(MitrVector items) {
        if(items.size() != 12)
            return;

        // Replace the default labels with the received ones; any failure
        // keeps the labels loaded so far.
        try {
            deleteLabel = ((MitrString)items.get(0)).toString();
            secondCancelLabel = ((MitrString)items.get(1)).toString();
            changeLabel = ((MitrString)items.get(2)).toString();
            selectLabel = ((MitrString)items.get(3)).toString();
            selectBracketLabel = ((MitrString)items.get(4)).toString();
            selectAltLabel = ((MitrString)items.get(5)).toString();
            cancelAltLabel = ((MitrString)items.get(6)).toString();
            optionsLabel = ((MitrString)items.get(7)).toString();
            dismissLabel = ((MitrString)items.get(8)).toString();
            doneLabel = ((MitrString)items.get(9)).toString();
            cancelLabel = ((MitrString)items.get(10)).toString();    
            moreLabel = ((MitrString)items.get(11)).toString();
        } catch (Exception e) {
            return;
        }
    }
    
}
