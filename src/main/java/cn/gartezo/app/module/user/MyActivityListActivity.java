/*
 * Shows the user's applied activities and matches as two swipeable tabs. onCreate fills the
 * fragments list, wraps it in TabPagerAdapter for the ViewPager and ties a TabPageIndicator to the
 * pager. Each tab header is built by a TabViewHolder, which labels the tab by its position and
 * marks the selected one.
 */
package cn.gartezo.app.module.user;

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

import in.srain.cube.views.pager.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * 我报名的活动和比赛
 */
public class MyActivityListActivity extends BaseFragmentActivity {

    private CustomTitleBar customTitleBar;
    /**
     * Shared by onCreate and TabPagerAdapter, and filled before the adapter is set, because the
     * pager reads getCount and getItem from this list. Index 0 holds activities and index 1
     * matches, matching the labels in TabViewHolder.updateView.
     */
    private List<Fragment> fragments = new ArrayList<Fragment>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 标题
        customTitleBar = titleBar;
        customTitleBar.setTitle("我的报名");

        // 内容
        inflateContentLayout(R.layout.list_tab_can_scroll);

        UserAppliedActivityFragment userActivityFrag = new UserAppliedActivityFragment();
        UserAppliedMatchFragment userMatchFrag = new UserAppliedMatchFragment();

        fragments.add(userActivityFrag);
        fragments.add(userMatchFrag);

        TabPagerAdapter mAdapter = new TabPagerAdapter(getSupportFragmentManager());

        ViewPager mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);

        TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
        // Returns a new holder on every call, so holders never share their titleView and
        // selectedIndicator fields.
        indicator.setViewHolderCreator(new TabPageIndicator.ViewHolderCreator() {
            @Override
            public TabPageIndicator.ViewHolderBase createViewHolder() {
                return new TabViewHolder();
            }
        });
        indicator.setViewPager(mPager);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * getItem returns the instances kept in fragments rather than new ones, and getCount follows
     * the size of that list, which onCreate fills with two.
     */
    private final class TabPagerAdapter extends FragmentPagerAdapter {

        private TabPagerAdapter(FragmentManager manager) {
            super(manager);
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

    private final class TabViewHolder extends TabPageIndicator.ViewHolderBase {

        private final int selectedColor = Color.parseColor("#333333");
        private final int unselectedColor = Color.parseColor("#666666");
        /**
         * Set in createView and read by updateView, so updateView relies on createView having run
         * first for this holder.
         */
        private TextView titleView;
        private View selectedIndicator;

        @Override
        public View createView(LayoutInflater inflater, int position) {
            View convertView = inflater.inflate(R.layout.dynamic_states_list_tab_item, null);
            // Width is in.srain.cube.util.LocalDisplay.SCREEN_WIDTH_PIXELS divided by two using integer division, so an odd value
            // drops its remainder. Height wraps the content.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(in.srain.cube.util.LocalDisplay.SCREEN_WIDTH_PIXELS / 2, ViewGroup.LayoutParams.WRAP_CONTENT);
            convertView.setLayoutParams(params);
            titleView = (TextView) convertView.findViewById(R.id.tv_item_title);
            selectedIndicator = convertView.findViewById(R.id.tv_item_selected);
            return convertView;
        }

        @Override
        public void updateView(int position, boolean isSelected) {
            switch (position) {
                case 0:
                    titleView.setText("活动");
                    break;
                case 1:
                    titleView.setText("赛事");
                    break;
                case 2:
                    titleView.setText("我发布的");
                    break;
            }
            if (isSelected) {
                titleView.setTextColor(selectedColor);
                selectedIndicator.setVisibility(View.VISIBLE);
            } else {
                titleView.setTextColor(unselectedColor);
                // INVISIBLE rather than GONE keeps the indicator's space, so the tab's layout does
                // not shift when the selection changes.
                selectedIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }
}
