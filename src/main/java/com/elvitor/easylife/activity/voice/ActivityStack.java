/*
 * Keeps one process-wide list of open activities so they can be finished singly, by class, or all
 * at once; adding an activity that is already listed does nothing.
 */
package com.elvitor.easylife.activity.voice;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityStack {
	private static List<Activity> activities = new ArrayList<Activity>();

	public static void addActivity(Activity activity) {
		if (!activities.contains(activity)) {
			activities.add(activity);
		}
	}

	public static void finishActivity(Activity activity) {
		if (activity != null) {
			if (activities.contains(activity)) {
				activities.remove(activity);
			}
			activity.finish();
		}
	}

	/**
	 * If several tracked activities share the class, only the last one in the list is finished;
	 * with no match, finishActivity gets null and does nothing.
	 */
	public static void finishActivityByClass(Class<?> cls) {
		Activity temp = null;
		for (Activity activity : activities) {
			if (activity.getClass().equals(cls)) {
				temp = activity;
			}
		}
		finishActivity(temp);
	}

	public static void finishAll() {
		for (Activity activity : activities) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
