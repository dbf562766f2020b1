/*
 * Lets the user pick a location on a Baidu map and returns it to the caller by broadcast. The
 * selected coordinate is whatever lies under a fixed marker view over the map. Each finished map
 * move converts the marker's screen point to latitude and longitude, reverse-geocodes it for an
 * address and, in nearby mode, searches points of interest around it. Keyword search within the
 * current city and nearby search within 2000 m both page results into the shared poiList through a
 * load-more list. The start position comes from intent extras, then application state, then the
 * first location fix.
 */
package cn.gartezo.app.module.baidu_lbs.location;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.GeoHash;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.model.Coordinate;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;

import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.loadmore.LoadMoreContainer;

import java.util.ArrayList;
import java.util.List;
import android.util.Log;

public class ChooseCoordinateActivity extends BaseActivity {

	private RelativeLayout mapPanel;
	private MapView mapView = null;
	private BaiduMap baiduMap = null;
	
	private LocationClient locationClient = null;
	/**
	 * Stays null until the first map move starts; onMapStatusChangeStart replaces it on every move
	 * and onDestroy releases the last one.
	 */
	private GeoCoder geoCoder = null;
	private PoiSearch poiSearch = null;
	
	/**
	 * 用户输入的最后一次搜索关键字
	 */
	private String lastKeyword = "";
	
	private EditText searchInput;
	private ImageButton searchButton;
	/**
	 * Trimmed text from the latest search tap; compared with lastKeyword when results arrive to
	 * decide whether they replace the list or append to it.
	 */
	private String keyword = "";
	
	/**
	 * Geohash strings of the center whose nearby results were last shown (lastAddress) and of the
	 * latest nearby request (currentAddress); a mismatch restarts paging and clears the list.
	 */
	private String lastAddress = "";
	private String currentAddress = "";
	
	/**
	 * 搜索模式，1为按关键字搜索，2为按地标附近搜索
	 */
	private int searchMode = 1;
	
	/**
	 * 地图移动结束后是否按新位置搜索附近，点击搜索结果移动地图时为false
	 */
	private boolean followMapMove = true;
	
	/**
	 * 所查询的城市
	 */
	private String city = "";
	
	/**
	 * 搜索结果列表
	 */
	private LoadMoreListViewContainer loadMoreContainer;
	
	/**
	 * 每页查询数量最大值
	 */
	private int pageSize = 10;
	
	/**
	 * 当前查询的页面
	 */
	private int pageIndex = 0;
	
	private ListView resultList;
	private PoiResultAdapter resultAdapter;
	private List<PoiInfo> poiList = new ArrayList<PoiInfo>();
	
	private CustomTitleBar titleBar;
	
	/**
	 * Coordinate sent back on confirm; filled at start, then overwritten by map moves, reverse
	 * geocoding, POI taps and the first keyword or nearby result.
	 */
	private Coordinate selectedLocation = new Coordinate();
	
	/**
	 * Once true, later location fixes no longer recenter the map or replace selectedLocation.
	 */
	private boolean hasSelection = false;
	
	/**
	 * 地标标志在屏幕上的中心点
	 */
	private int[] centerPoint = new int[2];
	
	/**
	 * Broadcast action taken from the launching intent; used for both success and failure results.
	 */
	private String action = "";
	
	@Override
	public final String getPageName() {
		return "ChooseCoordinateActivity";
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleBar = super.titleBar;
		setContentFromLayout(R.layout.choose_coordinate);
		
		titleBar.setTitle("选择位置");
		titleBar.setRightBtnText(R.string.sure);
		// Broadcasts the coordinate under "coordinate" with success true, then finishes the
		// activity on top of ActivityStack.
		titleBar.setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {
			@Override
			public void onRightBtnClicked(View view) {
				if (selectedLocation == null) {
					sendFailureResult();
					return;
				}
				Intent intent = new Intent(action);
				Bundle bundle = new Bundle();
				bundle.putSerializable("coordinate", selectedLocation);
				intent.putExtras(bundle);
				intent.putExtra("success", true);
				sendBroadcast(intent);
				ActivityStack.finishActivity(ActivityStack.getInstance().peek());
			}
		});
		// Confirm stays disabled until a location fix arrives or a reverse geocode succeeds; each
		// finished map move disables it again.
		titleBar.setRightTextBtnEnabled(false);
		titleBar.setOnLeftImageBtnClickedListener(new CustomTitleBar.LeftImageBtnClickedListener() {
			@Override
			public void onLeftImageBtnClicked() {
				sendFailureResult();
			}
		});
		
		action = getIntent().getStringExtra("action");
		mapPanel = (RelativeLayout) findViewById(R.id.rl_map_panel);
		mapView = (MapView) findViewById(R.id.map_view);
		searchInput = (EditText) findViewById(R.id.et_search_keyword);
		searchButton = (ImageButton) findViewById(R.id.ibtn_search);
		loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);
		resultList = (ListView) findViewById(R.id.lv_search_result);
		
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// city is set only by location fixes, so keyword search is blocked until the first
				// fix reports a city.
				if (StringUtils.isNotEmpty(city)) {
					keyword = searchInput.getText().toString().trim();
					
					if (StringUtils.isNotEmpty(keyword)) {
						// A new search clears the list and starts again in keyword mode at page 0;
						// the post-increment below sends page 0 and leaves pageIndex at 1, so the
						// next load-more asks for page 1.
						pageIndex = 0;
						poiList.clear();
						resultAdapter.notifyDataSetChanged();
						searchMode = 1;
						if (!lastKeyword.equals(keyword)) {
							pageIndex = 0;
						}
						
						PoiCitySearchOption option = new PoiCitySearchOption();
						option.city(city);
						// keyword is already known to be non-empty here, so the fixed default
						// keyword is never used on this path.
						option.keyword(StringUtils.isEmpty(keyword) ? "运动" : keyword);
						option.pageCapacity(pageSize);
						option.pageNum(pageIndex++);
						
						poiSearch.searchInCity(option);
					}
				} else {
					ToastUtils.showShortToast("没有获取到您的位置，暂时无法搜索");
				}
			}
		});
		
		//搜索结果列表滚动到底部时加载更多
		loadMoreContainer.useDefaultHeader();
		loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
			
			@Override
			public void onLoadMore(LoadMoreContainer container) {
				// Continues whichever search is active. After a keyword search with pageSize 10,
				// the first load-more sends pageNum 1 and leaves pageIndex at 2.
				switch (searchMode) {
				case 1:		//按关键词查询
					if (!lastKeyword.equals(keyword)) {
						pageIndex = 0;
					}
					
					PoiCitySearchOption option = new PoiCitySearchOption();
					option.city(city);
					option.keyword(StringUtils.isEmpty(keyword) ? "运动" : keyword);
					option.pageCapacity(pageSize);
					option.pageNum(pageIndex++);
					
					poiSearch.searchInCity(option);
					break;
				case 2:		//按地标附近查询
					// Searches again around selectedLocation; if its geohash still equals
					// lastAddress, searchNearby keeps counting pages instead of restarting.
					searchNearby(new LatLng(selectedLocation.latitude, selectedLocation.longitude));
					break;
				}
			}
		});
		
		baiduMap = mapView.getMap();
		baiduMap.setMyLocationEnabled(true);
		locationClient = new LocationClient(context);
		locationClient.registerLocationListener(new LocationListener());
		LocationClientOption locationClientOption = new LocationClientOption();
		// Requests bd09ll coordinates, the type the Baidu map uses, and address data so getAddrStr
		// and getCity are filled in fixes.
		locationClientOption.setCoorType("bd09ll");
		locationClientOption.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
		locationClientOption.setIsNeedAddress(true);
		locationClient.setLocOption(locationClientOption);
		locationClient.start();
		locationClient.requestLocation();
		
		poiSearch = PoiSearch.newInstance();
		poiSearch.setOnGetPoiSearchResultListener(new PoiSearchListener());
		
		// If there are no extras or no "coordinate" entry, the dereference throws and the catch
		// block falls back to the coordinate in application state.
		try {
			Bundle bundle = getIntent().getExtras();
			Coordinate coordinate = (Coordinate) bundle.getSerializable("coordinate");
			selectedLocation.id = coordinate.id;
			selectedLocation.longitude = coordinate.longitude;
			selectedLocation.latitude = coordinate.latitude;
			selectedLocation.geoHashStr = coordinate.geoHashStr;
			selectedLocation.address = coordinate.address;
			selectedLocation.addressName = coordinate.addressName;
			hasSelection = true;
			LatLng currentLatLng = new LatLng(selectedLocation.latitude, selectedLocation.longitude);
			MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(currentLatLng).zoom(15f).build());
			baiduMap.setMapStatus(mapStatusUpdate);
			
			searchMode = 2;
			searchNearby(currentLatLng);
		} catch (Exception e) {
			// When application state is also null, nothing is selected yet and the first location
			// fix supplies the start position.
			Coordinate coordinate = MyApplication.getInstance().state;
			if (coordinate != null) {
				selectedLocation.id = coordinate.id;
				selectedLocation.longitude = coordinate.longitude;
				selectedLocation.latitude = coordinate.latitude;
				selectedLocation.geoHashStr = coordinate.geoHashStr;
				selectedLocation.address = coordinate.address;
				selectedLocation.addressName = coordinate.addressName;
				hasSelection = true;
				LatLng currentLatLng = new LatLng(coordinate.latitude, coordinate.longitude);
				MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(currentLatLng).zoom(15f).build());
				baiduMap.setMapStatus(mapStatusUpdate);
				
				searchMode = 2;
				searchNearby(currentLatLng);
			}
		}
		
		baiduMap.setOnMapStatusChangeListener(new MapStatusChangeListener());
		// A touch means the user is dragging the map, so nearby mode resumes and following map
		// moves is re-enabled after a POI tap turned it off.
		baiduMap.setOnMapTouchListener(new BaiduMap.OnMapTouchListener() {
			@Override
			public void onTouch(MotionEvent event) {
				searchMode = 2;
				followMapMove = true;
			}
		});
		
		resultAdapter = new PoiResultAdapter(context, poiList);
		resultAdapter.listener = new PoiItemClickListener();
		resultList.setAdapter(resultAdapter);
		
		// The marker is added on top of the map inside mapPanel; its center, measured relative to
		// mapPanel, is the point that map moves resolve to a coordinate.
		final LocationMarkerView markerView = new LocationMarkerView(context);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mapPanel.addView(markerView, layoutParams);
		centerPoint = new int[2];
		
		final int[] parentPoint = new int[2];
		
			// Posting waits until layout so positions and sizes are known. Example: marker at
			// window (500, 800), panel at (0, 200), marker 60×80 gives centerPoint (530, 640).
			mapPanel.post(new Runnable() {
				@Override
				public void run() {
					mapPanel.getLocationInWindow(parentPoint);
					markerView.getLocationInWindow(centerPoint);
					centerPoint[0] = centerPoint[0] - parentPoint[0] + markerView.getWidth() / 2;
					centerPoint[1] = centerPoint[1] - parentPoint[1] + markerView.getHeight() / 2;
				}
			});
	}
	
	/**
	 * Tells the caller that no location was chosen and closes the activity on top of the stack.
	 */
	private void sendFailureResult() {
		Intent intent = new Intent(action);
		intent.putExtra("success", false);
		sendBroadcast(intent);
		ActivityStack.finishActivity(ActivityStack.getInstance().peek());
	}
	
	/**
	 * Uses the center's geohash as a key: the same center continues to the next page, while a
	 * different center restarts at page 0. The keyword is fixed, the radius is 2000 meters, and
	 * pageIndex is post-incremented like in keyword search.
	 */
	private void searchNearby(LatLng center) {
		currentAddress = GeoHash.getInstance().encode(center.latitude, center.longitude);
		if (!lastAddress.equals(currentAddress)) {
			pageIndex = 0;
		}
		
		PoiNearbySearchOption option = new PoiNearbySearchOption();
		option.keyword("运动");
		option.pageNum(pageIndex++);
		option.pageCapacity(pageSize);
		option.location(center);
		option.radius(2000);
		
		poiSearch.searchNearby(option);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key reports failure and closes the activity on top of the stack.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			sendFailureResult();
		}
		return false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The map view needs the activity's pause and resume forwarded to it.
		mapView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops location updates and releases the map, geocoder and POI search; an exception is
		// only printed so teardown continues.
		try {
			if (locationClient != null) {
				locationClient.stop();
			}
			if (mapView != null) {
				mapView.onDestroy();
			}
			if (geoCoder != null) {
				geoCoder.destroy();
			}
			if (poiSearch != null) {
				poiSearch.destroy();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private final class LocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Every fix refreshes the current-location dot, its accuracy circle and its icon.
			if (location != null) {
				MyLocationData.Builder locationBuilder = new MyLocationData.Builder();
				locationBuilder.accuracy(location.getRadius());
				locationBuilder.latitude(location.getLatitude());
				locationBuilder.longitude(location.getLongitude());
				MyLocationData myLocationData = locationBuilder.build();
				baiduMap.setMyLocationData(myLocationData);
				BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_current_location);
                MyLocationConfiguration myLocationConfiguration = new MyLocationConfiguration(
                		MyLocationConfiguration.LocationMode.NORMAL, true, bitmapDescriptor);
                baiduMap.setMyLocationConfigeration(myLocationConfiguration);
                
                // Only the first fix, and only when no start coordinate exists, recenters the map
                // at zoom 15, builds selectedLocation and stores it in application state for later
                // use.
                if (!hasSelection) {
                	hasSelection = true;
                	LatLng currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        			MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(currentLatLng).zoom(15f).build());
        			baiduMap.setMapStatus(mapStatusUpdate);
        			
        			selectedLocation = new Coordinate();
                	selectedLocation.longitude = location.getLongitude();
                	selectedLocation.latitude = location.getLatitude();
                	selectedLocation.geoHashStr = GeoHash.getInstance().encode(location.getLatitude(), location.getLongitude());
                	selectedLocation.address = location.getAddrStr();
                	
                	MyApplication.getInstance().state = selectedLocation;	//更新地理位置坐标
                }
                
                // Any fix enables confirm and refreshes the city used by keyword search.
                titleBar.setRightTextBtnEnabled(true);
                
                city = location.getCity() != null ? location.getCity() : "";
			}
		}

	}

	private final class PoiSearchListener implements OnGetPoiSearchResultListener {

		@Override
		public void onGetPoiResult(PoiResult result) {
			List<PoiInfo> list = result.getAllPoi();
			// An empty or missing first page clears the whole list, and any empty page tells the
			// footer there is nothing more to load.
			if (list == null || list.size() <= 0) {		//未搜索到内容
				// pageIndex was already incremented when the request was sent, so a value of 1 or
				// less means the empty result was for page 0.
				if (pageIndex <= 1) {
					poiList.clear();
				}
				resultAdapter.notifyDataSetChanged();
				loadMoreContainer.loadMoreFinish(true, false);
			} else {
				switch (searchMode) {
				case 1:		//按关键词查询
					// On the first page, the list scrolls to the top, the top result's name
					// becomes addressName, and the map animates to it over 600 ms. Because the
					// mode is 1, the resulting move does not start a nearby search.
					if (result.getCurrentPageNum() == 0) {
						resultList.smoothScrollToPosition(0);
						selectedLocation.addressName = list.get(0).name;
						MapStatusUpdate update = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(list.get(0).location).zoom(15f).build());
						baiduMap.animateMapStatus(update, 600);
					}
					// Results for a keyword different from the last one replace the list; results
					// for the same keyword are added to it.
					if (!lastKeyword.equals(keyword)) {
						poiList.clear();
					}
					lastKeyword = keyword;
					break;
				case 2:		//按地标附近查询
					if (result.getCurrentPageNum() == 0) {
						resultList.smoothScrollToPosition(0);
						selectedLocation.addressName = list.get(0).name;
					}
					// Results for a new center replace the list; more pages for the same center
					// are added.
					if (!lastAddress.equals(currentAddress)) {
						poiList.clear();
					}
					lastAddress = currentAddress;
					break;
				}
				
				poiList.addAll(list);
				resultAdapter.notifyDataSetChanged();
				
				// A full page means more results may exist. For example, 10 results with pageSize
				// 10 keep load-more on, while 7 results turn it off.
				if (list.size() == pageSize) {		//每页返回数量最大值
					loadMoreContainer.loadMoreFinish(false, true);
				} else {
					loadMoreContainer.loadMoreFinish(false, false);
				}
			}
			
			if (list != null) {
				// Writes the paging counters and each result to the debug log.
				Log.d("coordapp", "**********totalPage:" + result.getTotalPageNum() + "    currentPage:" + result.getCurrentPageNum());
				for (PoiInfo info : list) {
					Log.d("coordapp", info.address + "        " + info.name);
				}
			}
		}

		@Override
		public void onGetPoiDetailResult(PoiDetailResult result) {
			
		}

		@Override
		public void onGetPoiIndoorResult(PoiIndoorResult result) {
			
		}
		
	}
	
	private final class MapStatusChangeListener implements BaiduMap.OnMapStatusChangeListener {

		@Override
		public void onMapStatusChangeFinish(MapStatus mapStatus) {
			// The marker's screen center becomes the selected coordinate wherever the map stops.
			LatLng center = baiduMap.getProjection().fromScreenLocation(new Point(centerPoint[0], centerPoint[1]));
			// Confirm stays off until the reverse geocode for this new point succeeds.
			titleBar.setRightTextBtnEnabled(false);
			selectedLocation.geoHashStr = GeoHash.getInstance().encode(center.latitude, center.longitude);
			selectedLocation.longitude = center.longitude;
			selectedLocation.latitude = center.latitude;
			geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(center));
			
			// Only user drags search again: touch sets mode 2 and following on, while a POI tap
			// turns following off and keyword results leave mode 1.
			if (searchMode == 2 && followMapMove) {
				searchNearby(center);
			}
		}

		@Override
		public void onMapStatusChange(MapStatus mapStatus) {
			
		}

		@Override
		public void onMapStatusChangeStart(MapStatus mapStatus) {
			// A fresh geocoder is created at the start of every move; onMapStatusChangeFinish uses
			// this instance for its reverse geocode.
			if (geoCoder != null) {
				geoCoder.destroy();
			}
			geoCoder = GeoCoder.newInstance();
			geoCoder.setOnGetGeoCodeResultListener(new ReverseGeocodeListener());
		}
		
	}
	
	//逆地理编码（由经纬度获取地址）
	private final class ReverseGeocodeListener implements OnGetGeoCoderResultListener {

		@Override
		public void onGetGeoCodeResult(GeoCodeResult result) {
			
		}

		@Override
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
			// A failed or empty result leaves the address unchanged and confirm disabled until the
			// next move or location fix.
			if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
				selectedLocation.address = result.getAddress();
				titleBar.setRightTextBtnEnabled(true);
			}
		}
		
	}
	
	private final class PoiItemClickListener implements PoiResultAdapter.OnPoiSelectedListener {

		@Override
		public void onPoiSelected(PoiInfo poiInfo) {
			// Redraws the rows, takes the POI name as addressName and animates the map to it;
			// following is turned off so the move that results keeps the current list.
			resultAdapter.notifyDataSetChanged();
			
			LatLng target = poiInfo.location;
			selectedLocation.addressName = poiInfo.name;
			
			MapStatusUpdate update = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(target).zoom(15f).build());
			baiduMap.animateMapStatus(update, 600);
			followMapMove = false;
		}
		
	}
	
}
