/*
 * Shows the detail page of a match album or an activity album: the album at the top, its comments
 * below, and a comment box at the bottom. The album is fetched first, and only a successful album
 * reply starts the first comment page. Later pages come from the load-more container. Every screen
 * change goes through the shared items list: index 0 holds the MomentDetail and the rest are
 * Comment rows, and the same list backs both FeedAdapter and the footer text. Praise, posting,
 * deleting and sharing each send a request and handle its reply in onData, or its failure in
 * onNoNetwork.
 */
package cn.gartezo.app.module.activity_and_match;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.BaseActivityWithShare;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Comment;
import cn.gartezo.app.model.MomentDetail;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.Praiser;
import cn.gartezo.app.model.ShareInfo;
import cn.gartezo.app.model.event.AlbumPraiseChangedEvent;
import cn.gartezo.app.module.comment.CommentActionListener;
import cn.gartezo.app.module.comment.CommentMenuPopup;

import com.umeng.socialize.bean.SHARE_MEDIA;

import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.loadmore.LoadMoreUIHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * '活动相册'和'比赛相册'详情页
 */
public class ActivityMatchAlbumDetailActivity extends BaseActivityWithShare implements CommentActionListener {

	@Override
	public final String getPageName(){
		return "ActivityMatchAlbumDetailActivity";
	}
	
	private MyApplication app;
	private EventBus eventBus;
	private CustomTitleBar titleBar5;

	private String albumId;
	/**
	 * Read from the "type" extra: 1 is a match album and 2 is an activity album. It picks the
	 * album view path and the 16 or 17 code sent as ownerType, messageType or typeId. Any other
	 * value sends no album request at all.
	 */
	private int albumKind;
	/**
	 * Stays null until an album view reply with code 30001 arrives; the praise handler and the
	 * praise reply both dereference it.
	 */
	private MomentDetail album;

	private View contentView3;
	private LoadMoreListViewContainer loadMoreContainer;
	private LoadMoreFooter footer;
	private ListView commentListView;
	
	private FeedAdapter commentAdapter;

	private EditText commentInput;
	private ImageButton sendButton;
	
	/**
	 * When true, each refreshed comment page focuses the input and opens the soft keyboard, so the
	 * page can open ready for typing.
	 */
	private boolean autoFocusComment = false;
	
	/**
	 * Reply target sent with /comment/edit. onReply sets it, and the comment button and a
	 * successful post reset it to empty strings.
	 */
	private String replyToId;
	private String replyToName;
	
	/**
	 * Index 0 is always the album once loaded, and comments follow in display order. Refresh
	 * logic, the new-comment insert at index 1 and the footer's size check all rely on that
	 * layout.
	 */
	private List<Object> items = new ArrayList<Object>();
	/**
	 * Shared by the load-more handler, the footer retry, refreshes (reset) and deletions (rewind),
	 * so every /comments request advances the same paging state.
	 */
	private Paging paginator = new Paging();
	private Map<String, String> albumQueryParams;
	private Map<String, String> commentQueryParams;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = MyApplication.getInstance();
		eventBus = EventBus.getDefault();
		
		titleBar5 = this.titleBar;
		titleBar5.setTitle("相册详情");
		
		Intent intent = this.getIntent();
		albumId = intent.getStringExtra("albumId");
		albumKind = intent.getIntExtra("type", 2);
		autoFocusComment = intent.getBooleanExtra("autoFocusOnCommentEditBox", false);

		albumQueryParams = new HashMap<String, String>();
		albumQueryParams.put("albumId", albumId);

		commentQueryParams = new HashMap<String, String>();
		// Comments are queried by the album id used as ownerId.
		commentQueryParams.put("ownerId", albumId);
		
		// 初始化视图
		contentView3 = View.inflate(this.context, R.layout.match_album_detail_activity, null);
		this.setContentLayout(contentView3);
		// The loading view stays until the album view reply calls fadeOutLoading or a failure view
		// replaces it.
		this.showLoading();
		
		loadMoreContainer = (LoadMoreListViewContainer) contentView3.findViewById(R.id.load_more_list_view_container);
		
		commentListView = (ListView) contentView3.findViewById(R.id.lv_album);
		commentInput = (EditText) contentView3.findViewById(R.id.et_comment_content);
		sendButton = (ImageButton) contentView3.findViewById(R.id.ibtn_post_comment);

		// 初始化ListView
		commentAdapter = new FeedAdapter(context, items);

		// 上拉加载更多
		loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
			@Override
			public void onLoadMore(LoadMoreContainer container) {
				sendFallbackRequest("/comments", "/comments", commentQueryParams, paginator, false);
			}
		});
		
		// 加载更多视图
		footer = new LoadMoreFooter(context);
		loadMoreContainer.setLoadMoreView(footer);
		loadMoreContainer.setLoadMoreUIHandler(footer);
		commentListView.setAdapter(commentAdapter);
		
		// 1: 比赛相册, 2: 活动相册
		switch (albumKind) {
		case 1:
			sendRequest("/match/album/view", albumQueryParams, null, 60);
			break;
		
		case 2:
			sendRequest("/activity/album/view", albumQueryParams, null, 60);
			break;

		default:
			break;
		}
		
		// 一些监听事件
		
		commentAdapter.praiseListener = new FeedAdapter.OnPraiseClickListener() {
			@Override
			public void onPraiseClick() {
				if (app.loggedIn) {
					Map<String, String> queryParams = new HashMap<String, String>();
					queryParams.put("ownerId", albumId);

					switch (albumKind) {
					case 1:
						queryParams.put("ownerType", "16");
						break;
						
					case 2:
						queryParams.put("ownerType", "17");
						break;

					default:
						break;
					}
					
					if (album.praised) {
						sendFallbackRequest("/cancelPraise", "/cancelPraise", queryParams, null, false);
					} else {
						sendFallbackRequest("/praise", "/praise", queryParams, null, false);
					}
					
				} else {
					IntentFactory.openLogin(context);
				}
			}
		};
		
		commentAdapter.commentItemListener = new FeedAdapter.OnCommentItemClickListener() {
			@Override
			public void onCommentItemClick(View item, Comment menuTargetComment) {
				CommentMenuPopup commentMenuPopup = null;
				// Only the logged-in author of a comment gets the popup built with true; everyone
				// else gets false.
				if (app != null && app.loggedIn && app.userId.equals(menuTargetComment.creatorId)) {
					commentMenuPopup = new CommentMenuPopup(context, ActivityMatchAlbumDetailActivity.this, menuTargetComment, true);
				} else {
					commentMenuPopup = new CommentMenuPopup(context, ActivityMatchAlbumDetailActivity.this, menuTargetComment, false);
				}
				
				// 最终显示菜单
				commentMenuPopup.show(item);
			}
		};
		
		commentAdapter.commentButtonListener = new FeedAdapter.OnCommentButtonClickListener() {
			@Override
			public void onCommentButtonClick() {
				commentInput.setHint("说两句吧");
				// Clearing the reply target turns the next post into a plain comment on the album
				// instead of a reply.
				replyToId = "";
				replyToName = "";
				commentInput.requestFocus();
				InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(commentInput, 0);
			}
		};

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (app.loggedIn) {
					// Trimmed input must be non-empty; whitespace-only text shows a toast and
					// sends nothing.
					if (StringUtils.isNotEmpty(commentInput.getText().toString().trim())) {
						Map<String, String> queryParams = new HashMap<String, String>();
						queryParams.put("ownerId", albumId);
						switch (albumKind) {
						case 1:
							queryParams.put("messageType", "16");
							break;

						case 2:
							queryParams.put("messageType", "17");
							break;
							
						default:
							break;
						}
						
						queryParams.put("replyTo", replyToId);
						queryParams.put("replyToName", replyToName);
						queryParams.put("content", commentInput.getText().toString().trim());
						
						// The button stays disabled until the /comment/edit reply or its
						// no-network callback enables it again, so one tap yields one request.
						sendButton.setEnabled(false);
						
						showLoadingPopup("正在发表", false);
						
						sendFallbackRequest("/comment/edit", "/comment/edit", queryParams, null, false);
					} else {
						ToastUtils.showShortToast("请输入评论内容");
					}
				} else {
					IntentFactory.openLogin(context);
				}
			}
		});

		// 分享
		
		commentAdapter.shareListener = new FeedAdapter.OnShareClickListener() {
			@Override
			public void onShareClick() {
				Map<String, String> queryParams = new HashMap<String, String>();
				queryParams.put("id", albumId);
				
				switch (albumKind) {
				case 1:
					queryParams.put("typeId", "16");
					break;
				
				case 2:
					queryParams.put("typeId", "17");
					break;

				default:
					break;
				}
				
				showLoadingPopup("正在获取分享内容", false);
				
				sendFallbackRequest("/shareInfo", "/shareInfo", queryParams, null, false);
			}
		};
	}
	
	// 回复评论
	
	@Override
	public final void onReply(Comment targetComment) {
		// Sets the reply target that the send button passes as replyTo and replyToName, then
		// focuses the input with the keyboard shown.
		commentInput.setHint("回复给 " + targetComment.creatorName + "：");
		replyToId = targetComment.creatorId;
		replyToName = targetComment.creatorName;
		commentInput.requestFocus();
		InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(commentInput, 0);
	}

	// 删除评论

	@Override
	public final void onDelete(Comment targetComment) {
		// The row leaves the list before the server answers; the /comment/delete reply only shows
		// a toast and rewinds the paginator.
		items.remove(targetComment);
		commentAdapter.notifyDataSetChanged();
		
		Map<String, String> queryParams = new HashMap<String, String>();
		queryParams.put("commentId", targetComment.commentId);
		sendFallbackRequest("/comment/delete", "/comment/delete", queryParams, null, false);
	}
	
	// Case::CacheLoaded
	
	@Override
	public final void onCacheLoaded(String pathName, boolean success) {
		// Entry point for fetching with sendFallbackRequest. The failure views' retry buttons call
		// it directly with success=false, and the album paths show the loading view again first.
		switch (pathName) {
		case "/activity/album/view":
			this.showLoading();
			sendFallbackRequest("/activity/album/view", "/activity/album/view", albumQueryParams, null, true);
			break;
			
		case "/match/album/view":
			this.showLoading();
			sendFallbackRequest("/match/album/view", "/match/album/view", albumQueryParams, null, true);
			break;
		
		case "/comments":
			// Resetting makes this a refresh, so the reply replaces all comments rather than
			// appending.
			paginator.reset();
			sendFallbackRequest("/comments", "/comments", commentQueryParams, paginator, false);
			break;

		default:
			break;
		}
	}

	// Case::Data
	
	@Override
	public final void onData(String path, ApiResult r, JSONArray array, Paging paging) throws JSONException {
		switch (path) {
		case "/match/album/view":
		case "/activity/album/view":
			// Clears comments as well as any old album, so on failure the list is empty; on
			// success only the new album is present before comments reload.
			items.clear();
			switch (r.code) {
			case 30001:
				this.fadeOutLoading();
				// The album is the first object of the returned array, and it is put at index 0
				// where the adapter and refresh logic expect it.
				album = new MomentDetail(array.getJSONObject(0));
				items.add(0, album);
				commentAdapter.notifyDataSetChanged();
				
				// 查询评论
				paginator.reset();
				// Comments are requested only after the album is in place, because a refreshed
				// comment reply reads items.get(0) as the head to keep.
				sendFallbackRequest("/comments", "/comments", commentQueryParams, paginator, false);
				
				break;
				
			default:
				this.showLoadingFailed().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (albumKind) {
						case 1:
							onCacheLoaded("/match/album/view", false);
							break;
							
						case 2:
							onCacheLoaded("/activity/album/view", false);
							break;
							
						default:
							break;
						}
					}
				});
				break;
			}
			
			break;
			
		case "/comments":
			switch (r.code) {
			case 30001:
				// A null paging or a refresh drops old comments but keeps the album. For example,
				// [album, c1, c2] becomes [album] before the new page is appended.
				if ((paging == null) || paging.isRefresh) {
					Object head = items.get(0);
					items.clear();
					items.add(head);
					
					if (autoFocusComment) {
						commentInput.requestFocus();
						InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.showSoftInput(commentInput, 0);
					}
				}
				
				if (array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						items.add(new Comment(array.getJSONObject(i)));
					}
				}
				commentAdapter.notifyDataSetChanged();
				break;

			default:
				ToastUtils.showShortToast(r.message);
				break;
			}
			
			// isEmpty is true when this page had no rows; hasMore needs a paging object that is
			// not at its end. A null paging therefore always reports no more pages.
			loadMoreContainer.loadMoreFinish(array.length() == 0, (paging != null) && (!paging.isEnd));
			break;
			
		case "/praise":
		case "/cancelPraise":
			switch (r.code) {
			case 30001:
				List<Praiser> praisers = new ArrayList<Praiser>();
				if ((array != null) && (array.length() > 0)) {
					for (int i = 0; i < array.length(); i++) {
						praisers.add(new Praiser(array.getJSONObject(i)));
					}
				}
				
				// Praise state comes from which path answered, and praiseCount is the size of the
				// returned praiser list rather than a server count.
				album.praised = "/praise".equals(path);
				album.praiseCount = praisers.size();
				album.praises.clear();
				album.praises.addAll(praisers);
				commentAdapter.notifyDataSetChanged();
				
				// Other screens that subscribe to AlbumPraiseChangedEvent receive the updated
				// album object.
				eventBus.post(new AlbumPraiseChangedEvent(album));
				break;

			case 20007:
				IntentFactory.openLogin(this.context);
				break;
				
			default:
				ToastUtils.showShortToast(r.message);
				break;
			}
			
			break;

		case "/comment/edit":
			LoadingHelper.dismiss(loadingPopup);
			sendButton.setEnabled(true);
			switch (r.code) {
			case 30001:
				ToastUtils.showShortToast("发表成功");
				commentInput.setText("");
				commentInput.setHint("说两句吧");
				replyToId = "";
				replyToName = "";
				Comment newComment = new Comment(array.getJSONObject(0));
				// Index 1 puts the new comment directly below the album, ahead of the older
				// comments.
				items.add(1, newComment);
				commentAdapter.notifyDataSetChanged();
				break;
				
			case 20007:
				ToastUtils.showShortToast(r.message);
				IntentFactory.openLogin(context);
				break;
				
			default:
				ToastUtils.showShortToast(r.message);
				break;
			}
			
			break;
			
		case "/comment/delete":
			switch (r.code) {
			case 30001:
				ToastUtils.showShortToast("已删除");
				// Only the shared paging state changes here; the list was already updated in
				// onDelete.
				paginator.rewind();
				break;
				
			case 30004:
				ToastUtils.showShortToast(r.message);
				break;
				
			default:
				ToastUtils.showShortToast(r.message);
				break;
			}
			
			break;
			
		case "/shareInfo":
			LoadingHelper.dismiss(loadingPopup);
			switch (r.code) {
			case 30001:
				ShareInfo shareInfo = new ShareInfo(array.getJSONObject(0));
				shareContent(null, shareInfo, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE);
				break;
				
			default:
				ToastUtils.showShortToast("获取分享信息失败，请重试");
				break;
			}
			
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public final void onNoNetwork(String path) {
		switch (path) {
		case "/activity/album/view":
			showLoadingFailed().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onCacheLoaded("/activity/album/view", false);
				}
			});
			break;

		case "/match/album/view":
			showLoadingFailed().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onCacheLoaded("/match/album/view", false);
				}
			});
			break;
			
		case "/comments":
			// The container is first told there are no more pages, then the footer's text is
			// replaced with a tap-to-retry hint.
			loadMoreContainer.loadMoreFinish(true, false);
			footer.onLoadError(loadMoreContainer, "点击重新加载");
			break;

		case "/comment/edit":
			LoadingHelper.dismiss(loadingPopup);
			sendButton.setEnabled(true);
			break;
			
		case "/shareInfo":
			LoadingHelper.dismiss(loadingPopup);
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Footer view driven by the load-more container. It reads the outer items list to tell an
	 * album with no comments from one whose comments are all loaded.
	 */
	private final class LoadMoreFooter extends RelativeLayout implements LoadMoreUIHandler {
		
		private TextView footerText;
		
		public LoadMoreFooter(Context context) {
			super(context);
			LayoutInflater.from(getContext()).inflate(R.layout.load_more_default_footer, this);
			footerText = (TextView) findViewById(R.id.load_more_default_footer_text_view);
		}
		
		// 正在加载
		@Override
		public final void onLoading(LoadMoreContainer container) {
			setVisibility(RelativeLayout.VISIBLE);
			footerText.setOnClickListener(null);
			
			footerText.setText("正在加载评论");
			JumpingBeans.with(footerText).appendEllipsis().build();
		}
		
		// 加载结束; 还有更多时隐藏
		@Override
		public final void onLoadFinish(LoadMoreContainer container, boolean isEmpty, boolean hasMore) {
			footerText.setOnClickListener(null);
			// While more pages exist the footer is hidden and keeps its text; only the final state
			// shows a message.
			if (hasMore) {
				setVisibility(RelativeLayout.INVISIBLE);
				return;
			} else {
				setVisibility(RelativeLayout.VISIBLE);
			}
			
			if (isEmpty) {
				// A size of at most 1 means only the album (or nothing) is listed. For example,
				// [album] shows the no-comments text, while [album, c1] shows the all-loaded text.
				if (items.size() <= 1) {
					footerText.setText("还没有评论哦~");
				} else {
					footerText.setText("已加载完所有评论");
				}
			} else {
				footerText.setText("已加载完所有评论");
			}
		}
		
		// 等待点击加载更多
		@Override
		public final void onWaitToLoadMore(LoadMoreContainer container) {
			footerText.setOnClickListener(null);
			setVisibility(RelativeLayout.VISIBLE);
			footerText.setText("点击加载更多评论");
		}

		// 加载出错, 点击重试
		public final void onLoadError(LoadMoreContainer container, String errorHint) {
			footerText.setText(errorHint);
			footerText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					LoadMoreFooter.this.onLoading(container);
					sendFallbackRequest("/comments", "/comments", commentQueryParams, paginator, false);
				}
			});
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
