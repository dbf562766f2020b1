/*
 * Shows teams near the user's position in a pull-to-refresh list with load-more paging, driven by
 * the coordinate shared in MyApplication state. loadData runs once the view exists and the
 * fragment is visible. With no coordinate it starts Baidu location, and the listener stores the
 * coordinate and triggers an auto refresh. With a coordinate it triggers the refresh directly. A
 * refresh builds requestParams from the coordinate and posts with a reset pageState, load-more and
 * the footer's retry post with the same params and pageState, and onData or onNoNetwork update the
 * team list, the empty view and the footer, then close the header.
 */
package cn.gartezo.app.module.nearby;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.LazyFragment;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.GeoHash;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Coordinate;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.Team;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.loadmore.LoadMoreUIHandler;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NearbyTeamListFragment extends LazyFragment {

	public SwipeMenuListView listView ;
	private PtrFrameLayout ptrFrame ;
	private LoadMoreListViewContainer loadMoreContainer ;
	private NearbyTeamFooterView footerView ;
	private NearbyTeamAdapter adapter ;

	/**
	 * Shared by refresh and load-more. It is reset before each refresh and passed unchanged by
	 * load-more and by the footer's retry.
	 */
	private Paging pageState ;
	private List<Team> teams ;

	private View rootView ;
	private Activity activity ;

    /**
     * Rebuilt from the coordinate on each refresh that has one, and reused by load-more and retry.
     * It stays null until such a refresh has run.
     */
    private Map<String, String> requestParams ;

    /**
     * Set once the views below exist. loadData checks it so that a call before onCreateView
     * touches no views.
     */
    private boolean viewCreated;

    /**
     * At most one client is kept: startLocating stops the old one before replacing it, and
     * onDestroy stops the last one.
     */
    private LocationClient locationClient = null;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity ;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Created in onCreate rather than with the view, so the list and paging survive when
        // onCreateView reuses rootView.
        teams = new ArrayList<Team>() ;
        pageState = new Paging() ;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A kept rootView is reused as it is, so the adapter, the listeners and the loadData call
        // are not set up again on this path.
        if (rootView != null && savedInstanceState == null) {
            // 若rootview不为null,而savedInstanceState==null,说明这个fragment已经创建过,
            // 并且没有被回收,那么可以直接使用 
            if(rootView != null && rootView.getParent() != null){
            	((ViewGroup) rootView.getParent()).removeView(rootView); 
            }
        }else{
        	// 否则这个fragment是首次创建,或者曾经被回收,
        	// 都需要重新创建rootView. 
        	rootView = activity.getLayoutInflater().inflate(R.layout.nearby_list, null);
        	// The adapter holds the teams list itself, so onData edits that list and only has to
        	// call notifyDataSetChanged.
        	adapter = new NearbyTeamAdapter(activity, teams);
        	listView = (SwipeMenuListView) rootView.findViewById(R.id.swlv_nearby);
        	
        	// 初始化下拉刷新的视图
            ptrFrame = (PtrFrameLayout) rootView.findViewById(R.id.material_style_ptr_frame);
            final MaterialHeader header = new MaterialHeader(activity);
            header.setColorSchemeColors(getResources().getIntArray(R.array.google_colors));
            header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
            header.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15.0F), 0, in.srain.cube.util.LocalDisplay.dp2px(15.0F));
            header.setPtrFrameLayout(ptrFrame);
            // 初始化下拉刷新的机制
            ptrFrame.setPinContent(true);
            // Short close animations. setLoadingMinTime keeps a refresh shown for at least 600 ms
            // even when data comes back sooner.
            ptrFrame.setDurationToClose(100);
            ptrFrame.setDurationToCloseHeader(100);
            ptrFrame.setLoadingMinTime(600);
            ptrFrame.setHeaderView(header);
            // The header is both the view the frame shows and a UI handler of that frame, so it
            // follows the pull and refresh states.
            ptrFrame.addPtrUIHandler(header);
            ptrFrame.setPtrHandler(new PtrHandler() {
                @Override
                public void onRefreshBegin(PtrFrameLayout frame) {
                    // Without a coordinate no request is sent: the header closes at once and
                    // locating starts. The location listener later calls onCacheLoaded, whose
                    // autoRefresh comes back here with a coordinate stored.
                    Coordinate coordinate = MyApplication.getInstance().state;
                    // 设置请求参数
                    if(coordinate != null){
                        requestParams = new HashMap<>();
                        requestParams.put("geoHashStr", coordinate.geoHashStr);
                        requestParams.put("latitude", coordinate.latitude + "");
                        requestParams.put("longitude", coordinate.longitude + "");

                        // Paging is reset before a refresh request. Load-more calls pass false
                        // instead of true and leave pageState as it is.
                        pageState.reset() ;
                        requestPost("/nearbyTeams", "/nearbyTeams", requestParams, pageState, true);
                    }else{
                        ptrFrame.refreshComplete();
                        startLocating();
                    }
                }

                @Override
                public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                    // A pull is allowed only while the list is scrolled to its top.
                    return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
                }
            });

            // 初始化加载更多时的视图
            loadMoreContainer = (LoadMoreListViewContainer) rootView.findViewById(R.id.load_more_list_view_container);
            loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
                @Override
                public void onLoadMore(LoadMoreContainer container) {
                    // Reuses requestParams from the last refresh and pageState as earlier requests
                    // left it.
                    requestPost("/nearbyTeams", "/nearbyTeams", requestParams, pageState, false);
                }
            });
            footerView = new NearbyTeamFooterView(activity);
            // The footer is both the view shown under the list and the handler told of load
            // states, so its text follows loading, finish and waiting.
            loadMoreContainer.setLoadMoreView(footerView);
            loadMoreContainer.setLoadMoreUIHandler(footerView);

            // 设置listview的属性
            listView.setAdapter(adapter);

            // Set before loadData so that its viewCreated check passes on this first build.
            viewCreated = true;
            loadData();
        }
        return rootView;
    }

    @Override
    protected void loadData() {
        // Acts only when the view exists and the fragment is visible; any other call does nothing.
        if(viewCreated && userVisible){
            Coordinate coordinate = MyApplication.getInstance().state ;
            if(coordinate == null){
                startLocating();
            }else{
                // autoRefresh is posted 200 ms later on the frame's queue rather than called
                // directly, and it then leads into onRefreshBegin.
                ptrFrame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ptrFrame.autoRefresh(false);
                    }
                }, 200);
            }
        }
    }

    private void startLocating() {
        // The popup is closed by the location listener when a result comes back.
        showSharePopup("正在获取位置信息", true);

        // Stops any earlier client so that repeated calls, from loadData and from onRefreshBegin,
        // leave only one client running.
        if (locationClient != null) {
            locationClient.stop();
        }
        locationClient = new LocationClient(this.activity);
        locationClient.registerLocationListener(new NearbyTeamLocationListener());
        LocationClientOption option = new LocationClientOption();
        // bd09ll asks for coordinates in Baidu's own latitude/longitude system. The address is
        // requested so the listener can read the address, province, city and district.
        option.setCoorType("bd09ll");
        option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
        option.setIsNeedAddress(true);
        option.setTimeOut(0);
        locationClient.setLocOption(option);
        locationClient.start();
    }

	@Override
    public void onCacheLoaded(String api, boolean fallback) {
        // The location listener calls this after storing a coordinate. For /nearbyTeams it
        // schedules an auto refresh 200 ms later, which runs onRefreshBegin with the stored
        // coordinate.
        switch(api){
            case "/nearbyTeams":
                ptrFrame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ptrFrame.autoRefresh(false);
                    }
                }, 200);
                break ;
        }
    }

    @Override
    public void onData(String api, ApiResult result, JSONArray dataArray, Paging paging) throws JSONException {
        switch(api){
            case "/nearbyTeams":
                // Only result code 30001 changes the list. Any other code leaves the list as it is
                // but still runs the empty-view, footer and header steps below.
                switch(result.code){
                    case 30001:
                        try{
                            // A null paging is treated like a refresh: the old rows are dropped,
                            // and the early notify clears them from view before the new rows are
                            // parsed.
                            if(paging == null || paging.isRefresh){
                                teams.clear();
                                adapter.notifyDataSetChanged();
                            }
                            // An empty page adds no rows and skips the notification below. A failing
                            // row stops the loop, and the rows added before it are kept.
                            if(dataArray.length() > 0){
                                for(int i = 0; i < dataArray.length(); i ++){
                                    JSONObject o = dataArray.getJSONObject(i);
                                    teams.add(new Team(o));
                                }
                                adapter.notifyDataSetChanged();
                            }
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                        break ;
                }

                // The empty view is set only when no rows remain after this response.
                if(teams.size() == 0){
                    listView.setEmptyView(activity.getLayoutInflater().inflate(R.layout.empty_content, null));
                }

                // The first flag says this page had no rows; the second says more pages exist. For
                // example, 10 rows with isEnd false give (false, true) and the footer hides. 0
                // rows with isEnd true and an empty list give (true, false), and the footer shows
                // its no-teams text.
                loadMoreContainer.loadMoreFinish(dataArray.length() == 0, paging != null && paging.isEnd == false);

                // Closes the header after both refresh and load-more responses.
                ptrFrame.refreshComplete();

                break ;
        }
    }

    @Override
    public void onNoNetwork(String api) {

        if(teams.size() == 0){
            listView.setEmptyView(activity.getLayoutInflater().inflate(R.layout.empty_content, null));
        }

        // Reports that no pages remain first; then onLoadError replaces the footer text and adds
        // the retry listener. The reverse order would lose that listener, because onLoadFinish
        // clears it.
        loadMoreContainer.loadMoreFinish(true, false);
        footerView.onLoadError(loadMoreContainer, "网络不可用，点击重试");

        ptrFrame.refreshComplete();
    }

    @Override
    public void onPause() {
        // ptrFrame is null if the view was never built. A running refresh is closed so the header
        // is not left open while the fragment is paused.
        if(ptrFrame != null){
            if(ptrFrame.isRefreshing()){
                ptrFrame.refreshComplete();
            }
        }
        super.onPause();
    }

	@Override
    public void onDetach() {
        super.onDetach();
        // Dropped so that the fragment does not keep hold of the detached Activity.
        activity = null;
    }
	
	@Override
    public String getPageName() {
        return "NearbyTeamListFragment";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Location updates stop with the fragment; the client is not stopped when a location
        // arrives.
        if (locationClient != null) {
            locationClient.stop();
            locationClient = null;
        }
    }

    /**
     * 定位的回调接口
     *
     */
    private final class NearbyTeamLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            // The popup is closed even when the location is null, and in that case nothing else
            // happens.
            dismissSharePopup();
            if (bdLocation != null) {
                try {
                    double longitude = bdLocation.getLongitude();
                    double latitude = bdLocation.getLatitude();
                    String geoHashStr = GeoHash.getInstance().encode(
                            bdLocation.getLatitude(),
                            bdLocation.getLongitude()
                    );
                    String address = bdLocation.getAddrStr();
                    String province = bdLocation.getProvince();
                    String city = bdLocation.getCity();
                    String district = bdLocation.getDistrict();
                    Coordinate coordinate = new Coordinate("", longitude, latitude, geoHashStr, address, "", province, city, district);

                    // Stored on the application, where loadData and onRefreshBegin read it, and
                    // where NearbyUserActivity reads the same field.
                    MyApplication.getInstance().state = coordinate;
                    // Every location received triggers an auto refresh through onCacheLoaded, and
                    // that refresh builds requestParams from the coordinate just stored.
                    onCacheLoaded("/nearbyTeams", false) ;

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * 用于加载更多的视图
     *
     */
    private final class NearbyTeamFooterView extends RelativeLayout implements LoadMoreUIHandler {

        private TextView footerText;

        public NearbyTeamFooterView(Context context) {
            super(context);
            LayoutInflater.from(getContext()).inflate(R.layout.load_more_default_footer, this);
            footerText = (TextView) findViewById(R.id.load_more_default_footer_text_view);
        }

        @Override
        public void onLoading(LoadMoreContainer container) {
            // Clears any retry listener so that a tap during loading does not start a second
            // request.
            setVisibility(View.VISIBLE);
            footerText.setOnClickListener(null);
            footerText.setText("正在加载附近的团队");
            JumpingBeans.with(footerText).appendEllipsis().build();
        }

        @Override
        public void onLoadFinish(LoadMoreContainer container, boolean isEmpty, boolean hasMore) {
            footerText.setOnClickListener(null);
            // With no more pages the footer shows an end text. The no-teams text appears only when
            // this page was empty and no teams are held; otherwise it shows the all-loaded text.
            // With more pages the footer is INVISIBLE, so it keeps its space.
            if(!hasMore){
                setVisibility(View.VISIBLE);
                if(isEmpty){
                    if(teams.size() == 0){
                        footerText.setText("还没有团队哦~");
                    }else{
                        footerText.setText("已加载完所有附近的团队");
                    }
                }else{
                    footerText.setText("已加载完所有附近的团队");
                }
            }else{
                setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onWaitToLoadMore(LoadMoreContainer container) {
            footerText.setOnClickListener(null);
            setVisibility(View.VISIBLE);
            footerText.setText("点击加载更多附近的团队");
        }

        /**
         * Tapping the error text shows the loading state and repeats a load-more request with the
         * current params and pageState. onLoading removes this listener, so it fires once.
         */
        public void onLoadError(LoadMoreContainer handler, String errorMessage) {
            footerText.setText(errorMessage);
            footerText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    NearbyTeamFooterView.this.onLoading(handler);
                    requestPost("/nearbyTeams", "/nearbyTeams", requestParams, pageState, false);
                }
            });
        }
    }
}
