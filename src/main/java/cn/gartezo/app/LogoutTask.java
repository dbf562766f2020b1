package cn.gartezo.app;

import cn.gartezo.app.common.db.DatabaseManager;
import cn.gartezo.app.model.MessageCounter;

/**
 * Runs after logout on its own thread: forgets what belonged to the user who left, i.e. the
 * known chat users and the unread message counters.
 */
public final class LogoutTask implements Runnable {
	private final MyApplication app;

	public LogoutTask(MyApplication app) {
		this.app = app;
	}

	@Override
	public void run() {
		app.hasUnread = false;
		app.hasUnreadMessage = false;
		app.hasUnreadNotice = false;
		app.hasUnreadOther = false;
		try {
			DatabaseManager manager = new DatabaseManager(app);
			manager.db.execSQL("DELETE FROM t_hx_user_info");
			manager.saveMessageCounter(new MessageCounter(0, 0, 0));
			manager.db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
