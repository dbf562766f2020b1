/*
 * Shows the comments of one owner, named by the ownerId and ownerType intent extras, with
 * pull-to-refresh and load-more. Both call sendGetRequest keyed by commentsUrl with the shared
 * paging field, and onData, matched on that url, clears the list for a refresh page and appends
 * the parsed comments. Row taps open CommentMenuPopup with this activity as its
 * CommentActionListener. Reply and post open the editor, or login first, after which
 * LoginSucceededEvent reopens the draft held in replyParams.
 */
package cn.gartezo.app.module.comment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.Comment;
import cn.gartezo.app.model.CommentDraft;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.event.CommentChangedEvent;
import cn.gartezo.app.model.event.LoginSucceededEvent;
import cn.gartezo.app.model.event.CommentCountChangedEvent;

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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 评论列表页
 */
public class CommentListActivity extends BaseActivity implements CommentActionListener {
	private CustomTitleBar customTitleBar;

	private PtrFrameLayout refreshLayout;
	private LoadMoreListViewContainer loadMoreContainer;
	private LoadMoreFooter loadMoreFooter;
	private ListView listView;
	private EditText commentInput;
	private ImageButton postButton;

	/**
	 * The same list the adapter renders; each change here is followed by notifyDataSetChanged.
	 */
	private List<Comment> comments = new ArrayList<>();
	private CommentListAdapter adapter;
	/**
	 * Cursor shared by refresh, load-more, retry and delete: reset on refresh, rewound after a
	 * local delete.
	 */
	private Paging paging = new Paging();
	private EventBus eventBus;
	/**
	 * Draft opened once login succeeds: the top-level draft from onCreate, or the last reply draft
	 * set in onReply.
	 */
	private CommentDraft replyParams;
	private MyApplication application;
	/**
	 * Used both as the request url and as the key that onData, onCacheLoaded and onNoNetwork
	 * compare against.
	 */
	private String commentsUrl;
	private String ownerId;
	private int ownerType;


	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(LoginSucceededEvent bean) {
		// A reply started while logged out resumes here, because onReply stored its draft before
		// opening login.
		IntentFactory.openCommentEdit(context, replyParams);
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.abc_fade_out);
	}


	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(CommentChangedEvent event) {
		// Any CommentChangedEvent schedules this 800 ms later, whatever the event holds.
		refreshLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs the PtrHandler set in onCreate, which resets paging and reloads.
				refreshLayout.autoRefresh(false);
			}
		}, 800);
	}


	@Override
	public final String getPageName() {
		return "CommentListActivity";
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = MyApplication.getInstance();
		eventBus = EventBus.getDefault();
		eventBus.register(this);
		customTitleBar = titleBar;
		setContentFromLayout(R.layout.comment_list);
		customTitleBar.setTitle(R.string.comment);
		customTitleBar.setOnLeftImageBtnClickedListener(new CustomTitleBar.LeftImageBtnClickedListener() {
			@Override
			public void onLeftImageBtnClicked() {
				exitPage();
			}
		});

		Intent intent = getIntent();
		ownerId = intent.getStringExtra("ownerId");
		ownerType = intent.getIntExtra("ownerType", -1);

		commentsUrl = ImageUrl.appendQuery("/comments", "ownerId", ownerId);

		listView = (ListView) findViewById(R.id.lv_comment);
		commentInput = (EditText) findViewById(R.id.et_comment_content);
		postButton = (ImageButton) findViewById(R.id.ibtn_post_comment);
		adapter = new CommentListAdapter(context, comments);

		// 下拉刷新
		refreshLayout = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);

		MaterialHeader header = new MaterialHeader(this);
		int[] colors = getResources().getIntArray(R.array.google_colors);
		header.setColorSchemeColors(colors);
		header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
		header.setPadding(0, LocalDisplay.dp2px(15), 0, LocalDisplay.dp2px(15));
		header.setPtrFrameLayout(refreshLayout);

		// Content stays still while the header pulls; the spinner lasts at least 600 ms and closes
		// in 100 ms.
		refreshLayout.setPinContent(true);
		refreshLayout.setDurationToClose(100);
		refreshLayout.setDurationToCloseHeader(100);
		refreshLayout.setLoadingMinTime(600);
		refreshLayout.setHeaderView(header);
		refreshLayout.addPtrUIHandler(header);

		refreshLayout.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// Only refresh resets the cursor; load-more and retry reuse it and pass false as
				// the last argument.
				paging.reset();
				sendGetRequest(commentsUrl, commentsUrl, paging, true);
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
			}
		});

		// 普通的加载更多控件
		loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);
		loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
			@Override
			public void onLoadMore(LoadMoreContainer container) {
				sendGetRequest(commentsUrl, commentsUrl, paging, false);
			}
		});

		LoadMoreFooter loadMoreView = new LoadMoreFooter(context);
		loadMoreContainer.setLoadMoreView(loadMoreView);
		loadMoreContainer.setLoadMoreUIHandler(loadMoreView);
		loadMoreFooter = loadMoreView;

		listView.setAdapter(adapter);

		adapter.listener = new CommentListAdapter.OnCommentClickListener() {
			@Override
			public void onCommentClick(View v, Comment comment) {
				CommentMenuPopup popup;
				// Delete is offered only when a user is logged in and their userId equals the
				// comment's creatorId; reply is always offered.
				if (application != null && application.loggedIn && application.userId.equals(comment.creatorId)) {
					popup = new CommentMenuPopup(context, CommentListActivity.this, comment, true);
				} else {
					popup = new CommentMenuPopup(context, CommentListActivity.this, comment, false);
				}
				popup.show(v);
			}
		};

		// Top-level draft with an empty reply-to id and name. Both listeners keep this object, so
		// replacing replyParams in onReply does not change what they open.
		replyParams = new CommentDraft(ownerId, ownerType, "", "");

		commentInput.setOnClickListener(new PostCommentListener(replyParams));
		postButton.setOnClickListener(new PostCommentListener(replyParams));

		sendRequest(commentsUrl, null, paging, 60);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		eventBus.unregister(this);
	}


	/**
	 * 退出评论页
	 */
	private void exitPage() {
		ActivityStack.getInstance();
		ActivityStack.finishActivity(ActivityStack.peek());
		overridePendingTransition(R.anim.fade_in, R.anim.slide_out_right);
	}


	/**
	 * 返回键退出评论页
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitPage();
		}
		// Returns false for every key, back included, after exitPage has run.
		return false;
	}


	@Override
	public void onCacheLoaded(String url, boolean bNeedFetch) {
		// bNeedFetch is ignored: any cached comments result schedules a refresh 200 ms later.
		if (url.equals(commentsUrl)) {
			refreshLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshLayout.autoRefresh(false);
				}
			}, 200l);
		}
	}


	@Override
	public void onData(String url, ApiResult result, JSONArray data, Paging paging) throws JSONException {
		// This paging parameter shadows the field and is the one passed with this response.
		if (url.equals(commentsUrl)) {
			switch (result.code) {
				// On 30001, a null paging or a refresh page clears the list first, then rows are
				// appended: a refresh with 5 rows leaves 5, and a load-more with 5 after 20 leaves
				// 25. Other codes only show the server message.
				case 30001:
					if (paging == null || paging.isRefresh) {
						comments.clear();
						adapter.notifyDataSetChanged();
					}
					if (data.length() > 0) {
						for (int i = 0; i < data.length(); i++) {
							comments.add(new Comment(data.getJSONObject(i)));
						}
						adapter.notifyDataSetChanged();
					}
					break;
				default:
					ToastUtils.showShortToast(result.message);
					break;
			}
			// Set whenever the list ends up empty, including after a non-30001 code.
			if (comments.size() == 0) {
				listView.setEmptyView(inflateEmptyContent());
			}

			// Flags: this page had no rows, and a paging came back that is not at its end. A
			// non-final page of 10 gives (false, true).
			loadMoreContainer.loadMoreFinish(data.length() == 0, paging != null && !paging.isEnd);
			refreshLayout.refreshComplete(); // 控制刷新状态
		} else {
			switch (url) {
				case "/comment/delete":
					switch (result.code) {
						case 30001:
							ToastUtils.showShortToast("已删除");
							// Only 30001 posts the count change; the row was already removed in
							// onDelete whatever code comes back.
							eventBus.post(new CommentCountChangedEvent(ownerId, false));
							break;
						case 30004:
							ToastUtils.showShortToast(result.message);
							break;
						default:
							ToastUtils.showShortToast(result.message);
							break;
					}
					break;
			}
		}
	}


	@Override
	public void onNoNetwork(String url) {
		if (url.equals(commentsUrl)) {
			// Reports an empty, final load, then turns the footer into tap-to-retry.
			loadMoreContainer.loadMoreFinish(true, false);
			loadMoreFooter.onLoadError(loadMoreContainer, "加载失败，点击重试");
		}
		// Runs for every url, so a failed delete also closes an open refresh.
		refreshLayout.refreshComplete();
	}


	@Override
	public void onReply(Comment comment) {
		// Replies use the comment's own ownerId, this page's ownerType and the comment's creator
		// as reply-to. The draft is stored in replyParams so that login leads back here via
		// LoginSucceededEvent.
		replyParams = new CommentDraft(comment.ownerId, ownerType, comment.creatorId, comment.creatorName);
		if (MyApplication.getInstance().loggedIn) {
			IntentFactory.openCommentEdit(context, replyParams);
			overridePendingTransition(R.anim.slide_in_bottom, R.anim.abc_fade_out);
		} else {
			IntentFactory.openLogin(context);
		}
	}


	@Override
	public void onDelete(Comment comment) {
		// Removed and redrawn before the request is sent, whatever the server later answers.
		comments.remove(comment);
		adapter.notifyDataSetChanged();
		paging.rewind();
		Map<String, String> getParams = new HashMap<>();
		getParams.put("commentId", comment.commentId);
		// The url doubles as the key onData switches on.
		sendPostRequest("/comment/delete", "/comment/delete", getParams, null, false);
	}


	/**
	 * Footer showing the load-more state and, after a network failure, a tap-to-retry message;
	 * reads the activity's comments to choose its empty text.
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
			this.setVisibility(VISIBLE);
			// Every state but onLoadError clears the listener, so the footer is tappable only
			// while the error shows.
			footerText.setOnClickListener(null);
			footerText.setText("正在加载评论");
			JumpingBeans.with(footerText).appendEllipsis().build();
		}


		@Override
		public void onLoadFinish(LoadMoreContainer container, boolean bDataEmpty, boolean bCacheEnd) {
			footerText.setOnClickListener(null);
			// bCacheEnd true hides the footer. Otherwise an empty result with no comments shows
			// the no-comments prompt, and every other case shows the all-loaded text.
			if (bCacheEnd) {
				this.setVisibility(INVISIBLE);
			} else {
				this.setVisibility(VISIBLE);
				if (bDataEmpty) {
					if (comments.size() == 0) {
						footerText.setText("还没有评论，赶快抢沙发~");
					} else {
						footerText.setText("已加载完所有评论");
					}
				} else {
					footerText.setText("已加载完所有评论");
				}
			}
		}


		@Override
		public void onWaitToLoadMore(LoadMoreContainer container) {
			footerText.setOnClickListener(null);
			this.setVisibility(VISIBLE);
			footerText.setText("点击加载更多评论");
		}


		public void onLoadError(LoadMoreContainer loadMoreContainer, String message) {
			footerText.setText(message);
			footerText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Shows the loading state itself, then repeats load-more with the unchanged
					// cursor.
					LoadMoreFooter.this.onLoading(loadMoreContainer);
					sendGetRequest(commentsUrl, commentsUrl, paging, false);
				}
			});
		}

	}

	private final class PostCommentListener implements View.OnClickListener {
		/**
		 * Captured at construction; onClick opens this draft, not the current replyParams.
		 */
		private CommentDraft params;


		public PostCommentListener(CommentDraft params) {
			this.params = params;
		}


		@Override
		public void onClick(View v) {
			// Logged-out users go to login; the editor then opens from the LoginSucceededEvent
			// handler.
			if (MyApplication.getInstance().loggedIn) {
				IntentFactory.openCommentEdit(context, params);
				overridePendingTransition(R.anim.slide_in_bottom, R.anim.abc_fade_out);
			} else {
				IntentFactory.openLogin(context);
			}
		}

	}

}
