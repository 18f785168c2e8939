/*
 * Holds one timer entry: target name, group, delay, repeat settings and payload.
 */
package com.weltalin.mitr.j2me.core;

final class ScheduledTask {

    public String name;
    public String group;
    public int delay;
    int count;
    int remaining;
    public long deadline;
    boolean repeat;
    Object payload;

    public ScheduledTask(String a_name, String a_group, int a_delay, int a_count, boolean a_repeat, Object a_payload) {
        name = a_name;
        group = a_group;
        delay = a_delay;
        count = a_count;
        remaining = a_count;
        // Creation time plus delay, so a delay of -1 is already due.
        deadline = System.currentTimeMillis() + a_delay;
        repeat = a_repeat;
        payload = a_payload;
    }
}
