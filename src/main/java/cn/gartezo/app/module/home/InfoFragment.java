/*
 * Shows a paged list of articles from the /newses action inside a pull-to-refresh frame with a
 * load-more footer, and opens an article's openUrl when a row is tapped. onCreateView builds the
 * view once and calls loadData, which fetches only when the view is ready and userVisible is set.
 * Results come back through onCacheLoaded, onData and onNoNetwork. A cached result triggers a
 * pull-to-refresh 200 ms later, and refresh, load-more and the footer's retry tap all post /newses
 * with the shared pageParams. newsList is shared by the adapter, the click listener and the
 * footer, which reads its size to pick the end-of-list text.
 */
package cn.gartezo.app.module.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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

import cn.gartezo.app.LazyFragment;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Article;
import cn.gartezo.app.model.Paging;

import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.loadmore.LoadMoreUIHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 资讯界面
 */
public final class InfoFragment extends LazyFragment {
	
	@Override
	public final String getPageName() {
		return "InfoFragment";
	}
	
	/**
	 * Set in onAttach and cleared in onDetach; onNoNetwork inflates its empty view through it.
	 */
	private Activity activity2;
	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity2 = activity;
	}
	
	private Context context;
	private View rootView;
	/**
	 * Becomes true only once the views below exist, so loadData does nothing if it is called
	 * earlier.
	 */
	private boolean isViewReady;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getContext();
	}
	
	@Nullable
	@Override
	public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		// The inflated view is kept across view re-creation, so the list, adapter and loaded
		// articles survive and this setup runs once per fragment instance.
		if (rootView == null) {
			rootView = layoutInflater.inflate(R.layout.home_info_fragment, viewGroup, false);
			
			adapter = new NewsAdapter(context, newsList);
			listView = (ListView)rootView.findViewById(R.id.lv_info);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// position indexes newsList directly because no header views are added to the
					// list; a null intent from IntentFactory means the tap does nothing.
					Article article = newsList.get(position);
					Intent intent = IntentFactory.buildIntentFromUri(context, Uri.parse(article.openUrl));
					if (intent != null) {
						startActivity(intent);
					}
				}
			});
			
			ptrFrame = (PtrFrameLayout)rootView.findViewById(R.id.material_style_ptr_frame);
			
			MaterialHeader header = new MaterialHeader(context);
			header.setColorSchemeColors(getResources().getIntArray(R.array.google_colors));
			// -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the header spans the width and is as
			// tall as its content plus 15 dp above and below.
			header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
			header.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15), 0, in.srain.cube.util.LocalDisplay.dp2px(15));
			header.setPtrFrameLayout(ptrFrame);
			
			// Content stays pinned while the header is pulled, the header closes in 100 ms, and
			// the loading indicator stays up for at least 600 ms.
			ptrFrame.setPinContent(true);
			ptrFrame.setDurationToClose(100);
			ptrFrame.setDurationToCloseHeader(100);
			ptrFrame.setLoadingMinTime(600);
			ptrFrame.setHeaderView(header);
			ptrFrame.addPtrUIHandler(header);
			ptrFrame.setPtrHandler(new PtrHandler() {
				@Override
				public final void onRefreshBegin(PtrFrameLayout frame) {
					// pageParams is reset before a refresh so the request does not continue from
					// the load-more position.
					pageParams.reset();
					requestPost("/newses", "/newses", null, pageParams, true);
				}
				
				@Override
				public final boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
					// Checks listView rather than the content argument, so a pull starts a refresh
					// only when the list is scrolled to its top.
					return PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
				}
			});
			
			loadMoreContainer = (LoadMoreListViewContainer)rootView.findViewById(R.id.load_more_list_view_container);
			loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
				@Override
				public final void onLoadMore(in.srain.cube.views.loadmore.LoadMoreContainer container) {
					// Load-more reuses pageParams as it stands, without a reset.
					requestPost("/newses", "/newses", null, pageParams, true);
				}
			});

			infoLoadMoreFooter = new InfoLoadMoreFooter(context);
			loadMoreContainer.setLoadMoreView(infoLoadMoreFooter);
			loadMoreContainer.setLoadMoreUIHandler(infoLoadMoreFooter);
			
			isViewReady = true;
			// The first fetch happens here, right after the views exist.
			loadData();
			
		}
		else {
			// A reused view may still be attached to the previous container, and Android does not
			// allow adding a view that already has a parent, so it is detached before being
			// returned.
			ViewParent parent = rootView.getParent();
			if (parent != null) {
				((ViewGroup)parent).removeView(rootView);
			}
		}
		return rootView;
	}
	
	@Override
	protected final void loadData() {
		if (isViewReady && userVisible) {
			request("/newses", null, pageParams, 600);
		}
	}
	
	@Override
	public final void onCacheLoaded(String action, boolean jsonFromCache) {
		switch (action) {
			case "/newses": {
				// Ends any running indicator, then after 200 ms starts a refresh through the
				// PtrHandler, which resets pageParams and posts /newses so network data follows
				// the cached data.
				ptrFrame.refreshComplete();
				ptrFrame.postDelayed(new Runnable() {
					@Override
					public final void run() {
						InfoFragment.this.ptrFrame.autoRefresh(false);
					}
				}, 200);
				break;
			}
		}
	}
	
	public PtrFrameLayout ptrFrame;
	public ListView listView;
	
	private List<Article> newsList = new ArrayList<>();
	private NewsAdapter adapter;
	
	private LoadMoreListViewContainer loadMoreContainer;
	private InfoLoadMoreFooter infoLoadMoreFooter;
	private Paging pageParams = new Paging();
	
	@Override
	public final void onData(String action, ApiResult result, JSONArray jsonArray, Paging pageInfo) throws JSONException {
		switch (action) {
			case "/newses": {
				switch (result.code) {
					case 30001: {
						// A null pageInfo or isRefresh replaces the list; otherwise the page is
						// appended, e.g. 10 shown plus 5 new on a non-refresh page gives 15.
						if (pageInfo == null || pageInfo.isRefresh) {
							newsList.clear();
						}
						if (jsonArray.length() > 0) {
							for (int i = 0; i < jsonArray.length(); i++) {
								newsList.add(new Article(jsonArray.getJSONObject(i)));
							}
						}
						adapter.notifyDataSetChanged();
						break;
					}
					// Any result code other than 30001 leaves the list as it is and only shows the
					// message.
					default: {
						ToastUtils.showShortToast(result.message);
						break;
					}
				}
				
				// Runs after either branch; the empty view is set only when nothing has been
				// loaded.
				if (newsList.size() == 0) {
					listView.setEmptyView(getActivity().getLayoutInflater().inflate(R.layout.empty_content, null));
				}
				
				// The first argument is true when this response had no items, and the second is
				// true only when pageInfo exists and isEnd is false. The refresh indicator is
				// ended whatever the result code.
				loadMoreContainer.loadMoreFinish(jsonArray.length() == 0, !(pageInfo == null || pageInfo.isEnd));
				ptrFrame.refreshComplete();
				break;
			}
		}
	}
	
	@Override
	public final void onNoNetwork(String action) {
		switch (action) {
			case "/newses": {
				if (newsList.size() == 0) {
					listView.setEmptyView(activity2.getLayoutInflater().inflate(R.layout.empty_content, null));
				}
				// Reported as empty with no more pages; onLoadError comes after this call, so the
				// retry text and listener are set last.
				loadMoreContainer.loadMoreFinish(true, false);
				ptrFrame.refreshComplete();
				infoLoadMoreFooter.onLoadError(loadMoreContainer, "点击重新加载");
				break;
			}
		}
	}
	
	@Override
	public final void onPause() {
		// Ends an unfinished refresh when the fragment pauses so the header does not stay open.
		if (ptrFrame != null && ptrFrame.isRefreshing()) {
			ptrFrame.refreshComplete();
		}
		super.onPause();
	}
	
	@Override
	public final void onDetach() {
		super.onDetach();
		activity2 = null;
	}
	
	@Override
	public final void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Footer view for the load-more container; its end-of-list text depends on newsList.size().
	 */
	private final class InfoLoadMoreFooter extends RelativeLayout implements LoadMoreUIHandler {
		private TextView footerText;
		
		public InfoLoadMoreFooter(Context context) {
			super(context);
			LayoutInflater.from(getContext()).inflate(R.layout.load_more_default_footer, this);
			footerText = (TextView)findViewById(R.id.load_more_default_footer_text_view);
		}
		
		@Override
		public final void onLoading(in.srain.cube.views.loadmore.LoadMoreContainer container) {
			setVisibility(View.VISIBLE);
			// Clears any retry listener so taps during loading do not send a second request.
			footerText.setOnClickListener(null);
			footerText.setText("正在加载资讯");
			JumpingBeans.with(footerText).appendEllipsis().build();
		}
		
		@Override
		public final void onLoadFinish(in.srain.cube.views.loadmore.LoadMoreContainer container, boolean isComplete, boolean isAllLoaded) {
			footerText.setOnClickListener(null);
			// The footer is visible while isAllLoaded is false and invisible otherwise. For
			// example, isAllLoaded false with isComplete true and an empty list shows "还没有资讯哦~",
			// while a non-empty list, or isComplete false, shows "已加载完所有资讯".
			if (!isAllLoaded) {
				setVisibility(View.VISIBLE);
				if (isComplete) {
					if (newsList.size() == 0) {
						footerText.setText("还没有资讯哦~");
					}
					else {
						footerText.setText("已加载完所有资讯");
					}
				}
				else {
					footerText.setText("已加载完所有资讯");
				}
			}
			else {
				setVisibility(View.INVISIBLE);
			}
		}
		
		@Override
		public final void onWaitToLoadMore(in.srain.cube.views.loadmore.LoadMoreContainer container) {
			footerText.setOnClickListener(null);
			setVisibility(View.VISIBLE);
			footerText.setText("点击加载更多资讯");
		}
		
		/**
		 * Not a LoadMoreUIHandler callback; onNoNetwork calls it. Tapping the text switches the
		 * footer to its loading state and posts /newses again with pageParams unchanged.
		 */
		public final void onLoadError(in.srain.cube.views.loadmore.LoadMoreContainer handler, final String message) {
			footerText.setText(message);
			footerText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					InfoLoadMoreFooter.this.onLoading(handler);
					requestPost("/newses", "/newses", null, pageParams, true);
				}
			});
		}
	}

}
