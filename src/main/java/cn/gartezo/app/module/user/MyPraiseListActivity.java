/*
 * Lists the user's praise records from /userPraises in a pull-to-refresh frame with a load-more
 * footer, and opens the praised object when a row is tapped. Type 23 rows first fetch photo data
 * from /match/pic and then open an image browser on that one photo. Other types get their intent
 * from IntentFactory. The overridden callbacks onCacheLoaded, onData and onNoNetwork branch on the
 * URL and update the shared praises list and paging object, which refresh resets and load-more and
 * footer retry reuse.
 */
package cn.gartezo.app.module.user;

import android.content.Context;
import android.content.Intent;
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
import cn.gartezo.app.model.LocalPhoto;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.PraiseRecord;
import cn.gartezo.app.module.image.NewAlbumImageBrowseActivity;

import com.baoyz.swipemenulistview.SwipeMenuListView;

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

import org.json.JSONArray;
import org.json.JSONException;

public class MyPraiseListActivity extends BaseActivity {
    private CustomTitleBar praiseTitleBar;
    private PtrFrameLayout ptrFrame;
    private LoadMoreListViewContainer loadMoreContainer;
    private PraiseAdapter praiseAdapter;
    /**
     * Backing rows, mutated in place by onData and read by the footer and the click handler.
     */
    private List<PraiseRecord> praises = new ArrayList<PraiseRecord>();
    /**
     * One Paging shared by refresh, load-more and footer retry; only pull-to-refresh resets it.
     */
    private Paging paging = new Paging();
    private SwipeMenuListView listView;
    /**
     * Kept as a field so onNoNetwork can call onLoadError, which is not part of the handler
     * interface.
     */
    private PraiseFooter praiseFooter;

    @Override
    public final String getPageName() {
        return "MyPraiseListActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        praiseTitleBar = titleBar;
        setContentFromLayout(R.layout.my_praise_list);
        praiseTitleBar.setTitle(getString(R.string.my_praise));

        listView = (SwipeMenuListView) findViewById(R.id.swlv_praise);
        praiseAdapter = new PraiseAdapter(context, praises);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or past the list size map to no record, so those taps are ignored
                // rather than making get() throw.
                if (position >= praises.size()) {
                    return;
                }
                PraiseRecord _praise = praises.get(position);
                // Type 23 needs the photo's details first; objectId is sent as picName and the
                // browser opens from onData.
                if (_praise.objectType == 23) {
                    showLoadingPopup("正在获取照片信息", false);
                    Map<String, String> params = new HashMap<>();
                    params.put("picName", _praise.objectId);
                    sendFallbackRequest("/match/pic", "/match/pic", params, null, false);
                } else {
                    // The factory may return null for a type it does not handle, and then nothing
                    // starts.
                    Intent intent = IntentFactory.buildIntentForType(context, _praise.objectType, _praise.objectId, _praise.link);
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
        });

        ptrFrame = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);
        MaterialHeader header = new MaterialHeader(this);
        header.setColorSchemeColors(getResources().getIntArray(R.array.google_colors));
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
            public final void onRefreshBegin(PtrFrameLayout frame) {
                // Paging is reset before the GET so the reply is treated as the first page; the
                // true argument goes with it.
                paging.reset();
                sendGetRequest("/userPraises", "/userPraises", paging, true);
            }

            @Override
            public final boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pulling is judged on listView, so a refresh only starts when the list is
                // scrolled to its top.
                return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
            }
        });
        loadMoreContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);
        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public final void onLoadMore(LoadMoreContainer container) {
                // Sends paging without a reset, so the request follows on from whatever page state
                // it holds.
                sendGetRequest("/userPraises", "/userPraises", paging, false);
            }
        });
        PraiseFooter footer = new PraiseFooter(context);
        praiseFooter = footer;
        loadMoreContainer.setLoadMoreView(footer);
        loadMoreContainer.setLoadMoreUIHandler(footer);
        listView.setAdapter(praiseAdapter);
        // First load; a cached answer leads onCacheLoaded to schedule a fresh pull-to-refresh.
        sendRequest("/userPraises", null, paging, 60);
    }

    @Override
    public final void onCacheLoaded(String url, boolean fromCache) {
        // 200 ms after cached rows appear, autoRefresh goes through onRefreshBegin to fetch fresh
        // data.
        if (url.equals("/userPraises")) {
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
            case "/userPraises":
                switch (result.code) {
                    case 30001:
                        try {
                            // A null or refreshing paging replaces the list, and any other page is
                            // appended. An empty page still notifies the adapter.
                            if (_paging == null || _paging.isRefresh) {
                                praises.clear();
                            }
                            if (rows.length() > 0) {
                                for (int i = 0; i < rows.length(); i++) {
                                    praises.add(new PraiseRecord(rows.getJSONObject(i)));
                                }
                            }
                            praiseAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                // The empty view is attached only when no praises are held after this reply.
                if (praises.size() == 0) {
                    listView.setEmptyView(inflateEmptyContent());
                }
                // For example, a load-more page with 5 rows and isEnd true gives (false, false),
                // and the footer shows "已加载完所有点赞".
                loadMoreContainer.loadMoreFinish(rows.length() == 0, !(_paging == null || _paging.isEnd));
                ptrFrame.refreshComplete();
                break;
            case "/match/pic":
                LoadingHelper.dismiss(loadingPopup);
                switch (result.code) {
                    case 30001:
                        // Only the first row is read and wrapped as a one-photo list, so the
                        // browser opens at index 0.
                        LocalPhoto _photo = new LocalPhoto(rows.getJSONObject(0));
                        List<LocalPhoto> _photos = new ArrayList<>();
                        _photos.add(_photo);
                        Intent intent = new Intent(context, NewAlbumImageBrowseActivity.class);
                        // The cast holds because _photos is built as an ArrayList, and it sends
                        // the list through the Serializable overload of putExtra.
                        intent.putExtra("extra_images", (ArrayList<LocalPhoto>) _photos);
                        intent.putExtra("extra_index", 0);
                        context.startActivity(intent);
                        break;
                    default:
                        // Any other code shows the server's message, since the popup is already
                        // closed.
                        ToastUtils.showShortToast(result.message);
                        break;
                }
                break;
        }
    }

    @Override
    public final void onNoNetwork(String url) {
        switch (url) {
            case "/userPraises":
                if (praises.size() == 0) {
                    listView.setEmptyView(inflateEmptyContent());
                }
                // On network failure the list is marked as having more pages, and the retry
                // prompt text is passed to the footer.
                loadMoreContainer.loadMoreFinish(false, true);
                // The passed text is the retry prompt, and onLoadError attaches the retry listener
                // after loadMoreFinish has cleared it.
                praiseFooter.onLoadError(loadMoreContainer, "点击加载更多点赞");
                ptrFrame.refreshComplete();
                break;
            case "/match/pic":
                // A failed photo lookup only closes the loading popup.
                LoadingHelper.dismiss(loadingPopup);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Load-more footer whose text follows the container's state, reading praises to tell "no
     * praises" from "all loaded".
     */
    private final class PraiseFooter extends RelativeLayout implements LoadMoreUIHandler {

        private TextView footerText;

        public PraiseFooter(Context context) {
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
            footerText.setText("正在加载我的点赞");
            JumpingBeans.with(footerText).appendEllipsis().build();
        }

        @Override
        public final void onLoadFinish(LoadMoreContainer container, boolean isEmpty, boolean hasMore) {
            footerText.setOnClickListener(null);
            // With more pages the footer is hidden; otherwise it shows "还没有点赞哦~" only when the
            // page was empty and no praises are held, else "已加载完所有点赞".
            if (!hasMore) {
                setVisibility(View.VISIBLE);
                if (isEmpty) {
                    if (praises.size() == 0) {
                        footerText.setText("还没有点赞哦~");
                    } else {
                        footerText.setText("已加载完所有点赞");
                    }
                } else {
                    footerText.setText("已加载完所有点赞");
                }
            } else {
                setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public final void onWaitToLoadMore(LoadMoreContainer container) {
            footerText.setOnClickListener(null);
            setVisibility(View.VISIBLE);
            footerText.setText("点击加载更多点赞");
        }

        public final void onLoadError(LoadMoreContainer container, String message) {
            // The preceding loadMoreFinish(false, true) hid the footer, so it is shown again here
            // before the retry text is set.
            setVisibility(View.VISIBLE);
            footerText.setText(message);
            footerText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v1) {
                    // The retry first shows the loading state, then sends the same GET with the
                    // current paging.
                    PraiseFooter.this.onLoading(container);
                    sendGetRequest("/userPraises", "/userPraises", paging, false);
                }
            });
        }
    }
}
