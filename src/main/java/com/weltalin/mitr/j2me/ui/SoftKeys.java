package com.weltalin.mitr.j2me.ui;

import com.weltalin.mitr.j2me.dispatch.serial.MitrString;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;

public final class SoftKeys {

    public final static String NEWLINE = new String("\n");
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
    
     public static void loadLabels(MitrVector items) {
        if(items.size() != 9)
            return;

        // Replace the default labels with the received ones; any failure
        // keeps the labels loaded so far.
        try {
            deleteLabel = ((MitrString)items.elementAt(0)).toString();
            secondCancelLabel = ((MitrString)items.elementAt(1)).toString();
            changeLabel = ((MitrString)items.elementAt(2)).toString();
            selectLabel = ((MitrString)items.elementAt(3)).toString();
            selectBracketLabel = ((MitrString)items.elementAt(4)).toString();
            selectAltLabel = ((MitrString)items.elementAt(5)).toString();
            cancelAltLabel = ((MitrString)items.elementAt(6)).toString();
            optionsLabel = ((MitrString)items.elementAt(7)).toString();
            dismissLabel = ((MitrString)items.elementAt(8)).toString();
            doneLabel = ((MitrString)items.elementAt(9)).toString();
            cancelLabel = ((MitrString)items.elementAt(10)).toString();    
            moreLabel = ((MitrString)items.elementAt(11)).toString();
        } catch (Exception e) {
            return;
        }
    }
    
}
