/*
 * Runs Runnables on new threads in arrival order, starting one when fewer than MAX_THREADS are
 * tracked as running. The pending and running lists are guarded by lock. A task's slot frees only
 * when onTaskFinished is called with that same Runnable, which then starts the next pending one,
 * so each task must report its end.
 */
package com.elvitor.easylife.util;

import java.util.ArrayList;

public class TaskQueue {
	private static TaskQueue instance;
	private ArrayList<Runnable> runningTasks = new ArrayList<Runnable>();
	private ArrayList<Runnable> pendingTasks = new ArrayList<Runnable>();
	private Object lock = new Object();
	public static final int MAX_THREADS = 5;

	public static TaskQueue getInstance() {
		if(instance == null) {
			instance = new TaskQueue();
		}
		return instance;
	}

	public void execute(Runnable runnable) {
		synchronized(lock) {
			pendingTasks.add(runnable);
		}

		if(runningTasks.size()< MAX_THREADS) {
			startNext();
		}
	}

	private void startNext() {
		synchronized(lock) {
			if(pendingTasks == null || pendingTasks.isEmpty()) {
				return;
			}
			if(pendingTasks.size() > 0) {
				Runnable next = pendingTasks.get(0);
				pendingTasks.remove(0);
				runningTasks.add(next);
				Thread thread = new Thread(next);
				thread.start();
			}
		}
	}

	public void onTaskFinished(Runnable runnable) {
		if(runningTasks != null) {
			synchronized(lock) {
				runningTasks.remove(runnable);
			}
		}
		startNext();
	}
}
