/*
 * Shows a pageable, pull-to-refresh list of matches fetched from one of two endpoints chosen by
 * the "type" argument, with a load-more footer and, on the personal tab, a login prompt. onCreate
 * builds the whole view tree once and starts the first request, and onCreateView only hands back
 * that cached view. Requests go out through request/requestGet with requestPath as the id, and
 * onCacheLoaded, onData and onNoNetwork act only on that id. activityList is shared by reference
 * with the adapter, so onData changes it in place and then notifies the adapter. A
 * LoginSucceededEvent from the EventBus starts a fresh refresh.
 */
package cn.gartezo.app.module.quick_menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.BaseContentFragment;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Match;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.event.LoginSucceededEvent;
import cn.gartezo.app.module.activity_and_match.NewActivityDetailActivity;

import com.baoyz.swipemenulistview.SwipeMenuListView;

import in.srain.cube.util.LocalDisplay;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.loadmore.LoadMoreUIHandler;
import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActivityListFragment extends BaseContentFragment {

  /**
   * Backing list for the adapter. The same instance is handed to ActivityListAdapter, so it must
   * be changed in place with clear/add and never reassigned.
   */
  private List<Match> activityList = new ArrayList<Match>();
  /**
   * Paging parameters reused by every request. A pull-to-refresh resets startIndex to 0 before
   * sending.
   */
  private Paging requestParams = new Paging();

  private Activity hostActivity;
  private SwipeMenuListView listView;
  private PtrFrameLayout refreshLayout;
  private LoadMoreListViewContainer loadMoreContainer;
  private RelativeLayout emptyTipLayout;
  private Button loginButton;
  private View rootView;
  private EventBus eventBus;

  /**
   * Value of the "type" argument: 1 selects "/tournaments" and 2 selects
   * "/tournaments/relatedWithMe". Any other value leaves requestPath null and starts no request.
   */
  private int tabType;
  private String requestPath;

  private ActivityListAdapter adapter;
  private LoadMoreFooter loadMoreFooter;

  /**
   * Runs on the main thread because it touches views. It hides the login prompt and reuses
   * onCacheLoaded to schedule an automatic refresh of requestPath.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(LoginSucceededEvent event) {
    emptyTipLayout.setVisibility(View.GONE);
    onCacheLoaded(requestPath, false);
  }

  @Override
  public final String getPageName() {
    return "ActivityListFragment";
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    hostActivity = activity;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    eventBus = EventBus.getDefault();
    eventBus.register(this);
    // The fragment must be created with an arguments Bundle holding "type"; getArguments() is null
    // otherwise.
    tabType = getArguments().getInt("type");
    switch (tabType) {
      case 1:
        requestPath = "/tournaments";
        break;
      case 2:
        requestPath = "/tournaments/relatedWithMe";
        break;
    }
    adapter = new ActivityListAdapter(activity, activityList);
    // Inflated once per fragment instance with no parent, so onCreateView can return the same view
    // each time the fragment's view is recreated.
    rootView = hostActivity.getLayoutInflater().inflate(R.layout.team_activity_list, null);
    listView = (SwipeMenuListView) rootView.findViewById(R.id.swlv_activity);
    emptyTipLayout = (RelativeLayout) rootView.findViewById(R.id.rl_login_tip);
    loginButton = (Button) rootView.findViewById(R.id.btn_login_right_now);

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's getItem returns the Match at that position, so the cast holds.
        Match match = (Match) parent.getItemAtPosition(position);
        Intent intent = new Intent(activity, NewActivityDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("id", match.id);
        activity.startActivity(intent);
      }
    });

    // 下拉刷新的容器
    refreshLayout = (PtrFrameLayout) rootView.findViewById(R.id.material_style_ptr_frame);
    MaterialHeader header = new MaterialHeader(activity);
    int[] colors = getResources().getIntArray(R.array.google_colors);
    header.setColorSchemeColors(colors);
    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, giving a full-width header at its natural
    // height.
    header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
    header.setPadding(0, LocalDisplay.dp2px(15.0F), 0, LocalDisplay.dp2px(15.0F));
    header.setPtrFrameLayout(refreshLayout);
    // The content stays still while the header slides. Closing takes 100 ms, and the indicator
    // shows for at least 600 ms so fast responses do not flicker.
    refreshLayout.setPinContent(true);
    refreshLayout.setDurationToClose(100);
    refreshLayout.setDurationToCloseHeader(100);
    refreshLayout.setLoadingMinTime(600);
    refreshLayout.setHeaderView(header);
    refreshLayout.addPtrUIHandler(header);
    refreshLayout.setPtrHandler(new PtrHandler() {

      @Override
      public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        // Tests the list view rather than the passed content view, so a pull only refreshes when
        // the list is scrolled to its top.
        return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
      }

      @Override
      public void onRefreshBegin(PtrFrameLayout frame) {
        // Restarts from the first page. The final true marks a refresh, which onData uses to clear
        // the list before adding rows.
        requestParams.startIndex = 0;
        requestGet(requestPath, requestPath, requestParams, true);
      }
    });

    // 上拉加载更多
    loadMoreContainer = (LoadMoreListViewContainer) rootView.findViewById(R.id.load_more_list_view_container);
    loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {

      @Override
      public void onLoadMore(LoadMoreContainer container) {
        // Load-more keeps the current requestParams and passes false, so onData appends rather
        // than clears.
        requestGet(requestPath, requestPath, requestParams, false);
      }
    });
    // The footer is both the load-more view and its UI handler, so its callbacks set its own text
    // and visibility.
    loadMoreFooter = new LoadMoreFooter(activity);
    loadMoreContainer.setLoadMoreView(loadMoreFooter);
    loadMoreContainer.setLoadMoreUIHandler(loadMoreFooter);

    listView.setAdapter(adapter);

    // Logged-in users load either tab. Logged-out users load only type 1; type 2 shows the login
    // prompt, whose button opens the login screen.
    if (MyApplication.getInstance().loggedIn) {
      request(requestPath, null, requestParams, 300);
    } else {
      switch (tabType) {
        case 1:
          request(requestPath, null, requestParams, 300);
          break;
        case 2:
          emptyTipLayout.setVisibility(View.VISIBLE);
          loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              IntentFactory.openLogin(activity);
            }
          });
          break;
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // 复用已创建的视图，先从旧的父布局中移除
    if (rootView != null && rootView.getParent() != null) {
      ((ViewGroup) rootView.getParent()).removeView(rootView);
    }
    // Returns the view built in onCreate; inflater and container are not used.
    return rootView;
  }

  @Override
  public void onCacheLoaded(String url, boolean completed) {
    // Reacts only to the cached result for this fragment's path. After 200 ms, autoRefresh(false)
    // slides the header in and begins a refresh through onRefreshBegin, which fetches from index
    // 0.
    if (url.equals(requestPath)) {
      refreshLayout.postDelayed(new Runnable() {

        @Override
        public void run() {
          refreshLayout.autoRefresh(false);
        }
      }, 200);
    }
  }

  @Override
  public void onData(String id, ApiResult apiResult, JSONArray data, Paging paging) throws JSONException {
    // Ignores responses for other ids. Only code 30001 updates the list; any other code shows
    // apiResult.message as a toast and leaves the list unchanged.
    if (id.equals(requestPath)) {
      switch (apiResult.code) {
        case 30001:
          try {
            // A null paging or a refresh response replaces the list, while a load-more response
            // appends to it. Each JSON object becomes one Match.
            if (paging == null || paging.isRefresh) {
              activityList.clear();
            }
            if (data.length() > 0) {
              for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                activityList.add(new Match(item));
              }
              adapter.notifyDataSetChanged();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
          break;
        default:
          ToastUtils.showShortToast(apiResult.message);
      }
      // With no rows at all, an empty-content view takes the list's place.
      if (activityList.size() == 0) {
        listView.setEmptyView(hostActivity.getLayoutInflater().inflate(R.layout.empty_content, null));
      }
      // Tells the container whether this page was empty and whether more pages exist. For example,
      // 10 rows with paging.isEnd false give (false, true), which hides the footer; a null paging
      // always gives hasMore false, so the footer shows its end text.
      this.loadMoreContainer.loadMoreFinish(data.length() == 0, paging == null || paging.isEnd ? false : true);
      // Closes the pull header after both refreshes and load-mores.
      this.refreshLayout.refreshComplete();
    }
  }

  @Override
  public void onNoNetwork(String id) {
    if (activityList.size() == 0) {
      listView.setEmptyView(hostActivity.getLayoutInflater().inflate(R.layout.empty_content, null));
    }
    // Marks loading finished with no more pages, then replaces the footer text with a tap-to-retry
    // message.
    this.loadMoreContainer.loadMoreFinish(true, false);
    this.loadMoreFooter.onLoadError(this.loadMoreContainer, "网络不可用，点击重试");
    this.refreshLayout.refreshComplete();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    hostActivity = null;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Pairs with the register call in onCreate so the bus stops delivering login events to this
    // fragment.
    eventBus.unregister(this);
  }

  // 活动列表Adapter
  private final class ActivityListAdapter extends BaseAdapter {

    /**
     * items is the fragment's activityList itself, so changes made in onData show up after
     * notifyDataSetChanged.
     */
    List<Match> items;
    Context context;

    private ActivityListAdapter(Context context, List<Match> items) {
      this.context = context;
      this.items = items;
    }

    public final int getCount() {
      return this.items.size();
    }

    public final Object getItem(int position) {
      return this.items.get(position);
    }

    public final long getItemId(int position) {
      // Row ids are just positions, so they change when the list is cleared and reloaded.
      return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      // A row is inflated only when no recycled view is given. The ViewHolder kept in the tag
      // spares recycled rows the findViewById lookups.
      if (convertView == null) {
        convertView = View.inflate(this.context, R.layout.football_activity_item, null);
        holder = new ViewHolder();
        holder.homeTeamView = (TextView) convertView.findViewById(R.id.tv_home_team);
        holder.guestTeamView = (TextView) convertView.findViewById(R.id.tv_guest_team);
        holder.locationView = (TextView) convertView.findViewById(R.id.tv_location);
        holder.timeView = (TextView) convertView.findViewById(R.id.tv_tournament_time);
        holder.tagImage = (ImageView) convertView.findViewById(R.id.iv_tag);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      Match item = this.items.get(position);
      holder.homeTeamView.setText(item.homeTeam);
      holder.guestTeamView.setText(item.guestTeam);
      holder.locationView.setText(item.location);
      // Shows the formatted match date and time, then a space and the week value.
      holder.timeView.setText(DateUtils.format2(item.tournamentTime, "MM月dd日 HH:mm") + " " + item.week);
      // Both branches set an image because a recycled row would otherwise keep the previous row's
      // tag.
      if (item.expiration) {
        holder.tagImage.setImageResource(R.drawable.ic_activity_overdue);
      } else {
        holder.tagImage.setImageResource(R.drawable.ic_activity_available);
      }
      return convertView;
    }

    private final class ViewHolder {
      ImageView tagImage;
      TextView timeView;
      TextView homeTeamView;
      TextView guestTeamView;
      TextView locationView;

      private ViewHolder() {
        this.tagImage = null;
        this.homeTeamView = null;
        this.guestTeamView = null;
        this.locationView = null;
        this.timeView = null;
      }
    }
  }

  /**
   * Footer whose text follows the load-more state. As an inner class it reads activityList and can
   * send requests itself.
   */
  private final class LoadMoreFooter extends RelativeLayout implements LoadMoreUIHandler {

    private TextView footerText;

    public LoadMoreFooter(Context context) {
      super(context);
      LayoutInflater.from(getContext()).inflate(R.layout.load_more_default_footer, this);
      this.footerText = ((TextView) findViewById(R.id.load_more_default_footer_text_view));
    }

    @Override
    public final void onLoading(LoadMoreContainer container) {
      setVisibility(View.VISIBLE);
      // Clearing the click listener stops a retry tap from firing another request while one is
      // running.
      footerText.setOnClickListener(null);
      footerText.setText("正在加载活动");
      JumpingBeans.with(footerText).appendEllipsis().build();
    }

    @Override
    public final void onLoadFinish(LoadMoreContainer container, boolean empty, boolean hasMore) {
      footerText.setOnClickListener(null);
      // When more pages exist, the footer is made invisible but keeps its space. Otherwise it
      // shows "还没有活动哦~" only when the page was empty and the whole list is empty, and "已加载完所有活动"
      // in every other case.
      if (!hasMore) {
        setVisibility(View.VISIBLE);
        if (empty) {
          if (activityList.size() == 0) {
            footerText.setText("还没有活动哦~");
          } else {
            footerText.setText("已加载完所有活动");
          }
        } else {
          footerText.setText("已加载完所有活动");
        }
      } else {
        setVisibility(View.INVISIBLE);
      }
    }

    @Override
    public final void onWaitToLoadMore(LoadMoreContainer container) {
      footerText.setOnClickListener(null);
      setVisibility(View.VISIBLE);
      footerText.setText("点击加载更多活动");
    }

    /**
     * Called from onNoNetwork. Tapping the message returns the footer to its loading state and
     * resends the load-more request with the current parameters.
     */
    public final void onLoadError(LoadMoreContainer container, String content) {
      footerText.setText(content);
      footerText.setOnClickListener(new OnClickListener() {
        @Override
        public final void onClick(View v) {
          onLoading(container);
          requestGet(requestPath, requestPath, requestParams, false);
        }
      });
    }
  }
}
