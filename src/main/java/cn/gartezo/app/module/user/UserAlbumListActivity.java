package cn.gartezo.app.module.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.model.Album;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.module.activity_and_match.ActivityMatchAlbumDetailActivity;
import cn.gartezo.app.module.image.AlbumListAdapter;
import cn.gartezo.app.module.image.NewPersonalMatchAlbumActivity;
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

public class UserAlbumListActivity extends BaseActivity {

	private PtrFrameLayout refreshLayout;
	private CustomTitleBar customTitleBar;
	private SwipeMenuListView albumListView;
	private AlbumListAdapter albumAdapter;
	private List<Album> albums = new ArrayList<>();
	private Paging paging = new Paging();
	private String userId;

	private String albumUrl = "";
	private LoadMoreListViewContainer loadMoreContainer;

	@Override
	public String getPageName() {
		return "UserAlbumListActivity";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		customTitleBar = titleBar;

		setContentFromLayout(R.layout.album_list);

		customTitleBar.setTitle(R.string.ta_album);

		userId = getIntent().getStringExtra("userId");

		albumUrl = ImageUrl.appendQuery("/albums/user", "userId", userId);

		albumListView = (SwipeMenuListView) findViewById(R.id.swlv_album);

		albumAdapter = new AlbumListAdapter(context, albums);

		albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position >= albums.size()) {
					return;
				}
				Album album = albums.get(position);
				if (StringUtils.isNotEmpty(album.matchId)) {
					Intent intent = new Intent(context, NewPersonalMatchAlbumActivity.class);
					intent.putExtra("creator", album.creatorId);
					intent.putExtra("matchId", album.matchId);
					intent.putExtra("nickName", album.creatorNickName);
					startActivity(intent);
				}
				else {
					if (StringUtils.isNotEmpty(album.activityId)) {
						Intent intent = new Intent(context, ActivityMatchAlbumDetailActivity.class);
						intent.putExtra("albumId", album.id);
						intent.putExtra("type", 2);
						startActivity(intent);
					}
					else {
						Intent intent = new Intent(context, NewTopicAlbumRemarkActivity.class);
						intent.putExtra("resourceId", album.id);
						intent.putExtra("type", 2);
						startActivity(intent);
					}
				}
			}
		});

		refreshLayout = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);
		MaterialHeader header = new MaterialHeader(context);
		int[] colors = getResources().getIntArray(R.array.google_colors);
		header.setColorSchemeColors(colors);
		header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
		header.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15.0F), 0, in.srain.cube.util.LocalDisplay.dp2px(15.0F));
		header.setPtrFrameLayout(refreshLayout);
		refreshLayout.setPinContent(true);
		refreshLayout.setDurationToClose(100);
		refreshLayout.setDurationToCloseHeader(100);
		refreshLayout.setLoadingMinTime(600);
		refreshLayout.setHeaderView(header);
		refreshLayout.addPtrUIHandler(header);

		refreshLayout.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, albumListView, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				paging.reset();
				sendGetRequest(albumUrl, albumUrl, paging, true);
			}
		});

		loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);
		loadMoreContainer.useDefaultHeader();
		loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
			@Override
			public void onLoadMore(LoadMoreContainer container) {
				sendGetRequest(albumUrl, albumUrl, paging, false);
			}
		});

		albumListView.setAdapter(albumAdapter);
		sendRequest(albumUrl, null, paging, 300);

	}

	@Override
	public void onCacheLoaded(String reqParam, boolean success) {
		if (reqParam.equals(albumUrl)) {
			refreshLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshLayout.autoRefresh(false);
				}
			}, 200L);
		}
	}

	@Override
	public void onData(String reqParam, ApiResult apiResult, JSONArray data, Paging paging) throws JSONException {
		if (reqParam.equals(albumUrl)) {
			switch (apiResult.code) {
				case 30001:
					try {
						if (paging == null || paging.isRefresh) {
							albums.clear();
							albumAdapter.notifyDataSetChanged();
						}
						if (data.length() > 0) {
							for (int i = 0; i < data.length(); ++i) {
								albums.add(new Album(data.getJSONObject(i)));
							}
							albumAdapter.notifyDataSetChanged();
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					break;
			}
			if (albums.size() == 0) {
				albumListView.setEmptyView(inflateEmptyContent());
			}
			loadMoreContainer.loadMoreFinish(data.length() == 0, paging == null || paging.isEnd ? false : true);
			refreshLayout.refreshComplete();
		}
	}

	@Override
	public void onNoNetwork(String reqParam) {
		if (albums.size() == 0) {
			albumListView.setEmptyView(inflateEmptyContent());
		}
		loadMoreContainer.loadMoreFinish(true, false);
		refreshLayout.refreshComplete();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

}
