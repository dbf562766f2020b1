/*
 * Tests writing a match remark with a score, a comment and a photo, then checks both the server
 * store and the match page. remarkOf scans the stored posts for the remark; the test waits on it
 * after publishing and then inspects its fields. The photo goes through the picker's result
 * intent, and its uploaded name is checked against the object storage client.
 */
package cn.gartezo.app.module.remark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.gartezo.app.AppTestBase;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.module.activity_and_match.MatchApplyJobsTest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J26: a match remark with a score, a comment and a photo. */
public class RemarkJobsTest extends AppTestBase {

	/**
	 * Returns the first post of type 30 that matches both match and user, or null, which lets
	 * waitFor poll until the remark is stored.
	 */
	static JSONObject remarkOf(String matchId, String userId) {
		for (JSONObject p : server.store().posts.values()) {
			if (p.optInt("type") == 30 && p.optString("matchId").equals(matchId) && p.optString("userId").equals(userId)) {
				return p;
			}
		}
		return null;
	}

	@Test
	public void j26WriteMatchRemark() throws Exception {
		String me = loginUserThroughLoginActivity("13800000261");
		// M1 is copied through its string form into a separate object under M26, so changing
		// teamId leaves M1 untouched.
		server.store().matches.put("M26", new JSONObject(server.store().matches.get("M1").toString()).put("teamId", "M26"));
		// the match home page's remark button
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemarkEditActivity.class).putExtra("ownerId", "M26");
		Activity remark = launch(RemarkEditActivity.class, intent);
		TextView scoreDesc = (TextView) remark.findViewById(R.id.tv_score_desc);
		((RatingBar) remark.findViewById(R.id.rb_remark)).setRating(5);
		// Setting the rating to 5 is expected to update the description text.
		assertTrue(waitFor(() -> scoreDesc.getText().toString().equals("很棒")));
		((TextView) remark.findViewById(R.id.et_remark_content)).setText("场地很好，裁判公正");
		// a photo from the picker
		GridView grid = (GridView) remark.findViewById(R.id.gv_images);
		// The last grid cell is clicked; the next steps expect it to have started an activity for
		// result.
		grid.getChildAt(grid.getChildCount() - 1).performClick();
		File jpeg = File.createTempFile("remark", ".jpg");
		jpeg.deleteOnExit();
		// A real 8x8 JPEG is written so the upload has a readable image file.
		javax.imageio.ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		ArrayList<String> picked = new ArrayList<>();
		picked.add(jpeg.getAbsolutePath());
		// The picker's intent is taken from the started-for-result record and answered with
		// RESULT_OK and the path list under SELECTED_PHOTOS.
		Intent picker = shadowOf(remark).getNextStartedActivityForResult().intent;
		shadowOf(remark).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_PHOTOS", picked));
		MatchApplyJobsTest.click(remark, "发布");
		assertTrue(waitFor(() -> remarkOf("M26", me) != null));
		JSONObject p = remarkOf("M26", me);
		assertEquals(5, p.optInt("commentScore"));
		assertEquals("场地很好，裁判公正", p.optString("content"));
		assertEquals(1, p.getJSONArray("pics").length());
		assertTrue(MyApplication.getInstance().ossClient.getFile("example-image", p.getJSONArray("pics").getString(0)).isFile());
		assertTrue(waitFor(() -> remark.isFinishing()));
		// the match page shows the remark under its writer's name
		Activity index = launch(cn.gartezo.app.module.activity_and_match.MatchIndexActivity.class, new Intent().putExtra("matchId", "M26"));
		// The writer's displayed name ends with the last four digits of the login number
		// 13800000261.
		assertTrue(waitForText(index, "用户0261"));
	}
}
