/*
 * Schedules named, grouped tasks for an EventLoop. Tasks arrive through taskQueue, and runDueTasks
 * moves them into one-shot or periodic lists. It then turns each due task into a kind-30 Packet
 * pushed to EventLoop.eventQueue, and recomputes minWait and nextFireTime as the wait until the
 * earliest deadline. Clearing running holds back one-shot tasks while periodic ones keep firing.
 */
package com.weltalin.mitr.j2me.core;

import com.weltalin.mitr.io.MessageQueue;
import com.weltalin.mitr.j2me.dispatch.serial.MitrInteger;

import java.util.Vector;

public final class TimerQueue {
	public int minWait;
	public long nextFireTime;
	private long lastRun;
	private EventLoop owner;
	private Vector periodicTasks;
	private Vector oneShotTasks;
	public MessageQueue taskQueue;
	public boolean running = true;
	public boolean queued = false;

	public TimerQueue(EventLoop owner) {
		this.owner = owner;
		this.oneShotTasks = new Vector();
		this.periodicTasks = new Vector();
		this.taskQueue = new MessageQueue();
		this.minWait = 1000000;
		this.nextFireTime = System.currentTimeMillis() + 1000000L;
	}

	public final void runDueTasks() {
		this.lastRun = System.currentTimeMillis();

		// Move newly queued tasks into the schedule, replacing older ones with the same name
		for(ScheduledTask task = (ScheduledTask)this.taskQueue.dequeue(); task != null; task = (ScheduledTask)this.taskQueue.dequeue()) {
			// A delay of 0 or less only cancels tasks with the same name and group; a positive
			// delay replaces them.
			if (task.delay > 0) {
				this.cancelTask(task);
				if (task.repeat) {
					this.periodicTasks.addElement(task);
				} else {
					this.oneShotTasks.addElement(task);
				}

				long now = System.currentTimeMillis();
				// Shortens the wait when the new task is due sooner than what remains of the
				// current wait.
				if (this.minWait - (now - this.lastRun) > (long)task.delay) {
					this.minWait = task.delay;
					this.lastRun = now;
					this.nextFireTime = now + (long)this.minWait;
				}
			} else {
				this.cancelTask(task);
			}
		}

		// Tasks due within 100 ms of this run fire now rather than waiting for another wake-up.
		long limit = this.lastRun + 100L;
		// Reset to the maximum so fireTasks can lower it to the nearest remaining deadline.
		this.minWait = 1000000;
		this.nextFireTime = System.currentTimeMillis() + 1000000L;
		if (this.running) {
			this.fireTasks(this.oneShotTasks, limit);
		}

		this.fireTasks(this.periodicTasks, limit);
	}

	private void fireTasks(Vector tasks, long limit) {
		for(int i = 0; i < tasks.size(); ++i) {
			ScheduledTask task;
			if ((task = (ScheduledTask)tasks.elementAt(i)).deadline <= limit) {
				// Run number counted from 1; e.g. count 5 with 5 remaining gives 1.
				int firedCount = task.count - task.remaining + 1;
				Packet packet;
				(packet = new Packet(30, task.name)).text = task.group;
				packet.attachment = task.payload;
				packet.payload = new MitrInteger(firedCount);
				EventLoop.eventQueue.push(packet);
				this.owner.context.checkIdle();

				// Advance the deadline past the limit, counting down the remaining runs
				do {
					// Missed periods collapse into one event; e.g. delay 200, deadline 1000 and
					// limit 1450 advance to 1200, 1400 and 1600 and take 3 off remaining. A count
					// of 0 or less means the task runs without limit.
					if (task.deadline > limit) {
						break;
					}

					task.deadline += (long)task.delay;
					--task.remaining;
				} while(task.count <= 0 || task.remaining > 0);
			}

			// Tasks with a finite count are dropped once exhausted, and the index steps back to
			// visit the element that shifted into place.
			if (task.count > 0 && task.remaining <= 0) {
				tasks.removeElementAt(i);
				--i;
			} else if (task.deadline - limit < (long)this.minWait) {
				this.minWait = (int)(task.deadline - limit);
				this.nextFireTime = task.deadline;
			}
		}

	}

	private void cancelTask(ScheduledTask task) {
		String name = task.name;
		String group = task.group;

		int i;
		for(i = 0; i < this.oneShotTasks.size(); ++i) {
			ScheduledTask scheduled;
			// Matches on name, and on group too unless the given group is null.
			if ((scheduled = (ScheduledTask)this.oneShotTasks.elementAt(i)).name.equals(name) && (group == null || scheduled.group.equals(group))) {
				this.oneShotTasks.removeElementAt(i);
				--i;
			}
		}

		for(i = 0; i < this.periodicTasks.size(); ++i) {
			ScheduledTask scheduled;
			if ((scheduled = (ScheduledTask)this.periodicTasks.elementAt(i)).name.equals(name) && (group == null || scheduled.group.equals(group))) {
				this.periodicTasks.removeElementAt(i);
				--i;
			}
		}

	}
}
