/*
 * Hosts two TeamTopicListFragment pages for one team under a two-tab indicator, plus a title-bar
 * button that opens TeamTopicEditActivity to post a new topic. onCreate reads teamId, sportId and
 * the management flag from the intent, builds both fragments with their arguments and stores them
 * in fragments, whose order sets the page order for TopicPagerAdapter and the tab labels in
 * TopicTabHolder. The first page receives the caller's management flag while the second always
 * receives true.
 */
package cn.gartezo.app.module.topic;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.gartezo.app.BaseFragmentActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.ViewPagerCanNotScroll;
import cn.gartezo.app.model.Topic;

import in.srain.cube.views.pager.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class TeamTopicListTabActivity extends BaseFragmentActivity {

    private CustomTitleBar titleBar59;
    private String teamId;
    private int sportId;
    private boolean hasManagementAuthority;
    /**
     * Index 0 is the type 1 page and index 1 the type 2 page; TopicTabHolder labels tabs by these
     * same indexes.
     */
    private List<Fragment> fragments = new ArrayList<Fragment>();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableGuide();
        Intent intent = getIntent();
        teamId = intent.getStringExtra("teamId");
        // -1 when the starting intent carries no sportId; it is passed on unchanged to new topics.
        sportId = intent.getIntExtra("sportId", -1);
        hasManagementAuthority = intent.getBooleanExtra("hasManagementAuthority", false);
        titleBar59 = titleBar;

        inflateContentLayout(R.layout.list_tab_can_not_scroll);

        titleBar59.setTitle(R.string.topic);
        titleBar59.setRightBtnText(getString(R.string.post));
        titleBar59.setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {
            @Override
            public void onRightBtnClicked(View rightBtn) {
                // A new Topic carrying only the team and sport is handed to the editor as its
                // starting point.
                Topic topic = new Topic();
                topic.teamId = teamId;
                topic.sportId = sportId;
                Intent intent = new Intent(context, TeamTopicEditActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("topic", topic);
                startActivity(intent);
            }
        });
        TeamTopicListFragment fragment = new TeamTopicListFragment();
        Bundle args = new Bundle();
        args.putString("teamId", teamId);
        // Type 1 backs the first tab and type 2 the second; each fragment reads these arguments
        // from its bundle.
        args.putInt("type", 1);
        args.putBoolean("hasManagementAuthority", hasManagementAuthority);
        fragment.setArguments(args);

        TeamTopicListFragment fragment2 = new TeamTopicListFragment();
        Bundle args2 = new Bundle();
        args2.putString("teamId", teamId);
        args2.putInt("type", 2);
        // The second page gets management authority no matter what the intent said.
        args2.putBoolean("hasManagementAuthority", true);
        fragment2.setArguments(args2);

        fragments.add(fragment);
        fragments.add(fragment2);

        TopicPagerAdapter pagerAdapter = new TopicPagerAdapter(getSupportFragmentManager());

        ViewPagerCanNotScroll viewPager = (ViewPagerCanNotScroll) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
        // The indicator asks this creator for a new TopicTabHolder per tab, so each holder keeps
        // its own views.
        indicator.setViewHolderCreator(new TabPageIndicator.ViewHolderCreator() {
            @Override
            public TabPageIndicator.ViewHolderBase createViewHolder() {
                return new TopicTabHolder();
            }
        });
        indicator.setViewPager(viewPager);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Draws one tab: a title by tab index and an indicator bar that is visible only on the
     * selected tab.
     */
    private final class TopicTabHolder extends TabPageIndicator.ViewHolderBase {

        private TextView titleView;
        private View selectedIndicator;

        private final int selectedColor = Color.parseColor("#333333");
        private final int unselectedColor = Color.parseColor("#666666");

        @Override
        public View createView(LayoutInflater li, int position) {
            View view = li.inflate(R.layout.dynamic_states_list_tab_item, null);
            // Width is half of in.srain.cube.util.LocalDisplay.SCREEN_WIDTH_PIXELS, so the two tabs share it evenly.
            view.setLayoutParams(new ViewGroup.LayoutParams(in.srain.cube.util.LocalDisplay.SCREEN_WIDTH_PIXELS / 2, ViewGroup.LayoutParams.WRAP_CONTENT));
            titleView = (TextView) view.findViewById(R.id.tv_item_title);
            selectedIndicator = view.findViewById(R.id.tv_item_selected);
            return view;
        }

        @Override
        public void updateView(int index, boolean selected) {
            // Only indexes 0 and 1 get a label ("All" and "Mine"); any other index keeps its
            // previous text.
            switch (index) {
                case 0:
                    titleView.setText("所有");
                    break;
                case 1:
                    titleView.setText("我的");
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
     * Serves pages straight from fragments, so its count and order follow that list.
     */
    private final class TopicPagerAdapter extends FragmentPagerAdapter {

        private TopicPagerAdapter(FragmentManager fm) {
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
}
