package cn.gartezo.app.module.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cn.gartezo.app.AppTestBase;
import cn.gartezo.app.MainActivity;
import cn.gartezo.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J51-J69: the Me tab and the user's own pages, and another user's page. */
public class UserJobsTest extends AppTestBase {

	/** Starts MainActivity and selects the Me tab (the fifth cell of the bottom menu). */
	static MainActivity openMeTab() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewGroup) main.findViewById(R.id.main_bottom_menu)).getChildAt(4).performClick();
		return main;
	}

	/** Taps the Me tab's grid cell with the label and starts the screen it opens. */
	static Activity openMeMenu(MainActivity main, String label) throws Exception {
		GridView grid = (GridView) main.findViewById(R.id.gv_menu);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (label.equals(((MenuItem) grid.getAdapter().getItem(i)).title)) {
				grid.performItemClick(null, i, i);
			}
		}
		Activity[] next = new Activity[1];
		assertTrue(waitFor(() -> (next[0] = startNext()) != null));
		return next[0];
	}

	@Test
	public void j51_meTabShowsMyProfileAndMenu() throws Exception {
		String userId = registerAndLogin(newTelephone(), "小赵", "secret1");
		server.store().users.get(userId).put("description", "周末打球");
		MainActivity main = openMeTab();
		assertTrue(waitForText(main, "周末打球"));
		assertTrue(texts(main.findViewById(R.id.gv_menu)).contains("钱包"));
		assertEquals("小赵", ((TextView) main.findViewById(R.id.tv_nickname)).getText().toString());
	}

	@Test
	public void j52_editProfileNicknameAndGender() throws Exception {
		String userId = registerAndLogin(newTelephone(), "小钱", "secret1");
		MainActivity main = openMeTab();
		assertTrue(waitForText(main, "小钱"));
		main.findViewById(R.id.tv_nickname).performClick();
		Activity list = startNext();
		assertTrue(list instanceof EditUserInfoListActivity);
		((View) list.findViewById(R.id.tv_nick_name).getParent()).performClick();
		Activity text = startNext();
		((EditText) text.findViewById(R.id.et_edit_text)).setText("钱多多");
		text.findViewById(R.id.btn_title_bar_right).performClick();
		assertTrue(waitFor(() -> "钱多多".equals(server.store().users.get(userId).optString("nickName"))));
		assertTrue(waitFor(() -> "钱多多".equals(((TextView) main.findViewById(R.id.tv_nickname)).getText().toString())));
		assertEquals("钱多多", ((TextView) list.findViewById(R.id.tv_nick_name)).getText().toString());

		list.findViewById(R.id.cb_female).performClick();
		assertTrue(waitFor(() -> server.store().users.get(userId).optInt("gender") == 1));
	}
}
