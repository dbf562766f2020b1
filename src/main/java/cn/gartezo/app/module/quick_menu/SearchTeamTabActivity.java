/*
 * Shows two team tabs, nearby teams and team search, in a ViewPager with a tab indicator under the
 * custom title bar. Both fragments are made once in onCreate and kept in fragments, which the
 * pager adapter returns by position. TabItemHolder draws each tab's title and selection mark in
 * that same order.
 */
package cn.gartezo.app.module.quick_menu;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.gartezo.app.BaseFragmentActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.module.nearby.NearbyTeamListFragment;

import in.srain.cube.util.LocalDisplay;
import in.srain.cube.views.pager.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索球队
 */
public class SearchTeamTabActivity extends BaseFragmentActivity {
    private CustomTitleBar customTitleBar;

    private List<Fragment> fragments = new ArrayList<Fragment>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // titleBar comes from the base activity. The content layout is inflated before the
        // findViewById calls that locate the pager and indicator.
        customTitleBar = titleBar;
        inflateContentLayout(R.layout.list_tab_can_scroll);
        customTitleBar.setTitle(getString(R.string.search_team));

        // The add order fixes the tabs: position 0 is the nearby list and position 1 the search
        // page, matching the titles in updateView.
        fragments.add(new NearbyTeamListFragment());
        fragments.add(new SearchTeamFragment());

        TabPagerAdapter mAdapter = new TabPagerAdapter(getSupportFragmentManager());

        ViewPager mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);

        TabPageIndicator mTabIndicator = (TabPageIndicator) findViewById(R.id.indicator);
        mTabIndicator.setViewHolderCreator(new TabPageIndicator.ViewHolderCreator() {

            @Override
            public TabPageIndicator.ViewHolderBase createViewHolder() {
                return new TabItemHolder();
            }
        });

        mTabIndicator.setViewPager(mPager);
    }

    /**
     * Serves the fragments built in onCreate rather than new instances. The page count is the list
     * size, two here.
     */
    private final class TabPagerAdapter extends FragmentPagerAdapter {

        private TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * The creator above makes one holder per tab, and each holder keeps its own tab's title and
     * underline views.
     */
    private final class TabItemHolder extends TabPageIndicator.ViewHolderBase {

        private final int selectedColor = Color.parseColor("#333333");
        private final int unselectedColor = Color.parseColor("#666666");

        private TextView titleView;
        private View selectedIndicator;

        @Override
        public View createView(LayoutInflater layoutInflater, int position) {
            View convertView = layoutInflater.inflate(R.layout.dynamic_states_list_tab_item, null);
            // Each tab takes half the screen width, so the two tabs fill the row.
            convertView.setLayoutParams(new ViewGroup.LayoutParams(LocalDisplay.SCREEN_WIDTH_PIXELS / 2, ViewGroup.LayoutParams.WRAP_CONTENT));
            titleView = (TextView) convertView.findViewById(R.id.tv_item_title);
            selectedIndicator = convertView.findViewById(R.id.tv_item_selected);
            return convertView;
        }

        @Override
        public void updateView(int position, boolean selected) {
            // Only positions 0 and 1 receive a title. The selected tab uses the darker color and
            // shows its underline; other tabs hide it but keep its space.
            switch (position) {
                case 0:
                    titleView.setText("附近的");
                    break;
                case 1:
                    titleView.setText("搜索");
                    break;
            }
            if (selected) {
                titleView.setTextColor(selectedColor);
                selectedIndicator.setVisibility(View.VISIBLE);
            } else {
                titleView.setTextColor(unselectedColor);
                selectedIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Passes key events to the default handling unchanged.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
