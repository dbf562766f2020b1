/*
 * Lets the user narrow a match search with a row of filter menus, and shows paged results in a
 * pull-to-refresh grid. Once the view is built and visible, it requests the selector definitions.
 * onData then rebuilds the menus and any preselected filters from the response and starts a
 * refresh that posts the search. onSelectorSelected and onTimeRangeSelected rewrite
 * selectedSelectors and selectedMenuKeys and call refreshSearch. refreshSearch turns those
 * selectors plus keyWord into searchParams, which pull-to-refresh, load-more and the footer retry
 * all post together with the shared pageInfo. Replies come back through onData or onNoNetwork,
 * switched on the same path string that was used for the request.
 */
package cn.gartezo.app.module.activity_and_match;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.LazyFragment;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.CalendarTime;
import cn.gartezo.app.model.Coordinate;
import cn.gartezo.app.model.FilterGroup;
import cn.gartezo.app.model.FilterItem;
import cn.gartezo.app.model.Moment;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.event.FavorChangedEvent;
import cn.gartezo.app.model.event.LogoutEvent;
import cn.gartezo.app.model.event.LoginSucceededEvent;
import cn.gartezo.app.module.activity_and_match.menu.DateSelectFragment;
import cn.gartezo.app.module.activity_and_match.menu.ListMenuFragment;
import cn.gartezo.app.module.activity_and_match.menu.LocationMenuFragment;
import cn.gartezo.app.module.home.SearchResultAdapter;

import in.srain.cube.views.loadmore.LoadMoreGridViewContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreUIHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the search state shared by the menu click handler, the choice callbacks, the refresh
 * handlers and the reply handlers; its public fields expose parts of that state to other classes.
 */
public final class MatchSearchFragment extends LazyFragment {
	/**
	 * Menu fragment shown in the container, or null when no menu is open; resetMenus removes it,
	 * and refreshSearch and searchByKeyWord check it to decide whether menus must be closed first.
	 */
	private Fragment currentFragment;
	private FragmentManager fragmentManager;
	private Context context;
	/**
	 * Read from shared preferences in onCreate, so showRestoreTip shows its toast only once, even
	 * across restarts.
	 */
	private boolean restoreTipShown = false;

	private PtrFrameLayout refreshLayout;
	private LoadMoreGridViewContainer loadMoreContainer; // 上拉加载更多
	private LoadMoreFooterView footerView;

	LinearLayout loadingPanel;

	private RelativeLayout loadFailPanel;
	private FrameLayout fragmentContainer;

	public ActivityMenuAdapter menuAdapter;
	private SearchResultAdapter resultAdapter;

	/**
	 * Filter groups given to menuAdapter; onData clears and refills this same list in place and
	 * then notifies the adapter.
	 */
	private List<FilterGroup> menus = new ArrayList<>();
	private RecyclerView menuList;
	/**
	 * Menu whose dropdown is open; clicking the same menu again closes it.
	 */
	public FilterGroup selectedMenu;
	public Map<String, String> selectorParams = new HashMap<>();
	/**
	 * Request body for /searchMatches; refreshSearch and searchByKeyWord replace it wholesale, and
	 * onRefreshBegin adds coordinates before each post.
	 */
	private Map<String, String> searchParams = new HashMap<>();
	/**
	 * One selector object per menu key, keyed by its firstKey, so choosing again in a menu
	 * replaces that menu's earlier choice; refreshSearch serializes the values as the selectors
	 * array.
	 */
	public Map<String, JSONObject> selectedSelectors = new HashMap<>();

	private String keyWord = "";
	/**
	 * Chosen date range in milliseconds; 0 means no range, which is why the date menu only gets
	 * these when they are non-zero.
	 */
	private long startTime;
	private long endTime;

	private GridView resultGrid;
	private List<Moment> results = new ArrayList<>();
	/**
	 * Paging shared by refresh and load-more: onRefreshBegin resets it before posting, while
	 * load-more posts it as it stands.
	 */
	private Paging pageInfo = new Paging();

	/**
	 * Menu keys with an active choice; resetMenus re-expands these after collapsing all menus.
	 */
	public List<String> selectedMenuKeys = new ArrayList<>();
	/**
	 * Location menu state, handed to LocationMenuFragment through its arguments and set by
	 * onSelectorSelected and by the selectors reply.
	 */
	public boolean showNearby = false;
	public boolean showArea = false;
	public String lastCityId = "";
	public String lastAreaId = "";

	/**
	 * Set once a selectors reply has been applied, so that onResume only hides the loading panel
	 * instead of requesting again.
	 */
	private boolean selectorsLoaded = false;

	@Override public String getPageName() { return "NewMatchAndActivitySearchFragment"; }

	private EventBus eventBus;

	/**
	 * Login restarts the search: any running refresh is finished first, then autoRefresh is posted
	 * 400 ms later, the same pattern refreshSearch uses.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(LoginSucceededEvent event) {
		if (refreshLayout.isRefreshing()) {
			refreshLayout.refreshComplete();
		}

		refreshLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshLayout.autoRefresh(false);
			}
		}, 400);
	}

	/**
	 * Logout restarts the search in the same way as login.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(LogoutEvent event) {
		if (refreshLayout.isRefreshing()) {
			refreshLayout.refreshComplete();
		}

		refreshLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshLayout.autoRefresh(false);
			}
		}, 400);
	}

	private View rootView;
	private boolean viewReady;

	/**
	 * Host activity held from onAttach until onDetach; onNoNetwork inflates the empty view with
	 * it.
	 */
	private Activity activity12;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		activity12 = activity;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getContext();
		eventBus = EventBus.getDefault();
		// Registered here and unregistered in onDestroy, so events arrive even while the view is
		// torn down.
		eventBus.register(this);
		// Menu fragments are children of this fragment and are placed in fl_fragment_container.
		fragmentManager = getChildFragmentManager();

		restoreTipShown = MyApplication.getInstance().getSharedPreferences("gartezo", Context.MODE_PRIVATE).getBoolean("match_search_menu_restore_tip", false);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is cached: it is rebuilt only on first creation or when restoring
		// state; otherwise it is detached from its old parent so it can be returned again.
		if ((rootView == null) || (savedInstanceState != null)) {
			// ---------------------------以下是在页面初始化---------------------------//
			rootView = inflater.inflate(R.layout.new_match_activity_search_fragment, container, false);

			fragmentContainer = (FrameLayout) rootView.findViewById(R.id.fl_fragment_container);
			loadingPanel = (LinearLayout) rootView.findViewById(R.id.ll_loading_panel);
			loadFailPanel = (RelativeLayout) rootView.findViewById(R.id.rl_loading_fail_panel);

			/* Menu */
			menuList = (RecyclerView) rootView.findViewById(R.id.rv_menu);
			menuList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
			menuAdapter = new ActivityMenuAdapter(context, menus);
			menuList.setAdapter(menuAdapter);

			menuAdapter.clickListener = new ActivityMenuAdapter.OnMenuClickListener() {
				@Override
				public void onMenuClick(FilterGroup menu) {
					// Clicking the open menu closes it. Clicking any other menu collapses all
					// menus, expands the clicked one and replaces the container with a menu
					// fragment.
					if (selectedMenu != null && selectedMenu.key.equals(menu.key)) {
						resetMenus();
						selectedMenu = null;
					} else {
						FilterGroup.collapseAll(menus); // 折叠其他menu，展开当前menu
						menu.expanded = true;
						menuAdapter.notifyDataSetChanged();
						Bundle bundle = new Bundle();

						// Type 1 opens the location menu with the last location state, type 2
						// opens the date menu with the saved range, and any other type opens the
						// list menu.
						switch (menu.type) {
							case 1:
								currentFragment = new LocationMenuFragment();
								bundle.putString("lastAreaId", lastAreaId);
								bundle.putString("lastCityId", lastCityId);
								bundle.putBoolean("showNearby", showNearby);
								bundle.putBoolean("showArea", showArea);
								break;
							case 2:
								currentFragment = new DateSelectFragment();

								if (startTime != 0L) {
									bundle.putLong("startTime", startTime);
								}

								if (endTime != 0L) {
									bundle.putLong("endTime", endTime);
								}
								break;
							default:
								currentFragment = new ListMenuFragment();
								break;
						}

						// Every menu fragment receives the clicked group as parentMenu.
						bundle.putSerializable("parentMenu", menu);
						currentFragment.setArguments(bundle);
						FragmentTransaction transaction = fragmentManager.beginTransaction();
						transaction.replace(R.id.fl_fragment_container, currentFragment);
						transaction.commit();
						selectedMenu = menu;
					}
				}
			};

			/* Result */
			resultAdapter = new SearchResultAdapter(context, results);
			resultGrid = (GridView) rootView.findViewById(R.id.gv_result);
			resultGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Positions past the end of results are ignored; a null intent from the
					// factory opens nothing.
					if (position < results.size()) {
						Moment moment = results.get(position);
						Intent intent = IntentFactory.buildIntentFromUri(context, Uri.parse(moment.openUrl));

						if (intent != null) {
							startActivity(intent);
						}
					}
				}
			});

			// Posts FavorChangedEvent with the flag state and the string passed to onFlagClick.
			resultAdapter.flagClickListener = new SearchResultAdapter.OnFlagClickListener() {
				@Override
				public void onFlagClick(boolean showing, String str) {
					requestGet(str, str, null, false);
					eventBus.post(new FavorChangedEvent(showing, str));
				}
			};

			refreshLayout = (PtrFrameLayout) rootView.findViewById(R.id.material_style_ptr_frame);
			final MaterialHeader header = new MaterialHeader(context);
			int[] colors = getResources().getIntArray(R.array.google_colors);
			header.setColorSchemeColors(colors);
			// -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the header spans the width and wraps
			// its height.
			header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
			header.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15.0F), 0, in.srain.cube.util.LocalDisplay.dp2px(15.0F));
			header.setPtrFrameLayout(refreshLayout);

			// Content stays in place while the header shows, closing takes 100 ms, and the loading
			// state lasts at least 600 ms.
			refreshLayout.setPinContent(true);
			refreshLayout.setDurationToClose(100);
			refreshLayout.setDurationToCloseHeader(100);
			refreshLayout.setLoadingMinTime(600);
			refreshLayout.setHeaderView(header);
			refreshLayout.addPtrUIHandler(header);
			refreshLayout.setPtrHandler(new PtrHandler() {
				@Override
				public void onRefreshBegin(PtrFrameLayout frame) {
					// Each refresh restarts paging; when the application has no coordinate, no geo
					// keys are added here.
					pageInfo.reset();

					Coordinate coordinate = MyApplication.getInstance().state;
					if (coordinate != null) {
						searchParams.put("geoHashStr", coordinate.geoHashStr);
						searchParams.put("longitude", coordinate.longitude + "");
						searchParams.put("latitude", coordinate.latitude + "");
					}

					requestPost("/searchMatches", "/searchMatches", searchParams, pageInfo, true);
				}

				@Override
				public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
					// Pulling is allowed only when resultGrid is at its top, checked on the grid
					// rather than on the content view passed in.
					return PtrDefaultHandler.checkContentCanBePulledDown(frame, resultGrid, header);
				}
			});

			loadMoreContainer = (LoadMoreGridViewContainer) rootView.findViewById(R.id.load_more_grid_view_container);
			loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
				@Override
				public void onLoadMore(in.srain.cube.views.loadmore.LoadMoreContainer container) {
					// Posts the same params with pageInfo as it stands.
					requestPost("/searchMatches", "/searchMatches", searchParams, pageInfo, true);
				}
			});

			footerView = new LoadMoreFooterView(context);
			loadMoreContainer.setLoadMoreView(footerView);
			loadMoreContainer.setLoadMoreUIHandler(footerView);
			resultGrid.setAdapter(resultAdapter);
			// Tapping the failure panel shows the loading panel again and re-posts the selectors
			// request.
			loadFailPanel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showLoading2();
					requestPost("/match/selectors", "/match/selectors", selectorParams, null, false);
				}
			});

			// Must be set before loadData, which does nothing until viewReady is true.
			viewReady = true;
			loadData();
			// ---------------------------以上是在页面初始化---------------------------//

		} else {
			if (rootView.getParent() != null) {
				((ViewGroup) rootView.getParent()).removeView(rootView);
			}
		}

		return rootView;
	}

	/**
	 * Closes any open menu, serializes every selected selector into one JSON array, and rebuilds
	 * searchParams from that array and keyWord. The post itself happens in onRefreshBegin, which
	 * autoRefresh fires 400 ms later. Finishing a running refresh first lets the new one start.
	 * Example: with time and location chosen, selectors holds two objects in map iteration order.
	 */
	public void refreshSearch() {
		if (currentFragment != null) {
			resetMenus();
		}

		JSONArray jsonArray = new JSONArray();

		if (!selectedSelectors.isEmpty()) {
			for (String key : selectedSelectors.keySet()) {
				JSONObject jsonObject = selectedSelectors.get(key);
				jsonArray.put(jsonObject);
			}
		}

		searchParams = new HashMap<>();
		searchParams.put("selectors", jsonArray.toString());
		searchParams.put("keyWord", keyWord);

		// 下拉刷新
		if (refreshLayout.isRefreshing()) {
			refreshLayout.refreshComplete();
		}

		refreshLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshLayout.autoRefresh(false);
			}
		}, 400);
	}

	/**
	 * Same as refreshSearch, but stores the new keyword first.
	 */
	public void searchByKeyWord(String str) {
		keyWord = str;

		if (currentFragment != null) {
			resetMenus();
		}

		JSONArray jsonArray = new JSONArray();

		if (!selectedSelectors.isEmpty()) {
			for (String key : selectedSelectors.keySet()) {
				JSONObject jsonObject = selectedSelectors.get(key);
				jsonArray.put(jsonObject);
			}
		}

		searchParams = new HashMap<>();
		searchParams.put("selectors", jsonArray.toString());
		searchParams.put("keyWord", keyWord);

		// 下拉刷新
		if (refreshLayout.isRefreshing()) {
			refreshLayout.refreshComplete();
		}

		refreshLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshLayout.autoRefresh(false);
			}
		}, 400);
	}

	/**
	 * Writes the flag with commit, so later instances read true in onCreate and skip the toast.
	 */
	public void showRestoreTip() {
		if (!restoreTipShown) {
			ToastUtils.showLongToast("再次点击该选项，可以撤销此搜索条件哦~");
			restoreTipShown = true;
			SharedPreferences.Editor editor = MyApplication.getInstance().getSharedPreferences("gartezo", Context.MODE_PRIVATE).edit();
			editor.putBoolean("match_search_menu_restore_tip", true);
			editor.commit();
		}
	}

	public void showLoading2() {
		loadingPanel.setVisibility(View.VISIBLE);
		loadFailPanel.setVisibility(View.GONE);
	}

	/**
	 * 恢复指定menu的默认状态
	 */
	public void resetMenuState(String menuKey) {
		FilterGroup.clearGroupSelection(menus, menuKey);
	}

	/**
	 * 恢复原始状态
	 */
	public void resetMenus() {
		// Removes the open menu with a 100 ms fade, collapses every menu, then re-expands those in
		// selectedMenuKeys. Example: with selectedMenuKeys holding "time", only the time menu
		// stays expanded. The order matters, because collapseAll would otherwise leave active
		// menus collapsed.
		if (currentFragment != null) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.setCustomAnimations(R.anim.fade_in_100, R.anim.fade_out_100);
			transaction.remove(currentFragment);
			transaction.commit();
		}

		currentFragment = null;
		FilterGroup.collapseAll(menus); // [关键] 设置menu展开或折叠状态

		// 已选中的menu 重新展开
		if (selectedMenuKeys != null && selectedMenuKeys.size() > 0) {
			for (String key1 : selectedMenuKeys) {
				for (FilterGroup menu : menus) {
					if (key1.equals(menu.key)) {
						menu.expanded = true;
						break;
					}
				}
			}
		}

		selectedMenu = null;

		// Null until onCreateView has built the adapter.
		if (menuAdapter != null) {
			menuAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 删除指定key的选中条件
	 */
	public void removeSelector(String key) {
		// Stopping right after the removal keeps the loop from stepping through a key set that has
		// just changed; the net effect is that the key is removed if it is present.
		for (String skey : selectedSelectors.keySet()) {
			if (skey.equals(key)) {
				selectedSelectors.remove(key);
				break;
			}
		}
	}

	/**
	 * 点击地点或日期的单选过滤项的回调
	 */
	public void onSelectorSelected(FilterGroup menu, FilterItem item, String cityCode) {
		// Tapping an already selected item, other than the custom item, clears that menu's choice;
		// any other tap selects the item. Both paths end in refreshSearch.
		if (item.selected && (!item.value.equals("自定义"))) {
			// 撤销选中状态
			selectedMenuKeys.remove(menu.key);

			menu.selectedName = "";
			resetMenus();
			resetMenuState(menu.key);
			item.selected = false;

			removeSelector(menu.key);
		} else {
			// 添加到选中列表
			if (!selectedMenuKeys.contains(menu.key)) {
				selectedMenuKeys.add(menu.key);
			}

			menu.selectedName = item.value;
			resetMenus();
			resetMenuState(menu.key);

			item.selected = true;
			// A choice made here always switches the location state to nearby and clears the city
			// and area ids.
			showNearby = true;
			showArea = false;
			lastCityId = "";
			lastAreaId = "";

			// 生成提交参数集合
			String firstKey = menu.key;
			// The selector object is firstKey = menu key, secondKey = "nearby", thirdKey = item
			// key, plus coordinates when known and cityCode.
			String secondKey = "nearby";
			String thirdKey = item.key;

			removeSelector(firstKey);

			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("firstKey", firstKey);
				jsonObject.put("secondKey", secondKey);
				jsonObject.put("thirdKey", thirdKey);

				// 生成附加信息
				Coordinate coordinate = MyApplication.getInstance().state;
				if (coordinate != null) {
					String geoHashStr = coordinate.geoHashStr;
					String longitude = coordinate.longitude + "";
					String latitude = coordinate.latitude + "";
					jsonObject.put("geoHashStr", geoHashStr);
					jsonObject.put("longitude", longitude);
					jsonObject.put("latitude", latitude);
				}
				// A null cityCode leaves the key out, since org.json's put with a null value
				// removes the mapping.
				jsonObject.put("cityCode", cityCode);
				selectedSelectors.put(firstKey, jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The undo hint is only offered when a choice is added, not when one is cleared.
			showRestoreTip();
		}

		refreshSearch(); // 根据新的条件刷新结果列表
	}

	/**
	 * 选择日期范围后的回调
	 */
	public void onTimeRangeSelected(FilterGroup menu, List<CalendarTime> timeRange) {
		// A non-null range must hold at least two entries: the first is the start and the second
		// the end, both stored as milliseconds and sent as the secondKey and thirdKey strings. A
		// null range clears the date choice.
		if (timeRange != null) {
			// 添加到选中列表
			if (!selectedMenuKeys.contains(menu.key)) {
				selectedMenuKeys.add(menu.key);
			}

			resetMenus();
			resetMenuState(menu.key);
			startTime = timeRange.get(0).toMillis();
			endTime = timeRange.get(1).toMillis();

			// 生成提交参数集合
			String firstKey = menu.key;
			String secondKey = startTime + "";
			String thirdKey = endTime + "";
			removeSelector(firstKey);

			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("firstKey", firstKey);
				jsonObject.put("secondKey", secondKey);
				jsonObject.put("thirdKey", thirdKey);
				selectedSelectors.put(firstKey, jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			selectedMenuKeys.remove(menu.key);
			resetMenus();
			removeSelector(menu.key);
			// Zeroing the range means the date menu reopens with no range preset.
			startTime = 0;
			endTime = 0;
		}

		refreshSearch();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Loads only when the view is built and the page is visible; once the selectors are
		// loaded, resuming just hides the loading panel.
		if (viewReady && userVisible) {
			if (selectorsLoaded) {
				loadingPanel.setVisibility(View.GONE);
			} else {
				// 获取默认筛选
				request("/match/selectors", selectorParams, null, 600);
			}
		}
	}

	@Override
	public void onPause() {
		// Ends a running refresh so that it does not stay in progress while paused.
		if ((refreshLayout != null) && refreshLayout.isRefreshing()) {
			refreshLayout.refreshComplete();
		}

		super.onPause();
	}

	@Override
	protected void loadData() {
		// Called at the end of onCreateView and possibly by the base class; the guard drops calls
		// made before the view exists or while the page is hidden.
		if (viewReady && userVisible) {
			// 获取默认筛选
			request("/match/selectors", selectorParams, null, 600);
		}
	}

	@Override
	public void onCacheLoaded(String key, boolean reload) {
		switch (key) {
			case "/match/selectors":
				// For the selectors key, a post of the selectors request follows.
				requestPost("/match/selectors", "/match/selectors", selectorParams, null, true);
				break;

			default:
				break;
		}
	}

	@Override
	public void onData(String key, ApiResult result, JSONArray data, Paging pageInfo) throws JSONException {
		switch (key) {
			case "/match/selectors":
				// Only result code 30001 applies the reply; any other code shows the server
				// message as a toast.
				switch (result.code) {
					case 30001:
						// 更新menu数据
						selectedSelectors.clear();
						menus.clear();
						selectedMenuKeys.clear();

						// The first object in data carries the menu definitions and an optional
						// selectedSelector array of preset choices.
						JSONArray menuArray = data.getJSONObject(0).getJSONArray("selectors");

						for (int i = 0; i < menuArray.length(); i++) {
							menus.add(new FilterGroup(menuArray.getJSONObject(i)));
						}

						JSONArray jsonArray = data.getJSONObject(0).optJSONArray("selectedSelector");

						if ((jsonArray != null) && (jsonArray.length() > 0)) {
							for (int j = 0; j < jsonArray.length(); j++) {
								JSONObject object = jsonArray.getJSONObject(j);

								if (object != null) {
									// Each preset is copied into a fresh selector object, its menu
									// key is recorded, and FilterGroup.selectItem is called with
									// the menu key and secondKey.
									String firstKey = object.optString("firstKey");
									String secondKey = object.optString("secondKey");
									String thirdKey = object.optString("thirdKey");
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("firstKey", firstKey);
									jsonObject.put("secondKey", secondKey);
									jsonObject.put("thirdKey", thirdKey);
									selectedMenuKeys.add(firstKey);
									FilterGroup.selectItem(menus, firstKey, secondKey); // 默认选项

									switch (firstKey) {
										// For time, secondKey and thirdKey are the start and end
										// in milliseconds, the same form onTimeRangeSelected
										// sends.
										case "time":
											startTime = Long.valueOf(secondKey);
											endTime = Long.valueOf(thirdKey);
											break;
										case "location":
											// Nearby presets also select the item named by
											// thirdKey. Other location presets switch to area mode
											// and add the province, city and area codes to the
											// selector. An empty areaCode becomes "all" for
											// lastAreaId, while the selector keeps the raw value.
											if (secondKey.equals("nearby")) {
												showNearby = true;
												showArea = false;
												FilterGroup.selectItem(menus, firstKey, thirdKey); // 附近的默认选项
											} else {
												showNearby = false;
												showArea = true;
												lastCityId = object.optString("cityCode");

												String areaId = object.optString("areaCode");
												lastAreaId = StringUtils.isEmpty(areaId) ? "all" : areaId;
												jsonObject.put("provinceCode", object.optString("provinceCode"));
												jsonObject.put("cityCode", lastCityId);
												jsonObject.put("areaCode", areaId);
											}
											break;
									}

									selectedSelectors.put(firstKey, jsonObject);

								}
							}
						}

						menuAdapter.notifyDataSetChanged();

						loadFailPanel.setVisibility(View.GONE);

						// 隐藏loadingPanel
						AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
						// Fades the loading panel out over 200 ms and hides it only when the
						// animation ends.
						animation.setDuration(200);
						animation.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								loadingPanel.setVisibility(View.GONE);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}
						});
						loadingPanel.startAnimation(animation);

						// Starts the first search with the preset selectors, then marks the
						// selectors as loaded.
						refreshSearch();
						selectorsLoaded = true; //标记成已经完成加载
						break;

					default:
						ToastUtils.showShortToast(result.message);
						break;
				}
				break;

			case "/searchMatches":
				switch (result.code) {
					case 30001:
						// A null pageInfo or a refresh page replaces the results and scrolls to
						// the top; otherwise rows are appended.
						if ((pageInfo == null) || pageInfo.isRefresh) {
							// 下拉刷新
							results.clear();
							scrollToTop();
						}

						if (data.length() > 0) {
							for (int i = 0; i < data.length(); i++) {
								results.add(new Moment(data.getJSONObject(i)));
							}
						}

						resultAdapter.notifyDataSetChanged();
						break;

					default:
						ToastUtils.showShortToast(result.message);
						break;
				}

				// Runs for every result code, so an empty list always gets the empty view.
				if (results.size() == 0) {
					resultGrid.setEmptyView(getActivity().getLayoutInflater().inflate(R.layout.empty_content, null));
				}

				// The first argument says whether this page came back empty, the second whether
				// more pages remain; a null pageInfo counts as no more.
				loadMoreContainer.loadMoreFinish(data.length() == 0, (pageInfo != null) && (!pageInfo.isEnd));
				refreshLayout.refreshComplete();
				break;
		}
	}

	@Override
	public void onNoNetwork(String key) {
		switch (key) {
			case "/match/selectors":
				// A failed selectors load swaps the loading panel for the tappable failure panel.
				loadingPanel.setVisibility(View.GONE);
				loadFailPanel.setVisibility(View.VISIBLE);
				break;

			case "/searchMatches":
				if (results.size() == 0) {
					resultGrid.setEmptyView(activity12.getLayoutInflater().inflate(R.layout.empty_content, null));
				}

				// onLoadError is called after the finish call, so its retry text and click
				// listener are what the footer keeps.
				loadMoreContainer.loadMoreFinish(true, false);
				refreshLayout.refreshComplete();
				footerView.onLoadError(loadMoreContainer, "点击重新加载");
				break;
		}
	}

	public void scrollToTop() {
		if (resultGrid != null) {
			resultGrid.smoothScrollToPosition(0);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Drops the activity reference so it is not held past detach.
		activity12 = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// ---------------------------以下是在页面真正被销毁时---------------------------//
		eventBus.unregister(this);
	}

	/**
	 * Footer of the load-more grid. The container drives it through LoadMoreUIHandler, and
	 * onNoNetwork calls onLoadError directly. As an inner class, it reads results and sends
	 * requests through the fragment.
	 */
	private final class LoadMoreFooterView extends RelativeLayout implements LoadMoreUIHandler {
		private TextView footerText;

		public LoadMoreFooterView(Context context) {
			super(context);
			View footer = LayoutInflater.from(getContext()).inflate(R.layout.load_more_default_footer, this);
			this.footerText = (TextView) footer.findViewById(R.id.load_more_default_footer_text_view);
		}

		@Override
		public void onLoading(in.srain.cube.views.loadmore.LoadMoreContainer container) {
			setVisibility(View.VISIBLE);
			// Each state clears the click listener, so only the error state is tappable.
			footerText.setOnClickListener(null);
			footerText.setText("正在加载搜索结果");
			JumpingBeans.with(footerText).appendEllipsis().build();
		}

		@Override
		public void onLoadFinish(in.srain.cube.views.loadmore.LoadMoreContainer container, boolean emptyResult, boolean hasMore) {
			footerText.setOnClickListener(null);

			// With no more pages, an empty page while results is empty shows the nothing-found
			// text; all other cases show the all-loaded text. When more pages remain, the footer
			// is set to INVISIBLE, which hides it but keeps its space.
			if (!hasMore) {
				setVisibility(View.VISIBLE);
				if (emptyResult) {
					if (results.size() == 0) {
						footerText.setText("没有搜索到相关内容哦~");
					} else {
						footerText.setText("已加载完所有搜索结果");
					}
				} else {
					footerText.setText("已加载完所有搜索结果");
				}
			} else {
				setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onWaitToLoadMore(in.srain.cube.views.loadmore.LoadMoreContainer container) {
			footerText.setOnClickListener(null);
			setVisibility(View.VISIBLE);
			footerText.setText("点击加载更多搜索结果");
		}

		/**
		 * Retry puts the footer back into loading and posts the search with the current
		 * searchParams and pageInfo.
		 */
		public void onLoadError(in.srain.cube.views.loadmore.LoadMoreContainer container, String errorMessage) {
			footerText.setText(errorMessage);
			footerText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onLoading(container);
					requestPost("/searchMatches", "/searchMatches", searchParams, pageInfo, true);
				}
			});
		}
	}
}
