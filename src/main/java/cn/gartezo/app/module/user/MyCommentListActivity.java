/*
 * Shows the signed-in user's comments in a swipe-to-delete list, with pull-to-refresh and
 * load-more paging, and opens each comment's target on tap. onCreate wires the views and issues
 * the first "/comments/my" request. onCacheLoaded then schedules a pull-to-refresh that resets
 * paging and fetches from the start. Replies for the list, for deletes and for single-photo
 * lookups all return through onData, keyed by api path; onNoNetwork handles failures per path. The
 * comments list and the paging object are shared by the adapter, the refresh and load-more
 * handlers, the footer retry and the delete listener.
 */
package cn.gartezo.app.module.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Comment;
import cn.gartezo.app.model.LocalPhoto;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.module.image.NewAlbumImageBrowseActivity;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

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

import org.json.JSONArray;
import org.json.JSONException;

public class MyCommentListActivity extends BaseActivity {
    private SwipeMenuListView listView;

    /**
     * The adapter receives this same list, so changes here plus notifyDataSetChanged are what the
     * screen shows; click and swipe positions index into it.
     */
    private List<Comment> comments = new ArrayList<Comment>();
    private CommentAdapter adapter;
    /**
     * One Paging object is shared by refresh (which resets it), load more, the footer retry and
     * delete (which rewinds it).
     */
    private Paging paging = new Paging();
    private PtrFrameLayout ptrFrame;
    private LoadMoreListViewContainer loadMoreContainer;
    private CommentListFooterView footer;

    @Override
    public final String getPageName() {
        return MyCommentListActivity.class.getSimpleName();
    }

    private CustomTitleBar pageTitleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageTitleBar = titleBar;
        setContentFromLayout(R.layout.my_comment_list);
        pageTitleBar.setTitle(getString(R.string.my_comment));
        listView = (SwipeMenuListView) findViewById(R.id.swlv_comment);
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public final void create(final SwipeMenu menu) {
                SwipeMenuItem item = new SwipeMenuItem(
                        MyCommentListActivity.this.context);
                // Only one menu item is created, so CommentSwipeDeleteListener handles index 0
                // alone.
                item.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                item.setWidth(in.srain.cube.util.LocalDisplay.dp2px(90));
                item.setTitle("删除");
                item.setTitleSize(17);
                item.setTitleColor(Color.WHITE);
                menu.addMenuItem(item);
            }
        };
        listView.setMenuCreator(creator);
        listView.setOnMenuItemClickListener(new CommentSwipeDeleteListener());
        adapter = new CommentAdapter(this.context, this.comments);
        listView.setOnMenuItemClickListener(new CommentSwipeDeleteListener());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // position indexes comments directly, which holds only while the list has no header
                // views.
                Comment item = MyCommentListActivity.this.comments.get(position);
                // type 23 needs the photo details fetched before it can be shown
                if (item.commentType == 23) {
                    // The popup opened here is closed in the "/match/pic" case of onData, or in
                    // onNoNetwork for the same path.
                    showLoadingPopup("正在获取照片信息", false);
                    Map<String, String> params = new HashMap<String, String>();
                    // The comment's ownerId is sent as the picture name for the photo lookup.
                    params.put("picName", item.ownerId);
                    sendPostRequest("/match/pic", "/match/pic", params, null, false);

                } else {
                    // Other comment types build their intent through IntentFactory; a null intent
                    // means nothing is opened for that type.
                    Intent intent = IntentFactory.buildIntentForType(
                            MyCommentListActivity.this.context, item.commentType,
                            item.ownerId, item.linkUrl);
                    if (intent != null) {
                        MyCommentListActivity.this.startActivity(intent);

                    }
                }
            }
        });
        ptrFrame = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);
        // header
        final MaterialHeader header = new MaterialHeader(context);
        int[] colors = getResources().getIntArray(R.array.google_colors);
        header.setColorSchemeColors(colors);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15), 0, in.srain.cube.util.LocalDisplay.dp2px(15));
        header.setPtrFrameLayout(ptrFrame);
        // header end

        ptrFrame.setPinContent(true);
        ptrFrame.setDurationToClose(100);
        ptrFrame.setDurationToCloseHeader(100);
        // The header stays up at least 600 ms and closes in 100 ms, so a quick reply does not
        // flash it.
        ptrFrame.setLoadingMinTime(600);
        ptrFrame.setHeaderView(header);
        ptrFrame.addPtrUIHandler(header);
        ptrFrame.setPtrHandler(new PtrHandler() {

            @Override
            public final void onRefreshBegin(PtrFrameLayout frame) {
                // Resetting first makes onData see a refresh page and replace the list instead of
                // appending.
                paging.reset();
                sendGetRequest("/comments/my", "/comments/my", paging, true);
            }

            @Override
            public final boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts only when listView is at its top, so a drag mid-list scrolls
                // instead.
                return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
            }
        });

        loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);
        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public final void onLoadMore(LoadMoreContainer container) {
                // No reset here, so the reply is appended after the existing comments.
                sendGetRequest("/comments/my", "/comments/my", paging, false);
            }
        });

        footer = new CommentListFooterView(this.context);
        loadMoreContainer.setLoadMoreView(footer);
        loadMoreContainer.setLoadMoreUIHandler(footer);

        listView.setAdapter(adapter);

        // The only request made in onCreate; the refresh scheduled in onCacheLoaded then refetches
        // from the start.
        sendRequest("/comments/my", null, paging, 3600);

    }

    @Override
    public final void onCacheLoaded(String api, boolean isNewData) {
        // isNewData is not read, so every cache load for this path schedules a refresh.
        switch (api) {
            case "/comments/my":
                ptrFrame.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        // autoRefresh enters the refreshing state and calls onRefreshBegin above;
                        // it is posted with a 200 ms delay rather than run inline.
                        ptrFrame.autoRefresh(false);
                    }
                }, 200);
                break;
        }
    }

    @Override
    public final void onData(String api, final ApiResult apiResult,
            JSONArray arr, Paging page) throws JSONException {
        switch (api) {
            case "/comments/my":
                switch (apiResult.code) {
                    case 30001:
                        try {
                            // A null page or a refresh clears first; for example, 15 shown plus a
                            // load-more reply of 5 gives 20, while a refresh reply of 5 gives 5.
                            if (page == null || page.isRefresh)
                                comments.clear();

                            if (arr.length() > 0) {
                                for (int i = 0; i < arr.length(); i++) {
                                    comments.add(new Comment(arr.getJSONObject(i)));
                                }
                            }
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                // Set for any result code once the list is empty after the reply.
                if (comments.size() == 0) {
                    listView.setEmptyView(inflateEmptyContent());
                }
                // Runs for every result code: the first flag is whether this reply held no rows,
                // the second whether the page says more remain.
                loadMoreContainer.loadMoreFinish(arr.length() == 0, page != null
                        && !page.isEnd);
                ptrFrame.refreshComplete();
                break;
            // 删除我的评论
            case "/comment/delete":
                switch (apiResult.code) {
                    case 30001:
                        // The row was already removed and paging rewound in the swipe listener, so
                        // success only shows a toast.
                        ToastUtils.showShortToast("已删除");
                        break;
                    case 30004:
                        ToastUtils.showShortToast(apiResult.message);
                        break;
                    default:
                        ToastUtils.showShortToast(apiResult.message);
                        break;
                }
                break;
            // 获取图片
            case "/match/pic":
                // Dismissed before the code is checked, so the popup closes on every answer for
                // this path.
                LoadingHelper.dismiss(loadingPopup);
                switch (apiResult.code) {
                    case 30001:
                        List<LocalPhoto> photos = new ArrayList<>();
                        // Only the first element of the reply is used; the browser is opened on a
                        // one-photo list at index 0.
                        LocalPhoto photo = new LocalPhoto(arr.getJSONObject(0));
                        photos.add(photo);
                        Intent intent = new Intent(this.context, NewAlbumImageBrowseActivity.class);
                        intent.putExtra("extra_images", (ArrayList<LocalPhoto>) photos);
                        intent.putExtra("extra_index", 0);
                        this.context.startActivity(intent);
                        break;
                    default:
                        ToastUtils.showShortToast(apiResult.message);
                        break;
                }
        }

    }

    @Override
    public final void onNoNetwork(String api) {
        // Unlike the album screen, failures are handled per path, and only the list request
        // touches the footer and refresh header.
        switch (api) {
            case "/comments/my":
                if (comments.size() == 0) {
                    listView.setEmptyView(inflateEmptyContent());
                }
                loadMoreContainer.loadMoreFinish(true, false);
                // Called after loadMoreFinish so the retry text and click listener are the
                // footer's final state.
                footer.onLoadError(loadMoreContainer, "网络不可用，点击重试");
                ptrFrame.refreshComplete();
                break;
            case "/match/pic":
                LoadingHelper.dismiss(loadingPopup);
                break;
        }
    }

    /**
     * Load-more footer that reads comments.size() from the activity to tell an empty account from
     * a fully loaded list.
     */
    private final class CommentListFooterView extends RelativeLayout implements LoadMoreUIHandler {

        private TextView footerText;

        public CommentListFooterView(Context context) {
            super(context);
            LayoutInflater.from(getContext()).inflate(R.layout.load_more_default_footer, this);
            footerText = (TextView) findViewById(R.id.load_more_default_footer_text_view);
        }

        @Override
        public final void onLoading(LoadMoreContainer container) {
            this.setVisibility(View.VISIBLE);
            // Clearing the listener in each state keeps tap-to-retry active only after
            // onLoadError.
            footerText.setOnClickListener(null);
            footerText.setText("正在加载评论");
            JumpingBeans.with(footerText).appendEllipsis().build();
        }

        @Override
        public final void onLoadFinish(LoadMoreContainer container, boolean hasData, boolean hasError) {
            footerText.setOnClickListener(null);
            if (!hasError) {
                setVisibility(View.VISIBLE);
                // With hasData set, an empty list shows the no-comments text and a non-empty one
                // the all-loaded text; otherwise the all-loaded text is always shown.
                if (hasData) {
                    if (comments.size() == 0) {
                        footerText.setText("还没有评论哦~");
                    } else {
                        footerText.setText("已加载完所有评论");
                    }
                } else {
                    footerText.setText("已加载完所有评论");
                }
            } else {
                // INVISIBLE keeps the footer's space while hiding its text.
                setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public final void onWaitToLoadMore(LoadMoreContainer container) {
            footerText.setOnClickListener(null);
            setVisibility(VISIBLE);
            footerText.setText("点击加载更多评论");
        }

        /**
         * Called only from onNoNetwork; a tap switches back to the loading state and requests the
         * next page with paging unchanged.
         */
        public final void onLoadError(LoadMoreContainer frame, String text) {
            footerText.setText(text);
            footerText.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View v) {
                    onLoading(frame);
                    sendGetRequest("/comments/my", "/comments/my", paging, false);
                }
            });
        }
    }

    private final class CommentSwipeDeleteListener implements
            SwipeMenuListView.OnMenuItemClickListener {
        @Override
        public final boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
            // position indexes comments directly, as in the item click handler.
            final Comment comment = MyCommentListActivity.this.comments.get(position);
            switch (index) {
                case 0:
                    // The row leaves the list and paging is rewound before the request is sent,
                    // whereas the album screen rewinds only after a 30001 answer.
                    MyCommentListActivity.this.comments.remove(comment);
                    MyCommentListActivity.this.adapter.notifyDataSetChanged();
                    paging.rewind();
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("commentId", comment.commentId);
                    // No paging is passed with the delete, so its reply in onData has nothing to
                    // rewind.
                    sendPostRequest("/comment/delete", "/comment/delete", params, null, false);
                    break;
            }

            // Returning false lets SwipeMenuListView close the menu after the click.
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }
}
