/*
 * Empty final class; BaseMidlet only creates an instance of it.
 */
package com.weltalin.mitr.j2me.midlet;

public final class StartupHelper {
}
