package cn.gartezo.app;

import android.app.Activity;

import java.util.Iterator;
import java.util.Stack;

/**
 * 界面栈: the base activities push themselves on creation; finishing goes through
 * finishActivity. Every member is static, getInstance() only returns the one instance.
 */
public final class ActivityStack {

	private static final ActivityStack instance = new ActivityStack();
	private static final Stack<Activity> activities = new Stack<>();

	private ActivityStack() {
	}

	public static ActivityStack getInstance() {
		return instance;
	}

	public static synchronized void push(Activity activity) {
		activities.remove(activity);
		activities.push(activity);
	}

	/**
	 * The top activity that is still alive, or null.
	 */
	public static synchronized Activity peek() {
		prune();
		return activities.isEmpty() ? null : activities.peek();
	}

	public static Activity getTopActivity() {
		return peek();
	}

	public static synchronized void finishActivity(Activity activity) {
		if (activity != null) {
			activities.remove(activity);
			if (!activity.isFinishing()) activity.finish();
		}
	}

	/**
	 * True when only one activity is left and it is not MainActivity, so closing it would leave
	 * the app without its main screen.
	 */
	public static synchronized boolean isLastOtherActivity() {
		prune();
		return activities.size() == 1 && !(activities.peek() instanceof MainActivity);
	}

	// drops activities that were finished or destroyed without going through finishActivity
	private static void prune() {
		for (Iterator<Activity> it = activities.iterator(); it.hasNext(); ) {
			Activity activity = it.next();
			if (activity.isFinishing() || activity.isDestroyed()) it.remove();
		}
	}
}
