/*
 * Shows a paged, pull-to-refresh feed of posts filtered by a sport id, with praise, share, comment
 * and delete actions on each row. requestUrl is both the feed request path and its request code,
 * and onCacheLoaded, onData and onNoNetwork compare incoming codes with it to tell feed pages
 * apart from the side requests for follow lists, sports, share info, praise and delete. A reload
 * goes through onCacheLoaded, which scrolls to the top and starts the pull-to-refresh. The refresh
 * handler resets paging and fetches the first page, and reaching the list end fetches the next
 * page with the same paging object. EventBus events change the filter or patch the list in place;
 * the fragment is registered from onCreate to onDestroy, so it stays subscribed while its view is
 * rebuilt.
 */
package cn.gartezo.app.module.dynamic_state;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.LazyShareFragment;
import cn.gartezo.app.MainActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.CacheCleaner;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.SportPreferences;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.NoticeDialog;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.Post;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.ShareInfo;
import cn.gartezo.app.model.Sport;
import cn.gartezo.app.model.event.LogoutEvent;
import cn.gartezo.app.model.event.LoginSucceededEvent;
import cn.gartezo.app.model.event.DynamicStateDeletedEvent;
import cn.gartezo.app.model.event.CommentCountChangedEvent;
import cn.gartezo.app.model.event.DynamicStateRefreshEvent;

import com.umeng.socialize.bean.SHARE_MEDIA;

import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.loadmore.LoadMoreUIHandler;
import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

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

public final class DynamicStateListFragment extends LazyShareFragment {

  /**
   * Set in onAttach and cleared in onDetach; onCreateView inflates through it, so it is only
   * usable while attached.
   */
  private Activity hostActivity;
  private View rootView;
  /**
   * Becomes true once the view tree is built; lazyLoad checks it so no request goes out before
   * listView, ptrFrame and loadMoreContainer exist.
   */
  private boolean viewCreated;
  private ListView listView;

  /**
   * Every response callback below treats a code equal to this as a feed page; any other code is
   * handled as a side request.
   */
  private String requestUrl;
  /**
   * The adapter is built over this list, and each change to it here is followed by
   * notifyDataSetChanged so the ListView redraws.
   */
  private List<Object> dynamicStates = new ArrayList<>();
  private Paging pagination = new Paging(10);
  private DynamicStateAdapter adapter;

  private LoadMoreListViewContainer loadMoreContainer;
  private PtrFrameLayout ptrFrame;
  private LoadMoreFooter loadMoreFooter;
  private View emptyView;

  /**
   * "" is what logout and a refresh event carrying null fall back to.
   */
  private String sportId = "";
  private EventBus eventBus;

  /**
   * Same effect as a LogoutEvent: the sport filter becomes "" and the feed reloads.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(LoginSucceededEvent event) {
    loadDynamicStates(null);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(LogoutEvent event) {
    sportId = "";
    requestUrl = ImageUrl.appendQuery("/dynamicStates", "sportId", sportId);
    // requestUrl must be rebuilt first, because onCacheLoaded only refreshes when the code it gets
    // equals requestUrl.
    onCacheLoaded(requestUrl, false);
  }

  /**
   * holder.sportId is either a new sport id or "LAST_SPORT_ID" to reload with the current filter.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(DynamicStateRefreshEvent holder) {
    loadDynamicStates(holder.sportId);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(DynamicStateDeletedEvent holder) {
    Post meme = holder.post;
    if (meme != null) {
      // Only the first row with a matching id is removed; -1 means no match, and then the list and
      // paging are left untouched.
      int targetIndex = -1;
      for (int i = 0; i < dynamicStates.size(); i++) {
        Object obj = dynamicStates.get(i);
        if (obj instanceof Post && ((Post) obj).id.equals(meme.id)) {
          targetIndex = i;
          break;
        }
      }
      if (targetIndex >= 0) {
        dynamicStates.remove(targetIndex);
        adapter.notifyDataSetChanged();
        // Paging is rewound only when a row was actually removed.
        pagination.rewind();
      }
    }
  }

  /**
   * Only an added comment counts. The loop stops at the first Post whose resourceId matches, so other
   * rows with the same resource keep their old count.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(CommentCountChangedEvent event) {
    if (event.added) {
      for (Object obj : dynamicStates) {
        if (obj instanceof Post && ((Post) obj).resourceId.equals(event.ownerId)) {
          ((Post) obj).commentCount++;
          adapter.notifyDataSetChanged();
          return;
        }
      }
    }
  }

  /**
   * Normalizes the filter, stores it, rebuilds requestUrl and reloads through onCacheLoaded.
   * Example: with sportId "7", "LAST_SPORT_ID" keeps "7", null gives "", and "3" switches to "3".
   */
  private void loadDynamicStates(String newSportId) {
    // "LAST_SPORT_ID" keeps the current sport filter
    if (newSportId == null) {
      newSportId = "";
    } else if (newSportId.equals("LAST_SPORT_ID")) {
      newSportId = sportId;
    }
    sportId = newSportId;
    requestUrl = ImageUrl.appendQuery("/dynamicStates", "sportId", sportId);
    onCacheLoaded(requestUrl, false);
  }

  @Override
  public String getPageName() {
    return "DynamicStateListFragment";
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
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    // rootView outlives the fragment's view, so the first call builds everything and later calls
    // reuse it. The else branch detaches it from its old parent, because Android throws when a
    // view that already has a parent is added to another.
    if (rootView == null) {
      rootView = hostActivity.getLayoutInflater().inflate(R.layout.dynamic_states_list, null);
      adapter = new DynamicStateAdapter(activity, dynamicStates);
      requestUrl = ImageUrl.appendQuery("/dynamicStates", "sportId", "");
      listView = (ListView) rootView.findViewById(R.id.lv_dynamic_state);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // Guards against a click position at or past the list end.
          if (dynamicStates != null && dynamicStates.size() > position) {
            Object obj = dynamicStates.get(position);
            if (obj instanceof Post) {
              Post dynamicState = (Post) obj;
              // Only Post rows react, and a null intent makes the click do nothing.
              Intent intent = IntentFactory.buildIntentFromMessage(activity, dynamicState);
              if (intent != null) {
                startActivity(intent);
              }
            }
          }
        }
      });
      adapter.mentionListener = new DynamicStateAdapter.OnMentionClickListener() {
        @Override
        public void onMentionClick(String resourceId, int type, String typeName) {
          Intent intent = IntentFactory.buildIntentForType(activity, type, resourceId, typeName);
          if (intent != null) {
            startActivity(intent);
          }
        }
      };
      adapter.itemListener = new DynamicStateAdapter.OnItemActionListener() {
        @Override
        public void onPraise(final Post state) {
          // Logged-out users are sent to login instead; the request is keyed by the post's
          // resourceId and type.
          if (MyApplication.getInstance().loggedIn) {
            Map<String, String> params = new HashMap<>();
            params.put("ownerId", state.resourceId);
            params.put("ownerType", state.type + "");
            // For type 20 the post's link is also sent.
            if (state.type == 20) {
              params.put("link", state.link);
            }
            // isPraised picks the endpoint; both replies come back in onData, which only shows
            // errors or opens login.
            if (state.isPraised) {
              requestPost("/praise", "/praise", params, null, false);
            } else {
              requestPost("/cancelPraise", "/cancelPraise", params, null, false);
            }
          } else {
            IntentFactory.openLogin(activity);
          }
        }

        @Override
        public void onShare(Post dynamicState) {
          Map<String, String> params = new HashMap<>();
          params.put("id", dynamicState.resourceId);
          params.put("typeId", dynamicState.type + "");
          // The popup is shown with a loading message before the request; the "/shareInfo"
          // branches of onData and onNoNetwork dismiss it.
          showSharePopup("正在获取分享内容", false);
          requestPost("/shareInfo", "/shareInfo", params, null, false);
        }

        @Override
        public void onComment(Post dynamicState) {
          IntentFactory.openCommentList(activity, dynamicState.resourceId, dynamicState.type);
          // Runs right after the comment list is opened, so it replaces that launch's default
          // transition.
          hostActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out);
        }

        @Override
        public void onDelete(final Post state) {
          NoticeDialog noticeDialog = new NoticeDialog(activity);
          noticeDialog.setTitleText("提示");
          noticeDialog.setMessage("确定删除此动态？");
          noticeDialog.setOkButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              Map<String, String> params = new HashMap<>();
              params.put("dynamicStateId", state.id);
              requestPost("/dynamicState/delete", "/dynamicState/delete", params, null, false);
              // The event is posted as soon as the request is sent, not when the reply arrives, so
              // the row is dropped at once and onData only toasts the server's answer.
              eventBus.post(new DynamicStateDeletedEvent(state));
            }
          });
          noticeDialog.setDefaultCancelButton();
          noticeDialog.show();
        }
      };
      ptrFrame = (PtrFrameLayout) rootView.findViewById(R.id.material_style_ptr_frame);
      // The header serves as both the header view and a UI handler of ptrFrame, so it follows the
      // pull progress; the padding is 15dp above and below, converted to pixels.
      final MaterialHeader materialHeader = new MaterialHeader(activity);
      materialHeader.setColorSchemeColors(getResources().getIntArray(R.array.google_colors));
      final PtrFrameLayout.LayoutParams headerParams =
          new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      materialHeader.setLayoutParams(headerParams);
      materialHeader.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15.0F), 0, in.srain.cube.util.LocalDisplay.dp2px(15.0F));
      materialHeader.setPtrFrameLayout(ptrFrame);
      ptrFrame.setPinContent(true);
      ptrFrame.setDurationToClose(100);
      ptrFrame.setDurationToCloseHeader(100);
      ptrFrame.setLoadingMinTime(600);
      ptrFrame.setHeaderView(materialHeader);
      ptrFrame.addPtrUIHandler(materialHeader);
      ptrFrame.setPtrHandler(new PtrHandler() {
        @Override
        public void onRefreshBegin(PtrFrameLayout frame) {
          // Paging restarts and the true flag marks a refresh; onData clears the list when the
          // paging it gets is null or has isRefresh set.
          pagination.reset();
          requestGet(requestUrl, requestUrl, pagination, true);
        }

        @Override
        public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
          // A pull starts a refresh only when the list can't scroll up any further, that is, when
          // it sits at its top.
          return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
        }
      });
      loadMoreContainer =
          (LoadMoreListViewContainer) rootView.findViewById(R.id.load_more_list_view_container);
      loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
        @Override
        public void onLoadMore(LoadMoreContainer container) {
          // The next page reuses the same pagination object with the false flag, so onData appends
          // rows instead of replacing them.
          requestGet(requestUrl, requestUrl, pagination, false);
        }
      });
      LoadMoreFooter footerView = new LoadMoreFooter(activity);
      loadMoreFooter = footerView;
      loadMoreContainer.setLoadMoreView(footerView);
      loadMoreContainer.setLoadMoreUIHandler(footerView);
      // The empty view is only set on listView when a response leaves the list empty.
      emptyView = addEmptyContent(inflater, loadMoreContainer);
      listView.setAdapter(adapter);
      // Set before lazyLoad so that this first call can pass the viewCreated check.
      viewCreated = true;
      lazyLoad();
    } else {
      ViewParent parent = rootView.getParent();
      if (parent != null) {
        ViewGroup viewParent = (ViewGroup) rootView.getParent();
        viewParent.removeView(rootView);
      }
    }
    return rootView;
  }

  @Override
  protected void lazyLoad() {
    // Does nothing until the views exist and the page is visible.
    if (viewCreated && userVisible) {
      request(requestUrl, null, pagination, 60);
      if (MyApplication.getInstance().loggedIn) {
        Map<String, List<Sport>> sportLists = SportPreferences.getSportLists();
        List<Sport> followedSportList = sportLists.get("followedSportList");
        List<Sport> unFollowedSportList = sportLists.get("unFollowedSportList");
        // Lists cached in SportPreferences fill the follow filter and enable the title right away;
        // only when both are missing are they fetched.
        if (followedSportList != null || unFollowedSportList != null) {
          ((MainActivity) getActivity()).populateFollowFilter(followedSportList,
              unFollowedSportList);
          ((MainActivity) getActivity()).dynamicTitleBar.setTitleEnabled(true);
        } else {
          if (MyApplication.getInstance().loggedIn) {
            requestGetWithParams("/user/followAndUnFollowSports", "/user/followAndUnFollowSports",
                null, null, true);
          }
        }
        // This request is sent whether or not cached lists were found.
        request("/user/followAndUnFollowSports", null, null, 1800);
      }
      // Sports are requested for every user; onData uses them for the filter only when logged out.
      request("/sports", null, null, 43200);
    }
  }

  @Override
  public void onCacheLoaded(String requestCode, boolean isCache) {
    if (requestCode.equals(requestUrl)) {
      // A feed reload scrolls to the top, closes any refresh in progress, then 200 ms later calls
      // autoRefresh, whose onRefreshBegin resets paging and fetches page one.
      listView.smoothScrollToPosition(0);
      if (ptrFrame.isRefreshing()) {
        ptrFrame.refreshComplete();
      }
      // Start the refresh indicator shortly after scrolling to the top
      ptrFrame.postDelayed(new Runnable() {
        @Override
        public void run() {
          ptrFrame.autoRefresh(false);
        }
      }, 200);
    } else {
      // For the two side requests this callback is answered with a network requestGet; other codes
      // are ignored.
      switch (requestCode) {
      case "/user/followAndUnFollowSports":
        requestGet("/user/followAndUnFollowSports", "/user/followAndUnFollowSports", null, true);
        break;
      case "/sports":
        requestGet("/sports", "/sports", null, true);
        break;
      }
    }
  }

  @Override
  public void onData(String requestCode, ApiResult result, JSONArray array, Paging paging)
      throws JSONException {
    if (requestCode.equals(requestUrl)) {
      // Result code 30001 parses rows, 20007 does nothing, and any other code shows the server's
      // message; the steps after the switch run in every case.
      switch (result.code) {
      case 30001:
        try {
          // A null paging or a refresh replaces the list, and anything else appends. Example: a
          // refresh returning 10 rows leaves exactly those 10; a following page of 10 makes 20.
          if (paging == null || paging.isRefresh) {
            dynamicStates.clear();
          }
          if (array.length() > 0) {
            int length = array.length();
            for (int i = 0; i < length; i++) {
              JSONObject object = array.getJSONObject(i);
              dynamicStates.add(new Post(object));
            }
          }
          adapter.notifyDataSetChanged();
        } catch (Exception e) {
          e.printStackTrace();
          adapter.notifyDataSetChanged();
        }
        break;
      case 20007:
        break;
      default:
        ToastUtils.showShortToast(result.message);
      }
      if (dynamicStates.size() == 0) {
        listView.setEmptyView(emptyView);
      }
      // The first argument is true when this response held no rows; hasMore is true only for a
      // non-null paging that is not at its end. Example: isEnd false hides the footer, while an
      // empty response with isEnd true on an empty list shows the "no posts yet" text.
      loadMoreContainer.loadMoreFinish(array.length() == 0,
          (paging == null || paging.isEnd ? false : true));
      ptrFrame.refreshComplete();
    } else {
      switch (requestCode) {
      case "/user/followAndUnFollowSports":
        switch (result.code) {
        case 30001:
          // Only the first array element is read; it holds both lists, and a missing array gives
          // an empty list.
          JSONObject userFollowSportObject = array.getJSONObject(0);
          JSONArray unFollowedSportsArray = userFollowSportObject.optJSONArray("unFollowSports");
          JSONArray followedSportsArray = userFollowSportObject.optJSONArray("followSports");
          List<Sport> unFollowedSportList = new ArrayList<>();
          List<Sport> followedSportList = new ArrayList<>();
          if (unFollowedSportsArray != null && unFollowedSportsArray.length() > 0) {
            for (int i = 0; i < unFollowedSportsArray.length(); i++) {
              unFollowedSportList.add(new Sport(unFollowedSportsArray.getJSONObject(i), false));
            }
          }
          if (followedSportsArray != null && followedSportsArray.length() > 0) {
            for (int i = 0; i < followedSportsArray.length(); i++) {
              followedSportList.add(new Sport(followedSportsArray.getJSONObject(i), true));
            }
          }

          ((MainActivity) getActivity()).populateFollowFilter(followedSportList,
              unFollowedSportList);

          // With no followed sport, the bottom menu shows its unread marker.
          if (followedSportList.size() == 0) {
            ((MainActivity) getActivity()).bottomMenu.setUnreadVisible(true);
          }
          // The stored lists are replaced, and lazyLoad reads them on a later load instead of
          // fetching.
          SportPreferences.clearSportLists();
          SportPreferences.saveSportLists(followedSportList, unFollowedSportList);
          break;
        }
        break;
      case "/sports":
        // Every sport is turned into a filter entry and the raw array is saved; the filter is
        // filled only for logged-out users, who get no follow filter.
        List<Sport> mSportList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
          JSONObject sportObject = array.getJSONObject(i);
          mSportList.add(new Sport(sportObject.optInt("sportId"), sportObject.optString("sportName")));
        }
        Sport.saveSports(array);
        if (!MyApplication.getInstance().loggedIn) {
          ((MainActivity) getActivity()).populateSportFilter(mSportList);
          ((MainActivity) getActivity()).dynamicTitleBar.setTitleEnabled(true);
        }
        break;
      case "/shareInfo":
        dismissSharePopup();
        switch (result.code) {
        case 30001:
          JSONObject shareInfoObject = array.getJSONObject(0);
          ShareInfo shareInfo = new ShareInfo(shareInfoObject);
          // On 30001 the fetched share content is offered on four platforms.
          share(null, shareInfo,
              SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE);
          break;
        default:
          ToastUtils.showShortToast("获取分享信息失败，请重试");
          break;
        }
        break;
      // Praise and cancel-praise replies are silent on 30001, open login on 20007 and otherwise
      // show the server's message.
      case "/praise":
        switch (result.code) {
        case 30001:
          break;
        case 20007:
          IntentFactory.openLogin(activity);
          break;
        default:
          ToastUtils.showShortToast(result.message);
        }
        break;
      case "/cancelPraise":
        switch (result.code) {
        case 30001:
          break;
        case 20007:
          IntentFactory.openLogin(activity);
          break;
        default:
          ToastUtils.showShortToast(result.message);
        }
        break;
      // The row was already removed through the deleted event, so this only shows the outcome.
      case "/dynamicState/delete":
        switch (result.code) {
        case 30001:
          ToastUtils.showShortToast("已删除");
          break;
        case 30004:
          ToastUtils.showShortToast(result.message);
          break;
        default:
          ToastUtils.showShortToast(result.message);
        }
        break;
      }
    }
  }

  @Override
  public void onNoNetwork(String requestCode) {
    if (requestCode.equals(requestUrl)) {
      if (dynamicStates.size() == 0) {
        listView.setEmptyView(emptyView);
      }
      // This ends loading as empty with no more pages; onLoadError runs afterwards so its retry
      // text replaces what onLoadFinish wrote.
      loadMoreContainer.loadMoreFinish(true, false);
      ptrFrame.refreshComplete();
      loadMoreFooter.onLoadError(loadMoreContainer, "网络连接失败，点击重试");
    } else {
      switch (requestCode) {
      case "/shareInfo":
        dismissSharePopup();
        break;
      }
    }
  }

  @Override
  public void onDestroy() {
    // Pairs with register in onCreate.
    eventBus.unregister(this);
    CacheCleaner.clean();
    super.onDestroy();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    hostActivity = null;
  }

  @Override
  public void onResume() {
    super.onResume();
    // adapter stays null until the first onCreateView.
    if (adapter != null) adapter.notifyDataSetChanged();
  }

  @Override
  public void onPause() {
    // Closes a refresh that is still open when the page pauses.
    if (ptrFrame != null && ptrFrame.isRefreshing()) {
      ptrFrame.refreshComplete();
    }
    super.onPause();
  }

  /**
   * Footer of the load-more container; as an inner class it reads the fragment's dynamicStates,
   * requestUrl and pagination.
   */
  private final class LoadMoreFooter extends RelativeLayout implements LoadMoreUIHandler {
    private TextView footerText;

    public LoadMoreFooter(Context context) {
      super(context);
      LayoutInflater.from(getContext()).inflate(R.layout.load_more_default_footer, this);
      footerText = (TextView) findViewById(R.id.load_more_default_footer_text_view);
    }

    @Override
    public void onLoading(LoadMoreContainer container) {
      this.setVisibility(View.VISIBLE);
      // Each state clears the click listener first, so only the text set by onLoadError is
      // tappable.
      footerText.setOnClickListener(null);
      footerText.setText("正在加载动态");
      // Adds an animated ellipsis after the loading text.
      JumpingBeans.with(footerText).appendEllipsis().build();
    }

    @Override
    public void onLoadFinish(LoadMoreContainer container, boolean isEmpty, boolean hasMore) {
      footerText.setOnClickListener(null);
      // Hidden while more pages remain; otherwise it shows "no posts yet" when the list is empty
      // and "all posts loaded" in every other case.
      if (!hasMore) {
        this.setVisibility(View.VISIBLE);
        if (isEmpty) {
          if (dynamicStates.size() == 0) {
            footerText.setText("还没有动态哦~");
          } else {
            footerText.setText("已加载完所有动态");
          }
        } else {
          footerText.setText("已加载完所有动态");
        }
      } else {
        this.setVisibility(View.INVISIBLE);
      }
    }

    @Override
    public void onWaitToLoadMore(LoadMoreContainer container) {
      footerText.setOnClickListener(null);
      this.setVisibility(View.VISIBLE);
      footerText.setText("点击加载更多动态");
    }

    /**
     * Not part of LoadMoreUIHandler; onNoNetwork calls it after loadMoreFinish.
     */
    public void onLoadError(LoadMoreContainer container, String text) {
      footerText.setText(text);
      // Tapping the message retries loading the next page
      footerText.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          // onLoading first swaps the text and clears this listener, so a second tap can't send a
          // duplicate request.
          LoadMoreFooter.this.onLoading(container);
          requestGet(requestUrl, requestUrl, pagination, false);
        }
      });
    }
  }
}
