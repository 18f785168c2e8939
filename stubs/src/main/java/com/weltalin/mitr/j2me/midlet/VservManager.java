/*
 * Stand-in for the Vserv ad SDK (VservManager), a third-party library that cannot be had.
 * It shows no ad. As the SDK does with a mandatory ad at the end (showAt=end, viewMandatory=true),
 * showAtEnd() then ends the MIDlet it was handed.
 */
package com.weltalin.mitr.j2me.midlet;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager {
    private final MIDlet midlet;

    /**
     * The config is ignored, so showAtEnd() ends the MIDlet whatever it holds.
     */
    public VservManager(MIDlet midlet, Hashtable config) {
        this.midlet = midlet;
    }

    public void showAtEnd() {
        midlet.notifyDestroyed();
    }
}
