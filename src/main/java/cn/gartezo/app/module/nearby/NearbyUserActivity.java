/*
 * Lists users near the current position with pull-to-refresh and load-more paging. onCreate reads
 * the coordinate shared in MyApplication state. If there is one, it fills requestParams and sends
 * a first request at once. If there is none, it shows a loading popup and starts Baidu location;
 * the listener fills requestParams, stores the coordinate and, on its first result, triggers an
 * auto refresh through onCacheLoaded. A refresh resets pageState, load-more and the footer's retry
 * reuse it, and onData or onNoNetwork update the user list, the empty view, the footer and the
 * header.
 */
package cn.gartezo.app.module.nearby;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.GeoHash;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Coordinate;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.UserProfile;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import in.srain.cube.util.LocalDisplay;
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

/**
 * 附近的人
 */
public class NearbyUserActivity extends BaseActivity {


    private PtrFrameLayout ptrFrame ;
    private SwipeMenuListView listView ;
    private NearbyUserAdapter adapter ;
    private LoadMoreListViewContainer loadMoreContainer ;
    private NearbyUserFooterView footerView ;

    /**
     * Reset on each refresh; load-more and retry pass it as it is.
     */
    private Paging pageState ;
    private List<UserProfile> users ;
    /**
     * Created empty, then filled from a coordinate either in onCreate or by the location listener.
     * Every request sends this same map, so a later location fix changes what the next request
     * sends.
     */
    private Map<String, String> requestParams ;

    private LocationClient locationClient = null;
    /**
     * Lets only the first location start a refresh. Later fixes still update the params and the
     * shared coordinate.
     */
    private boolean locationReceived = false;

    private CustomTitleBar titleBar ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleBar = super.titleBar;
        setContentFromLayout(R.layout.nearby_list);
        titleBar.setTitle(R.string.nearby_user);

        requestParams = new HashMap<String, String>();
        users = new ArrayList<UserProfile>();
        pageState = new Paging() ;

        // 设置请求参数
        Coordinate coordinate = MyApplication.getInstance().state ;
        // No shared coordinate yet, so the first request waits for the location listener instead
        // of being sent at the end of onCreate.
        if(coordinate == null){
            showLoadingPopup("正在获取位置信息", true);

            locationClient = new LocationClient(this.context);
            locationClient.registerLocationListener(new NearbyUserLocationListener());
            LocationClientOption option = new LocationClientOption();
            option.setCoorType("bd09ll");
            option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
            option.setIsNeedAddress(true);
            option.setTimeOut(0);
            locationClient.setLocOption(option);
            locationClient.start();
            locationClient.requestLocation();
        }else{
            requestParams.put("geoHashStr", coordinate.geoHashStr);
            requestParams.put("latitude", coordinate.latitude + "");
            requestParams.put("longitude", coordinate.longitude + "");
        }


        adapter = new NearbyUserAdapter(context, users);
        listView = (SwipeMenuListView) findViewById(R.id.swlv_nearby);

        // 初始化下拉刷新的视图
        ptrFrame = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);
        MaterialHeader header = new MaterialHeader(context);
        header.setColorSchemeColors(getResources().getIntArray(R.array.google_colors));
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPadding(0, LocalDisplay.dp2px(15.0F), 0, LocalDisplay.dp2px(15.0F));
        header.setPtrFrameLayout(ptrFrame);
        // 初始化下拉刷新的机制
        ptrFrame.setPinContent(true);
        ptrFrame.setDurationToClose(100);
        ptrFrame.setDurationToCloseHeader(100);
        ptrFrame.setLoadingMinTime(600);
        ptrFrame.setHeaderView(header);
        ptrFrame.addPtrUIHandler(header);
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Each refresh resets paging and passes true. Load-more below passes false and
                // leaves pageState untouched.
                pageState.reset();
                sendFallbackRequest("/nearbyUsers", "/nearbyUsers", requestParams, pageState, true);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull is allowed only while the list is at its top.
                return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
            }
        });

        // 初始化加载更多时的视图
        loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);
        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer container) {
                sendFallbackRequest("/nearbyUsers", "/nearbyUsers", requestParams, pageState, false);
            }
        });
        // The footer is both the load-more view and the handler told of load states, so its text
        // follows loading, finish and waiting.
        footerView = new NearbyUserFooterView(context);
        loadMoreContainer.setLoadMoreView(footerView);
        loadMoreContainer.setLoadMoreUIHandler(footerView);

        // 设置listview的属性
        listView.setAdapter(adapter);

        // The first request is sent here only when a coordinate is known; otherwise the location
        // listener starts it through an auto refresh.
        if(coordinate != null){
            sendRequest("/nearbyUsers", requestParams, pageState, 300);
        }
    }

    @Override
    public void onCacheLoaded(String api, boolean fallback) {
        switch(api){
            case "/nearbyUsers":
                // Called by the location listener on its first fix. The refresh is posted 200 ms
                // later on the frame, and autoRefresh leads into onRefreshBegin with the params
                // now filled.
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
            case "/nearbyUsers":
                // Only code 30001 touches the list. Other codes skip it but still reach the
                // empty-view, footer and header steps.
                switch(result.code){
                    case 30001:
                        try{
                            // A null paging counts as a refresh: the old rows are cleared, and the
                            // early notify removes them from view even if parsing fails below.
                            if(paging == null || paging.isRefresh){
                                users.clear();
                                adapter.notifyDataSetChanged();
                            }
                            // A row that fails to parse ends the loop through the catch. Rows
                            // added before it stay in the list, and the notify below is then
                            // skipped.
                            if(dataArray.length() > 0){
                                for(int i = 0; i < dataArray.length(); i ++){
                                    JSONObject o = dataArray.getJSONObject(i);
                                    users.add(new UserProfile(o));
                                }
                                adapter.notifyDataSetChanged();
                            }
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                        break ;
                }

                // The empty view is set only when no users remain after this response.
                if(users.size() == 0){
                    listView.setEmptyView(this.inflateEmptyContent());
                }

                // The flags are (isEmpty, hasMore). 0 rows with isEnd true and no users held give
                // (true, false), so the footer shows the no-nearby-users text. A page of rows with
                // isEnd false gives (false, true), and the footer hides.
                loadMoreContainer.loadMoreFinish(dataArray.length() == 0, paging != null && paging.isEnd == false);

                // Closes the header after both refresh and load-more responses.
                ptrFrame.refreshComplete();

                break ;
        }
    }

    @Override
    public void onNoNetwork(String api) {

        if(users.size() == 0){
            listView.setEmptyView(this.inflateEmptyContent());
        }

        // Reports that no pages remain first; then onLoadError sets the error text and the retry
        // listener, which onLoadFinish would otherwise have cleared.
        loadMoreContainer.loadMoreFinish(true, false);
        footerView.onLoadError(loadMoreContainer, "网络不可用，点击重试");

        ptrFrame.refreshComplete();
    }

    @Override
    public String getPageName() {
        return "NearbyUserActivity";
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client keeps running after the first fix until the screen is destroyed here.
        if (locationClient != null) {
            locationClient.stop();
            locationClient = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 定位的回调接口
     *
     */
    private final class NearbyUserLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            // A null location leaves the loading popup shown and changes nothing.
            if (bdLocation != null) {
                try {
                    double longitude = bdLocation.getLongitude();
                    double latitude = bdLocation.getLatitude();
                    String geoHashStr = GeoHash.getInstance().encode(
                            bdLocation.getLatitude(),
                            bdLocation.getLongitude()
                    );
                    String address = bdLocation.getAddrStr();
                    Coordinate coordinate = new Coordinate("", longitude, latitude, geoHashStr, address, "");

                    // 设置请求参数
                    requestParams.put("geoHashStr", coordinate.geoHashStr);
                    requestParams.put("latitude", coordinate.latitude + "");
                    requestParams.put("longitude", coordinate.longitude + "");

                    // Stored on the application, where NearbyTeamListFragment reads the same
                    // coordinate.
                    MyApplication.getInstance().state = coordinate;
                    LoadingHelper.dismiss(loadingPopup);

                    if (!locationReceived) {
                        locationReceived = true;
                        onCacheLoaded("/nearbyUsers", false);
                    }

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
    private final class NearbyUserFooterView extends RelativeLayout implements LoadMoreUIHandler {

        private TextView footerText;

        public NearbyUserFooterView(Context context) {
            super(context);
            LayoutInflater.from(getContext()).inflate(R.layout.load_more_default_footer, this);
            footerText = (TextView) findViewById(R.id.load_more_default_footer_text_view);
        }

        @Override
        public void onLoading(LoadMoreContainer container) {
            // Shows the footer and clears any retry listener, so a tap during loading starts no
            // second request.
            setVisibility(View.VISIBLE);
            footerText.setOnClickListener(null);
            footerText.setText("正在加载附近的人");
            JumpingBeans.with(footerText).appendEllipsis().build();
        }

        @Override
        public void onLoadFinish(LoadMoreContainer container, boolean isEmpty, boolean hasMore) {
            footerText.setOnClickListener(null);
            // With no more pages the footer shows an end text. The no-users text appears only when
            // this page was empty and no users are held; otherwise it shows the all-loaded text.
            // With more pages the footer is INVISIBLE, keeping its space.
            if(!hasMore){
                setVisibility(View.VISIBLE);
                if(isEmpty){
                    if(users.size() == 0){
                        footerText.setText("还没有附近的人哦~");
                    }else{
                        footerText.setText("已加载完所有附近的人");
                    }
                }else{
                    footerText.setText("已加载完所有附近的人");
                }
            }else{
                setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onWaitToLoadMore(LoadMoreContainer container) {
            footerText.setOnClickListener(null);
            setVisibility(View.VISIBLE);
            footerText.setText("点击加载更多附近的人");
        }

        public void onLoadError(LoadMoreContainer handler, String errorMessage) {
            footerText.setText(errorMessage);
            // Tapping the error text shows the loading state and repeats a load-more request with
            // the current params and pageState. onLoading removes this listener, so it fires once
            // per error.
            footerText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    NearbyUserFooterView.this.onLoading(handler);
                    sendFallbackRequest("/nearbyUsers", "/nearbyUsers", requestParams, pageState, false);
                }
            });
        }
    }

}
