/*
 * Shows a team's application details as two swipeable tabs, team info and the list of applied
 * members. onCreate builds both fragments with the same matchId, teamId and applyType arguments
 * and wires them to a ViewPager and a TabPageIndicator. The activity listens on EventBus while it
 * is alive. A TeamApplyCountEvent updates memberCount and refreshes the tabs, so the members tab
 * title shows the new count.
 */
package cn.gartezo.app.module.activity_and_match;

import android.content.Intent;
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
import cn.gartezo.app.model.event.TeamApplyCountEvent;

import in.srain.cube.views.pager.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NewTeamApplyDetailActivity extends BaseFragmentActivity {

    private String matchId;
    private String teamId;
    private int applyType; // 报名类型

    private EventBus eventBus;

    // 上方标题栏
    private CustomTitleBar titleBar;

    // 选项卡
    private TabPageIndicator tabIndicator;

    // 内容部分
    private List<Fragment> fragments = new ArrayList<>();

    /**
     * Starts at 0, so the members tab reads (0) until a TeamApplyCountEvent arrives.
     */
    private int memberCount = 0;

    /**
     * Delivered on the main thread, where the indicator's views are changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TeamApplyCountEvent event) {
        this.memberCount = event.memberCount;
        this.tabIndicator.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        eventBus = EventBus.getDefault();

        // Registered on create and unregistered in onDestroy, so the subscription lasts as long as
        // the activity.
        eventBus.register(this);
        teamId = getCallingPackage();

        // 标题栏
        titleBar = super.titleBar;
        titleBar.setTitle("报名详情");

        inflateContentLayout(R.layout.list_tab_can_scroll);

        Intent intent = getIntent();
        matchId = intent.getStringExtra("matchId");
        teamId = intent.getStringExtra("teamId");
        // applyType defaults to 1 when the extra is missing.
        applyType = intent.getIntExtra("applyType", 1);
        Bundle args = new Bundle();
        args.putString("matchId", matchId);
        args.putString("teamId", teamId);
        args.putInt("applyType", applyType);
        TeamApplyInfoFragment info = new TeamApplyInfoFragment();
        info.setArguments(args);
        TeamApplyUserListFragment users = new TeamApplyUserListFragment();
        users.setArguments(args);
        fragments.add(info);
        fragments.add(users);

        // 将 fragment 交给 PagerAdapter 管理
        TeamPagerAdapter adapter = new TeamPagerAdapter(getSupportFragmentManager());

        // 设置 adapter
        ViewPager activityContenView = (ViewPager) findViewById(R.id.pager);
        activityContenView.setAdapter(adapter);

        // 设置选项卡
        tabIndicator = (TabPageIndicator) findViewById(R.id.indicator);
        tabIndicator.setViewHolderCreator(new TabPageIndicator.ViewHolderCreator() {
            @Override
            public TabPageIndicator.ViewHolderBase createViewHolder() {
                return new TeamTabViewHolder();
            }
        });
        // Tabs for the pager's pages are drawn by the TeamTabViewHolder instances that the creator
        // above returns.
        tabIndicator.setViewPager(activityContenView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        eventBus.unregister(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 选项卡
     */
    private final class TeamTabViewHolder extends TabPageIndicator.ViewHolderBase {

        // 选项卡标题控件
        private TextView titleView;

        // 选中的标记
        private View selectedView;

        private final int selectedColor = Color.parseColor("#333333");
        private final int unselectedColor = Color.parseColor("#666666");

        public View createView(LayoutInflater inflater, int position) {
            // 将 xml 转成可操作的 view
            View rootView = inflater.inflate(R.layout.dynamic_states_list_tab_item, null);
            // Each tab is half the screen wide, so the two tabs together fill the width.
            rootView.setLayoutParams(new ViewGroup.LayoutParams(in.srain.cube.util.LocalDisplay.SCREEN_WIDTH_PIXELS / 2, ViewGroup.LayoutParams.WRAP_CONTENT));

            // 获取控件并缓存
            titleView = (TextView) rootView.findViewById(R.id.tv_item_title);
            selectedView = rootView.findViewById(R.id.tv_item_selected);

            return rootView;
        }

        /**
         * Sets the title from the index and reads memberCount each time, so a refresh shows the
         * latest count. The focused tab gets darker text and a visible marker.
         */
        public void updateView(int index, boolean isFocused) {
            switch (index) {
                case 0: titleView.setText("团队信息"); break;
                case 1: titleView.setText("报名成员(" + memberCount + ")"); break;
            }
            if (isFocused) {
                titleView.setTextColor(selectedColor);
                selectedView.setVisibility(View.VISIBLE);
            } else {
                titleView.setTextColor(unselectedColor);
                selectedView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * 页面适配器
     */
    private final class TeamPagerAdapter extends FragmentPagerAdapter {

        /**
         * Pages come straight from fragments, so the pager's count and order follow that list.
         */
        private TeamPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        public int getCount() {
            return fragments.size();
        }
    }
}
