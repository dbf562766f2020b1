/*
 * Shows the activities the user has applied to, in a list with pull-to-refresh and load-more, all
 * fed by the "/activities/userApplied" path. onCreateView builds the view tree only once and keeps
 * it in rootView, then issues the first request. When onCacheLoaded reports that path, it
 * schedules an automatic pull-to-refresh, whose handler resets requestParams and posts again.
 * onData fills or replaces the shared items list, which the adapter displays and the footer reads.
 * The load-more handler, the footer's retry tap and the refresh all post with the same
 * requestParams object; only refresh resets it.
 */
package cn.gartezo.app.module.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.BaseContentFragment;
import cn.gartezo.app.R;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.ActivityInfo;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.module.activity_and_match.ActivityListAdapter;
import cn.gartezo.app.module.activity_and_match.NewActivityDetailActivity;

import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.loadmore.LoadMoreUIHandler;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

// --我参与的活动
public final class UserAppliedActivityFragment extends BaseContentFragment {
	private View rootView;
	private Activity activity;
	private PtrFrameLayout ptrLayout;
	private LoadMoreListViewContainer loadMoreContainer;
	private ActivityLoadMoreFooter footer;
	private View contentView;
	private ListView listView;
	private ActivityListAdapter adapter;
	/**
	 * Shared with ActivityListAdapter, which reads this list, and with the footer, which checks
	 * its size; onData is the only place that adds or clears rows.
	 */
	private List<ActivityInfo> items = new ArrayList<ActivityInfo>();
	/**
	 * One Paging object serves refresh, load-more and retry alike, so whatever state it holds
	 * carries from one post to the next until a refresh calls reset().
	 */
	private Paging requestParams = new Paging();

	@Override
	public String getPageName() {
		return "MySignUpActivityFragment";
	}

	@Override
	public void setUserVisibleHint(final boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// The view tree is built only on the first call and kept for later ones, so the list,
		// adapter and loaded items survive the view being recreated.
		if (rootView == null) {
			rootView = super.onCreateView(inflater, container,
					savedInstanceState);
			// The list layout is placed inside the base fragment's view through showContent
			// instead of being returned directly.
			contentView = View.inflate(activity, R.layout.activity_list, null);
			showContent(contentView);
			listView = (ListView) contentView.findViewById(R.id.lv_list);
			final MaterialHeader header;
			ptrLayout = (PtrFrameLayout) contentView
					.findViewById(R.id.material_style_ptr_frame);
			header = new MaterialHeader(activity);
			header.setColorSchemeColors(getResources().getIntArray(
					R.array.google_colors));
			header.setLayoutParams(new PtrFrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT));
			header.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15), 0,
					in.srain.cube.util.LocalDisplay.dp2px(15));
			header.setPtrFrameLayout(ptrLayout);

			ptrLayout.setPinContent(true);

			ptrLayout.setDurationToClose(100);
			ptrLayout.setDurationToCloseHeader(100);
			ptrLayout.setLoadingMinTime(600);
			ptrLayout.setHeaderView(header);
			ptrLayout.addPtrUIHandler(header);
			ptrLayout.setPtrHandler(new PtrHandler() {
				// 下拉刷新
				@Override
				public void onRefreshBegin(PtrFrameLayout frame) {
					// reset() runs before every refresh post, so a refresh does not carry on from
					// the paging state left by earlier load-more posts.
					requestParams.reset();
					requestPost("/activities/userApplied",
							"/activities/userApplied", null, requestParams,
							true);
				}

				@Override
				public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
					// The pull test looks at listView instead of the content argument, so a
					// refresh can only start while the list is scrolled to its top.
					return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
				}
			});
			loadMoreContainer = (LoadMoreListViewContainer) contentView
					.findViewById(R.id.load_more_list_view_container);
			loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
				// 加载更多
				@Override
				public void onLoadMore(LoadMoreContainer container) {
					// Load-more posts the same path and params as refresh, but with false as the
					// last argument and without resetting requestParams.
					requestPost("/activities/userApplied",
							"/activities/userApplied", null, requestParams,
							false);
				}
			});
			footer = new ActivityLoadMoreFooter(
					activity);
			loadMoreContainer.setLoadMoreView(footer);
			loadMoreContainer.setLoadMoreUIHandler(footer);
			adapter = new ActivityListAdapter(activity, items);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent,
						final View view, final int position, final long id) {
					final ActivityInfo item = (ActivityInfo) parent
							.getItemAtPosition(position);
					final Intent i = new Intent(activity,
							NewActivityDetailActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("id", item.id);
					startActivity(i);
				}
			});
			request("/activities/userApplied", null, requestParams, 300);
		} else {
			// A view that still has a parent cannot be added to a new one, so the cached rootView
			// is removed from its old container before it is returned again.
			if (rootView != null) {
				if (rootView.getParent() != null) {
					((ViewGroup) rootView.getParent()).removeView(rootView);
				}
			}
		}
		return rootView;
	}

	@Override
	public void onCacheLoaded(final String path, final boolean isHttpFinished) {
		switch (path) {
		case "/activities/userApplied":
			// The refresh is posted to ptrLayout with a 200 ms delay, so it runs on the UI thread;
			// autoRefresh then leads to onRefreshBegin above.
			ptrLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					ptrLayout.autoRefresh(false);
				}
			}, 200);
			break;
		default:
			break;
		}
	}

	@Override
	public void onData(final String path, final ApiResult result,
			final JSONArray data, final Paging paging) throws JSONException {
		switch (path) {
		case "/activities/userApplied":
			switch (result.code) {
			// Only code 30001 updates the list; any other code shows result.message as a toast and
			// leaves items untouched, though the loading state below is still finished.
			case 30001:
				try {
					// A refresh page replaces the list and any other page is appended; for
					// example, 10 items plus a load-more page of 10 gives 20, and a following
					// refresh page of 10 gives 10 again.
					if (paging == null || paging.isRefresh) {
						items.clear();
					}
					if (data.length() > 0) {
						for (int i = 0; i < data.length(); i++) {
							items.add(new ActivityInfo(
									data.getJSONObject(i)));
						}
					}
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				ToastUtils.showShortToast(result.message);
				break;
			}
			if (items.size() == 0) {
				listView.setEmptyView(LayoutInflater.from(listView.getContext()).inflate(
						R.layout.empty_content, null));
			}
			// The first argument is true when this page had no rows and the second is true only
			// when paging exists and is not at its end; a null paging therefore shows the footer's
			// end text.
			loadMoreContainer.loadMoreFinish(data.length() == 0,
					!(paging == null || paging.isEnd));
			// refreshComplete is called after every response, whether it came from a refresh or a
			// load-more.
			ptrLayout.refreshComplete();
			break;
		default:
			break;
		}
	}

	@Override
	public void onNoNetwork(final String path) {
		// The empty view is set only while the fragment is still attached, since activity is null
		// after onDetach.
		if (items.size() == 0) {
			if (activity != null) {
				listView.setEmptyView(activity.getLayoutInflater().inflate(
						R.layout.empty_content, null));
			}
		}
		// loadMoreFinish goes before onLoadError because the footer's onLoadFinish clears the
		// click listener, and onLoadError has to set the retry text and listener after that.
		loadMoreContainer.loadMoreFinish(true, false);
		footer.onLoadError(loadMoreContainer, "网络不可用，点击重试");
		ptrLayout.refreshComplete();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the null check in onNoNetwork can tell that the fragment is no longer
		// attached.
		this.activity = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Footer of the load-more container; the container calls it for each load state, and
	 * onLoadError is called directly by onNoNetwork.
	 */
	private final class ActivityLoadMoreFooter extends RelativeLayout implements
	LoadMoreUIHandler {
		private TextView footerText;

		public ActivityLoadMoreFooter(final Context context) {
			super(context);
			LayoutInflater.from(getContext()).inflate(
					R.layout.load_more_default_footer, this);
			footerText = (TextView) findViewById(R.id.load_more_default_footer_text_view);
		}

		@Override
		public void onLoading(LoadMoreContainer container) {
			setVisibility(View.VISIBLE);
			footerText.setOnClickListener(null);
			footerText.setText("正在加载活动");
			JumpingBeans.with(footerText).appendEllipsis().build();
		}

		@Override
		public void onLoadFinish(LoadMoreContainer container, final boolean isEmpty, final boolean canClick) {
			footerText.setOnClickListener(null);
			// When more pages can be loaded the footer is hidden; otherwise it stays visible with
			// an end message, e.g. isEmpty true with no items gives the "no activities yet" text.
			if (!canClick) {
				setVisibility(View.VISIBLE);
				if (isEmpty) {
					if (items.size() == 0) {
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
		public void onWaitToLoadMore(LoadMoreContainer container) {
			footerText.setOnClickListener(null);
			setVisibility(View.VISIBLE);
			footerText.setText("点击加载更多活动");
		}

		public void onLoadError(final LoadMoreContainer view, final String reason) {
			footerText.setText(reason);
			// Tapping the error text shows the loading state and posts the next page again with
			// the current requestParams.
			footerText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					ActivityLoadMoreFooter.this.onLoading(view);
					requestPost("/activities/userApplied",
							"/activities/userApplied", null, requestParams,
							false);
				}
			});
		}
	}
}
