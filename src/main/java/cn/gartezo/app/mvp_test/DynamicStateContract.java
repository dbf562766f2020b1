/*
 * Defines the presenter and view contracts for the post list screen. The presenter also serves as
 * the network ResultListener and the lifecycle target, and it exposes the list that the view's
 * adapter binds to. View2 gets its presenter through setPresenter and is driven by the presenter
 * after each load to refresh, show the empty or error state, or end pull-to-refresh and load-more.
 */
package cn.gartezo.app.mvp_test;

import cn.gartezo.app.common.http.ResultListener;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public interface DynamicStateContract {

    // Presenter负责View和Model之间的交互，并对M层的数据作出处理
    interface Presenter extends ResultListener, Lifecycle {
        @Override
        void onNoNetwork(String path);

        @Override
        void onData(String path, ApiResult result, JSONArray arr, Paging paging) throws JSONException;

        @Override
        void onCacheLoaded(String path, boolean isCache);

        void onRefresh();

        void onLoadMore();

        /**
         * Returns the live list; the presenter changes it in place, so the view calls
         * refreshAdapter instead of receiving a new list.
         */
        List<Object> getItems();

        int getItemCount();
    }

    // 定义View的接口：View（Activity, Fragment），依赖于Presenter的接口
    interface View2 extends PresenterAware<Presenter> {
        void stopRefresh();

        void refreshAdapter();

        void showEmptyView();

        /**
         * isEmpty is true when the last response held no rows; hasMore comes from the paging end
         * flag.
         */
        void onLoadComplete(boolean isEmpty, boolean hasMore);

        void showError();
    }

}
