/*
 * Hosts three team pages, MyTeamFragment, NearbyTeamListFragment and SearchTeamFragment, in a
 * ViewPager with a tab strip. The page fragments are created in onCreate and the views in
 * onCreateView. The adapter is attached only when loadData sees both pagerReady and userVisible.
 * On a TeamRefreshEvent, the list of page 1 or page 2 is scrolled to the top. The pager adapter
 * writes back whatever fragment the FragmentManager hands out, so pageFragments keeps pointing at
 * the instances on screen.
 */
package cn.gartezo.app.module.team;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.gartezo.app.LazyFragment;
import cn.gartezo.app.R;
import cn.gartezo.app.model.event.TeamRefreshEvent;
import cn.gartezo.app.module.nearby.NearbyTeamListFragment;
import cn.gartezo.app.module.quick_menu.SearchTeamFragment;

import in.srain.cube.views.pager.TabPageIndicator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class NewTeamFragment extends LazyFragment {

    private View rootView;
    private List<Fragment> pageFragments = new ArrayList<>();
    /**
     * Public. refreshCurrentPage reads its current item to pick which list to scroll.
     */
    public ViewPager viewPager;
    private FragmentStatePagerAdapter pagerAdapter;
    private TabPageIndicator tabIndicator;
    /**
     * True once the pager and the indicator are found. Until then loadData is a no-op.
     */
    private boolean pagerReady;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshCurrentPage(TeamRefreshEvent event) {
        // Scrolls only when all three pages exist. Page 0 is MyTeamFragment, which handles TeamRefreshEvent
        // itself.
        if (pageFragments.size() == 3) {
            // The casts rely on the page order fixed in onCreate. The listView and teamListView
            // fields of those fragments must already hold their lists.
            switch (viewPager.getCurrentItem()) {
                case 1:
                    ((NearbyTeamListFragment) pageFragments.get(1)).listView.smoothScrollToPosition(0);
                    break;
                case 2:
                    ((SearchTeamFragment) pageFragments.get(2)).teamListView.smoothScrollToPosition(0);
                    break;
            }
        }
    }

    @Override
    public String getPageName() {
        return "NewTeamFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);

        // Cleared before adding, so the list holds exactly the three pages that the size check in
        // refreshCurrentPage expects.
        pageFragments.clear();
        pageFragments.add(new MyTeamFragment());
        pageFragments.add(new NearbyTeamListFragment());
        pageFragments.add(new SearchTeamFragment());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is rebuilt when none exists or when state is being restored. Otherwise the
        // cached view is detached from its old parent and reused.
        if (rootView == null || savedInstanceState != null) {
            rootView = inflater.inflate(R.layout.list_tab_can_scroll, container, false);

            // Uses the child fragment manager because the pages are nested inside this fragment.
            pagerAdapter = new TeamPagerAdapter(getChildFragmentManager());

            viewPager = (ViewPager) rootView.findViewById(R.id.pager);
            // With three pages and a limit of 2, every other page is within two positions of the
            // current one, so once the pager has been shown all three pages stay created.
            viewPager.setOffscreenPageLimit(2);

            tabIndicator = (TabPageIndicator) rootView.findViewById(R.id.indicator);
            tabIndicator.setViewHolderCreator(new TabPageIndicator.ViewHolderCreator() {
                @Override
                public TabPageIndicator.ViewHolderBase createViewHolder() {
                    return new TabItemView();
                }
            });

            pagerReady = true;
            loadData();
        } else if (rootView.getParent() != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            parent.removeView(rootView);
        }

        return rootView;
    }

    @Override
    protected void loadData() {
        if (pagerReady && userVisible) {
            // The adapter is set again on each pass through loadData, and the indicator is then
            // re-bound to the pager.
            viewPager.setAdapter(pagerAdapter);
            tabIndicator.setViewPager(viewPager);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // After detach, the support Fragment's private mChildFragmentManager field is set to
            // null through reflection. If the field is absent or not accessible, the checked
            // exception is rethrown as a RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered after super.onDestroy, which balances the register call in onCreate.
        EventBus.getDefault().unregister(this);
    }

    ///////////////////////////////////////////////////////////////////////////
    // 内部类
    ///////////////////////////////////////////////////////////////////////////

    private final class TeamPagerAdapter extends FragmentStatePagerAdapter {

        private TeamPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored instance. instantiateItem may receive a restored fragment from
            // the manager instead.
            return pageFragments.get(position);
        }

        @Override
        public int getCount() {
            return pageFragments.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super may return a fragment that the FragmentManager already holds instead of
            // calling getItem. Storing it back keeps refreshCurrentPage working on the fragment
            // actually displayed.
            Object item = super.instantiateItem(container, position);
            pageFragments.set(position, (Fragment) item);
            return item;
        }
    }

    private final class TabItemView extends TabPageIndicator.ViewHolderBase {
        private TextView titleView;
        private View selectedLineView;
        /**
         * Parsed once for each tab view: #333333 for the selected tab and #666666 for the others.
         */
        private final int selectedColor = Color.parseColor("#333333");
        private final int normalColor = Color.parseColor("#666666");

        @Override
        public View createView(LayoutInflater inflater, int position) {
            // Inflated without a parent, so the layout params set below decide the width.
            View result = inflater.inflate(R.layout.dynamic_states_list_tab_item, null);
            // Each tab gets a third of in.srain.cube.util.LocalDisplay.SCREEN_WIDTH_PIXELS. Integer division drops the remainder,
            // for example 1000 gives 333.
            result.setLayoutParams(new ViewGroup.LayoutParams(in.srain.cube.util.LocalDisplay.SCREEN_WIDTH_PIXELS / 3,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            titleView = (TextView) result.findViewById(R.id.tv_item_title);
            selectedLineView = result.findViewById(R.id.tv_item_selected);
            return result;
        }

        @Override
        public void updateView(int position, boolean selected) {
            // Titles are set by position. Any position other than 0, 1 or 2 keeps the previous
            // text.
            switch (position) {
                case 0:
                    titleView.setText("我的");
                    break;
                case 1:
                    titleView.setText("附近");
                    break;
                case 2:
                    titleView.setText("搜索");
                    break;
            }

            // The underline becomes INVISIBLE rather than GONE, so selected and unselected tabs
            // keep the same height.
            if (selected) {
                titleView.setTextColor(selectedColor);
                selectedLineView.setVisibility(View.VISIBLE);
            } else {
                titleView.setTextColor(normalColor);
                selectedLineView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
