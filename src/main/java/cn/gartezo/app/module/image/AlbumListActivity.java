/*
 * Lists a team's albums with pull-to-refresh and paged load-more, and opens an album's remark
 * screen when a row is tapped. onCreate builds the team-scoped albums URL, which also serves as
 * the request id that each callback checks. The first load goes through sendRequest. When
 * onCacheLoaded reports for that id, a refresh starts after 200 ms. Refresh, load-more and the
 * footer's retry all go through sendGetRequest with one shared Paging object. onData and
 * onNoNetwork update the shared albums list, set the empty view and report the outcome to the
 * load-more container, whose footer view turns it into status text.
 */
package cn.gartezo.app.module.image;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.Album;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.module.topic.NewTopicAlbumRemarkActivity;

import com.baoyz.swipemenulistview.SwipeMenuListView;

import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreUIHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AlbumListActivity extends BaseActivity{
	
	/**	请求的teamid */
	private String teamId;
	
	private CustomTitleBar titleBar26;


	@Override
	public final String getPageName() {
		return "AlbumListActivity";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	
		titleBar26 = titleBar;
		titleBar26.setTitle(getString(R.string.album));
		
		setContentFromLayout(R.layout.album_list);
		teamId = getIntent().getStringExtra("teamId");
		// This string is both the request URL and the id matched in every callback, which is why
		// the refresh and load-more calls pass it twice.
		albumsUrl = ImageUrl.appendQuery("/team/albums", "teamId", teamId);
		// The adapter gets the same list that onData fills, so notifyDataSetChanged is enough to
		// show new rows.
		albumAdapter = new AlbumListAdapter(context, albums);
		listView = (SwipeMenuListView) findViewById(R.id.swlv_album);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> itemList, View view,
					int index, long id) {
				Album album = albums.get(index);
				Intent i = new Intent(context, NewTopicAlbumRemarkActivity.class);
				i.putExtra("resourceId", album.id);
				i.putExtra("type", 2);
				context.startActivity(i);
				
			}
			
		});
		refreshLayout = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);
		MaterialHeader header = new MaterialHeader(this);
        int[] colors = getResources().getIntArray(R.array.google_colors);
        header.setColorSchemeColors(colors);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15), 0, in.srain.cube.util.LocalDisplay.dp2px(15));
        header.setPtrFrameLayout(refreshLayout);
        // The list stays pinned while the header pulls down. The 600 ms minimum loading time keeps
        // the spinner on screen for at least that long, even when the response arrives sooner.
        refreshLayout.setPinContent(true);
        refreshLayout.setDurationToClose(100);
        refreshLayout.setDurationToCloseHeader(100);
        refreshLayout.setLoadingMinTime(600);
        refreshLayout.setHeaderView(header);
        refreshLayout.addPtrUIHandler(header);
        refreshLayout.setPtrHandler(new PtrHandler() {

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// Resetting paging before the request makes a refresh start again from the first
				// page.
				paging.reset();
				sendGetRequest(albumsUrl,  albumsUrl, paging, true);
				
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// Refresh is allowed only when the list cannot scroll further up, which stops the
				// pull gesture from fighting normal scrolling.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
			}

        });

        loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);
		loadMoreContainer
				.setLoadMoreHandler(new LoadMoreHandler() {
					@Override
					public void onLoadMore(in.srain.cube.views.loadmore.LoadMoreContainer container) {
						// Load-more passes false where refresh passes true, and uses the paging
						// object without resetting it.
						sendGetRequest(albumsUrl,  albumsUrl, paging, false);
						
					}
				});
		
        footerView = new LoadMoreFooterView(context);
		loadMoreContainer.setLoadMoreView(footerView);
		loadMoreContainer.setLoadMoreUIHandler(footerView);
		listView.setAdapter(albumAdapter);
		sendRequest(albumsUrl, null, paging,3600);
	}

	@Override
	public
	void onCacheLoaded(String id, boolean is_cache) {
		// Only the albums request reacts here. After a 200 ms delay it starts a refresh
		// programmatically, which runs onRefreshBegin and requests fresh data.
		if(id.equals(albumsUrl)) {
			refreshLayout.postDelayed(new Runnable() {
        		@Override
        		public void run() {
        			refreshLayout.autoRefresh(false);
        		}
        	}, 200);
		}
	}

	@SuppressWarnings("static-access")
	@Override
	public void onData(String id, ApiResult apiResult, JSONArray jArry,
			Paging paging) throws JSONException {
		if(id.equals(albumsUrl)) {
			switch (apiResult.code) {
			// Only this result code fills the list. Any other code leaves albums unchanged but
			// still reaches the empty-view and loading-finish steps below.
			case 30001:
				try {
					// A null paging or a refresh replaces the list, while any other page is
					// appended after the existing rows.
					if (paging == null || paging.isRefresh) {
						albums.clear();
					}
					// Each JSON element becomes an Album, and the adapter is notified once after
					// the whole page is added.
					if (jArry.length() > 0) {
						for (int i = 0; i < jArry.length(); i++) {
							albums.add(new Album(jArry.getJSONObject(i)));
						}
						albumAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			default:
				break;
			}
			// When there are no albums at all, the inflated empty content becomes the list's empty
			// view.
			if (albums.size() == 0) {
				listView.setEmptyView(inflateEmptyContent());
			}
			// The first flag is true when this page was empty. The second is true unless paging is
			// null or marks the end. For example, an empty final page gives (true, false).
			loadMoreContainer.loadMoreFinish(jArry.length() == 0,
					(paging == null || paging.isEnd) ? false : true);
			refreshLayout.refreshComplete();
		}
		
	}

	@Override
	public void onNoNetwork(String id) {
		if(albums.size() == 0) {
			listView.setEmptyView(inflateEmptyContent());
			
		}
		// Reports an empty result with nothing more to load; the footer is then switched to a
		// retry prompt.
		loadMoreContainer.loadMoreFinish(true,
				false);
		refreshLayout.refreshComplete();
		// Makes the footer text clickable so the user can retry the load-more request.
		footerView.onLoadError(loadMoreContainer, "点击重新加载");
		
	}
	private SwipeMenuListView listView;
	private PtrFrameLayout refreshLayout;
	/**
	 * The single album list shared by the adapter, onData and the footer's text choice.
	 */
	private List<Album> albums = new ArrayList<Album>();
	private String albumsUrl;
	private AlbumListAdapter albumAdapter;
    /**
     * One Paging instance is shared by refresh, load-more and retry; only refresh resets it first.
     */
    private Paging paging = new Paging();
	private LoadMoreListViewContainer loadMoreContainer;
	private LoadMoreFooterView footerView;
    /**
     * Turns load-more states into footer text. Each state handler clears the text's click
     * listener, so only the error state leaves it tappable.
     */
    private final class LoadMoreFooterView extends RelativeLayout implements LoadMoreUIHandler {

		private TextView footerText;

		public LoadMoreFooterView(Context context) {
			super(context);
			LayoutInflater.from(getContext()).inflate(
					R.layout.load_more_default_footer, this);
			footerText = (TextView) findViewById(R.id.load_more_default_footer_text_view);
		}

		@Override
		public void onLoading(in.srain.cube.views.loadmore.LoadMoreContainer container) {
			this.setVisibility(View.VISIBLE);
			footerText.setOnClickListener(null);
			footerText.setText("正在加载相册");
			// Adds an animated ellipsis after the loading text.
			JumpingBeans.with(footerText).appendEllipsis().build();		}

		@Override
		public void onLoadFinish(in.srain.cube.views.loadmore.LoadMoreContainer container, boolean hasData, boolean noMoreData) {
			footerText.setOnClickListener(null);
			// When noMoreData is false the footer stays visible with a finished text; when it is
			// true the footer is hidden. The no-albums text appears only when hasData is true and
			// albums is empty.
			if (!noMoreData) {
				this.setVisibility(View.VISIBLE);
				if (hasData) {
					if(albums.size() == 0){
						footerText.setText("还没有相册哦~");
					}else{
						footerText.setText("已加载完所有相册");
					}
				} else {
					footerText.setText("已加载完所有相册");
				}
			} else {
				this.setVisibility(View.INVISIBLE);
			}
		}

		/**
		 * The click handler first shows the loading state, then re-sends the load-more request
		 * with the current paging.
		 */
		public void onLoadError(in.srain.cube.views.loadmore.LoadMoreContainer loadMoreHandler, String description) {
			footerText.setText(description);
			footerText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					LoadMoreFooterView.this.onLoading(loadMoreHandler);
					sendGetRequest(albumsUrl,  albumsUrl, paging, false);
				}
			});
		}

		@Override
		public void onWaitToLoadMore(in.srain.cube.views.loadmore.LoadMoreContainer container) {
			footerText.setOnClickListener(null);
			this.setVisibility(View.VISIBLE);
			// A tappable-looking prompt, though this state sets no click listener on the text
			// itself.
			footerText.setText("点击加载更多相册");
		}
	}
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);

	}
    
}
