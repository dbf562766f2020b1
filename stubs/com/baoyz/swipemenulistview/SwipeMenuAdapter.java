// Stand-in for SwipeMenuListView (com.baoyz.swipemenulistview): wraps the caller's adapter and puts
// each row view into a SwipeMenuLayout whose menu the SwipeMenuCreator builds.
package com.baoyz.swipemenulistview;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

public class SwipeMenuAdapter implements WrapperListAdapter, SwipeMenuLayout.OnItemButtonClickListener {

    private final ListAdapter mAdapter;
    private final SwipeMenuListView mListView;

    public SwipeMenuAdapter(SwipeMenuListView listView, ListAdapter adapter) {
        mListView = listView;
        mAdapter = adapter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SwipeMenuLayout layout;
        if (convertView instanceof SwipeMenuLayout) {
            layout = (SwipeMenuLayout) convertView;
            layout.closeMenu();
            View content = mAdapter.getView(position, layout.getContentView(), parent);
            // When the wrapped adapter returns a new view instead of filling the recycled content
            // view, this stub builds a fresh row and menu around it, unlike the library, which
            // keeps the recycled layout and leaves the returned view unused.
            if (content != layout.getContentView()) {
                layout = createLayout(position, content);
            }
        } else {
            layout = createLayout(position, mAdapter.getView(position, null, parent));
        }
        layout.setPosition(position);
        return layout;
    }

    private SwipeMenuLayout createLayout(int position, View content) {
        SwipeMenu menu = new SwipeMenu(mListView.getContext());
        menu.setViewType(mAdapter.getItemViewType(position));
        if (mListView.getMenuCreator() != null) {
            mListView.getMenuCreator().create(menu);
        }
        return new SwipeMenuLayout(content, menu, this);
    }

    @Override
    public void onItemButtonClick(SwipeMenuLayout layout, SwipeMenu menu, int index) {
        boolean keepOpen = false;
        SwipeMenuListView.OnMenuItemClickListener listener = mListView.getOnMenuItemClickListener();
        if (listener != null) {
            keepOpen = listener.onMenuItemClick(layout.getPosition(), menu, index);
        }
        if (!keepOpen) {
            layout.closeMenu();
        }
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return mAdapter;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mAdapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return mAdapter.isEnabled(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mAdapter.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return mAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mAdapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return mAdapter.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return mAdapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return mAdapter.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        return mAdapter.isEmpty();
    }
}
