/*
 * Shows a match's picture-praise leaderboard with pull-to-refresh and paged loading, plus a header
 * row holding the logged-in user's own ranking. Views are built once in onCreateView, which then
 * calls loadData, and loadData starts an automatic refresh only after that setup and while
 * userVisible is true. For a logged-in user, a refresh first posts for the user's own entry. Its
 * response stores myRankItem and chains the leaderboard request, and the leaderboard's first page
 * then places or removes the header before adding rows. Guests, load-more and the footer's retry
 * go straight to the leaderboard URL.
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
import cn.gartezo.app.model.PicInfo;
import cn.gartezo.app.module.user.UserPageActivity;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.facebook.drawee.view.SimpleDraweeView;

import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.loadmore.LoadMoreUIHandler;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public final class AlbumPicPraiseRankingFragment extends LazyFragment {

    private Activity activity;

    /**
     * Leaderboard rows, shared by the adapter, onData and the footer's empty-list check.
     */
    private List<PicInfo> rankings = new ArrayList<>();
    private AlbumPraiseRankingAdapter rankingAdapter;
    private PtrFrameLayout refreshLayout;
    private LoadMoreListViewContainer loadMoreContainer;
    private RankingLoadMoreFooter loadMoreFooter;
    // Sits in the list's container, hidden until the list is given it as its empty view.
    private View emptyView;
    /**
     * Shared cursor: reset on each refresh, passed to every leaderboard request, and named as
     * this.paging in onData, where a parameter hides it.
     */
    private Paging paging = new Paging();
    /**
     * Built in onCreate with matchId as a query parameter; onData and onNoNetwork match response
     * URLs against it.
     */
    private String leaderboardUrl = "";
    /**
     * Set once the views exist; before that, loadData does nothing.
     */
    private boolean loaded;
    private String matchId;
    private View rootView;
    /**
     * The user's own entry from the last own-ranking response, or null; cleared at each refresh
     * and read when the leaderboard's first page arrives.
     */
    private PicInfo myRankItem;
    /**
     * Inflated once and reused as a list header; its avatar and nickname react to taps only while
     * myRankItem is set.
     */
    private View myRankHeader;
    private SwipeMenuListView listView;
    private SimpleDraweeView myAvatar;
    private TextView myNickname;
    private TextView myRank;
    private TextView myPraiseCount;


    @Override
    public String getPageName() {
        return "AlbumPicPraiseRankingFragment";
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        matchId = bundle.getString("matchId");
        leaderboardUrl = ImageUrl.appendQuery("/match/picPraiseLeaderBoard", "matchId", matchId);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are built only on the first call; later calls reuse rootView and just detach it
        // from its old parent, since a view can have only one parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.album_publisher_ranking_activity, container, false);
            rankingAdapter = new AlbumPraiseRankingAdapter(context, rankings);
            listView = (SwipeMenuListView) rootView.findViewById(R.id.swlv_ranking);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                }
            });

            myRankHeader = View.inflate(context, R.layout.album_praise_ranking_myself, null);
            myAvatar = (SimpleDraweeView) myRankHeader.findViewById(R.id.sdv_avatar);
            myNickname = (TextView) myRankHeader.findViewById(R.id.tv_nickname);
            myRank = (TextView) myRankHeader.findViewById(R.id.tv_rank);
            myPraiseCount = (TextView) myRankHeader.findViewById(R.id.tv_praise_count);

            myAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (myRankItem != null) {
                        ArrayList<String> imgs = new ArrayList<>();
                        // The image browser opens on a one-picture list made of the user's own
                        // entry picture, starting at index 0.
                        imgs.add(myRankItem.picName);
                        Intent intent = new Intent(context, AlbumImageBrowseActivity.class);
                        intent.putExtra("extra_images", imgs);
                        intent.putExtra("extra_index", 0);
                        context.startActivity(intent);
                    }
                }
            });
            myNickname.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (myRankItem != null) {
                        Intent intent = new Intent(context, UserPageActivity.class);
                        // The creator of the user's entry is passed as the userId of the profile
                        // to open.
                        intent.putExtra("userId", myRankItem.creator);
                        context.startActivity(intent);
                    }
                }
            });

            refreshLayout = (PtrFrameLayout) rootView.findViewById(R.id.material_style_ptr_frame);

            // header
            final MaterialHeader header = new MaterialHeader(context);
            int[] colors = getResources().getIntArray(R.array.google_colors);
            header.setColorSchemeColors(colors);
            header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
            header.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15), 0, in.srain.cube.util.LocalDisplay.dp2px(15));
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
                    // The pull is tested against listView, so a refresh starts only when the list
                    // is scrolled to its top.
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
                }

                @Override
                public void onRefreshBegin(PtrFrameLayout frame) {
                    paging.reset();
                    // Clearing it means the header is dropped when the own-ranking reply holds no
                    // entry.
                    myRankItem = null;
                    // logged-in users fetch their own ranking first, the leaderboard follows
                    if (MyApplication.getInstance().loggedIn) {
                        Map<String, String> params = new HashMap<>();
                        params.put("matchId", matchId);
                        // This request carries no Paging; the own-ranking branch of onData then
                        // requests the leaderboard with the field paging.
                        requestPost("/match/myPicPraiseLeaderBoard", "/match/myPicPraiseLeaderBoard", params, null, false);
                    } else {
                        requestGet(leaderboardUrl, leaderboardUrl, paging, false);
                    }
                }
            });

            // load more container
            loadMoreContainer = (LoadMoreListViewContainer) rootView.findViewById(R.id.load_more_list_view_container);
            loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
                @Override
                public void onLoadMore(LoadMoreContainer container) {
                    requestGet(leaderboardUrl, leaderboardUrl, paging, false);
                }
            });
            loadMoreFooter = new RankingLoadMoreFooter(context);
            loadMoreContainer.setLoadMoreView(loadMoreFooter);
            loadMoreContainer.setLoadMoreUIHandler(loadMoreFooter);
            // The empty view is kept so that onData and onNoNetwork can hand the same view to the
            // list each time.
            emptyView = addEmptyContent(inflater, loadMoreContainer);

            listView.setAdapter(rankingAdapter);
            // Set before loadData so that this first call can start the refresh if the fragment is
            // already visible.
            loaded = true;
            loadData();
        } else {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    protected void loadData() {
        // Both flags are needed: loaded rules out calls before refreshLayout exists, and
        // userVisible holds back the fetch while the page is not visible. The refresh starts after
        // 200 ms.
        if (loaded && userVisible) {
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.autoRefresh(false);
                }
            }, 200L);
        }
    }

    @Override
    public void onData(String url, ApiResult result, JSONArray data, Paging paging) throws JSONException {
        if (url.equals(leaderboardUrl)) {
            switch (result.code) {
                case 30001:
                    try {
                        // On a first page (a null Paging or one flagged isRefresh), the list is
                        // cleared and the header is rebuilt from myRankItem.
                        if (paging == null || paging.isRefresh) {
                            rankings.clear();
                            if (myRankItem != null) {
                                PicInfo item = myRankItem;
                                // Asks for a resized copy of picName, 80 by 80 designed dp, with
                                // 100 as the last argument.
                                myAvatar.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(item.picName,
                                        in.srain.cube.util.LocalDisplay.designedDP2px(80), in.srain.cube.util.LocalDisplay.designedDP2px(80), 100)));
                                myNickname.setText(item.nickName);
                                myRank.setText(item.index + "");
                                myPraiseCount.setText(item.mpc + "");
                                // Removing before adding keeps exactly one copy of the header
                                // across repeated refreshes; without myRankItem the header is only
                                // removed.
                                listView.removeHeaderView(myRankHeader);
                                listView.addHeaderView(myRankHeader);
                            } else {
                                listView.removeHeaderView(myRankHeader);
                            }
                        }
                        if (data.length() > 0) {
                            for (int i = 0; i < data.length(); i++) {
                                PicInfo banner = new PicInfo(data.getJSONObject(i));
                                rankings.add(banner);
                            }
                        }
                        // The adapter is told only when no row fails to parse; after an exception,
                        // rows added before the failure stay in rankings, but this call is
                        // skipped.
                        rankingAdapter.notifyDataSetChanged();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    break;
            }
            if (rankings.size() == 0) {
                listView.setEmptyView(emptyView);
            }
            // Example: a page of 15 rows with a Paging not at its end gives loadMoreFinish(false,
            // true); an empty page or a null Paging gives false as the second flag.
            loadMoreContainer.loadMoreFinish(data.length() == 0, paging == null || paging.isEnd ? false : true);
            refreshLayout.refreshComplete();
        } else {
            switch (url) {
                case "/match/myPicPraiseLeaderBoard":
                    switch (result.code) {
                        case 20007:
                        case 30001:
                            // the own entry is shown as list header once the leaderboard has loaded
                            if (data.length() > 0 && data.getJSONObject(0).length() > 0) {
                                myRankItem = new PicInfo(data.getJSONObject(0));
                            } else {
                                myRankItem = null;
                            }
                            // this.paging picks the field, which refresh has just reset, rather
                            // than the paging parameter of this callback.
                            requestGet(leaderboardUrl, leaderboardUrl, this.paging, false);
                            break;
                        default:
                            // Any other code ends the refresh without a leaderboard request;
                            // tapping the failure view runs autoRefresh, which repeats the whole
                            // chain.
                            refreshLayout.refreshComplete();
                            ToastUtils.showShortToast(result.message);
                            showLoadFailed().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    refreshLayout.autoRefresh(false);
                                }
                            });
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public void onNoNetwork(String url) {
        if (url.equals(leaderboardUrl)) {
            if (rankings.size() == 0) {
                listView.setEmptyView(emptyView);
            }
            // Here the refresh header closes before the footer text is replaced by the retry
            // notice, the reverse of the album list.
            loadMoreContainer.loadMoreFinish(true, false);
            refreshLayout.refreshComplete();
            loadMoreFooter.onLoadError(loadMoreContainer, "点击重新加载");
        } else {
            switch (url) {
                case "/match/myPicPraiseLeaderBoard":
                    // With no network at the own-ranking step, the leaderboard is never requested,
                    // and the empty view is set whether or not rankings holds rows.
                    listView.setEmptyView(emptyView);
                    refreshLayout.refreshComplete();
                    break;
            }
        }
    }

    /**
     * In onLoadFinish, a true second flag hides the footer. When that flag is false and the first
     * is true with rankings empty, it shows "还没有数据哦~" (no data yet); in every other visible case
     * it shows "已加载完所有排名" (all rankings loaded).
     */
    private final class RankingLoadMoreFooter extends RelativeLayout implements LoadMoreUIHandler {

        private TextView footerText;

        public RankingLoadMoreFooter(Context context) {
            super(context);
            LayoutInflater.from(getContext()).inflate(R.layout.load_more_default_footer, this);
            footerText = (TextView) findViewById(R.id.load_more_default_footer_text_view);
        }

        @Override
        public void onLoading(LoadMoreContainer container) {
            setVisibility(View.VISIBLE);
            // Removing the listener stops a retry notice from firing again while a request is
            // already running.
            footerText.setOnClickListener(null);
            footerText.setText("正在加载排名");
            JumpingBeans.with(footerText).appendEllipsis().build();
        }

        @Override
        public void onLoadFinish(LoadMoreContainer container, boolean hasMore, boolean isEnd) {
            footerText.setOnClickListener(null);
            if (!isEnd) {
                setVisibility(View.VISIBLE);
                if (hasMore) {
                    if (rankings.size() == 0) {
                        footerText.setText("还没有数据哦~");
                    } else {
                        footerText.setText("已加载完所有排名");
                    }
                } else {
                    footerText.setText("已加载完所有排名");
                }
            } else {
                setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onWaitToLoadMore(LoadMoreContainer container) {
            footerText.setOnClickListener(null);
            setVisibility(View.VISIBLE);
            footerText.setText("点击加载更多排名");
        }

        /**
         * Called from onNoNetwork; a tap first switches to the loading state, which removes this
         * listener, and then requests the next leaderboard page with the shared paging.
         */
        public void onLoadError(LoadMoreContainer handler, String noticeText) {
            footerText.setText(noticeText);
            footerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RankingLoadMoreFooter.this.onLoading(handler);
                    requestGet(leaderboardUrl, leaderboardUrl, paging, false);
                }
            });
        }
    }
}
