/*
 * Lists the user's pay orders from /my/order/list in a pull-to-refresh frame with a load-more
 * footer, and opens a payment or detail screen when a row's buttons are tapped. onCreate wires the
 * adapter listeners, the header, the load-more handler and the footer, then sends the first list
 * request. The overridden callbacks onCacheLoaded, onData and onNoNetwork branch on the request
 * URL and update the shared orders list and paging object. A PayOrderChangedEvent triggers a
 * /my/order/view lookup, and its reply replaces or removes the matching row.
 */
package cn.gartezo.app.module.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.PayOrder;
import cn.gartezo.app.model.event.PayOrderChangedEvent;
import cn.gartezo.app.module.activity_and_match.MatchIndexActivity;
import cn.gartezo.app.module.activity_and_match.NewActivityDetailActivity;
import cn.gartezo.app.module.activity_and_match.SignUpActivityFinishActivity;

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
import org.json.JSONObject;

/**
 * Shows the user's pay orders with pull-to-refresh and load-more, and keeps single rows current
 * through PayOrderChangedEvents posted on the default EventBus.
 */
public class MyPayRecordListActivity extends BaseActivity {

    /**
     * Default bus, registered in onCreate and unregistered in onDestroy so events stop reaching a
     * destroyed activity.
     */
    private EventBus eventBus;
    private CustomTitleBar orderTitleBar;
    private PtrFrameLayout ptrFrame;
    private LoadMoreListViewContainer loadMoreContainer;
    private PayRecordFooter footer;
    private PayRecordAdapter orderAdapter;
    /**
     * Backing rows, mutated in place by onData and read by the footer to choose its end-of-list
     * text.
     */
    private List<PayOrder> orders = new ArrayList<PayOrder>();
    /**
     * One Paging shared by refresh, load-more and footer retry; only pull-to-refresh resets it.
     */
    private Paging paging = new Paging();
    private ListView listView;
    /**
     * Empty map created in onCreate and sent with every list request except the first, which
     * passes null.
     */
    private Map<String, String> listParams;
    /**
     * payNo of the last changed order, kept so the /my/order/view reply can find the row to drop
     * when the server returns an empty object.
     */
    private String payNo;
    private Map<String, String> payParams;

    /**
     * 更新列表中某一条订单的状态显示
     *
     * @param holder carries the order's payNo
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PayOrderChangedEvent holder) {
        // The payNo is stored on the activity because onData only receives the reply, not the
        // request parameters.
        this.payNo = holder.payNo;
        payParams = new HashMap<>();
        payParams.put("payNo", payNo);
        // Null paging and a false flag, because this is a single-order lookup rather than a page
        // of the list.
        sendFallbackRequest("/my/order/view", "/my/order/view", payParams, null, false);
    }

    @Override
    public final String getPageName() {
        return "MyPayRecordListActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventBus = EventBus.getDefault();
        eventBus.register(this);
        // titleBar is inherited from BaseActivity.
        orderTitleBar = titleBar;
        orderTitleBar.setTitle("我的订单");
        // The layout must be set before the findViewById lookups below, or they would return null.
        setContentFromLayout(R.layout.my_pay_record_list);
        listView = (ListView) findViewById(R.id.lv_pay_record);
        orderAdapter = new PayRecordAdapter(context, orders);

        // 支付回调监听
        orderAdapter.payListener = new PayRecordAdapter.PayClickListener() {
            @Override
            public final void onPayClick(PayOrder order) {
                switch (order.orderType) {
                    case 10:
                        // The popup is dismissed when /pay/matchpayc answers in onData or fails in
                        // onNoNetwork.
                        showLoadingPopup("正在获取订单数据", false);
                        Map<String, String> params = new HashMap<>();
                        params.put("payNo", order.payNo);
                        sendFallbackRequest("/pay/matchpayc", "/pay/matchpayc", params, null, false);
                        break;
                }
            }
        };
        // 跳转详情监听
        orderAdapter.detailListener = new PayRecordAdapter.DetailClickListener() {
            @Override
            public final void onDetailClick(PayOrder order) {
                Intent intent = null;
                switch (order.orderType) {
                    case 1:
                        intent = new Intent(context, NewActivityDetailActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("id", order.ownerId);
                        break;
                    case 10:
                        intent = new Intent(context, MatchIndexActivity.class);
                        intent.putExtra("matchId", order.ownerId);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        break;
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
        };

        listParams = new HashMap<>();
        ptrFrame = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);
        MaterialHeader header = new MaterialHeader(this);
        header.setColorSchemeColors(getResources().getIntArray(R.array.google_colors));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height fitted to the header.
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15.0F), 0, in.srain.cube.util.LocalDisplay.dp2px(15.0F));
        header.setPtrFrameLayout(ptrFrame);
        // Content stays pinned while the header shows; close animations take 100 ms and the
        // spinner shows for at least 600 ms.
        ptrFrame.setPinContent(true);
        ptrFrame.setDurationToClose(100);
        ptrFrame.setDurationToCloseHeader(100);
        ptrFrame.setLoadingMinTime(600);
        ptrFrame.setHeaderView(header);
        ptrFrame.addPtrUIHandler(header);
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public final void onRefreshBegin(PtrFrameLayout frame) {
                // Paging is reset before the request so the reply is treated as the first page;
                // the true argument goes with it.
                paging.reset();
                sendFallbackRequest("/my/order/list", "/my/order/list", listParams, paging, true);
            }

            @Override
            public final boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pulling is judged on listView rather than the passed content view, so a refresh
                // only starts when the list is scrolled to its top.
                return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
            }
        });
        loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);
        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public final void onLoadMore(LoadMoreContainer container) {
                // The paging object is sent without a reset, so the request follows on from
                // whatever page state it holds.
                sendFallbackRequest("/my/order/list", "/my/order/list", listParams, paging, false);
            }
        });
        footer = new PayRecordFooter(context);
        loadMoreContainer.setLoadMoreView(footer);
        loadMoreContainer.setLoadMoreUIHandler(footer);
        listView.setAdapter(orderAdapter);
        // First load; when it is answered from cache, onCacheLoaded schedules a fresh
        // pull-to-refresh.
        sendRequest("/my/order/list", null, paging, 60);
    }

    @Override
    public final void onCacheLoaded(String url, boolean fromCache) {
        // After cached rows appear, autoRefresh runs 200 ms later and goes through onRefreshBegin,
        // so fresh data replaces the cache.
        if (url.equals("/my/order/list")) {
            ptrFrame.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ptrFrame.autoRefresh(false);
                }
            }, 200);
        }
    }

    @Override
    public final void onData(String url, ApiResult result, JSONArray rows, Paging _paging) throws JSONException {
        switch (url) {
            case "/my/order/list":
                switch (result.code) {
                    // Only code 30001 updates the list; other codes skip the rows but still close
                    // the load-more and refresh states below.
                    case 30001:
                        try {
                            // A null or refreshing paging replaces the list, and any other page is
                            // appended. An empty page still notifies the adapter.
                            if (_paging == null || _paging.isRefresh) {
                                orders.clear();
                            }
                            if (rows.length() > 0) {
                                for (int i = 0; i < rows.length(); i++) {
                                    orders.add(new PayOrder(rows.getJSONObject(i)));
                                }
                            }
                            orderAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                // The empty view is attached only when no orders are held after this reply.
                if (orders.size() == 0) {
                    listView.setEmptyView(inflateEmptyContent());
                }
                // isEmpty is whether this page had no rows, and hasMore is true unless paging is
                // null or at its end; for example, a refresh with 0 rows and isEnd true gives
                // (true, false), and the footer shows "还没有订单哦~" because orders is empty.
                loadMoreContainer.loadMoreFinish(rows.length() == 0, !(_paging == null || _paging.isEnd));
                ptrFrame.refreshComplete();
                break;
            case "/pay/matchpayc":
                LoadingHelper.dismiss(loadingPopup);
                switch (result.code) {
                    case 30001:
                        // Only the first row is read; optString lets missing keys through without
                        // throwing.
                        JSONObject row = rows.getJSONObject(0);
                        String form = row.optString("plugins");
                        String payNo = row.optString("payNo");
                        String money = row.optString("money");
                        // Opens the sign-up finish screen in pay mode with the form, payNo and
                        // money from the reply.
                        Intent intent = new Intent(context, SignUpActivityFinishActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("form", form);
                        intent.putExtra("payNo", payNo);
                        intent.putExtra("isNeedPay", true);
                        intent.putExtra("money", money);
                        startActivity(intent);
                        break;
                }
                break;
            case "/my/order/view":
                switch (result.code) {
                    case 30001:
                        // A non-empty object is an updated order and replaces the row with the
                        // same payNo at the same index; for example, orders [A, B, C] with a reply
                        // for B gives remove(1) then add(1, B'), keeping B' second.
                        if (rows.getJSONObject(0).length() > 0) {
                            PayOrder _order = new PayOrder(rows.getJSONObject(0));
                            for (int i = 0; i < orders.size(); i++) {
                                if (orders.get(i).payNo.equals(_order.payNo)) {
                                    orders.remove(i);
                                    orders.add(i, _order);
                                    orderAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        } else {
                            // An empty object means the order no longer exists, so the row
                            // matching the stored payNo is removed.
                            for (PayOrder order : orders) {
                                if (order.payNo.equals(payNo)) {
                                    orders.remove(order);
                                    orderAdapter.notifyDataSetChanged();
                                    // Breaking right after remove stops the for-each loop before
                                    // the iterator sees the changed list and throws
                                    // ConcurrentModificationException.
                                    break;
                                }
                            }
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public final void onNoNetwork(String url) {
        switch (url) {
            case "/pay/matchpayc":
                // A failed payment lookup only closes the loading popup.
                LoadingHelper.dismiss(loadingPopup);
                break;
            case "/my/order/list":
                if (orders.size() == 0) {
                    listView.setEmptyView(inflateEmptyContent());
                }
                // loadMoreFinish runs first and clears the footer's listener and text, and
                // onLoadError then replaces them with the retry prompt; the reverse order would
                // hide the retry.
                loadMoreContainer.loadMoreFinish(true, false);
                footer.onLoadError(loadMoreContainer, "网络不可用，点击重试");
                ptrFrame.refreshComplete();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        eventBus.unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Load-more footer whose text follows the container's state, reading orders to tell "no
     * orders" from "all loaded".
     */
    private final class PayRecordFooter extends RelativeLayout implements LoadMoreUIHandler {

        private TextView footerText;

        public PayRecordFooter(Context context) {
            super(context);
            LayoutInflater inflater = LayoutInflater.from(getContext());
            inflater.inflate(R.layout.load_more_default_footer, this);
            footerText = (TextView) findViewById(R.id.load_more_default_footer_text_view);
        }

        @Override
        public final void onLoading(LoadMoreContainer container) {
            setVisibility(View.VISIBLE);
            // The click listener is cleared so a tap during loading cannot send a second request.
            footerText.setOnClickListener(null);
            footerText.setText("正在加载我的订单");
            // Adds an animated ellipsis after the loading text.
            JumpingBeans.with(footerText).appendEllipsis().build();
        }

        @Override
        public final void onLoadFinish(LoadMoreContainer container, boolean isEmpty, boolean hasMore) {
            footerText.setOnClickListener(null);
            // With more pages the footer is hidden; otherwise it shows "还没有订单哦~" only when the
            // page was empty and no orders are held, else "已加载完所有订单".
            if (!hasMore) {
                setVisibility(View.VISIBLE);
                if (isEmpty) {
                    if (orders.size() == 0) {
                        footerText.setText("还没有订单哦~");
                    } else {
                        footerText.setText("已加载完所有订单");
                    }
                } else {
                    footerText.setText("已加载完所有订单");
                }
            } else {
                setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public final void onWaitToLoadMore(LoadMoreContainer container) {
            footerText.setOnClickListener(null);
            setVisibility(View.VISIBLE);
            footerText.setText("点击加载更多订单");
        }

        /**
         * Called directly from onNoNetwork, not by the container, to turn the footer into a retry
         * button.
         */
        public final void onLoadError(LoadMoreContainer container, String message) {
            footerText.setText(message);
            footerText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v1) {
                    // The retry first shows the loading state, then requests again with the same
                    // paging and parameters.
                    PayRecordFooter.this.onLoading(container);
                    sendFallbackRequest("/my/order/list", "/my/order/list", listParams, paging, false);
                }
            });
        }
    }
}
