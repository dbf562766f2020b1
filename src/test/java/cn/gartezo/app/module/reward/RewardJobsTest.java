/*
 * Tests rewarding a photo with coins and then collecting the reward. One user is registered as the
 * photo's creator; a second user rewards the photo through RewardActivity, and the test waits for
 * the reward record in the store. It then logs back in as the author, opens the unreceived list,
 * picks the row and opens the reward card. Finally it waits for the record's status to become 1.
 */
package cn.gartezo.app.module.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import cn.gartezo.app.AppTestBase;
import cn.gartezo.app.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J85, J86: rewarding a match photo with coins, and collecting the reward. */
public class RewardJobsTest extends AppTestBase {

	@org.junit.Before
	public void pauseFrames() throws Exception {
		isolateFrames();
	}

	@Test
	public void j85_j86_rewardPhotoThenCollect() throws Exception {
		String author = registerAndLogin("摄影师");
		// The photo's creator is the author, so the reward record belongs to that user.
		server.store().photos.put("pic-reward-1.jpg", new JSONObject().put("picName", "pic-reward-1.jpg").put("creator", author));
		registerAndLogin("观众");
		// as NewAlbumImageBrowseActivity builds it from the GET /reward answer (balance and coin types)
		JSONObject balance = postAsUser("/reward").getJSONObject("data");
		Activity reward = Robolectric.buildActivity(RewardActivity.class, new Intent(RuntimeEnvironment.getApplication(), RewardActivity.class)
				.putExtra("data", balance.toString()).putExtra("ownerId", "pic-reward-1.jpg").putExtra("targetType", "23")
				.putExtra("recordType", "24")).setup().get();
		ListView coins = (ListView) reward.findViewById(R.id.lv_list);
		// Rows load asynchronously; row 1 is the coin choice the later checks expect to be 5
		// coins.
		assertTrue(waitFor(() -> coins.getChildCount() > 1));
		coins.getChildAt(1).performClick();
		reward.findViewById(R.id.btn_reward).performClick();
		assertTrue(waitFor(() -> server.store().records.toString().contains("打赏了你5金币")));

		// J86: the author collects it from the wallet's list (MyWalletActivity's title button)
		loginAgain(author);
		Activity list = Robolectric.buildActivity(UnreceivedRewardListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), UnreceivedRewardListActivity.class)).setup().get();
		assertTrue(waitForText(list, "打赏了你5金币"));
		ListView rows = (ListView) list.findViewById(R.id.lv_list);
		// The position is offset by the header count so the first data row, not a header, is
		// clicked.
		rows.performItemClick(rows.getChildAt(rows.getHeaderViewsCount()), rows.getHeaderViewsCount(), 0);
		Activity open = startNextOf(OpenRewardActivity.class);
		open.findViewById(R.id.rl_btn_get_reward).performClick();
		// the request goes when the card's flip ends
		assertTrue(waitFor(() -> recordOf(author).optInt("status") == 1));
		assertEquals(5, recordOf(author).optInt("amount"));
	}

	/**
	 * Returns the first record for the user, or an empty object so optInt yields 0 and the wait
	 * keeps polling instead of hitting null.
	 */
	private static JSONObject recordOf(String userId) {
		for (JSONObject r : server.store().records.values()) {
			if (r.optString("userId").equals(userId)) {
				return r;
			}
		}
		return new JSONObject();
	}
}
