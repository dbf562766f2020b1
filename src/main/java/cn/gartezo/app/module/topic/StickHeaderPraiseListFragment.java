/*
 * Lists the users who praised one owner, loaded page by page from the praise endpoint into a
 * ListView inside a load-more container with its own footer. onCreate builds the URL from the
 * ownerId argument; onCreateView builds the views once and calls loadData, which requests only
 * when the view exists and userVisible is set. onData fills praiseUsers and reports each result to
 * the container through loadMoreFinish, and onNoNetwork turns the footer into a tap-to-retry
 * error. The same pageParams object goes to the first load, each load-more and each retry.
 */
package cn.gartezo.app.module.topic;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.LazyFragment;
import cn.gartezo.app.R;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.common.view.scrollable_layout.ScrollableHelper;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.Praiser;

import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.loadmore.LoadMoreUIHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class StickHeaderPraiseListFragment extends LazyFragment
        implements ScrollableHelper.ScrollableChild {
    private static final String PATH_PRAISE_USER_LIST = "/praiseUsers";
    /**
     * Set in onCreateView; loadData makes no request while it is false.
     */
    private boolean viewCreated;

    /**
     * The praise path with ownerId appended as a query parameter; built once in onCreate.
     */
    String praiseUrl;

    private Activity activity;

    private View rootView;
    private ListView listView;
    private TopicPraiseAdapter adapter;
    private LoadMoreListViewContainer loadMoreContainer;
    private PraiseLoadMoreFooter praiseLoadMoreFooter;
    // Sits in the list's container, hidden until the list is given it as its empty view.
    private View emptyView;
    private List<Praiser> praiseUsers = new ArrayList<Praiser>();

    /**
     * Created once and handed to every request for this list; this class never replaces it.
     */
    Paging pageParams = new Paging();

    @Override
    public String getPageName() {
        return "StickHeaderPraiseListFragment";
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();
        // The fragment needs arguments, since getArguments() returns null when none were set.
        praiseUrl = ImageUrl.appendQuery(PATH_PRAISE_USER_LIST, "ownerId", extras.getString("ownerId"));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views, adapter and footer are built on the first call only and kept in rootView, so
        // loaded praisers survive a view recreation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.stick_header_comment_praise_list_fragment, container, false);
            listView = (ListView) rootView.findViewById(R.id.lv_list);
            adapter = new TopicPraiseAdapter(activity, praiseUsers);
            listView.setAdapter(adapter);

            // 加载更多
            loadMoreContainer = (LoadMoreListViewContainer) rootView.findViewById(R.id.load_more_list_view_container);
            loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
                @Override
                public void onLoadMore(LoadMoreContainer container) {
                    requestGet(praiseUrl, PATH_PRAISE_USER_LIST, pageParams, false);
                }
            });
            praiseLoadMoreFooter = new PraiseLoadMoreFooter(activity);
            loadMoreContainer.setLoadMoreView(praiseLoadMoreFooter);
            loadMoreContainer.setLoadMoreUIHandler(praiseLoadMoreFooter);
            emptyView = addEmptyContent(inflater, loadMoreContainer);

            // Must be set before loadData below, or the first request would be skipped.
            viewCreated = true;

            loadData();
        } else {
            // A view can have only one parent, so the cached rootView leaves its earlier parent
            // before being returned.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    protected void loadData() {
        if (!viewCreated || !userVisible) {
            return;
        }
        requestGet(praiseUrl, PATH_PRAISE_USER_LIST, pageParams, false);
    }

    @Override
    public View getScrollableView() {
        return listView;
    }

    @Override
    public void onData(String path, ApiResult apiResult, JSONArray jsonData, Paging paging) throws JSONException {
        switch (path) {
            // Only replies sent with the praise path reach this branch; other paths are ignored.
            case PATH_PRAISE_USER_LIST:
                switch (apiResult.code) {
                    case 30001:
                        // Exceptions thrown while parsing are printed and swallowed here, so the
                        // empty-view check and loadMoreFinish below still run, and rows added
                        // before a failing one stay in the list.
                        try {
                            // A null paging or one marked isRefresh clears the list and scrolls to
                            // the top before appending; later pages are appended.
                            if (paging == null || paging.isRefresh) {
                                praiseUsers.clear();
                                adapter.notifyDataSetChanged();
                                listView.setSelection(0);
                            }
                            if (jsonData.length() > 0) {
                                for (int i = 0; i < jsonData.length(); i++) {
                                    praiseUsers.add(new Praiser(jsonData.getJSONObject(i)));
                                }
                                adapter.notifyDataSetChanged();
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // Any other code keeps the list and shows the API message as a short toast.
                    default:
                        ToastUtils.showShortToast(apiResult.message);
                        break;
                }
                if (praiseUsers.size() == 0) {
                    listView.setEmptyView(emptyView);
                }
                // 在分页查询完成后调用加载完成
                loadMoreContainer.loadMoreFinish(jsonData.length() == 0, paging != null && !paging.isEnd);
                break;
        }
    }

    @Override
    public void onNoNetwork(String path) {
        switch (path) {
            case PATH_PRAISE_USER_LIST:
                // onLoadError runs last, so its error text and retry listener are what the footer
                // keeps.
                loadMoreContainer.loadMoreFinish(true, false);
                praiseLoadMoreFooter.onLoadError(loadMoreContainer, "网络不可用，点击重试");
                break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The activity is released on detach.
        this.activity = null;
    }

    /**
     * An inner class, so it can read praiseUsers when choosing its text and send retries with the
     * fragment's URL and pageParams.
     */
    private final class PraiseLoadMoreFooter extends RelativeLayout implements LoadMoreUIHandler {
        private TextView hintView;

        public PraiseLoadMoreFooter(Context context) {
            super(context);
            LayoutInflater.from(getContext()).inflate(R.layout.load_more_default_footer, this);
            hintView = (TextView) findViewById(R.id.load_more_default_footer_text_view);
        }

        @Override
        public void onLoading(LoadMoreContainer container) {
            // Drops any retry listener and shows the loading text with an animated ellipsis.
            this.setVisibility(View.VISIBLE);
            hintView.setOnClickListener(null);
            hintView.setText("正在加载点赞的人");
            JumpingBeans.with(hintView).appendEllipsis().build();
        }

        @Override
        public void onLoadFinish(LoadMoreContainer container, boolean isEmpty, boolean hasMore) {
            hintView.setOnClickListener(null);
            // With more pages the footer turns INVISIBLE; otherwise the no-praise hint appears
            // only for an empty load with no praisers loaded, and the all-loaded text in every
            // other case.
            if (!hasMore) {
                this.setVisibility(View.VISIBLE);
                if (isEmpty) {
                    if (praiseUsers.size() == 0) {
                        hintView.setText("还没有点赞，赶快赞一个~");
                    } else {
                        hintView.setText("已加载完所有点赞的人");
                    }
                } else {
                    hintView.setText("已加载完所有点赞的人");
                }
            } else {
                this.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onWaitToLoadMore(LoadMoreContainer container) {
            hintView.setOnClickListener(null);
            this.setVisibility(View.VISIBLE);
            hintView.setText("点击加载更多点赞的人");
        }

        /**
         * Called only from onNoNetwork; the retry passes true as the last requestGet argument,
         * where the other requests in this class pass false.
         */
        public void onLoadError(LoadMoreContainer container, String errorMsg) {
            hintView.setText(errorMsg);
            hintView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PraiseLoadMoreFooter.this.onLoading(container);
                    requestGet(praiseUrl, PATH_PRAISE_USER_LIST, pageParams, true);
                }
            });
        }
    }
}
