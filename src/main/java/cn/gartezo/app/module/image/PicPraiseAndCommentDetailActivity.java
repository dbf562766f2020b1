/*
 * Shows one picture's praise summary above its paged comments, loading them in a fixed chain: the
 * praise count first, then up to 27 praiser avatars as a list header when the count is positive,
 * then the first comment page. Every response comes back through onData keyed by request path, and
 * praiseCount decides which response removes the loading overlay. The load-more container and
 * LoadMoreFooterView fetch later comment pages with the shared pageLoader. Comments posted
 * elsewhere arrive as bus events, and deletes edit the comments list directly before the server
 * answers.
 */
package cn.gartezo.app.module.image;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.GridViewInScrollView;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.Comment;
import cn.gartezo.app.model.CommentDraft;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.Praiser;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.event.CommentChangedEvent;
import cn.gartezo.app.module.comment.CommentActionListener;
import cn.gartezo.app.module.comment.CommentMenuPopup;
import cn.gartezo.app.module.dynamic_state.PraiseListActivity;
import cn.gartezo.app.module.user.UserPageActivity;

import com.facebook.drawee.view.SimpleDraweeView;

import in.srain.cube.util.LocalDisplay;
import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.loadmore.LoadMoreUIHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

public class PicPraiseAndCommentDetailActivity extends BaseActivity implements CommentActionListener {
	
	MyApplication app;
	private EventBus eventBus;
	
	/**
	 * Holds only ownerId = picName and is reused unchanged for every /praiseCount request,
	 * including retries.
	 */
	Map<String, String> requestParams;
	
	private CustomTitleBar customTitleBar;

	private View contentView;
	private LoadMoreListViewContainer loadMoreContainer;
	private LoadMoreFooterView loadMoreFooterView;
	private ListView listView;
	private CommentAdapter adapter;
	
	String picName;
	
	/**
	 * The list handed to the adapter; each change to it here is followed by notifyDataSetChanged
	 * so the ListView redraws.
	 */
	private List<Comment> comments = new ArrayList<>();
	/**
	 * Set from the /praiseCount reply and read later: zero means the /comments reply must remove
	 * the loading overlay, because /praiseUsers is never requested.
	 */
	private int praiseCount = 0;
	Map<String, String> commentParams;
	Paging pageLoader = new Paging();	

	// a newly posted comment is put on top of the list
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(CommentChangedEvent s){
		comments.add(0, s.comment);
		adapter.notifyDataSetChanged();
		// The pager is incremented for each comment inserted locally, and rewound after a delete
		// the server confirms.
		pageLoader.increment();
		
	}
	
	@Override
    public final String getPageName() {
        return PicPraiseAndCommentDetailActivity.class.getSimpleName();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = MyApplication.getInstance();
		eventBus = EventBus.getDefault();
		// Registration here is paired with unregister in onDestroy; until then each
		// CommentChangedEvent on the default bus lands in onEvent on the main thread.
		eventBus.register(this);
		
		Intent i = getIntent();
		picName = i.getStringExtra("picName");
		
		requestParams = new HashMap<String, String>();
		requestParams.put("ownerId", picName);
		
		commentParams = new HashMap<String, String>();
		commentParams.put("ownerId", picName);
		
		customTitleBar = titleBar;
		customTitleBar.setTitle("详情");
		
		
		contentView = View.inflate(context, R.layout.pic_praise_and_comment_detail_activity, null);
		addViewToRoot(contentView);
		
		
		loadMoreContainer = (LoadMoreListViewContainer) contentView.findViewById(R.id.load_more_list_view_container);
		listView = (ListView) contentView.findViewById(R.id.lv_detail);
		
		adapter = new CommentAdapter(context, comments);
		loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer container) {
                // Later pages use the same pageLoader as the first page, so the reset in onData
                // and the local increment/rewind calls all act on this one pager.
                sendFallbackRequest("/comments", "/comments", commentParams, pageLoader, false);
            }
        });
		
		loadMoreFooterView = new LoadMoreFooterView(context);
        loadMoreContainer.setLoadMoreView(loadMoreFooterView);
        loadMoreContainer.setLoadMoreUIHandler(loadMoreFooterView);
        
        
        listView.setAdapter(adapter);
        
        
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				 // After a header is added, the ListView's adapter wraps CommentAdapter, and a
				 // header row's item is null, so the null check makes taps on the praise header do
				 // nothing.
				 Comment c = (Comment)parent.getAdapter().getItem(position);
				 if(c == null){
					 return;
				 }
				 CommentMenuPopup popup = null;
				 // the author of the comment gets the menu with the delete option
				 if(app != null && app.loggedIn && app.userId.equals(c.creatorId)){
					 popup = new CommentMenuPopup(context,  PicPraiseAndCommentDetailActivity.this, c, true);
				 }else{
					 popup = new CommentMenuPopup(context,  PicPraiseAndCommentDetailActivity.this, c, false);
				 }
				 popup.show(view);
			}
		});
		
        // Starts the load chain; the comment list is requested only after this reply (and possibly
        // /praiseUsers) has been handled.
        sendFallbackRequest("/praiseCount", "/praiseCount", requestParams, null, false);
        showLoading();
	}
	
	
	@Override
	public void onData(String path, ApiResult result, JSONArray data, Paging paging)throws JSONException {
		switch (path) {
		case "/praiseCount":
			switch(result.code){
			// Only code 30001 takes the success path; any other code replaces the page with the
			// retry view.
			case 30001:
				// Reads the count from the first object of the reply, using 0 when the field is
				// missing.
				praiseCount = data.getJSONObject(0).optInt("count",0);
				if(praiseCount > 0){
					Map<String, String> params = new HashMap<>();
					params.put("ownerId", picName);
					params.put("startIndex", "0");
					// Asks for the first 27 praisers only; the full list is reached through the
					// header panel, which opens PraiseListActivity.
					params.put("pageSize", "27");
					sendFallbackRequest("/praiseUsers", "/praiseUsers", params, null, false);
				}else{
					// With no praises there is no header, so the chain goes straight to the first
					// comment page.
					pageLoader.reset();
					sendFallbackRequest("/comments", "/comments", commentParams, pageLoader, false);
				}
				break;
			default:
				setRetryListener();
				break;
			}
			break;

		case "/praiseUsers":
			// With praises present the loading overlay is removed here; the /comments branch
			// removes it only when praiseCount is 0.
			fadeOutLoading();
			switch(result.code){
			case 30001:
				if(data != null && data.length() > 0){
					List<Praiser> praisers = new ArrayList<>();
					Praiser p = null;
					for(int i = 0; i < data.length(); i++){
						p = new Praiser(data.getJSONObject(i));
						praisers.add(p);
					}
					if(praisers.size() > 0){
						View v = View.inflate(context, R.layout.pic_praise_and_comment_detail_header_view, null);
						
						GridViewInScrollView gv = (GridViewInScrollView) v.findViewById(R.id.gv_praise_user);
						LinearLayout llPanel = (LinearLayout) v.findViewById(R.id.ll_praise_info_panel);
						TextView tvPraiseCount = (TextView) v.findViewById(R.id.tv_praise_count);
						
						gv.setAdapter(new PraiseUserAdapter(context, praisers));
						gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> adapterView, View v2, int position, long l) {
								Praiser p2 = (Praiser) adapterView.getItemAtPosition(position);
								Intent i = new Intent(context, UserPageActivity.class);
				        		i.putExtra("userId", p2.userId);
				        		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        		context.startActivity(i);
							}
						});
						tvPraiseCount.setText(praiseCount + "");
						llPanel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent i = new Intent(context, PraiseListActivity.class);
				         		i.putExtra("ownerId", picName);
				         		i.putExtra("ownerType", 23);
				         		startActivity(i);
							}
						});
						// The header is added once, when the praiser reply holds at least one row;
						// an empty reply leaves the list without a header.
						listView.addHeaderView(v);
					}
				}
				// Comments are requested whether or not any praisers came back, so an empty
				// praiser list does not stall the page.
				pageLoader.reset();
				sendFallbackRequest("/comments", "/comments", commentParams, pageLoader, false);
				break;
			default:
				setRetryListener();
				break;
			}
			break;
		case "/comments":
			if(praiseCount == 0){
				fadeOutLoading();
			}
			
			switch (result.code) {
			case 30001:
				// A missing pager or a refresh replaces the list; otherwise the page is appended
				// after the comments already shown.
				if(paging == null || paging.isRefresh){
					comments.clear();
				}
				if(data.length() > 0){
					Comment comment = null;
					for(int i = 0; i < data.length(); i++){
						comment = new Comment(data.getJSONObject(i));
						comments.add(comment);
					}
				}
				adapter.notifyDataSetChanged();
				break;
			default:
				ToastUtils.showShortToast(result.message);
				break;
			}
			// isEmpty is true when this page had no rows, and hasMore is false when paging is null
			// or at its end. Example: a refresh that returns 0 rows with isEnd true, while
			// comments is empty, makes the footer show the no-comments text.
			loadMoreContainer.loadMoreFinish(data.length() == 0, paging == null || paging.isEnd ? false : true);
			
			break;
		case "/comment/delete":
			switch(result.code){
			case 30001:
				ToastUtils.showShortToast("已删除");
				// The comment was already removed from the list in onDelete, so success only shows
				// a toast and rewinds the pager.
				pageLoader.rewind();
				break;
			case 30004:
				ToastUtils.showShortToast(result.message);
				break;
			default:
				ToastUtils.showShortToast(result.message);
				break;
			}
			break;
		default:
			break;
		}
		
	}

	/**
	 * Adapter for the praiser avatar grid inside the list header; each cell is a square avatarSize
	 * pixels wide.
	 */
	private final class PraiseUserAdapter extends BaseAdapter{

		Context context;
		List<Praiser> users;
		int avatarSize;
		
		public PraiseUserAdapter(Context context, List<Praiser> praisers){
			super();
			this.context = context;
			this.users = praisers;
			// nine avatars per row
			this.avatarSize = (LocalDisplay.SCREEN_WIDTH_PIXELS - LocalDisplay.dp2px(100.0F))/9;
		}

		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public Object getItem(int position) {
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			PraiseUserAdapter.AvatarHolder holder;
			// Views are recycled through the holder, so layout params are set only when a cell is
			// first inflated.
			if(view==null){
				view = View.inflate(context, R.layout.match_album_praise_user_avatar_item, null);
				holder=new PraiseUserAdapter.AvatarHolder();
				holder.avatar=(SimpleDraweeView) view.findViewById(R.id.iv_image);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(avatarSize,avatarSize);
				holder.avatar.setLayoutParams(layoutParams);
				view.setTag(holder);
			}else{
				holder=(PraiseUserAdapter.AvatarHolder) view.getTag();
			}
			
			String imgUrl = users.get(position).avatarUrl;
			
			// The avatar URL goes through ImageUrl.resizeImageQuality with the cell size for both
			// dimensions before Fresco loads it.
			holder.avatar.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(imgUrl, avatarSize, avatarSize, 100)));
			
			return view;
		}
		final class AvatarHolder{
			SimpleDraweeView avatar=null;
		}
		
	}
	
	@Override
	public void onReply(Comment c){
		// Owner type 23 matches the ownerType passed to PraiseListActivity, and the draft
		// addresses the comment's author.
		CommentDraft draft = new CommentDraft(c.ownerId, 23, c.creatorId, c.creatorName);
		if(app.loggedIn){
			IntentFactory.openCommentEdit(context, draft);
			overridePendingTransition(R.anim.slide_in_bottom,  R.anim.abc_fade_out);
		}else{
			// A user who is not logged in is sent to login, and the draft is not opened.
			IntentFactory.openLogin(context);
		}
	}
	
	@Override
	public void onDelete(Comment c){
		// The row disappears at once, before the server replies to /comment/delete.
		comments.remove(c);
		adapter.notifyDataSetChanged();
		Map<String, String> params = new HashMap<>();
		params.put("commentId", c.commentId);
		sendFallbackRequest("/comment/delete", "/comment/delete", params, null, false);
	}
	
	
	private final class LoadMoreFooterView extends RelativeLayout implements LoadMoreUIHandler {
        private TextView footerText;

        public LoadMoreFooterView(Context context) {
            super(context);
            LayoutInflater.from(getContext()).inflate(R.layout.load_more_default_footer, this);
            footerText = (TextView) findViewById(R.id.load_more_default_footer_text_view);
        }

        @Override
        public void onLoading(LoadMoreContainer container) {
            setVisibility(View.VISIBLE);
            // Clears any retry listener left by onLoadError, so taps during loading start no
            // second request.
            footerText.setOnClickListener(null);
            footerText.setText("正在加载评论");
            JumpingBeans.with(footerText).appendEllipsis().build();
        }

        @Override
        public void onLoadFinish(LoadMoreContainer container, boolean isEmpty, boolean hasMore) {
        	footerText.setOnClickListener(null);
        	if(!hasMore){
        		  setVisibility(View.VISIBLE);
                if(isEmpty){  
                	if(comments.size() <= 0){
                		footerText.setText("还没有评论哦~");
                	}else{
                		footerText.setText("已加载完所有评论");
                	}
                }else{
                	
        		  footerText.setText("已加载完所有评论");
                   
                }
                
        	}else{
        		// INVISIBLE rather than GONE keeps the footer's space while more pages remain.
        		setVisibility(INVISIBLE);
        	}
        	
        }

        @Override
        public void onWaitToLoadMore(LoadMoreContainer container) {
        	footerText.setOnClickListener(null);
            setVisibility(View.VISIBLE);
            footerText.setText("点击加载更多评论");
        }

        // shows the error text; a tap on it loads the comments again
        public void onLoadError(LoadMoreContainer handler, String content) {
            footerText.setText(content);
            footerText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLoading(handler);
                    sendFallbackRequest("/comments", "/comments", commentParams, pageLoader, false);
                }
            });
        }
    }
	
	@Override
	public void onNoNetwork(String path) {
		switch (path) {
		case "/praiseCount":
			setRetryListener();
			break;
		case "/praiseUsers":
			setRetryListener();
			break;
		case "/comments":
			if(praiseCount == 0){
				fadeOutLoading();
			}
			// onLoadError is called after loadMoreFinish, so its retry text and listener are the
			// last ones set on the footer.
			loadMoreContainer.loadMoreFinish(true, false);
			loadMoreFooterView.onLoadError(loadMoreContainer, "点击重新加载");
			break;
		default:
			break;
		}
		
	}
	
	// a tap on the failure view starts loading the page again
	private void setRetryListener(){
		showLoadingFailed().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showLoading();
				// Retry restarts the whole chain from the praise count, also when /praiseUsers was
				// the request that failed.
				sendFallbackRequest("/praiseCount", "/praiseCount", requestParams, null, false);
			}
		});
		
	}
	
	 @Override
	    protected void onDestroy() {
	        // Unregistering drops the bus's reference, so a destroyed activity gets no further
	        // CommentChangedEvents.
	        eventBus.unregister(this);
	        super.onDestroy();
	    }
	
}
