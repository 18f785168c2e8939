/*
 * Stand-in for the Vserv ad SDK (VservManager), a third-party library that cannot be had.
 * It shows no ad: showAtEnd() returns at once so that the shutdown path goes on.
 */
package com.weltalin.mitr.j2me.midlet;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager {

    public VservManager(MIDlet midlet, Hashtable config) {
    }

    public void showAtEnd() {
    }
}
