/*
 * Shows a paged list of the signed-in user's received messages of one kind, chosen by the "type"
 * intent extra, with pull-to-refresh, load-more paging, swipe-to-delete, accept or reject buttons
 * for join applications, and taps that open the message's target. Every request is sent with a
 * tag, and the inherited callbacks onData, onCacheLoaded and onNoNetwork branch on that tag: the
 * list path is used as its own tag, and each action uses a fixed path. messageList backs the
 * adapter directly, requestParams carries the paging state shared by the first load, refresh,
 * load-more and delete, and currentMessage links an accept or reject click to its later response.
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
import cn.gartezo.app.common.view.SoundToast;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.LocalPhoto;
import cn.gartezo.app.model.ReceivedMessage;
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

public class MyMessageListActivity extends BaseActivity {

    private SwipeMenuListView listView;
    private MessageAdapter messageAdapter;
    private PtrFrameLayout refreshLayout;
    private LoadMoreListViewContainer loadMoreContainer;
    private LoadMoreFooterView footerView;

    /**
     * The adapter is built around this same list object, so every add, remove or clear here must
     * be followed by notifyDataSetChanged for the rows to update.
     */
    private List<ReceivedMessage> messageList = new ArrayList<>();
    /**
     * Serves as both the endpoint and the request tag for the list; it stays null if "type" is not
     * 1, 2 or 3, and then no callback treats any response as list data.
     */
    private String requestPath;
    /**
     * A single paging object reused across requests: onRefreshBegin resets it, load-more sends it
     * unchanged, and it is also passed along with each delete request.
     */
    private Paging requestParams = new Paging();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the extra is absent, 3 is used, which selects the general message endpoint and
        // title.
        int type = getIntent().getIntExtra("type", 3);
        switch (type) {
            case 3:
                requestPath = "/message/other/my";
                titleBar.setTitle("收到的消息");
                break;
            case 1:
                requestPath = "/message/praise/my";
                titleBar.setTitle("收到的赞");
                break;
            case 2:
                requestPath = "/message/comments/my";
                titleBar.setTitle("收到的评论");
                break;
            default:
                break;
        }

        // The layout is set before any findViewById call below, since those views exist only after
        // inflation.
        setContentFromLayout(R.layout.message_list);

        messageAdapter = new MessageAdapter(context, messageList);
        listView = (SwipeMenuListView) findViewById(R.id.swlv_message);

        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(context);
                // Each row gets one swipe button, so index 0 in MenuItemClickListener is always
                // this delete item.
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                deleteItem.setWidth(in.srain.cube.util.LocalDisplay.dp2px(90.0F));
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(17);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }};
        listView.setMenuCreator(creator);
        listView.setOnMenuItemClickListener(new MenuItemClickListener());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores positions past the last message, so an extra row after the data never
                // indexes outside messageList.
                if (position >= messageList.size()) {
                    return;
                }
                ReceivedMessage message = messageList.get(position);
                Intent intent = null;
                // Each group of message types passes a different resourceIds key as the target id;
                // types not listed leave intent null, so tapping them does nothing.
                switch (message.messageType) {
                    case 1:
                    case 9:
                        intent = IntentFactory.buildIntentForType(context, message.messageType, message.resourceIds.get("tournamentId"), "");
                        break;
                    case 16:
                    case 29:
                        intent = IntentFactory.buildIntentForType(context, message.messageType, message.resourceIds.get("matchId"), "");
                        break;
                    case 30:
                        intent = IntentFactory.buildIntentForType(context, message.messageType, message.resourceIds.get("resourceId"), "");
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 18:
                        intent = IntentFactory.buildIntentForType(context, message.messageType, message.resourceIds.get("teamId"), "");
                        break;
                    case 20:
                        // Only type 20 also passes the "link" value as the fourth argument; every
                        // other case passes an empty string.
                        intent = IntentFactory.buildIntentForType(context, message.messageType, message.resourceIds.get("resourceId"), message.resourceIds.get("link"));
                        break;
                    case 2:
                    case 17:
                        intent = IntentFactory.buildIntentForType(context, message.messageType, message.resourceIds.get("albumId"), "");
                        break;
                    case 23:
                        // No intent is built for this type: the photo is fetched first, and the
                        // "/match/pic" branch of onData (or onNoNetwork) closes this popup.
                        showLoadingPopup("正在获取照片信息", false);
                        Map<String, String> photoParam = new HashMap<String, String>();
                        photoParam.put("picName", message.resourceIds.get("picName"));
                        sendFallbackRequest("/match/pic", "/match/pic", photoParam, null, false);
                        break;
                    case 3:
                        intent = IntentFactory.buildIntentForType(context, message.messageType, message.resourceIds.get("topicId"), "");
                        break;
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
        });
        messageAdapter.agreeListener = new MessageAdapter.AgreeListener() {

            @Override
            public void onAgree(ReceivedMessage message) {
                // Kept in a single field so onData can mark the message handled once the server
                // replies; if a second button is pressed before the first reply arrives, both
                // replies update the later message.
                currentMessage = message;
                Map<String, String> params = new HashMap<String, String>();
                params.put("applicationId", message.resourceIds.get("applicationId"));
                params.put("messageId", message.messageId);
                sendFallbackRequest("/team/agreeJoin", "/team/agreeJoin", params, null, false);
            }
        };
        messageAdapter.refuseListener = new MessageAdapter.RefuseListener() {

            @Override
            public void onRefuse(ReceivedMessage message) {
                // Same request shape as onAgree; only the endpoint and tag differ, and onData
                // gives both the same treatment.
                currentMessage = message;
                Map<String, String> params = new HashMap<String, String>();
                params.put("applicationId", message.resourceIds.get("applicationId"));
                params.put("messageId", message.messageId);
                sendFallbackRequest("/team/rejectJoin", "/team/rejectJoin", params, null, false);
            }
        };

        refreshLayout = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);
        MaterialHeader mMaterialHeader = new MaterialHeader(context);
        mMaterialHeader.setColorSchemeColors(getResources().getIntArray(R.array.google_colors));
        // -1 and -2 are the MATCH_PARENT and WRAP_CONTENT values, so the header spans the width
        // and takes its own height.
        PtrFrameLayout.LayoutParams lp = new PtrFrameLayout.LayoutParams(-1, -2);
        mMaterialHeader.setLayoutParams(lp);
        mMaterialHeader.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15.0F), 0, in.srain.cube.util.LocalDisplay.dp2px(15.0F));
        mMaterialHeader.setPtrFrameLayout(refreshLayout);
        // Keeps the list in place while the header is pulled; the close durations are in
        // milliseconds, and the 600 ms minimum keeps the spinner visible even when a response
        // returns sooner.
        refreshLayout.setPinContent(true);
        refreshLayout.setDurationToClose(100);
        refreshLayout.setDurationToCloseHeader(100);
        refreshLayout.setLoadingMinTime(600);
        refreshLayout.setHeaderView(mMaterialHeader);
        refreshLayout.addPtrUIHandler(mMaterialHeader);
        refreshLayout.setPtrHandler(new PtrHandler() {

            // whether the list may be pulled down to refresh
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Checks the listView itself rather than the content view passed in, so a pull
                // starts a refresh only when the list is scrolled to its top.
                return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
            }

            // refresh started: reload from the first page
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Returns the paging state to the first page before a refresh; load-more below
                // skips this step and continues from the current state.
                requestParams.reset();
                sendGetRequest(requestPath, requestPath, requestParams, true);
            }
        });

        loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);
        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {

            // load the next page
            @Override
            public void onLoadMore(LoadMoreContainer container) {
                // Sends false where the refresh sends true, with the same tag, so onData handles
                // both in one branch and appends this page to the list.
                sendGetRequest(requestPath, requestPath,  requestParams, false);
            }
        });
        footerView = new LoadMoreFooterView(context);
        // The footer object serves as both the visible view and the state handler, so the
        // container's load states drive its text and visibility.
        loadMoreContainer.setLoadMoreView(footerView);
        loadMoreContainer.setLoadMoreUIHandler(footerView);

        listView.setAdapter(messageAdapter);
        // Starts the first list load; this call takes a null second argument and the number 120,
        // unlike the other request calls.
        sendRequest(requestPath, null, requestParams, 120);
    }

    @Override
    public final String getPageName() {
        // A fixed page name, unaffected by which message type is shown.
        return "MyMessageListActivity";
    }

    private ReceivedMessage currentMessage;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Adds nothing of its own; all key handling is left to the base class.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCacheLoaded(String requestTag, boolean needRequest) {
        // Only a cached copy of the list triggers this: it scrolls back to the top, then 200 ms
        // later starts a refresh programmatically, which runs onRefreshBegin and reloads from the
        // first page.
        if (requestTag.equals(requestPath)) {
            listView.setSelectionAfterHeaderView();
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.autoRefresh(false);
                }
            }, 200);
        }
    }

    @Override
    public void onData(String requestTag, ApiResult result, JSONArray dataArray, Paging requestParams) throws JSONException {
        // Inside this method requestParams is the parameter, which hides the field of the same
        // name; the list branch and the delete branch both read the parameter.
        if (requestTag.equals(requestPath)) {
            switch (result.code) {
                case 30001 :
                    try {
                        // A refresh, or a response with no paging object, replaces the list
                        // instead of appending to it, and the adapter is told at once so the old
                        // rows disappear even if the page turns out to be empty.
                        if (requestParams == null || requestParams.isRefresh) {
                            messageList.clear();
                            messageAdapter.notifyDataSetChanged();
                        }
                        if (dataArray.length() > 0) {
                            // Rows are appended in server order; if parsing throws part way
                            // through, the rows added so far stay and the error is only printed.
                            for (int i = 0; i < dataArray.length(); i++) {
                                messageList.add(new ReceivedMessage(dataArray.getJSONObject(i)));
                            }
                            messageAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
            }

            // Runs whatever the result code, so an error response on an empty list still shows the
            // empty view.
            if (messageList.size() == 0) {
                listView.setEmptyView(inflateEmptyContent());
            }

            // First argument: whether this page had no rows; second: whether more pages remain.
            // Example: a refresh with 0 rows and isEnd set gives (true, false), so the footer
            // shows its no-messages text.
            loadMoreContainer.loadMoreFinish(dataArray.length() == 0, requestParams != null && !requestParams.isEnd);
            // Closes the pull header for load-more responses too; for those it was never open.
            refreshLayout.refreshComplete();
        } else {
            switch (requestTag) {
                case "/messages/delete" :
                    switch (result.code) {
                        case 30001:
                            // The row was already removed locally when the swipe menu was clicked,
                            // so success only adjusts the paging object and plays the confirmation
                            // toast.
                            requestParams.rewind();
                            SoundToast.makeSoundToast(context, getString(R.string.delete_success)).show();
                            break;

                        default:
                            ToastUtils.showShortToast(result.message);
                            break;
                    }
                    break;
                case "/team/agreeJoin" :
                    switch (result.code) {
                        case 30001:
                            SoundToast.makeSoundToast(context, "已同意").show();
                            // The flag lives on the message object held in messageList, so
                            // refreshing the adapter is enough to redraw that row as handled.
                            currentMessage.hasHandle = true;
                            messageAdapter.notifyDataSetChanged();
                            break;
                        default:
                            ToastUtils.showShortToast(result.message);
                            break;
                    }
                    break;
                case "/team/rejectJoin" :
                    switch (result.code) {
                        case 30001:
                            SoundToast.makeSoundToast(context, "已拒绝").show();
                            currentMessage.hasHandle = true;
                            messageAdapter.notifyDataSetChanged();
                            break;
                        default:
                            ToastUtils.showShortToast(result.message);
                            break;
                    }
                    break;
                case "/match/pic" :
                    // The popup is closed before the code is checked, so it goes away on both
                    // success and error.
                    LoadingHelper.dismiss(loadingPopup);
                    switch (result.code) {
                        case 30001:
                            List<LocalPhoto> lh = new ArrayList<LocalPhoto>();
                            // Only the first element of the response is used; it is wrapped in a
                            // one-item list and opened at index 0.
                            LocalPhoto photo = new LocalPhoto(dataArray.getJSONObject(0));
                            lh.add(photo);
                            Intent intent = new Intent(context, NewAlbumImageBrowseActivity.class);
                            intent.putExtra("extra_images", (java.io.Serializable) lh);
                            intent.putExtra("extra_index", 0);
                            context.startActivity(intent);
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
    public void onNoNetwork(String requestTag) {
        // Maps the variable list tag onto one fixed label so the same switch can also match the
        // constant action tags.
        switch (requestTag.equals(requestPath) ? "/messages/my" : requestTag) {
            case "/messages/my" :
                if (messageList.size() == 0) {
                    listView.setEmptyView(inflateEmptyContent());
                }
                refreshLayout.refreshComplete();
                // Reports no more pages, then onLoadError replaces the footer text and adds a
                // retry handler; this order means the error text is what stays visible.
                loadMoreContainer.loadMoreFinish(true, false);
                footerView.onLoadError(loadMoreContainer, "网络不可用，点击重试");
                break;
            case "/match/pic" :
                LoadingHelper.dismiss(loadingPopup);
                break;
            default :
                break;
        }
    }

    private final class MenuItemClickListener implements SwipeMenuListView.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
            // The swipe position indexes messageList directly, and the row is then removed by
            // object, not by index.
            ReceivedMessage item = messageList.get(position);
            switch (index) {
                case 0 :
                    messageList.remove(item);
                    messageAdapter.notifyDataSetChanged();
                    Map<String, String> param = new HashMap<String, String>();
                    param.put("messageId", item.messageId);
                    // Removes the row before the server replies, and sends the shared paging
                    // object with the request so the delete branch of onData can rewind it.
                    sendFallbackRequest("/messages/delete", "/messages/delete", param, requestParams, false);
                    break;
            }
            return false;
        }
    }

    /**
     * An inner class, so it reads the activity's messageList, requestPath and requestParams
     * directly to choose its text and to retry.
     */
    private final class LoadMoreFooterView extends RelativeLayout implements LoadMoreUIHandler {

        private TextView footerText;

        public LoadMoreFooterView(Context context) {
            super(context);
            LayoutInflater inflater = LayoutInflater.from(getContext());
            inflater.inflate(R.layout.load_more_default_footer, this);
            footerText = (TextView) findViewById(R.id.load_more_default_footer_text_view);
        }

        // loading state
        @Override
        public void onLoading(LoadMoreContainer container) {
            setVisibility(VISIBLE);
            // Each state except error clears the click handler, so tapping the footer retries only
            // while it shows a network error.
            footerText.setOnClickListener(null);
            footerText.setText("正在加载消息");
            JumpingBeans.with(footerText).appendEllipsis().build();
        }

        // loading finished; hidden while more pages remain
        @Override
        public void onLoadFinish(LoadMoreContainer container, boolean empty, boolean hasMore) {
            footerText.setOnClickListener(null);
            // With no more pages the footer stays visible: empty page and empty list give the
            // no-messages text, otherwise the all-loaded text. Example: a later page returns 0
            // rows while 15 are shown, so the all-loaded text appears.
            if (!hasMore) {
                setVisibility(VISIBLE);
                if (empty) {
                    if (messageList.size() == 0) {
                        footerText.setText("还没有消息哦~");
                    } else {
                        footerText.setText("已加载完所有消息");
                    }
                } else {
                    footerText.setText("已加载完所有消息");
                }
            } else {
                // INVISIBLE rather than GONE, so the footer keeps its space while more pages can
                // load.
                setVisibility(INVISIBLE);
            }
        }

        // waiting for the user to load more
        @Override
        public void onWaitToLoadMore(LoadMoreContainer container) {
            footerText.setOnClickListener(null);
            setVisibility(VISIBLE);
            // This state sets no click handler of its own; loading the next page here is left to
            // the container.
            footerText.setText("点击加载更多消息");
        }

        // error state; a click retries the request
        public void onLoadError(LoadMoreContainer loadMoreContainer, String errorMessage) {
            footerText.setText(errorMessage);
            footerText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows the loading state first, then resends the same request a load-more
                    // would make, with the current paging object unchanged.
                    onLoading(loadMoreContainer);
                    sendGetRequest(requestPath, requestPath, requestParams, false);
                }
            });
        }
    }

}
