/*
 * Shows the post list with pull-to-refresh (PtrFrameLayout) and load-more
 * (LoadMoreListViewContainer) and hands every load to the presenter. A pull calls
 * presenter.onRefresh, reaching the end calls onLoadMore, onResume calls start and onDestroy calls
 * stop. The adapter wraps presenter.getItems() directly, so setPresenter must run before
 * onCreateView. The presenter then drives the screen back through the View2 callbacks, and the
 * inner footer shows the loading, end and retry states.
 */
package cn.gartezo.app.mvp_test;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.BaseContentFragment;
import cn.gartezo.app.R;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.module.dynamic_state.DynamicStateAdapter;

import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.loadmore.LoadMoreUIHandler;
import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

public final class DynamicStateListFragment extends Fragment implements DynamicStateContract.View2 {
    private DynamicStateAdapter adapter;

    // Presenter层
    private DynamicStateContract.Presenter presenter;

    /**
     * Captured in onCreate because onCreateView uses it for the header, the footer and the
     * adapter.
     */
    private Context context;

    // 为Fragment创建控制器的引用
    @Override public final void setPresenter(DynamicStateContract.Presenter presenter) {
        this.presenter = presenter;
    }

    // Fragment工厂方法
    public static DynamicStateListFragment newInstance() {
        return new DynamicStateListFragment();
    }

    // 在Activity或者Fragment的onResume()方法中调用
    @Override public final void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the screen starts a cached load followed by a
        // refresh.
        presenter.start();
    }

    @Override public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
    }

    private ListView listView;
    private PtrFrameLayout ptrFrame;
    private LoadMoreListViewContainer loadMoreContainer;
    private LoadMoreFooter footer;
    private View emptyView;

    @Nullable @Override public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dynamic_states_list, container, false);
        listView = (ListView) view.findViewById(R.id.lv_dynamic_state);

        // 下拉刷新相关--------------------------------------------------------------------
        ptrFrame = (PtrFrameLayout) view.findViewById(R.id.material_style_ptr_frame);
        MaterialHeader header = new MaterialHeader(context);
        header.setColorSchemeColors(getResources().getIntArray(R.array.google_colors));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15), 0, in.srain.cube.util.LocalDisplay.dp2px(15));

        // The header needs the frame reference to animate with the pull.
        header.setPtrFrameLayout(ptrFrame);

        ptrFrame.setPinContent(true);
        ptrFrame.setDurationToClose(100);
        ptrFrame.setDurationToCloseHeader(100);
        // Close animations take 100 ms and the refreshing state shows for at least 600 ms.
        ptrFrame.setLoadingMinTime(600);
        ptrFrame.setHeaderView(header);
        ptrFrame.addPtrUIHandler(header);
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override public void onRefreshBegin(PtrFrameLayout frame) {
                presenter.onRefresh();
            }

            @Override public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pull-to-refresh is allowed only while listView itself is scrolled to the top;
                // listView is passed in place of the content argument.
                return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
            }
        });

        // 上拉加载相关
        loadMoreContainer = (LoadMoreListViewContainer) view.findViewById(R.id.load_more_list_view_container);
        // 设置加载监听
        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override public void onLoadMore(LoadMoreContainer container) {
                presenter.onLoadMore();
            }
        });
        footer = new LoadMoreFooter(context);
        // 设置底部提示视图
        loadMoreContainer.setLoadMoreView(footer);
        loadMoreContainer.setLoadMoreUIHandler(footer);
        // The empty view is created here but attached to listView only in showEmptyView.
        emptyView = BaseContentFragment.addEmptyContent(inflater, loadMoreContainer);

        // Needs presenter to be set already; the activity attaches it right after an asynchronous
        // commit, so it is in place before this runs.
        adapter = new DynamicStateAdapter(context, presenter.getItems());
        listView.setAdapter(adapter);
        return view;
    }

    // 在Activity或者Fragment的onDestroy()方法中调用
    @Override public final void onDestroy() {
        presenter.stop();
        super.onDestroy();
    }

    // region 下拉刷新和上拉加载控制的方法

    // 下拉刷新完成后调用，使刷新恢复头部
    @Override public final void stopRefresh() {
        // After the cached page, the header is closed and 200 ms later autoRefresh starts a
        // pull-to-refresh, which calls presenter.onRefresh for fresh network data.
        if (ptrFrame.isRefreshing()) ptrFrame.refreshComplete();
        ptrFrame.postDelayed(new Runnable() {
            @Override public void run() {
                ptrFrame.autoRefresh(false);
            }
        }, 200);
    }

    @Override public final void refreshAdapter() {
        // The adapter holds the same list object the presenter mutates, so notifying is enough.
        adapter.notifyDataSetChanged();
    }

    @Override public final void showEmptyView() {
        // getActivity is null once detached, so the empty view is skipped then.
        if (getActivity() != null)
            listView.setEmptyView(emptyView);
    }

    // 上拉加载完成后调用，使加载恢复原样
    @Override public final void onLoadComplete(boolean emptyResult, boolean hasMore) {
        // loadMoreFinish makes the container call the footer's onLoadFinish with these two flags.
        loadMoreContainer.loadMoreFinish(emptyResult, hasMore);
        ptrFrame.refreshComplete(); //关闭头部
    }

    @Override
    public void showError() {
        // The order matters: loadMoreFinish calls onLoadFinish, which clears the click listener,
        // so onLoadError must come last to install the retry text and listener.
        showEmptyView();
        loadMoreContainer.loadMoreFinish(true, false);
        ptrFrame.refreshComplete();
        // 加载出错，设置上拉重试
        footer.onLoadError(loadMoreContainer, "加载失败，点击重试");
    }

    // endregion

    private final class LoadMoreFooter extends RelativeLayout implements LoadMoreUIHandler {
        private TextView footerText;

        /**
         * Footer view that the load-more container calls for its loading, finished and waiting
         * states; onLoadError is called only from showError.
         */
        public LoadMoreFooter(Context context) {
            super(context);
            LayoutInflater.from(getContext()).inflate(R.layout.load_more_default_footer, this);
            footerText = (TextView) findViewById(R.id.load_more_default_footer_text_view);
        }

        // 正在加载
        @Override
        public void onLoading(LoadMoreContainer container) {
            // Clears any retry listener so a tap during loading cannot start a second request.
            setVisibility(VISIBLE);
            footerText.setOnClickListener(null);
            footerText.setText("正在加载动态");
            JumpingBeans.with(footerText).appendEllipsis().build();
        }

        // 加载完成
        @Override
        public void onLoadFinish(LoadMoreContainer container, boolean emptyResult, boolean hasMore) {
            footerText.setOnClickListener(null);
            // With hasMore true the footer is hidden but keeps its space. Example: the last page
            // returns 0 rows while 20 posts are shown, so getItemCount is 20 and the "all loaded"
            // text appears; with 0 posts the "no posts yet" text appears.
            if (!hasMore) {
                setVisibility(VISIBLE);
                if (emptyResult) {
                    if (presenter.getItemCount() == 0)
                        footerText.setText("还没有动态哦~");
                    else
                        footerText.setText("已加载完所有动态");
                } else
                    footerText.setText("已加载完所有动态");
            } else
                setVisibility(INVISIBLE);
        }

        // 等待点击加载更多
        @Override
        public void onWaitToLoadMore(LoadMoreContainer container) {
            footerText.setOnClickListener(null);
            setVisibility(VISIBLE);
            // The click listener is cleared here, so the "tap to load more" text has no listener
            // on the footer itself.
            footerText.setText("点击加载更多动态");
        }

        // 加载出错，点击重试
        public void onLoadError(final LoadMoreContainer agreementReq, String text) {
            footerText.setText(text);
            footerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The retry calls onLoading itself because presenter.onLoadMore goes straight
                    // to the requester and not through the container.
                    LoadMoreFooter.this.onLoading(agreementReq);
                    presenter.onLoadMore();
                }
            });
        }
    }

}
