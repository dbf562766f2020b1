/*
 * Lists a team's saved places fetched from the server and returns the user's choice by broadcast.
 * The caller passes a teamId and an action string. Tapping a row broadcasts that action with
 * success true and the coordinate; back or the title bar's left button broadcasts it with success
 * false. Either way, the activity on top of the stack is then closed. The manage button opens an
 * editor and listens on a fixed action for an edited list that replaces the shown one.
 */
package cn.gartezo.app.module.team;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Coordinate;
import cn.gartezo.app.model.Paging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description 选择团队常用地点，选中其中一个后通过广播返回
 */
public class ChooseTeamCoordinateActivity extends BaseActivity {

	private CustomTitleBar customTitleBar;

	private ListView listView;

	private TeamCoordinateAdapter adapter;

	private String teamId;

	/**
	 * Shared with the adapter, so it is changed in place and followed by notifyDataSetChanged
	 * rather than replaced.
	 */
	private ArrayList<Coordinate> coordinates = new ArrayList<Coordinate>();

	/**
	 * Request path with the teamId query, used both as the request tag and to match the reply in
	 * onData.
	 */
	private String requestTag;

	private String action;

	@Override
	public final String getPageName() {
		return "ChooseTeamCoordinateActivity";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		customTitleBar = titleBar;
		setContentFromLayout(R.layout.choose_team_coordinate);
		customTitleBar.setTitle(R.string.choose_one_coordinate);
		customTitleBar.setRightBtnText(R.string.manage);
		customTitleBar.setOnLeftImageBtnClickedListener(new CustomTitleBar.LeftImageBtnClickedListener() {

			@Override
			public void onLeftImageBtnClicked() {
				cancelSelection();
			}
		});
		customTitleBar.setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {

			@Override
			public void onRightBtnClicked(View view) {
				Intent intent = new Intent(context, EditTeamOrUserCoordinatesActivity.class);
				intent.putExtra("action", "cn.gartezo.app.ChooseTeamCoordinateActivity.manageCoordinate");
				intent.putExtra("teamId", teamId);
				// Hands over the current list so the editor starts from what is shown.
				intent.putExtra("list", coordinates);
				startActivity(intent);
				// A new receiver is registered on each manage tap and unregisters itself on its
				// first broadcast, whether that reports success or not.
				BroadcastReceiver receiver = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						if (intent.getBooleanExtra("success", false)) {
							Bundle bundle = intent.getExtras();
							coordinates.clear();
							// Expects the first element of the returned list extra to itself be
							// the full list of coordinates, which replaces the current contents.
							coordinates.addAll((List<Coordinate>) bundle
									.getParcelableArrayList("list").get(
											0));
							adapter.notifyDataSetChanged();
						}
						unregisterReceiver(this);
					}
				};
				ChooseTeamCoordinateActivity.this
						.registerReceiver(receiver, new IntentFilter(
								"cn.gartezo.app.ChooseTeamCoordinateActivity.manageCoordinate"));
			}
		});
		// Names the broadcast the caller listens for; both a selection and a cancel send it.
		action = getIntent().getStringExtra("action");
		teamId = getIntent().getStringExtra("teamId");
		listView = (ListView) this.findViewById(R.id.lv_team_coordinates);
		adapter = new TeamCoordinateAdapter(context, coordinates);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(action);
				Bundle bundle = new Bundle();
				// Cast to Serializable so the caller can read it back with getSerializable under
				// the key coordinate.
				bundle.putSerializable("coordinate", (Serializable) coordinates.get(position));
				intent.putExtra("success", true);
				intent.putExtras(bundle);
				sendBroadcast(intent);
				ActivityStack.getInstance();
				ActivityStack.finishActivity(ActivityStack.peek());
			}
		});
		requestTag = ImageUrl.appendQuery("/team/coordinates", "teamId", teamId);
		showLoadingPopup("正在获取团队常用地点", false);
		sendGetRequest(requestTag, requestTag, null, false);
	}

	@Override
	public final void onData(String url, ApiResult result, JSONArray data, Paging paging)
			throws JSONException {
		// Replies for other requests are ignored; the loading popup is dismissed only for this
		// one.
		if (url.equals(requestTag)) {
			LoadingHelper.dismiss(loadingPopup);
			switch (result.code) {
				case 30001:
					// On code 30001, each JSON row becomes a Coordinate appended to the list; any
					// other code shows the server's message.
					for (int i = 0; i < data.length(); i++) {
						JSONObject object = data.getJSONObject(i);
						coordinates.add(new Coordinate(object));
					}
					adapter.notifyDataSetChanged();
					break;
				default:
					ToastUtils.showShortToast(result.message);
					break;
			}
		}
	}

	@Override
	public final void onNoNetwork(String requestTag) {
		LoadingHelper.dismiss(loadingPopup);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sends the same success-false broadcast as the title bar's left button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancelSelection();
		}
		return false;
	}

	private void cancelSelection() {
		Intent intent = new Intent(action);
		intent.putExtra("success", false);
		sendBroadcast(intent);
		ActivityStack.getInstance();
		ActivityStack.finishActivity(ActivityStack.peek());
	}
}
