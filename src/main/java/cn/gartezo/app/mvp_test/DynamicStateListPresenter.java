/*
 * Holds the post list and paging state, turns view events into requests through
 * DynamicStateRequester, and turns responses into Post items and view updates. start loads through
 * the cache, onRefresh resets paging and fetches the first page, and onLoadMore fetches with the
 * same Paging object. onData replaces or extends the list and then ends the load-more state.
 * Constructing it is what connects the screen, because the constructor passes itself to the view.
 */
package cn.gartezo.app.mvp_test;

import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.Post;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class DynamicStateListPresenter implements DynamicStateContract.Presenter {
    // 列表数据
    private List<Object> items = new ArrayList<>();

    // 分页信息
    private Paging requestParams = new Paging();

    // View层
    private final DynamicStateContract.View2 view;

    private final DynamicStateRequester requester;

    /**
     * Constructor of DynamicStateListPresenter
     *
     * @param view The view to show and refresh the view
     */
    public DynamicStateListPresenter(DynamicStateContract.View2 view) {

        this.view = view;

        requester = new DynamicStateRequester(this);

        // Associates this presenter to given view
        this.view.setPresenter(this);
    }

    @Override public List<Object> getItems() {
        return items;
    }

    @Override public int getItemCount() {
        return items.size();
    }

    @Override public void onRefresh() {
        // Reset before requesting so the request starts from the first page.
        requestParams.reset();
        requester.requestNextPage("/dynamicStates", requestParams);
    }

    @Override public void onLoadMore() {
        requester.requestNextPage("/dynamicStates", requestParams);
    }

    // 在Activity或者Fragment的onResume()方法中调用
    @Override public void start() {
        requester.requestRefresh("/dynamicStates", requestParams);
    }

    // 在Activity或者Fragment的onDestroy()方法中调用
    @Override public void stop() {
        requester.release();
    }

    // region Agreements
    @Override public void onData(String path, ApiResult result, JSONArray arr, Paging paging)
            throws JSONException {
        switch (path) {
            case "/dynamicStates":
                switch (result.code) {
                    case 30001:
                        try {
                            // A null paging or a refresh response replaces the list; other
                            // responses append to it.
                            if (paging == null || paging.isRefresh) items.clear();

                            // 循环解析数据
                            if (arr.length() > 0)
                                for (int i = 0; i < arr.length(); i++)
                                    items.add(new Post(arr.getJSONObject(i)));

                            // items中的数据刷新完成后，应该调用Fragment的adapter的刷新
                            view.refreshAdapter();
                        } catch (Exception ex) {
                            // Parse errors are only logged. Rows parsed before the error stay and
                            // are shown, and the steps below still run.
                            ex.printStackTrace();
                            view.refreshAdapter();
                        }
                        break;
                    // On a non-success code the list is left unchanged and only the message is
                    // shown.
                    default:
                        ToastUtils.showShortToast(result.message);
                        break;
                }
                // This runs for every result code, so an empty list after an error also shows the
                // empty view.
                if (items.size() == 0) view.showEmptyView();
                // Example: a refresh returns 10 rows with isEnd false, giving (false, true) and a
                // hidden footer; a null paging always means no more.
                view.onLoadComplete(arr.length() == 0, paging != null && !paging.isEnd);
                break;
        }
    }

    @Override
    public void onNoNetwork(String path) {
        switch (path) {
            case "/dynamicStates":
                // Shows the empty view and the tap-to-retry footer and closes the header.
                view.showError();
                break;
        }
    }

    @Override
    public void onCacheLoaded(String path, boolean isCache) {
        switch (path) {
            case "/dynamicStates":
                // The cache load ends here, and stopRefresh then starts the network refresh.
                view.stopRefresh();
                break;
        }
    }
    // endregion Agreements

}
