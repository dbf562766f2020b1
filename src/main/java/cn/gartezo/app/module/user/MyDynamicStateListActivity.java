/*
 * Shows the signed-in user's own posts in a list with pull-to-refresh and load-more paging, and
 * handles praise, share, comment and delete actions on each item. Requests go out through the
 * inherited sendRequest, sendGetRequest and sendFallbackRequest helpers. Every reply comes back to
 * onData, which branches on the endpoint name and treats code 30001 as success. At startup
 * "/myDynamicStates" is first sent through sendRequest. Once onCacheLoaded reports that endpoint,
 * an automatic refresh resets the shared paging and fetches again. The adapter, the item listeners
 * and the footer all share the dynamicStates list, so each change to it is followed by
 * notifyDataSetChanged.
 */
package cn.gartezo.app.module.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.BaseActivityWithShare;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.CacheCleaner;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.NoticeDialog;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.Post;
import cn.gartezo.app.model.ShareInfo;
import cn.gartezo.app.model.event.DynamicStateDeletedEvent;
import cn.gartezo.app.module.dynamic_state.DynamicStateAdapter;

import com.umeng.socialize.bean.SHARE_MEDIA;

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

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

public class MyDynamicStateListActivity extends BaseActivityWithShare {
    private ListView listView;
    private DynamicStateAdapter adapter;
    private PtrFrameLayout refreshLayout;
    private LoadMoreListViewContainer loadMoreContainer;
    /**
     * onItemClick casts each entry to Post. The list is cleared on refresh and appended on
     * load-more, but the object itself is never replaced, so the adapter built from it in onCreate
     * keeps seeing the updates.
     */
    private List<Object> dynamicStates = new ArrayList<Object>();
    /**
     * One paging state is shared by pull-to-refresh, load-more and the footer's retry. A refresh
     * calls reset() on it before requesting, while load-more and retry pass the same object again
     * without resetting it.
     */
    private Paging paging = new Paging(10);
    private CustomTitleBar titleBar68;
    private LoadMoreFooter loadMoreFooter;


    private EventBus eventBus;

    @Override
    public final String getPageName() {
        return "MyDynamicStateListActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        eventBus = EventBus.getDefault();

        titleBar68 = super.titleBar;

        setContentFromLayout(R.layout.dynamic_states_list);
        titleBar68.setTitle("我的动态");

        listView = (ListView) findViewById(R.id.lv_dynamic_state);

        // get PtrFrameLayout
        refreshLayout = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);

        // header
        final MaterialHeader header = new MaterialHeader(context);
        header.setColorSchemeColors(getResources().getIntArray(R.array.google_colors));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the header spans the full width and is
        // as tall as its content plus 15dp of padding above and below.
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15.0F), 0, in.srain.cube.util.LocalDisplay.dp2px(15.0F));
        header.setPtrFrameLayout(refreshLayout);

        // With pinned content the list stays in place while the header is pulled down, instead of
        // sliding along with the spinner.
        refreshLayout.setPinContent(true);

        // some config
        refreshLayout.setDurationToClose(100);
        refreshLayout.setDurationToCloseHeader(100);
        // All durations are in milliseconds: the header closes in 100 ms, and the loading state
        // lasts at least 600 ms even when the reply comes faster.
        refreshLayout.setLoadingMinTime(600);


        // set header
        refreshLayout.setHeaderView(header);
        // Registering the header as a UI handler lets it follow the pull offset and the refresh
        // states to draw its spinner.
        refreshLayout.addPtrUIHandler(header);
        refreshLayout.setPtrHandler(new PtrHandler() {

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Resetting paging makes this request start from the first page again; load-more
                // sends the same call with false in place of true.
                paging.reset();
                sendGetRequest("/myDynamicStates", "/myDynamicStates", paging, true);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A refresh is allowed only when the list itself is scrolled to the top; the check
                // uses listView rather than the content view passed in.
                return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
            }
        });

        loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);
        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer container) {
                // Load-more reuses the paging object without resetting it, so it continues from
                // wherever the last reply left it.
                sendGetRequest("/myDynamicStates", "/myDynamicStates", paging, false);
            }
        });

        loadMoreFooter = new LoadMoreFooter(context);
        // The footer is both the view shown below the list and its UI handler, so the container
        // drives the footer text through onLoading, onLoadFinish and onWaitToLoadMore.
        loadMoreContainer.setLoadMoreView(loadMoreFooter);
        loadMoreContainer.setLoadMoreUIHandler(loadMoreFooter);

        adapter = new DynamicStateAdapter(context, dynamicStates);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click position beyond the current list is ignored; with three items, position
                // 3 or higher does nothing.
                if (dynamicStates != null && dynamicStates.size() > position) {
                    // The null check means a post with no intent built for it does nothing on
                    // click.
                    Intent intent = IntentFactory.buildIntentFromMessage(context, (Post) dynamicStates.get(position));
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
        });

        adapter.mentionListener = new DynamicStateAdapter.OnMentionClickListener() {
            @Override
            public void onMentionClick(String id, int type, String name) {
                // Mentions are routed by type, id and name, and a null intent leaves the click
                // without effect.
                Intent intent = IntentFactory.buildIntentForType(context, type, id, name);
                if (intent != null) {
                    startActivity(intent);
                }
            }
        };

        adapter.itemListener = new DynamicStateAdapter.OnItemActionListener() {
            @Override
            public void onPraise(final Post post) {
                // A guest is sent to the login screen and no request goes out.
                if (MyApplication.getInstance().loggedIn) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("ownerId", post.resourceId);
                    params.put("ownerType", post.type + "");
                    // The endpoint is picked from post.isPraised as it reads when this callback
                    // runs: true sends "/praise" and false sends "/cancelPraise". The post is not
                    // changed here, and the reply is only checked in onData.
                    if (post.isPraised) {
                        sendFallbackRequest("/praise", "/praise", params,
                                null, false);
                    } else {
                        sendFallbackRequest("/cancelPraise", "/cancelPraise", params,
                                null, false);
                    }
                } else {
                    IntentFactory.openLogin(context);
                }
            }

            @Override
            public void onShare(final Post post) {

                Map<String, String> params = new HashMap<String, String>();
                params.put("id", post.resourceId);
                params.put("typeId", post.type + "");

                // The popup stays up until onData handles "/shareInfo", which dismisses it before
                // either sharing or showing the failure toast.
                showLoadingPopup("正在获取分享内容", false);

                sendFallbackRequest("/shareInfo", "/shareInfo", params, null, false);
            }

            @Override
            public void onComment(final Post post) {
                IntentFactory.openCommentList(context, post.resourceId, post.type);
                // This transition is applied right after the comment screen starts, so that screen
                // slides in from the right while this one fades out.
                overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out);
            }

            @Override
            public void onDelete(final Post post) {
                NoticeDialog dialog = new NoticeDialog(context);
                dialog.setTitleText("提示");
                dialog.setMessage("确定删除此动态？");
                dialog.setOkButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Map<String, String> params = new HashMap<String, String>();
                        // The post is identified by post.id, not by resourceId as in the other
                        // actions. It is removed from the list right away without waiting for the
                        // reply, and other listeners learn of it through the EventBus event. A
                        // failed delete only shows a toast in onData and does not put the item
                        // back.
                        params.put("dynamicStateId", post.id);
                        sendFallbackRequest("/dynamicState/delete", "/dynamicState/delete", params,
                                null, false);

                        //删除本对象
                        dynamicStates.remove(post);
                        adapter.notifyDataSetChanged();

                        eventBus.post(new DynamicStateDeletedEvent(post));
                    }
                });
                dialog.setDefaultCancelButton();
                dialog.show();
            }
        };

        // The adapter is attached only after both of its listeners have been set.
        listView.setAdapter(adapter);

        // 发送请求
        sendRequest("/myDynamicStates", null, null, 60);

    }

    /**
     * 获取到缓存后的结果
     */
    @Override
    public final void onCacheLoaded(String apiName, boolean success) {
        // For the list endpoint, this first ends any refresh in progress. Then, after 200 ms, it
        // starts an automatic refresh, which runs onRefreshBegin and fetches a fresh first page.
        switch (apiName) {
            case "/myDynamicStates":
                refreshLayout.refreshComplete();
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.autoRefresh(false);
                    }
                }, 200);
                break;
        }
    }

    /**
     * 获取到具体的数据
     *
     * @throws org.json.JSONException
     */
    @Override
    public final void onData(String apiName, ApiResult result, JSONArray data, Paging paging) throws JSONException {
        // Inside this method, paging is the reply's parameter and hides the field of the same
        // name.
        switch (apiName) {
            case "/myDynamicStates":
                switch (result.code) {
                    case 30001:
                        try {
                            // A null paging or a refresh reply replaces the list, while a
                            // load-more reply only appends. For example, with 10 items shown, a
                            // refresh returning 4 leaves 4 items, and a load-more returning 4
                            // leaves 14.
                            if (paging == null || paging.isRefresh) {
                                dynamicStates.clear();
                                adapter.notifyDataSetChanged();
                            }

                            if (data.length() > 0) {
                                for (int i = 0; i < data.length(); i++) {
                                    dynamicStates.add(new Post(data.getJSONObject(i)));
                                }
                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            // If one item fails to parse, the loop stops there. Items parsed
                            // before it stay in the list, but the notifyDataSetChanged after the
                            // loop is skipped.
                            e.printStackTrace();
                        }
                        break;
                    default:
                        ToastUtils.showShortToast(result.message);
                        break;
                }

                // The empty view is set only when no items remain, so an error reply on an empty
                // list shows it too.
                if (dynamicStates.size() == 0) {
                    listView.setEmptyView(inflateEmptyContent());
                }

                // empty is true when this page had no rows. hasMore is true only when paging is
                // non-null and isEnd is false. For example, a 10-row page with isEnd false gives
                // (false, true), which hides the footer and leaves load-more enabled.
                loadMoreContainer.loadMoreFinish(data.length() == 0, paging == null || paging.isEnd ? false : true);
                refreshLayout.refreshComplete();

                break;
            case "/praise":
                switch (result.code) {
                    case 30001:
                        break;
                    // Code 20007 sends the user to login, and 30001 needs no further action.
                    case 20007:
                        IntentFactory.openLogin(context);
                        break;
                    default:
                        ToastUtils.showShortToast(result.message);
                        break;
                }

                break;
            case "/cancelPraise":
                switch (result.code) {
                    case 30001:
                        break;
                    case 20007:
                        IntentFactory.openLogin(context);
                        break;
                    default:
                        ToastUtils.showShortToast(result.message);
                        break;
                }

                break;
            case "/dynamicState/delete":
                switch (result.code) {
                    case 30001:

                        ToastUtils.showShortToast("已删除");
                        break;
                    // Code 30004 and every other non-success code show the server message in the
                    // same way.
                    case 30004:
                        ToastUtils.showShortToast(result.message);
                        break;
                    default:
                        ToastUtils.showShortToast(result.message);
                        break;
                }

                break;
            case "/shareInfo":
                // The popup is dismissed before the code check, so it closes on failure as well.
                LoadingHelper.dismiss(loadingPopup);

                switch (result.code) {
                    case 30001:
                        // The share content is read from the first array element and offered on
                        // the four SHARE_MEDIA targets listed.
                        ShareInfo shareInfo = new ShareInfo(data.getJSONObject(0));
                        shareContent(null, shareInfo, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE);
                        break;
                    default:
                        ToastUtils.showShortToast("获取分享信息失败，请重试");
                        break;
                }

                break;
        }
    }

    /**
     * 没有网络
     */
    @Override
    public final void onNoNetwork(String apiName) {
        if (dynamicStates.size() == 0) {
            listView.setEmptyView(inflateEmptyContent());
        }

        // This marks loading as finished with nothing more to load, then replaces the footer text
        // with a retry message whose click requests the next page.
        loadMoreContainer.loadMoreFinish(true, false);
        refreshLayout.refreshComplete();
        loadMoreFooter.onLoadError(loadMoreContainer, "网络不可用，点击重试");
    }

    @Override
    protected void onDestroy() {
        CacheCleaner.clean();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The footer below the list shows each load-more state as text, and it reads the activity's
     * dynamicStates to tell "no posts yet" apart from "all loaded".
     */
    private final class LoadMoreFooter extends RelativeLayout implements LoadMoreUIHandler {

        private TextView textView;

        public LoadMoreFooter(Context context) {
            super(context);
            LayoutInflater.from(getContext()).inflate(R.layout.load_more_default_footer, this);
            textView = (TextView) findViewById(R.id.load_more_default_footer_text_view);
        }

        @Override
        public void onLoading(LoadMoreContainer container) {
            setVisibility(View.VISIBLE);
            // This clears any retry listener left by onLoadError, so a tap during loading does not
            // send a second request.
            textView.setOnClickListener(null);
            textView.setText("正在加载动态");

            // JumpingBeans animates an ellipsis appended after the text.
            JumpingBeans.with(textView).appendEllipsis().build();
        }

        @Override
        public void onLoadFinish(LoadMoreContainer container, boolean empty, boolean hasMore) {
            textView.setOnClickListener(null);
            // When there is nothing more and the list is empty, the footer reads "还没有动态哦~". When
            // there is nothing more but items are shown, it reads "已加载完所有动态", whether or not this
            // page was empty. When more can load, the footer is hidden but keeps its space.
            if (!hasMore) {
                setVisibility(View.VISIBLE);
                if (empty) {
                    if (dynamicStates.size() == 0) {
                        textView.setText("还没有动态哦~");
                    } else {
                        textView.setText("已加载完所有动态");
                    }
                } else {
                    textView.setText("已加载完所有动态");
                }
            } else {
                setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onWaitToLoadMore(LoadMoreContainer container) {
            textView.setOnClickListener(null);
            setVisibility(View.VISIBLE);
            textView.setText("点击加载更多动态");
        }

        /**
         * This is not one of the container callbacks; only onNoNetwork calls it. The click first
         * switches the footer to its loading look, then requests the next page with the unchanged
         * paging.
         */
        public void onLoadError(final LoadMoreContainer handler, String message) {
            setVisibility(View.VISIBLE);
            textView.setText(message);
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLoading(handler);
                    sendGetRequest("/myDynamicStates", "/myDynamicStates", paging, false);
                }
            });
        }
    }

}
