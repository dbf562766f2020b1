/*
 * Tests the map picker and the first-location screen with the device location fixed in Beijing.
 * POI search knows exactly the places seeded in the server store, converted to PoiInfo before each
 * test and cleared after. j91 searches from the create-team screen, picks the matching row and
 * expects its name back on that screen. j92 expects the mock address on the location screen, the
 * mock latitude on the server user, and the follow-sport screen next.
 */
package cn.gartezo.app.module.baidu_lbs.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import cn.gartezo.app.AppTestBase;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.module.team.CreateTeamActivity;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.PoiSearch;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J91, J92: the map picker (map stand-in, POI search over the seeded places) and setting my location. */
public class LocationJobsTest extends AppTestBase {

	@org.junit.Before
	public void pauseFrames() throws Exception {
		isolateFrames();
	}

	@Before
	public void deviceInBeijingWithSeededPlaces() throws Exception {
		BDLocation here = new BDLocation();
		here.setLatitude(39.916);
		here.setLongitude(116.405);
		here.setAddrStr("北京市东城区体育路2号");
		here.setCity("北京市");
		// Every location request in these tests sees this fixed point and address until noFix
		// clears it.
		LocationClient.setMockLocation(here);
		// the places the map's POI search knows are the ones the API replacement serves
		JSONArray seeded = server.store().seed.getJSONArray("places");
		List<PoiInfo> places = new ArrayList<>();
		for (int i = 0; i < seeded.length(); i++) {
			JSONObject p = seeded.getJSONObject(i);
			PoiInfo info = new PoiInfo();
			info.name = p.getString("name");
			info.address = p.getString("address");
			info.city = p.getString("city");
			// Coordinates come from the same seeded record, so the map and the server agree on
			// each place's position.
			info.location = new LatLng(p.getDouble("latitude"), p.getDouble("longitude"));
			places.add(info);
		}
		PoiSearch.setPlaces(places);
	}

	@After
	public void noFix() {
		// Passing null removes the mock location and the seeded place list, so other test classes
		// start without them.
		LocationClient.setMockLocation(null);
		PoiSearch.setPlaces(null);
	}

	@Test
	public void j91_pickPlaceBySearchForNewTeam() throws Exception {
		registerAndLogin("选点队长");
		Activity create = Robolectric.buildActivity(CreateTeamActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CreateTeamActivity.class)).setup().get();
		create.findViewById(R.id.ll_btn_add_coordinate).performClick();
		Activity map = startNextOf(ChooseCoordinateActivity.class);
		// The right title button stays disabled until the picker has a location; waiting avoids
		// clicking it too early.
		assertTrue(waitFor(() -> map.findViewById(R.id.btn_title_bar_right).isEnabled()));
		((EditText) map.findViewById(R.id.et_search_keyword)).setText("公园");
		map.findViewById(R.id.ibtn_search).performClick();
		assertTrue(waitForText(map, "朝阳公园足球场"));
		ListView results = (ListView) map.findViewById(R.id.lv_search_result);
		// The name may be in the first or second result row: row 0 is used if it contains the
		// name, otherwise row 1.
		int row = texts(results.getChildAt(0)).toString().contains("朝阳公园足球场") ? 0 : 1;
		results.getChildAt(row).performClick();
		assertTrue(waitFor(() -> map.findViewById(R.id.btn_title_bar_right).isEnabled()));
		map.findViewById(R.id.btn_title_bar_right).performClick();
		// The chosen place's name must come back to the create-team screen.
		assertTrue(waitForText(create, "朝阳公园足球场"));
	}

	@Test
	public void j92_setMyLocationAfterRegistration() throws Exception {
		String me = registerAndLogin("新注册用户");
		// UNREACHABLE: started as its own Intent
		Activity init = Robolectric.buildActivity(InitUserLocationActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), InitUserLocationActivity.class)).setup().get();
		assertTrue(waitForText(init, "北京市东城区体育路2号"));
		init.findViewById(R.id.btn_finish).performClick();
		// Waits for the server user to gain a latitude; the next line compares it with the mock
		// 39.916 within 1e-6.
		assertTrue(waitFor(() -> server.store().users.get(me).has("latitude")));
		assertEquals(39.916, server.store().users.get(me).getDouble("latitude"), 1e-6);
		// After saving, the screen starts FollowSportActivity as the next step.
		Intent next = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cn.gartezo.app.module.user.FollowSportActivity.class.getName(), next.getComponent().getClassName());
	}
}
