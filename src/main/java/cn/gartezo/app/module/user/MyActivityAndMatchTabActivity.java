/*
 * Hosts the user's applied matches and activities behind a two-pill title bar instead of a plain
 * title. The fragments are added match first and activity second, the same order as the left and
 * right pill labels. TabSwitcher receives the fragments, the title bar and this activity to switch
 * between them.
 */
package cn.gartezo.app.module.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.gartezo.app.BaseFragmentActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.module.activity_and_match.TabSwitcher;

import java.util.ArrayList;
import java.util.List;

/**
 * 我报名的活动和比赛
 */
public class MyActivityAndMatchTabActivity extends BaseFragmentActivity {

    private CustomTitleBar customTitleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 标题
        customTitleBar = titleBar;
        customTitleBar.setLeftPillBtnText("赛事");
        customTitleBar.setRightPillBtnText("活动");
        customTitleBar.setPillPanelMode(true);

        // 内容
        inflateContentLayout(R.layout.match_tab_activity);

        // 模块选项卡
        List<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(new UserAppliedMatchFragment());
        fragments.add(new ActivityTabsFragment());

        new TabSwitcher(context, fragments, customTitleBar, this);
    }
}
