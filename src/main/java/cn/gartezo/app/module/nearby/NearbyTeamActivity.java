/*
 * Shows nearby teams with pull-to-refresh and load-more paging. The location comes from the
 * app-wide Coordinate when one exists; otherwise a Baidu location client fetches one, stores it
 * globally, fills the request parameters and starts a delayed auto-refresh. Refresh and load-more
 * share requestParams and pagingParams. onData replaces or appends teams, notifies the adapter and
 * tells the load-more container whether the page was empty and whether more remain; the footer
 * turns that into status text. onNoNetwork puts a tap-to-retry message in the footer.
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
import cn.gartezo.app.model.Team;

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

/**
 * 附近的团队
 */
public class NearbyTeamActivity extends BaseActivity {

  private CustomTitleBar titleBar36;

  private SwipeMenuListView listView;
  private PtrFrameLayout refreshLayout;
  private LoadMoreListViewContainer loadMoreContainer;
  private LoadMoreFooter loadMoreFooter;

  /**
   * Filled either from the stored location in onCreate or by the location listener, and sent
   * unchanged by every request.
   */
  final Map<String, String> requestParams = new HashMap<String, String>();
  private NearbyTeamAdapter teamAdapter;
  /**
   * The adapter holds this same list, so onData edits it in place and then calls
   * notifyDataSetChanged.
   */
  private List<Team> teams = new ArrayList<>();
  private Paging pagingParams = new Paging();

  // 定位服务
  private LocationClient locationClient = null;

  @Override
  public String getPageName() {
    return "NearbyTeamActivity";
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    titleBar36 = titleBar;
    setContentFromLayout(R.layout.nearby_list);
    titleBar36.setTitle(R.string.nearby_team);
    // 1、获取当前位置
    Coordinate currentState = MyApplication.getInstance().state;

    // No stored location yet: show a popup that the location listener dismisses, and skip the
    // first request until a position arrives.
    if (currentState == null) {
      showLoadingPopup("正在获取位置信息", true);
      locationClient = new LocationClient(context);
      locationClient.registerLocationListener(new TeamLocationListener());
      LocationClientOption option = new LocationClientOption();
      // Asks for coordinates in Baidu's bd09ll latitude/longitude system.
      option.setCoorType("bd09ll");
      option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);//设置定位模式
      option.setIsNeedAddress(true);
      option.setTimeOut(0);
      locationClient.setLocOption(option);
      locationClient.start();
      locationClient.requestLocation();
    } else {
      // 2、设置请求参数
      requestParams.put("geoHashStr", currentState.geoHashStr);
      requestParams.put("latitude", "" + currentState.latitude);
      requestParams.put("longitude", "" + currentState.longitude);
    }

    // 3、设置列表数据
    teamAdapter = new NearbyTeamAdapter(context, teams);

    listView = (SwipeMenuListView) findViewById(R.id.swlv_nearby);

    refreshLayout = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);
    final MaterialHeader header = new MaterialHeader(context);
    int[] colors = getResources().getIntArray(R.array.google_colors);
    header.setColorSchemeColors(colors);
    // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
    header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
    header.setPadding(0, LocalDisplay.dp2px(15.0F), 0, LocalDisplay.dp2px(15.0F));
    header.setPtrFrameLayout(refreshLayout);
    refreshLayout.setPinContent(true);
    refreshLayout.setDurationToClose(100);
    refreshLayout.setDurationToCloseHeader(100);
    // The refresh spinner stays at least 600 ms, and the header closes in 100 ms.
    refreshLayout.setLoadingMinTime(600);
    refreshLayout.setHeaderView(header);
    refreshLayout.addPtrUIHandler(header);
    refreshLayout.setPtrHandler(new PtrHandler() {
      @Override
      public void onRefreshBegin(PtrFrameLayout frame) {
        // Paging is reset only here; load-more sends the same paging object unchanged, and the two
        // calls differ only in the last argument.
        pagingParams.reset();
        sendFallbackRequest("/nearbyTeams", "/nearbyTeams", requestParams, pagingParams, true);
      }

      @Override
      public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        // A pull starts a refresh only when the list cannot scroll further up.
        return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
      }
    });
    loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);
    loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
      @Override
      public void onLoadMore(LoadMoreContainer container) {
        sendFallbackRequest("/nearbyTeams", "/nearbyTeams", requestParams, pagingParams, false);
      }
    });
    loadMoreFooter = new LoadMoreFooter(context);
    loadMoreContainer.setLoadMoreView(loadMoreFooter);
    loadMoreContainer.setLoadMoreUIHandler(loadMoreFooter);
    listView.setAdapter(teamAdapter);

    // With a known location the first request goes out here; otherwise the location listener
    // triggers it.
    if (currentState != null) {
      // 发送请求
      sendRequest("/nearbyTeams", requestParams, pagingParams, 300);
    }
  }

  private final class LoadMoreFooter extends RelativeLayout implements LoadMoreUIHandler {

    private TextView footerText;

    public LoadMoreFooter(Context context) {
      super(context);
      LayoutInflater.from(getContext()).inflate(R.layout.load_more_default_footer, this);
      footerText = (TextView) findViewById(R.id.load_more_default_footer_text_view);
    }

    @Override
    public void onLoading(LoadMoreContainer container) {
      setVisibility(View.VISIBLE);
      footerText.setOnClickListener(null);
      footerText.setText("正在加载附近的团队");
      // Adds an animated ellipsis after the loading text.
      JumpingBeans.with(footerText).appendEllipsis().build();
    }

    @Override
    public void onLoadFinish(LoadMoreContainer container, boolean empty, boolean hasMore) {
      footerText.setOnClickListener(null);
      if (!hasMore) {
        // 加载完全部内容
        setVisibility(View.VISIBLE);
        if (empty) {
          if (teams.size() == 0) {
            footerText.setText("还没有团队哦~");
          } else {
            footerText.setText("已加载完所有附近的团队");
          }
        } else {
          footerText.setText("已加载完所有附近的团队");
        }
      } else {
        // 不显示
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
     * Called directly from onNoNetwork. The click handler switches the footer back to loading and
     * repeats the load-more request with the current paging.
     */
    public void onLoadError(LoadMoreContainer handler, String content) {
      // 网络出现问题
      footerText.setText(content);
      footerText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onLoading(handler);
          sendFallbackRequest("/nearbyTeams", "/nearbyTeams", requestParams, pagingParams, false);
        }
      });
    }
  }

  /**
   * Also called by the location listener. In both cases it schedules autoRefresh after 200 ms,
   * which runs onRefreshBegin and so the reset first-page request.
   */
  @Override
  public void onCacheLoaded(String url, boolean needRequest) {
    switch (url) {
      case "/nearbyTeams":
        refreshLayout.postDelayed(new Runnable() {
          @Override
          public void run() {
            refreshLayout.autoRefresh(false);
          }
        }, 200);
        break;
      default:
        break;
    }
  }

  @Override
  public void onData(String url, ApiResult apiResult, JSONArray data, Paging paging) throws JSONException {
    switch (url) {
      case "/nearbyTeams":
        switch (apiResult.code) {
          case 30001:
            try {
              // 刷新时，清空列表信息
              if (paging == null || paging.isRefresh) {
                teams.clear();
              }
              // 更新listView的数据
              if (data.length() > 0) {
                for (int i = 0; i < data.length(); i++) {
                  teams.add(new Team(data.getJSONObject(i)));
                }
              }
              teamAdapter.notifyDataSetChanged();
            } catch (Exception e) {
              e.printStackTrace();
            }
            break;
          default:
            break;
        }
        // The empty view is attached only when no teams are loaded at all.
        if (teams.size() == 0) {
          listView.setEmptyView(inflateEmptyContent());
        }
        // 更新加载页脚
        loadMoreContainer.loadMoreFinish((data.length() == 0), ((paging == null || paging.isEnd) ? false : true));
        refreshLayout.refreshComplete();
        break;
      default:
        break;
    }
  }

  @Override
  public void onNoNetwork(String url) {
    if (teams.size() == 0) {
      listView.setEmptyView(inflateEmptyContent());
    }
    // Ends loading as empty with no more pages, then overwrites the footer with the retry text.
    loadMoreContainer.loadMoreFinish(true, false);
    loadMoreFooter.onLoadError(loadMoreContainer, "网络不可用，点击重试");
    refreshLayout.refreshComplete();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The client exists only when the location had to be fetched.
    if (locationClient != null) {
      locationClient.stop();
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return super.onKeyDown(keyCode, event);
  }

  /**
   * 监听百度定位数据
   */
  private final class TeamLocationListener implements BDLocationListener {
    @Override
    public void onReceiveLocation(BDLocation location) {
      // A null location is ignored and the loading popup stays.
      if (location != null) {
        try {
          double longitude = location.getLongitude();
          double latitude = location.getLatitude();
          GeoHash.getInstance();
          // The geohash is built from the same latitude and longitude that are stored.
          String geoHashStr = GeoHash.encode(location.getLatitude(), location.getLongitude());
          String addrStr = location.getAddrStr();
          Coordinate state = new Coordinate("", longitude, latitude, geoHashStr, addrStr, "");
          requestParams.put("geoHashStr", state.geoHashStr);
          requestParams.put("latitude", "" + state.latitude);
          requestParams.put("longitude", "" + state.longitude);
          // 设置全局变量中的state参数
          MyApplication.getInstance().state = state;
          // Reuses the cache callback to start the delayed auto-refresh now that the parameters
          // are set.
          onCacheLoaded("/nearbyTeams", false);
          LoadingHelper.dismiss(loadingPopup);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }
}
