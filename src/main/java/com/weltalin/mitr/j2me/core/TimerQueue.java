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
		TimerQueue queue = this;

		// Move newly queued tasks into the schedule, replacing older ones with the same name
		for(ScheduledTask task = (ScheduledTask)queue.taskQueue.dequeue(); task != null; task = (ScheduledTask)queue.taskQueue.dequeue()) {
			if (task.delay > 0) {
				TimerQueue target = queue;
				queue.cancelTask(task);
				if (task.repeat) {
					target.periodicTasks.addElement(task);
				} else {
					target.oneShotTasks.addElement(task);
				}

				long now = System.currentTimeMillis();
				if (target.minWait - (now - target.lastRun) > (long)task.delay) {
					target.minWait = task.delay;
					target.lastRun = now;
					target.nextFireTime = now + (long)target.minWait;
				}
			} else {
				queue.cancelTask(task);
			}
		}

		long limit = this.lastRun + 100L;
		queue = this;
		this.minWait = 1000000;
		queue.nextFireTime = System.currentTimeMillis() + 1000000L;
		if (queue.running) {
			queue.fireTasks(queue.oneShotTasks, limit);
		}

		queue.fireTasks(queue.periodicTasks, limit);
	}

	private void fireTasks(Vector tasks, long limit) {
		for(int i = 0; i < tasks.size(); ++i) {
			ScheduledTask task;
			if ((task = (ScheduledTask)tasks.elementAt(i)).deadline <= limit) {
				int firedCount = task.count - task.remaining + 1;
				Packet packet;
				(packet = new Packet(30, task.name)).text = task.group;
				packet.attachment = task.payload;
				packet.payload = new MitrInteger(firedCount);
				EventLoop.eventQueue.push(packet);
				this.owner.context.checkIdle();

				// Advance the deadline past the limit, counting down the remaining runs
				do {
					if (task.deadline > limit) {
						break;
					}

					task.deadline += (long)task.delay;
					--task.remaining;
				} while(task.count <= 0 || task.remaining > 0);
			}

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
