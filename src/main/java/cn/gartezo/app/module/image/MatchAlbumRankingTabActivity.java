/*
 * Shows a match's album rankings as two swipeable tabs. One fragment ranks pictures by praise and
 * the other ranks publishers by upload count. Both receive the Intent's matchId through the same
 * argument Bundle. The fragments list, filled in onCreate, backs RankingPagerAdapter, so the tab
 * order follows the list order. A TabPageIndicator bound to the same ViewPager builds a
 * RankingTabViewHolder for each tab to draw its title and selection state.
 */
package cn.gartezo.app.module.image;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.gartezo.app.BaseFragmentActivity;
import cn.gartezo.app.R;

import in.srain.cube.views.pager.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * 赛事照片集排行榜
 */
public class MatchAlbumRankingTabActivity extends BaseFragmentActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String matchId = getIntent().getStringExtra("matchId");
        inflateContentLayout(R.layout.list_tab_can_scroll);
        titleBar.setTitle("排行榜");

        // The list must be filled before the adapter is set on the pager, because getItem and
        // getCount read it.
        fragments = new ArrayList<>();

        // Both fragments receive this same Bundle, whose only entry is matchId.
        Bundle bundle = new Bundle();
        bundle.putString("matchId", matchId);

        // 按点赞排行
        AlbumPicPraiseRankingFragment albumPicPraiseRankingFragment = new AlbumPicPraiseRankingFragment();
        albumPicPraiseRankingFragment.setArguments(bundle);
        fragments.add(albumPicPraiseRankingFragment);

        // 照片上传数量排行
        AlbumPublisherRankingFragment albumPublisherRankingFragment = new AlbumPublisherRankingFragment();
        albumPublisherRankingFragment.setArguments(bundle);
        fragments.add(albumPublisherRankingFragment);

        // ViewPager及其适配器
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        RankingPagerAdapter pagerAdapter = new RankingPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        // 指示器
        final TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
        indicator.setViewHolderCreator(new TabPageIndicator.ViewHolderCreator() {
            @Override
            public TabPageIndicator.ViewHolderBase createViewHolder() {
                return new RankingTabViewHolder();
            }
        });
        indicator.setViewPager(pager);

    }

    /**
     * Assigned in onCreate. The adapter methods read it only when the pager asks for them.
     */
    private List<Fragment> fragments;

    private final class RankingPagerAdapter extends FragmentPagerAdapter {

        private RankingPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Returns the instance built in onCreate, so position 0 is the praise ranking and position
         * 1 is the upload-count ranking.
         */
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        public int getCount() {
            return fragments.size();
        }
    }

    private final class RankingTabViewHolder extends TabPageIndicator.ViewHolderBase {

        private final int selectedColor = Color.parseColor("#333333"),
                unselectedColor = Color.parseColor("#666666");
        private TextView titleText;
        private View selectedIndicator;

        @Override
        public View createView(LayoutInflater inflater, int position) {
            View view = inflater.inflate(R.layout.dynamic_states_list_tab_item, null);
            // Each tab is half the screen width, so the two tabs fill the indicator exactly.
            view.setLayoutParams(new ViewGroup.LayoutParams(in.srain.cube.util.LocalDisplay.SCREEN_WIDTH_PIXELS / 2, ViewGroup.LayoutParams.WRAP_CONTENT));
            titleText = (TextView) view.findViewById(R.id.tv_item_title);
            selectedIndicator = view.findViewById(R.id.tv_item_selected);
            return view;
        }

        @Override
        public void updateView(int position, boolean selected) {
            // 根据位置及选中状态设置相应的标题
            switch (position) {
                case 0:
                    titleText.setText("按点赞");
                    break;
                case 1:
                    titleText.setText("按数量");
                    break;
            }
            // INVISIBLE rather than GONE keeps the indicator's space, so the tab does not change
            // height when selection moves.
            if (selected) {
                titleText.setTextColor(selectedColor);
                selectedIndicator.setVisibility(View.VISIBLE);
            } else {
                titleText.setTextColor(unselectedColor);
                selectedIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }

}
