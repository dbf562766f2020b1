/*
 * Shows a match's publisher leaderboard as a pull-to-refresh, load-more list, with an optional
 * header row for the signed-in user's own entry. A refresh resets paging and the own entry. When
 * logged in it first posts for the own entry and, on codes 30001 or 20007, chains the leaderboard
 * GET; otherwise it sends the GET directly. Responses are routed by request tag: the leaderboard
 * reply rebuilds or extends the shared publishers list, swaps the header, sets the empty view and
 * reports paging state to the load-more container, whose footer turns that into status text and
 * retry taps.
 */
package cn.gartezo.app.module.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.LazyFragment;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.AlbumPublisher;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.facebook.drawee.view.SimpleDraweeView;

import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreUIHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public final class AlbumPublisherRankingFragment extends LazyFragment {

    /**
     * Kept across onCreateView calls so the list, adapter and loaded rows survive the view being
     * re-attached.
     */
    private View rootView;
    /**
     * loadData does nothing until this is set at the end of the first view creation.
     */
    private boolean viewCreated;
    private Activity attachedActivity;

    /**
     * Shared by reference with the adapter; cleared only by a refresh response and appended to on
     * every successful page.
     */
    private List<AlbumPublisher> publishers = new ArrayList<>();
    private SwipeMenuListView rankingListView;
    private AlbumPublisherRankingAdapter adapter;
    private PtrFrameLayout ptrFrame;
    private LoadMoreListViewContainer loadMoreContainer;
    private LoadMoreFooterView footerView;
    // Sits in the list's container, hidden until the list is given it as its empty view.
    private View emptyView;

    private View myselfView;
    private SimpleDraweeView myAvatarView;
    private TextView myNicknameView;
    private TextView myRankView;
    private TextView myPicCountView;
    /**
     * Own leaderboard entry from the logged-in request. Null means no header row, and it is reset
     * at the start of each refresh, so a missing reply removes the header.
     */
    private AlbumPublisher myRanking;

    /**
     * One Paging object is shared by refresh and load-more; only refresh resets it, so load-more
     * requests continue from whatever state it holds.
     */
    private Paging requestParams = new Paging();

    /**
     * Also used as the request tag, so onData and onNoNetwork recognise the list response only
     * while this string is unchanged.
     */
    private String leaderBoardUrl = "";
    private String matchId;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.attachedActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments; getArguments returns null otherwise and
        // this line throws.
        matchId = getArguments().getString("matchId");
        leaderBoardUrl = ImageUrl.appendQuery("/match/album/publisherLeaderBoard", "matchId", matchId);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /**
         * 避免重复创建view
         */
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.album_publisher_ranking_activity, container, false);
            adapter = new AlbumPublisherRankingAdapter(activity, publishers);

            rankingListView = (SwipeMenuListView) rootView.findViewById(R.id.swlv_ranking);
            rankingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // parent.getAdapter() is used instead of adapter because, once the own-rank
                    // header is added, the ListView wraps the adapter and its positions count the
                    // header; the wrapper maps the position back to the right publisher.
                    AlbumPublisher publisher = (AlbumPublisher) parent.getAdapter().getItem(position);
                    Intent intent = new Intent(activity, NewPersonalMatchAlbumActivity.class);
                    intent.putExtra("creator", publisher.creator);
                    intent.putExtra("matchId", matchId);
                    intent.putExtra("nickName", publisher.nickName);
                    startActivity(intent);
                }
            });

            myselfView = View.inflate(activity, R.layout.album_publisher_ranking_myself, null);
            myAvatarView = (SimpleDraweeView) myselfView.findViewById(R.id.sdv_avatar);
            myNicknameView = (TextView) myselfView.findViewById(R.id.tv_nickname);
            myRankView = (TextView) myselfView.findViewById(R.id.tv_rank);
            myPicCountView = (TextView) myselfView.findViewById(R.id.tv_pic_count);
            // Header taps open the same album screen as a row, but only after myRanking has been
            // loaded.
            myselfView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (myRanking != null) {
                        Intent intent = new Intent(activity, NewPersonalMatchAlbumActivity.class);
                        intent.putExtra("creator", myRanking.creator);
                        intent.putExtra("matchId", matchId);
                        intent.putExtra("nickName", myRanking.nickName);
                        startActivity(intent);
                    }
                }
            });

            /**
             * 下拉刷新
             */
            ptrFrame = (PtrFrameLayout) rootView.findViewById(R.id.material_style_ptr_frame);
            final MaterialHeader header = new MaterialHeader(activity);
            int[] colors = getResources().getIntArray(R.array.google_colors);
            header.setColorSchemeColors(colors);
            header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
            header.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15.0F), 0, in.srain.cube.util.LocalDisplay.dp2px(15.0F));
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
                    // Refresh start: paging goes back to its first page and the old own entry is
                    // dropped before any request is sent.
                    requestParams.reset();
                    myRanking = null;

                    if (MyApplication.getInstance().loggedIn) {
                        Map<String, String> params = new HashMap<>();
                        params.put("matchId", matchId);
                        // The leaderboard GET is not sent here; onData sends it once this reply
                        // arrives, so myRanking is already set when the list response reads it.
                        requestPost("/match/album/myPublisherLeaderBoard", "/match/album/myPublisherLeaderBoard", params, null, false);
                    } else {
                        requestGet(leaderBoardUrl, leaderBoardUrl, requestParams, false);
                    }
                }

                @Override
                public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                    // Checks the list itself rather than the passed content view, so a pull starts
                    // a refresh only when the list is scrolled to its top.
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, rankingListView, header);
                }
            });

            /**
             * 加载更多
             */
            loadMoreContainer = (LoadMoreListViewContainer) rootView.findViewById(R.id.load_more_list_view_container);
            loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
                @Override
                public void onLoadMore(in.srain.cube.views.loadmore.LoadMoreContainer container) {
                    // Same URL, tag and Paging object as the refresh request; onData tells the two
                    // apart by the Paging it receives.
                    requestGet(leaderBoardUrl, leaderBoardUrl, requestParams, false);
                }
            });
            footerView = new LoadMoreFooterView(activity);
            // The footer is both the load-more view and its UI handler, so the container's state
            // callbacks set the footer's own text and visibility.
            loadMoreContainer.setLoadMoreView(footerView);
            loadMoreContainer.setLoadMoreUIHandler(footerView);
            // Built once, and handed to the list as its empty view only after a response or
            // network failure leaves the list with no rows.
            emptyView = addEmptyContent(inflater, loadMoreContainer);

            rankingListView.setAdapter(adapter);
            viewCreated = true;

            // The first view creation triggers the initial refresh if the page is already visible.
            loadData();
        } else {
            // A View can have only one parent, so the cached root is detached from its old
            // container before being returned for reuse.
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }

        return rootView;
    }

    @Override
    public String getPageName() {
        return "AlbumPublisherRankingFragment";
    }

    @Override
    protected void loadData() {
        // Both conditions are required: before view creation ptrFrame is null, and an invisible
        // page sends nothing.
        if (viewCreated && userVisible) {
            // autoRefresh runs the PtrHandler's onRefreshBegin, the same path as a manual pull,
            // after a 200 ms delay.
            ptrFrame.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ptrFrame.autoRefresh(false);
                }
            }, 200);
        }
    }

    @Override
    public void onData(String requestTag, ApiResult result, JSONArray respData, Paging requestParams2) throws JSONException {
        if (requestTag.equals(leaderBoardUrl)) {
            switch (result.code) {
                // Only code 30001 changes the list; any other code skips to the shared tail below,
                // which sets the empty view and completes loading.
                case 30001:
                    try {
                        // A null Paging is treated as a refresh: old rows are dropped before the
                        // new page is added.
                        if (requestParams2 == null || requestParams2.isRefresh) {
                            publishers.clear();
                            adapter.notifyDataSetChanged();

                            if (myRanking != null) {
                                final AlbumPublisher myRanking = this.myRanking;
                                myAvatarView.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(myRanking.avatarUrl, in.srain.cube.util.LocalDisplay.designedDP2px(80.0F), in.srain.cube.util.LocalDisplay.designedDP2px(80.0F), 100)));
                                myNicknameView.setText(myRanking.nickName);
                                myRankView.setText(myRanking.index + "");
                                myPicCountView.setText(myRanking.picCount + "");

                                // addHeaderView adds another copy on each call, so the header is
                                // removed first to keep exactly one.
                                rankingListView.removeHeaderView(myselfView);
                                rankingListView.addHeaderView(myselfView);
                            } else {
                                rankingListView.removeHeaderView(myselfView);
                            }
                        }

                        if (respData.length() > 0) {
                            for (int i = 0; i < respData.length(); i++) {
                                publishers.add(new AlbumPublisher(respData.getJSONObject(i)));
                            }
                            // 更新列表
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;

                default:

                    break;
            }

            if (publishers.size() == 0) {
                rankingListView.setEmptyView(emptyView);
            }

            // isEmpty describes this page only, not the whole list, and hasNext is false when
            // Paging is null or marks the end. For example, a 20-row page not at the end gives
            // loadMoreFinish(false, true), which hides the footer.
            boolean isEmpty = respData.length() == 0;
            boolean hasNext;
            if (requestParams2 == null || requestParams2.isEnd) {
                hasNext = false;
            } else {
                hasNext = true;
            }
            loadMoreContainer.loadMoreFinish(isEmpty, hasNext);

            // Closes the pull header for both refresh and load-more replies.
            ptrFrame.refreshComplete();
        } else if (requestTag.equals("/match/album/myPublisherLeaderBoard")) {
            switch (result.code) {
                case 30001:
                case 20007:
                    // An empty array or an empty first object leaves myRanking null, so no header
                    // is shown; the list is requested either way.
                    if (respData.length() > 0 && respData.getJSONObject(0).length() > 0) {
                        myRanking = new AlbumPublisher(respData.getJSONObject(0));
                    }
                    requestGet(leaderBoardUrl, leaderBoardUrl, requestParams, false);
                    break;

                default:
                    // Any other code skips the list request; the load-failed view's click calls
                    // ptrFrame.autoRefresh(false) as loadData does.
                    ptrFrame.refreshComplete();
                    ToastUtils.showShortToast(result.message);
                    showLoadFailed().setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            ptrFrame.autoRefresh(false);
                        }
                    });
                    break;
            }
        }
    }

    @Override
    public void onNoNetwork(String requestTag) {
        if (requestTag.equals(leaderBoardUrl)) {
            if (publishers.size() == 0) {
                rankingListView.setEmptyView(emptyView);
            }
            // loadMoreFinish runs first because the footer's onLoadFinish clears the click
            // listener and sets finish text; onLoadError then overwrites both with the retry text
            // and tap handler.
            loadMoreContainer.loadMoreFinish(true, false);
            ptrFrame.refreshComplete();
            footerView.onLoadError(loadMoreContainer, "点击重新加载");
        } else {
            switch (requestTag) {
                case "/match/album/myPublisherLeaderBoard":
                    // No list request follows this failure, so only the empty view and the pull
                    // header are settled.
                    rankingListView.setEmptyView(emptyView);
                    ptrFrame.refreshComplete();
                    break;
            }
        }
    }

    /**
     * Inner, not static, so it reads the fragment's publishers and re-sends the leaderboard
     * request from its retry tap.
     */
    private final class LoadMoreFooterView extends RelativeLayout implements LoadMoreUIHandler {
        private TextView footerText;

        public LoadMoreFooterView(Context context) {
            super(context);
            LayoutInflater.from(getContext()).inflate(R.layout.load_more_default_footer, this);
            footerText = (TextView) findViewById(R.id.load_more_default_footer_text_view);
        }

        @Override
        public void onLoading(in.srain.cube.views.loadmore.LoadMoreContainer container) {
            // 显示加载中
            setVisibility(View.VISIBLE);
            // The retry listener is cleared so taps during loading send no second request.
            footerText.setOnClickListener(null);
            footerText.setText("正在加载排名");
            //显示加载中动画
            JumpingBeans.with(footerText).appendEllipsis().build();
        }

        @Override
        public void onLoadFinish(in.srain.cube.views.loadmore.LoadMoreContainer container, boolean isEmpty, boolean hasMore) {
            footerText.setOnClickListener(null);
            // With more pages the footer is made INVISIBLE, keeping its space. Without more pages,
            // the no-data text appears only when this page and the whole list are both empty, as
            // when a refresh returns 0 rows.
            if (!hasMore) {
                setVisibility(View.VISIBLE);
                if (isEmpty) {
                    if (publishers.size() == 0) {
                        footerText.setText("还没有数据哦~");
                    } else {
                        footerText.setText("已加载完所有排名");
                    }
                } else {
                    footerText.setText("已加载完所有排名");
                }
            } else {
                //隐藏加载更多
                setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onWaitToLoadMore(in.srain.cube.views.loadmore.LoadMoreContainer container) {
            footerText.setOnClickListener(null);
            // 显示加载更多
            setVisibility(View.VISIBLE);
            footerText.setText("点击加载更多排名");
        }

        public void onLoadError(in.srain.cube.views.loadmore.LoadMoreContainer container, String s) {
            // 点击加载更多
            footerText.setText(s);
            footerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows the loading state first, which also removes this listener, then
                    // repeats the list request with the current Paging.
                    LoadMoreFooterView.this.onLoading(container);
                    requestGet(leaderBoardUrl, leaderBoardUrl, requestParams, false);
                }
            });
        }
    }
}
