/*
 * Shows two child list fragments in a swipeable pager under a two-tab indicator, and reports this
 * page's resume and pause to Umeng analytics. onCreate keeps the host activity as the inflation
 * context. onCreateView rebuilds the shared fragment list, serves it through an adapter on the
 * child fragment manager, and links the indicator to the pager. The indicator gets a new
 * TabViewHolder for each tab, which draws the title and the selection state.
 */
package cn.gartezo.app.module.user;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.gartezo.app.R;

import com.umeng.analytics.MobclickAgent;

import in.srain.cube.views.pager.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * 活动管理列表页面
 */
public final class ActivityTabsFragment extends Fragment {
    /**
     * Set in onCreate from getActivity() and used by onCreateView to inflate the layout, so it is
     * null until onCreate has run.
     */
    private Context context = null;

    /**
     * Backing list read by TabPagerAdapter for both the count and the pages; onCreateView empties
     * and refills it, so the pager always holds exactly two pages.
     */
    private List<Fragment> fragments =
                    new ArrayList<Fragment>();

    /**
     * updateView uses titleView and selectedIndicator, which createView assigns, so createView
     * must run on a holder before updateView does.
     */
    private final class TabViewHolder extends TabPageIndicator.ViewHolderBase {
        /**
         * Darker text for the selected tab and lighter text for the others, applied in updateView.
         */
        private final int selectedColor = Color.parseColor("#333333");
        private final int normalColor = Color.parseColor("#666666");

        private TextView titleView;

        private View selectedIndicator;

        @Override
        public View createView(LayoutInflater inflater, int position) {
            // The layout is inflated with a null parent, so the root's XML layout params are
            // dropped; the params are set explicitly just below.
            View convertView =
                            inflater.inflate(
                                            R.layout.dynamic_states_list_tab_item,
                                            null);
            // half of the screen width per tab
            ViewGroup.LayoutParams layoutParams =
                            new ViewGroup.LayoutParams(
                                            in.srain.cube.util.LocalDisplay.SCREEN_WIDTH_PIXELS / 2,
                                            ViewGroup.LayoutParams.WRAP_CONTENT);
            // With two tabs, each half-width tab fills the row exactly; on a 1080 px wide screen
            // each tab is 540 px.
            convertView.setLayoutParams(layoutParams);
            titleView =
                                (TextView) convertView
                                                .findViewById(R.id.tv_item_title);
            selectedIndicator =
                            convertView.findViewById(R.id.tv_item_selected);
            return convertView;
        }

        @Override
        public void updateView(int pos, boolean selected) {

            // Only positions 0 and 1 get a title, matching the two fragments added in
            // onCreateView; any other position keeps the layout's text.
            switch (pos) {
                case 0:
                    titleView.setText("我报名的");
                    break;
                case 1:
                    titleView.setText("我发布的");
                    break;
            }

            // INVISIBLE rather than GONE keeps the indicator's space, so a tab's height does not
            // change when the selection moves.
            if (selected) {
                titleView.setTextColor(selectedColor);
                selectedIndicator.setVisibility(View.VISIBLE);
            } else {
                titleView.setTextColor(normalColor);
                selectedIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Positions map straight onto indexes of the outer fragments list.
     */
    private final class TabPagerAdapter extends FragmentPagerAdapter {

        private TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before onCreateView needs it as the inflation context.
        this.context = this.getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
        View view =
                        View.inflate(
                                        context,
                                        R.layout.list_tab_can_not_scroll,
                                        null);

        // Clearing first matters because onCreateView can run again for the same fragment
        // instance; without it the list would grow to four, six and more pages.
        fragments.clear();
        fragments.add(new UserAppliedActivityFragment());
        fragments.add(new MyCreatedActivitiesFragment());

        // The child fragment manager keeps the pages nested within this fragment's own lifecycle.
        TabPagerAdapter pagerAdapter =
                        new TabPagerAdapter(
                                        getChildFragmentManager());
        ViewPager viewPager =
                        (ViewPager) view.findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        TabPageIndicator indicator =
                        (TabPageIndicator) view
                                        .findViewById(R.id.indicator);
        // Every tab the indicator builds gets its own holder, so each tab keeps its own view
        // references.
        indicator.setViewHolderCreator(new TabPageIndicator.ViewHolderCreator() {
            @Override
            public TabPageIndicator.ViewHolderBase createViewHolder() {
                return new TabViewHolder();
            }
        });
        // Linked only after the pager has its adapter and the indicator has its holder creator.
        indicator.setViewPager(viewPager);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Paired with the onPause call below so analytics can measure time spent on this page.
        MobclickAgent.onResume(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(getActivity());
    }
}
