/*
 * Shows the user's wallet: a header with avatar, name, balance and a card-pack button above a
 * paged list of transaction records, plus a badge on the title bar's reward button. Loading is
 * chained: "/walletInfo" is requested first, from onCreate, from a pull or after a
 * RewardTakenEvent, and only its successful response fills the header, resets the shared Paging
 * and asks for the first "/transactionRecords/user" page. Record pages then fill the records list
 * behind the adapter, and load-more asks for further pages with the same Paging. onNoNetwork
 * offers a retry for whichever of the two requests failed.
 */
package cn.gartezo.app.module.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.PointRecord;
import cn.gartezo.app.model.event.RewardTakenEvent;
import cn.gartezo.app.module.reward.UnreceivedRewardListActivity;
import cn.gartezo.app.module.web_view.SimpleWebViewActivity;

import com.facebook.drawee.view.SimpleDraweeView;
import com.readystatesoftware.viewbadger.BadgeView;

import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.loadmore.LoadMoreUIHandler;
import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyWalletActivity extends BaseActivity {
    private CustomTitleBar customTitleBar;
    private TextView coinCountText;
    /**
     * Badge drawn on the title bar's right text button, showing the rewardCount value from the
     * wallet info.
     */
    private BadgeView rewardBadge;
    private Button cardButton;
    private TextView descriptionText;
    private SimpleDraweeView avatarView;
    /**
     * Header row inflated once in onCreate but only attached to the list when wallet info arrives.
     */
    private View headerView;
    private View contentView;
    private PtrFrameLayout ptrFrame;
    private LoadMoreListViewContainer loadMoreContainer;
    private LoadMoreFooterView footerView;
    private WalletRecordAdapter adapter;
    ListView listView;
    private List<PointRecord> records = new ArrayList<>();
    /**
     * Shared Paging for the records list: reset before each first page and sent unchanged by
     * load-more and the footer retry.
     */
    Paging pagination = new Paging();
    private EventBus eventBus;

    @Override
    public final String getPageName() {
        return "MyWalletActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        eventBus = EventBus.getDefault();
        eventBus.register(this);

        customTitleBar = titleBar;
        customTitleBar.setTitle("我的钱包");

        contentView = View.inflate(this.context, R.layout.my_wallet_activity, null);
        setContentLayout(contentView);

        headerView = View.inflate(context, R.layout.my_wallet_activity_header_view, null);
        avatarView = (SimpleDraweeView) headerView.findViewById(R.id.sdv_avatar);
        descriptionText = (TextView) headerView.findViewById(R.id.tv_description);
        coinCountText = (TextView) headerView.findViewById(R.id.tv_coin_count);
        listView = (ListView) contentView.findViewById(R.id.lv_list);
        cardButton = (Button) headerView.findViewById(R.id.btn_my_card);
        rewardBadge = new BadgeView(this, customTitleBar.getRightTextBtn());
        rewardBadge.setBadgeMargin(2);
        rewardBadge.setTextSize(12);
        rewardBadge.setBadgeBackgroundColor(Color.parseColor("#bf4a02"));

        // The right button opens the reward list; its label is only set once wallet info has
        // loaded.
        customTitleBar.setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {
            @Override
            public void onRightBtnClicked(View view) {
                Intent intent = new Intent(context, UnreceivedRewardListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        adapter = new WalletRecordAdapter(context, records);
        // refresh
        ptrFrame = (PtrFrameLayout) contentView.findViewById(R.id.material_style_ptr_frame);
        final MaterialHeader header = new MaterialHeader(this);
        int[] colors = getResources().getIntArray(R.array.google_colors);
        header.setColorSchemeColors(colors);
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
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull reloads wallet info rather than the records; the records reload follows
                // from that request's success in onData, so one pull refreshes the whole screen.
                sendGetRequest("/walletInfo", "/walletInfo", null, false);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
            }
        });
        // load more container
        loadMoreContainer = (LoadMoreListViewContainer) contentView.findViewById(R.id.load_more_list_view_container);
        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer container) {
                // Load-more asks for the next records page with the shared Paging as it stands,
                // without a reset.
                sendGetRequest("/transactionRecords/user", "/transactionRecords/user", pagination, false);
            }
        });
        // footer view
        footerView = new LoadMoreFooterView(context);
        loadMoreContainer.setLoadMoreView(footerView);
        loadMoreContainer.setLoadMoreUIHandler(footerView);
        listView.setAdapter(adapter);

        // Shows the loading overlay for the first wallet request; onData hides it whatever code
        // comes back.
        showLoading();
        sendGetRequest("/walletInfo", "/walletInfo", null, false);
    }

    @Override
    public final void onData(String requestUri,
                          ApiResult apiResult,
                          JSONArray dataArray,
                          Paging pagination) throws JSONException {
        switch (requestUri) {
            case "/walletInfo":
                // Hidden for every result code, so a failure shows its toast without the overlay
                // still in place.
                fadeOutLoading();
                switch (apiResult.code) {
                    case 30001:
                        // Only the first object of the data array is read; optInt and optString
                        // yield 0 or an empty string for missing keys, so a missing rewardCount
                        // hides the badge.
                        JSONObject data = dataArray.getJSONObject(0);
                        final int rewardCount = data.optInt("rewardCount");
                        String balance = data.optString("balance");
                        String nickName = data.optString("nickName");
                        String description = data.optString("description");
                        String avatar = data.optString("avatar");
                        final String cardPackUrl = data.optString("myCardPackUrl");
                        String cardButtonText = data.optString("cardButtonText");
                        // The layout's own button text stays unless the server sends a non-empty
                        // label.
                        if (StringUtils.isNotEmpty(cardButtonText))
                            cardButton.setText(cardButtonText);
                        cardButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, SimpleWebViewActivity.class);
                                intent.putExtra("url", cardPackUrl);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        });
                        // Removing before adding keeps a single copy of the header in the list
                        // when wallet info loads again on each refresh.
                        listView.removeHeaderView(headerView);
                        listView.addHeaderView(headerView);
                        descriptionText.setText(nickName);
                        coinCountText.setText(balance);
                        // The avatar URL is requested resized to 70 dp by 70 dp, converted to
                        // pixels for this screen.
                        avatarView.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(avatar,
                                in.srain.cube.util.LocalDisplay.dp2px(70), in.srain.cube.util.LocalDisplay.dp2px(70), 100)));
                        customTitleBar.setRightBtnText("领赏");
                        // With a positive count the badge appears, scaling from 2.5 times its size
                        // down to normal around its centre with a bounce over 800 ms after a 100
                        // ms delay; a count of zero or less hides it.
                        if (rewardCount > 0) {
                            rewardBadge.setText(String.valueOf(rewardCount));
                            Animation fadeIn = new ScaleAnimation(2.5f, 1f, 2.5f, 1f,
                                    Animation.RELATIVE_TO_SELF,
                                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            fadeIn.setInterpolator(new BounceInterpolator());
                            fadeIn.setDuration(800);
                            fadeIn.setStartOffset(100);
                            rewardBadge.show(true, fadeIn);
                        } else {
                            rewardBadge.hide();
                        }
                        // The this prefix is needed because the pagination parameter hides the
                        // field; the records list restarts from a reset Paging after every wallet
                        // info success.
                        this.pagination.reset();
                        sendGetRequest("/transactionRecords/user", "/transactionRecords/user", this.pagination, false);
                        break;

                    // Any other code shows the server message and closes the activity on top of
                    // ActivityStack.
                    default:
                        ToastUtils.showShortToast(apiResult.message);
                        ActivityStack.getInstance();
                        ActivityStack.finishActivity(ActivityStack.peek());
                }
                break;

            case "/transactionRecords/user":
                switch (apiResult.code) {
                    case 30001:
                        try {
                            // Records are replaced when the Paging is missing or flagged isRefresh
                            // and appended otherwise, so a load-more page extends the list.
                            if (pagination == null || pagination.isRefresh)
                                records.clear();

                            if (dataArray.length() > 0) {
                                for (int i = 0; i < dataArray.length(); i++) {
                                    PointRecord record = new PointRecord(dataArray.getJSONObject(i));
                                    records.add(record);
                                }
                            }
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    default:
                        ToastUtils.showShortToast(apiResult.message);
                }
                // Runs for every result code. Example: a page of 20 records with isEnd false gives
                // (false, true) and hides the footer; an empty page with isEnd set gives (true,
                // false) and shows the no-records or the all-loaded text depending on whether
                // records is empty.
                loadMoreContainer.loadMoreFinish(dataArray.length() == 0,
                        pagination != null && !pagination.isEnd);
                // This also closes a pull that started on "/walletInfo", since that branch does
                // not end the refresh on success.
                ptrFrame.refreshComplete();

                break;
        }
    }

    @Override
    public final void onNoNetwork(String requestUri) {
        switch (requestUri) {
            case "/walletInfo":
                // A failed wallet request ends any pull and shows the failure view; tapping it
                // restores the loading overlay and sends the same request again.
                ptrFrame.refreshComplete();
                showLoadingFailed().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideLoadingFailed();
                        showLoading();
                        sendGetRequest("/walletInfo", "/walletInfo", null, false);
                    }
                });
                break;

            case "/transactionRecords/user":
                // onLoadError must come after loadMoreFinish, whose onLoadFinish clears the
                // footer's click listener, so that the retry tap set last is the one that stays.
                loadMoreContainer.loadMoreFinish(true, false);
                ptrFrame.refreshComplete();
                footerView.onLoadError(loadMoreContainer, "加载失败，点击重试");

                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RewardTakenEvent event) {
        // A taken reward triggers an automatic pull 200 ms later, which reloads wallet info,
        // updates the badge and then reloads the records from a reset Paging.
        ptrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                ptrFrame.autoRefresh(false);
            }
        }, 200);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy means no RewardTakenEvent is delivered once
        // teardown has begun.
        eventBus.unregister(this);
        super.onDestroy();
    }

    /**
     * Footer row that is also the container's LoadMoreUIHandler; its texts depend on the outer
     * records list.
     */
    private final class LoadMoreFooterView extends RelativeLayout implements LoadMoreUIHandler {
        private TextView footerText;

        public LoadMoreFooterView(Context context) {
            super(context);
            LayoutInflater inflater = LayoutInflater.from(getContext());
            inflater.inflate(R.layout.load_more_default_footer, this);
            footerText = (TextView) findViewById(R.id.load_more_default_footer_text_view);
        }

        @Override
        public void onLoading(LoadMoreContainer container) {
            setVisibility(View.VISIBLE);
            footerText.setOnClickListener(null);
            footerText.setText("正在加载交易记录");
            JumpingBeans.with(footerText).appendEllipsis().build();
        }

        @Override
        public void onLoadFinish(LoadMoreContainer container, boolean empty, boolean hasMore) {
            footerText.setOnClickListener(null);
            // hasMore true hides the row; otherwise it stays visible, with the no-records text
            // only when the last page was empty and records holds nothing.
            if (!hasMore) {
                setVisibility(View.VISIBLE);
                if (empty) {
                    if (records.size() == 0)
                        footerText.setText("还没有交易记录哦~");
                    else
                        footerText.setText("已加载完所有交易记录");
                } else {
                    footerText.setText("已加载完所有交易记录");
                }
            } else {
                setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onWaitToLoadMore(LoadMoreContainer container) {
            footerText.setOnClickListener(null);
            setVisibility(VISIBLE);
            footerText.setText("点击加载更多交易记录");
        }

        /**
         * Called only from onNoNetwork; its tap runs onLoading directly and asks again for the
         * next records page with the shared Paging.
         */
        public void onLoadError(LoadMoreContainer container, String text) {
            footerText.setText(text);
            footerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoadMoreFooterView.this.onLoading(container);
                    sendGetRequest("/transactionRecords/user", "/transactionRecords/user", pagination, false);
                }
            });
        }
    }
}
