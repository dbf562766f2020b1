/*
 * Shows the home recommendation list: an optional banner built from /match/info/slides, kept at
 * index 0 of sections, followed by sections paged from /homePage, inside a pull-to-refresh frame
 * with a load-more footer. loadData requests slides and then, 50 ms later, /homePage. A refresh
 * requests both, while load-more and the footer retry request only /homePage with the shared
 * pageParams. Links from the adapter either switch tabs of the hosting MainActivity or open an
 * intent, and favour toggles are sent to the server, broadcast over EventBus and applied to
 * matching cards. The fragment registers with the default EventBus in onCreate and unregisters in
 * onDestroy; login, logout and a cached /homePage each schedule an auto-refresh.
 */
package cn.gartezo.app.module.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.LazyFragment;
import cn.gartezo.app.MainActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.BannerData;
import cn.gartezo.app.model.HomeSection;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.Section;
import cn.gartezo.app.model.event.FavorChangedEvent;
import cn.gartezo.app.model.event.LogoutEvent;
import cn.gartezo.app.model.event.LoginSucceededEvent;
import cn.gartezo.app.module.activity_and_match.MatchSearchFragment;

import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.loadmore.LoadMoreUIHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 推荐界面
 */
public final class RecommendFragment extends LazyFragment {
	
	private EventBus eventBus;
	
	/**
	 * Runs on the main thread, so it may touch the adapter. The url field carries the favour
	 * URL, as posted from onFavorChange.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public final void onEvent(FavorChangedEvent event) {
		updateFollowState(event.favored, event.url);
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public final void onEventMainThread(LoginSucceededEvent event) {
		// LoginSucceededEvent and LogoutEvent get the same handling as a cached /homePage load in onCacheLoaded.
		// The second call runs 200 ms later on the view's message queue.
		ptrFrame.refreshComplete();
		ptrFrame.postDelayed(new Runnable() {
			@Override
			public void run() {
				ptrFrame.autoRefresh(false);
			}
		}, 200);
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public final void onEventMainThread(LogoutEvent event) {
		ptrFrame.refreshComplete();
		ptrFrame.postDelayed(new Runnable() {
			@Override
			public void run() {
				ptrFrame.autoRefresh(false);
			}
		}, 200);
	}
	
	@Override
	public final String getPageName() {
		return "RecommendFragment";
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getContext();
		eventBus = EventBus.getDefault();
		eventBus.register(this);
	}
	
	/**
	 * onAttach casts the activity to MainActivity, so attaching to any other activity throws
	 * ClassCastException. The field is cleared in onDetach and used by onNoNetwork.
	 */
	private MainActivity activity3;
	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity3 = (MainActivity)activity;
	}
	
	private Context context;
	private View rootView;
	private boolean isViewReady;
	
	@Nullable
	@Override
	public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = layoutInflater.inflate(R.layout.home_recommend_fragment, viewGroup, false);
			
			adapter = new HomeRecommendAdapter(context, sections);
			listView = (ListView)rootView.findViewById(R.id.lv_home);
			listView.setAdapter(adapter);
			adapter.linkListener = new HomeRecommendAdapter.LinkListener() {
				@Override
				public final void onLinkClick(String openUrl) {
					Uri uri = Uri.parse(openUrl);
					// For example, "...?msg_type=32" switches to tab 3 and shows page 2 of
					// teamFragment's pager, while "msg_type=abc" fails parsing and returns.
					String msgType = uri.getQueryParameter("msg_type");
					// Links without a numeric msg_type do nothing, not even the default intent.
					if (StringUtils.isNotEmpty(msgType)) {
						int msg;
						try {
							msg = Integer.parseInt(msgType);
						} catch (NumberFormatException e) {
							return;
						}
						switch (msg) {
							case 31: {
								((MainActivity)getActivity()).selectTab(1, true);
								// msg_type 31 opens tab 1 and makes its MatchSearchFragment load
								// selectors, with selectedKey taken from str_id, or an empty key
								// when str_id is absent.
								MatchSearchFragment tabFragment2 = ((MainActivity)getActivity()).activityFragment;
								String strId = uri.getQueryParameter("str_id") == null ? "" : uri.getQueryParameter("str_id");
								tabFragment2.showLoading2();
								tabFragment2.selectorParams = new HashMap<>();
								tabFragment2.selectorParams.put("selectedKey", strId);
								tabFragment2.requestPost("/match/selectors", "/match/selectors", tabFragment2.selectorParams, null, false);
								break;
							}
							case 32: {
								((MainActivity)getActivity()).selectTab(3, true);
								((MainActivity)getActivity()).teamFragment.viewPager.setCurrentItem(2, false);
								break;
							}
							case 33: {
								((MainActivity)getActivity()).selectTab(2, true);
								break;
							}
							// Any other number falls through to IntentFactory; a null intent means
							// nothing opens.
							default: {
								Intent intent = IntentFactory.buildIntentFromUri(context, uri);
								if (intent != null) {
									startActivity(intent);
								}
								break;
							}
						}
					}
				}
			};
			adapter.favorListener = new HomeRecommendAdapter.FavorListener() {
				@Override
				public final void onFavorChange(boolean enabled, final String url) {
					// Sends a GET to the favour URL, broadcasts the change, then updates this
					// fragment's own cards. Because this fragment is subscribed, its onEvent
					// handler also receives the post and repeats the update; the second pass sets
					// the same flag.
					requestGet(url, url, null, false);
					eventBus.post(new FavorChangedEvent(enabled, url));
					updateFollowState(enabled, url);
				}
			};
			
			ptrFrame = (PtrFrameLayout)rootView.findViewById(R.id.material_style_ptr_frame);
			
			MaterialHeader header = new MaterialHeader(context);
			header.setColorSchemeColors(getResources().getIntArray(R.array.google_colors));
			header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
			header.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15), 0, in.srain.cube.util.LocalDisplay.dp2px(15));
			header.setPtrFrameLayout(ptrFrame);
			
			ptrFrame.setPinContent(true);
			ptrFrame.setDurationToClose(100);
			ptrFrame.setDurationToCloseHeader(100);
			ptrFrame.setLoadingMinTime(600);
			ptrFrame.setHeaderView(header);
			ptrFrame.addPtrUIHandler(header);
			ptrFrame.setPtrHandler(new PtrHandler() {
				@Override
				public final void onRefreshBegin(PtrFrameLayout frame) {
					// A refresh resets paging and asks for both the banner and the first home
					// page. The responses may arrive in either order, and onData handles this by
					// keeping the banner at index 0.
					pageParams.reset();
					requestPost("/match/info/slides", "/match/info/slides", null, null, true);
					requestGet("/homePage", "/homePage", pageParams, true);
				}
				
				@Override
				public final boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
					return PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
				}
			});
			
			loadMoreContainer = (LoadMoreListViewContainer)rootView.findViewById(R.id.load_more_list_view_container);
			loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
				@Override
				public final void onLoadMore(in.srain.cube.views.loadmore.LoadMoreContainer container) {
					requestGet("/homePage", "/homePage", pageParams, true);
				}
			});
			
			recommendLoadMoreFooter = new RecommendLoadMoreFooter(context);
			loadMoreContainer.setLoadMoreView(recommendLoadMoreFooter);
			loadMoreContainer.setLoadMoreUIHandler(recommendLoadMoreFooter);
			
			isViewReady = true;
			loadData();
			
		}
		else {
			ViewParent parent = rootView.getParent();
			if (parent != null) {
				((ViewGroup)parent).removeView(rootView);
			}
		}
		
		return rootView;
	}
	
	/**
	 * Only sections of type 1 are scanned. A card matches if url equals either its favorUrl or its
	 * cancelFavorUrl, so a toggle sent through either link sets isFavor, e.g. a toggle off through
	 * cancelFavorUrl sets that card's isFavor to false.
	 */
	private void updateFollowState(boolean enabled, String url) {
		for (HomeSection homeSection : sections) {
			if (homeSection.type == 1) {
				// The cast through the raw List treats items as TemplateCard with no check; an
				// element of another type would throw ClassCastException inside the loop.
				for (Section.TemplateCard templateCard : (List<Section.TemplateCard>) (List) homeSection.section.items) {
					if (url.equals(templateCard.favorUrl) || url.equals(templateCard.cancelFavorUrl)) {
						templateCard.isFavor = enabled;
					}
				}
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public final void onPause() {
		if (ptrFrame != null && ptrFrame.isRefreshing()) {
			ptrFrame.refreshComplete();
		}
		super.onPause();
	}
	
	@Override
	protected final void loadData() {
		if (isViewReady && userVisible) {
			request("/match/info/slides", null, null, 300);
			// The Handler is bound to the calling thread's Looper, so /homePage is requested on
			// that thread 50 ms after the slides request.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					request("/homePage", null, pageParams, 300);
				}
			}, 50);
		}
	}
	
	@Override
	public final void onCacheLoaded(String action, boolean jsonFromCache) {
		switch (action) {
			case "/homePage": {
				ptrFrame.refreshComplete();
				ptrFrame.postDelayed(new Runnable() {
					@Override
					public final void run() {
						ptrFrame.autoRefresh(false);
					}
				}, 200);
				break;
			}
		}
	}
	
	List<HomeSection> sections = new ArrayList<>();
	HomeRecommendAdapter adapter;
	public ListView listView;
	public PtrFrameLayout ptrFrame;
	private Paging pageParams = new Paging(10);
	private LoadMoreListViewContainer loadMoreContainer;
	private RecommendLoadMoreFooter recommendLoadMoreFooter;
	
	@Override
	public final void onData(String action, ApiResult result, JSONArray jsonArray, Paging pageInfo) throws JSONException {
		switch (action) {
			case "/match/info/slides": {
				switch (result.code) {
					case 30001: {
						// The old banner is dropped before a new one is inserted, so at most one
						// banner sits at index 0, and an empty slides array leaves none, e.g.
						// [banner, A, B] plus an empty array gives [A, B].
						if (sections.size() > 0 && sections.get(0).banner != null) {
							sections.remove(0);
						}
						if (jsonArray != null && jsonArray.length() > 0) {
							BannerData banner = new BannerData(jsonArray);
							HomeSection bannerSection = new HomeSection(banner);
							sections.add(0, bannerSection);
						}
						adapter.notifyDataSetChanged();
						break;
					}
					default: {
						ToastUtils.showShortToast(result.message);
						break;
					}
				}
				break;
			}
			case "/homePage": {
				switch (result.code) {
					case 30001: {
						// A refresh clears the home sections but keeps a banner at index 0, so a
						// slides response that arrived first is not lost.
						if (pageInfo == null || pageInfo.isRefresh) {
							if (sections.size() > 0 && sections.get(0).banner != null) {
								HomeSection bannerSection = sections.get(0);
								sections.clear();
								sections.add(bannerSection);
							}
							else {
								sections.clear();
							}
						}
						// Each JSON object becomes its own HomeSection wrapping a Section,
						// appended after the banner and any earlier pages.
						if (jsonArray.length() > 0) {
							for (int i = 0; i < jsonArray.length(); i++) {
								sections.add(new HomeSection(new Section(jsonArray.getJSONObject(i))));
							}
						}
						adapter.notifyDataSetChanged();
						break;
					}
					default: {
						ToastUtils.showShortToast(result.message);
						break;
					}
				}
				
				// The banner counts toward size, so the empty view is set only when neither a
				// banner nor sections exist.
				if (sections.size() == 0) {
					listView.setEmptyView(getActivity().getLayoutInflater().inflate(R.layout.empty_content, null));
				}
				
				// The first argument is true when this page had no items, and the second is true
				// only when pageInfo exists and isEnd is false; the refresh indicator ends
				// regardless of the result code.
				loadMoreContainer.loadMoreFinish(jsonArray.length() == 0, !(pageInfo == null || pageInfo.isEnd));
				ptrFrame.refreshComplete();
				break;
			}
		}
	}
	
	@Override
	public final void onNoNetwork(String action) {
		// Only /homePage has a no-network path; a failed slides request changes nothing here.
		switch (action) {
			case "/homePage": {
				if (sections.size() == 0) {
					listView.setEmptyView(activity3.getLayoutInflater().inflate(R.layout.empty_content, null));
				}
				// Reported as empty with no more pages, then the footer's retry text and listener
				// are set last.
				loadMoreContainer.loadMoreFinish(true, false);
				ptrFrame.refreshComplete();
				recommendLoadMoreFooter.onLoadError(loadMoreContainer, "点击重新加载");
				break;
			}
		}
	}
	
	@Override
	public final void onDetach() {
		super.onDetach();
		activity3 = null;
	}
	
	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Pairs with the register call in onCreate, so the bus stops delivering to this fragment.
		eventBus.unregister(this);
	}
	
	/**
	 * Shows the same states as the news footer, with texts about recommendations, and reads
	 * sections.size(), so a banner alone counts as non-empty.
	 */
	private final class RecommendLoadMoreFooter extends RelativeLayout implements LoadMoreUIHandler {
		private TextView footerText;
		
		public RecommendLoadMoreFooter(Context context) {
			super(context);
			LayoutInflater.from(getContext()).inflate(R.layout.load_more_default_footer, this);
			footerText = (TextView)findViewById(R.id.load_more_default_footer_text_view);
		}
		
		@Override
		public final void onLoading(in.srain.cube.views.loadmore.LoadMoreContainer container) {
			setVisibility(View.VISIBLE);
			footerText.setOnClickListener(null);
			footerText.setText("正在加载推荐");
			JumpingBeans.with(footerText).appendEllipsis().build();
		}
		
		@Override
		public final void onLoadFinish(in.srain.cube.views.loadmore.LoadMoreContainer container, boolean isComplete, boolean isAllLoaded) {
			footerText.setOnClickListener(null);
			// The footer is visible while isAllLoaded is false; the "还没有推荐哦~" text appears only
			// when isComplete is true and sections is empty.
			if (!isAllLoaded) {
				setVisibility(View.VISIBLE);
				if (isComplete) {
					if (sections.size() == 0) {
						footerText.setText("还没有推荐哦~");
					}
					else {
						footerText.setText("已加载完所有推荐");
					}
				}
				else {
					footerText.setText("已加载完所有推荐");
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
			footerText.setText("点击加载更多推荐");
		}
		
		/**
		 * Called from onNoNetwork. Tapping the text shows the loading state and requests /homePage
		 * again with pageParams unchanged, passing false as the last argument where the load-more
		 * path passes true.
		 */
		public final void onLoadError(in.srain.cube.views.loadmore.LoadMoreContainer handler, final String message) {
			footerText.setText(message);
			footerText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RecommendLoadMoreFooter.this.onLoading(handler);
					requestGet("/homePage", "/homePage", pageParams, false);
				}
			});
		}
	}
	
}
