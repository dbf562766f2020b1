/*
 * Shows a paged list of one user's topics, with pull-to-refresh and load-more. onCreate builds the
 * "/topics/user" URL with the userId query and sends the first request. When the cache step
 * finishes, onCacheLoaded starts an automatic refresh 200 ms later, which resets paging and
 * fetches the first page. Load-more fetches with the same shared paging object. onData replaces or
 * extends the list, then closes both the load-more and refresh states. Tapping a row opens the
 * topic's detail screen.
 */
package cn.gartezo.app.module.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.Topic;
import cn.gartezo.app.module.topic.NewTopicAlbumRemarkActivity;

import com.baoyz.swipemenulistview.SwipeMenuListView;

import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 用户动态列表
 */
public class UserTopicListActivity extends BaseActivity {

	private CustomTitleBar titleBar;

	// 对方ID
	private String userId;

	// 下拉刷新
	private PtrFrameLayout refreshLayout;

	// 加载更多
	private LoadMoreListViewContainer loadMoreContainer;

	// 动态列表视图
	private SwipeMenuListView topicListView;

	// 动态列表适配器
	private MyTopicAdapter topicAdapter;

	// 动态列表源数据
	private List<Topic> topicList = new ArrayList<Topic>();

	/**
	 * One paging object is shared by refresh and load-more. Only a refresh resets it, so load-more
	 * continues from its current state.
	 */
	private Paging pageInfo = new Paging();

	// 动态列表URL
	private String topicListUrl = "";

	@Override
	public final String getPageName() {
		return "UserTopicListActivity";
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// init title bar
		titleBar = super.titleBar;
		setContentFromLayout(R.layout.team_topic_list);
		titleBar.setTitle(getString(R.string.ta_topic));

		// 初始化intent参数
		userId = getIntent().getStringExtra("userId");
		topicListUrl = ImageUrl.appendQuery("/topics/user", "userId", userId);

		// init swipe menu list view
		topicListView = (SwipeMenuListView) findViewById(R.id.swlv_topic);
		topicAdapter = new MyTopicAdapter(context, topicList);

		// 监听列表项被点击
		topicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps on positions past the data, such as a footer row, are ignored.
				if (position >= topicList.size()) {
					return;
				}
				Topic topic = topicList.get(position);

				Intent intent = new Intent(context, NewTopicAlbumRemarkActivity.class);
				intent.putExtra("resourceId", topic.topicId);
				intent.putExtra("type", 1);
				startActivity(intent);
			}
		});

		// init ptr frame
		refreshLayout = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);
		MaterialHeader header = new MaterialHeader(context);
		int[] colors = getResources().getIntArray(R.array.google_colors);
		header.setColorSchemeColors(colors);
		// -1 and -2 are the MATCH_PARENT and WRAP_CONTENT values, so the header spans the full
		// width at its own height.
		header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
		header.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15), 0, in.srain.cube.util.LocalDisplay.dp2px(15));
		header.setPtrFrameLayout(refreshLayout);
		refreshLayout.setPinContent(true);
		refreshLayout.setDurationToClose(100);
		refreshLayout.setDurationToCloseHeader(100);
		// The refresh indicator stays at least 600 ms, even when the response comes back sooner.
		refreshLayout.setLoadingMinTime(600);
		refreshLayout.setHeaderView(header);
		refreshLayout.addPtrUIHandler(header);

		// 下拉刷新控件事件
		refreshLayout.setPtrHandler(new PtrHandler() {

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				pageInfo.reset();
				sendGetRequest(topicListUrl, topicListUrl, pageInfo, true);
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// A pull starts a refresh only when the list is scrolled to its top.
				return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, topicListView, header);
			}
		});

		// init load more container
		loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);
		loadMoreContainer.useDefaultHeader();
		loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {

			@Override
			public void onLoadMore(LoadMoreContainer container) {
				sendGetRequest(topicListUrl, topicListUrl, pageInfo, false);
			}
		});

		// set adapter
		topicListView.setAdapter(topicAdapter);

		// send request
		sendRequest(topicListUrl, null, pageInfo, 300);
	}

	@Override
	public final void onCacheLoaded(String url, boolean noNetwork) {

		if (url.equals(topicListUrl)) {
			// The refresh is posted 200 ms later rather than started inline, giving the layout
			// time to settle before the header animates.
			refreshLayout.postDelayed(new Runnable() {

				@Override
				public void run() {
					refreshLayout.autoRefresh(false);
				}
			}, 200);
		}
	}

	@Override
	public final void onData(String url, ApiResult result, JSONArray dataArray, Paging pageInfo)
			throws JSONException {

		if (url.equals(topicListUrl)) {
			switch (result.code) {
			case 30001:

				try {
					// The pageInfo parameter shadows the field. A response with no paging info, or
					// one marked as a refresh, replaces the list. Otherwise its rows are appended.
					if (pageInfo == null || pageInfo.isRefresh) {
						topicList.clear();
					}

					// An empty page adds nothing to the list.
					if (dataArray.length() > 0) {
						for (int i = 0; i < dataArray.length(); i++) {

							// 将JSON格式转换为Topic对象
							Topic topic = new Topic(dataArray.getJSONObject(i));
							topicList.add(topic);
						}
					}

					topicAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					// Parse errors are swallowed. Rows parsed before the failure stay in the list
					// and are shown.
					e.printStackTrace();
					topicAdapter.notifyDataSetChanged();
				}
				break;

			default:
				break;

			}

			// The empty view is installed only when the list is empty after this response,
			// including after a failed result code.
			if (topicList.size() == 0) {
				topicListView.setEmptyView(inflateEmptyContent());
			}

			// load more
			loadMoreContainer.loadMoreFinish(dataArray.length() == 0,
					pageInfo == null ? false : !pageInfo.isEnd);

			// The loadMoreFinish call above receives "page was empty" and "more pages exist"
			// (taken as false when paging info is absent). refreshComplete then closes the pull
			// header either way.
			refreshLayout.refreshComplete();
		}
	}

	@Override
	public final void onNoNetwork(String url) {
		// A network failure on any URL stops load-more with no further pages and closes the
		// refresh header, and it shows the empty view only if nothing is loaded.
		if (topicList.size() == 0) {
			topicListView.setEmptyView(inflateEmptyContent());
		}

		loadMoreContainer.loadMoreFinish(true, false);
		refreshLayout.refreshComplete();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
