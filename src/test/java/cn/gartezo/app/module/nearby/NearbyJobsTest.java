/*
 * Tests the nearby team and nearby people lists by setting the position LocationClient reports
 * before those screens ask for it. deviceAt builds a BDLocation and installs it, and noFix clears
 * it after each test so one test's position cannot carry over into the next. Each test seeds
 * server data as a logged-in user, places the device beside that data, then waits for the seeded
 * name to appear.
 */
package cn.gartezo.app.module.nearby;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import cn.gartezo.app.AppTestBase;
import cn.gartezo.app.MainActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.model.Coordinate;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** J80, J81: teams and people near the device's position (the Baidu location stand-in). */
public class NearbyJobsTest extends AppTestBase {

	@org.junit.Before
	public void pauseFrames() throws Exception {
		isolateFrames();
	}

	/**
	 * Only latitude and longitude vary per test; the address and city are always the same.
	 */
	static void deviceAt(double latitude, double longitude) {
		BDLocation here = new BDLocation();
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		here.setAddrStr("测试路1号");
		here.setCity("上海市");
		LocationClient.setMockLocation(here);
	}

	@After
	public void noFix() {
		// Runs after every test, including failed ones, so the next test starts with no mock
		// position.
		LocationClient.setMockLocation(null);
	}

	@Test
	public void j80_nearbyTeamsPageOfTeamTab() throws Exception {
		registerAndLogin("浦东队长");
		postAsUser("/team/add", "teamName", "浦东飞盘队", "sportId", "1", "teamCoordinates",
				"[{\"longitude\":121.5,\"latitude\":31.2,\"geoHashStr\":\"wtw3\",\"address\":\"世纪大道1号\",\"addressName\":\"世纪公园\"}]");
		// The device sits 0.0005 degrees from the team's saved point (31.2, 121.5), right beside
		// it.
		deviceAt(31.2005, 121.5005);
		MainActivity main = startMainActivity();
		main.selectTab(3, false);
		assertTrue(waitFor(() -> main.teamFragment.viewPager != null && main.teamFragment.viewPager.getAdapter() != null));
		// The pager and its adapter appear asynchronously after the tab switch, so both are
		// awaited before moving to page 1, the page expected to list the team.
		main.teamFragment.viewPager.setCurrentItem(1);
		assertTrue(waitForText(main, "浦东飞盘队"));
	}

	@Test
	public void j81_nearbyPeopleFromMeTab() throws Exception {
		registerAndLogin("深圳跑友");
		// The first user saves a point; a second user then registers and is the one viewing, so
		// the list must show someone other than the viewer.
		postAsUser("/user/saveUserCoordinate", "latitude", "22.54", "longitude", "114.05", "geoHashStr", "ws10", "address", "福田区");
		registerAndLogin("深圳新人");
		deviceAt(22.541, 114.051);
		// the position the app keeps from its last fix (with none it locates first, under an animated popup)
		BDLocation fix = LocationClient.currentFix();
		// The geohash "ws10" is the same one saved for the first user, and the coordinates come
		// from the position installed just above.
		MyApplication.getInstance().state = new Coordinate("", fix.getLongitude(), fix.getLatitude(), "ws10", fix.getAddrStr(), "");
		// as MeFragment's "附近" item builds it
		Activity nearby = Robolectric.buildActivity(NearbyUserActivity.class,
				new Intent(org.robolectric.RuntimeEnvironment.getApplication(), NearbyUserActivity.class)).setup().get();
		assertTrue(waitForText(nearby, "深圳跑友"));
	}
}
