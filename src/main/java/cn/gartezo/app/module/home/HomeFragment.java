package cn.gartezo.app.module.home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.gartezo.app.MainActivity;
import cn.gartezo.app.common.view.CustomTitleBar;

/**
 * 首页：推荐和资讯两页，由主界面标题栏上的标签切换
 */
public final class HomeFragment extends Fragment {
	
	private RecommendFragment recommendFragment;
	private InfoFragment infoFragment;
	private ViewPager viewPager;
	private View rootView;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Page 0 is the recommend page and page 1 the info page; the title bar tabs and
		// scrollToTop rely on this order.
		recommendFragment = new RecommendFragment();
		infoFragment = new InfoFragment();
	}
	
	@Nullable
	@Override
	public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		if (rootView == null) {
			viewPager = new ViewPager(getContext());
			// The pager needs an id of its own, which the child fragment manager uses to attach the
			// pages.
			viewPager.setId(View.generateViewId());
			viewPager.setOffscreenPageLimit(1);
			viewPager.setAdapter(new HomePagerAdapter(getChildFragmentManager()));
			rootView = viewPager;
			
			// The tabs live in MainActivity's home title bar; the indicator under the current tab
			// follows the page, whether it was reached by a tap or a swipe.
			final CustomTitleBar titleBar = ((MainActivity)getActivity()).homeTitleBar;
			titleBar.setOnTabBtnClickedListener(new CustomTitleBar.TabBtnClickedListener() {
				@Override
				public void onTabRecommendClicked() {
					viewPager.setCurrentItem(0, true);
				}
				
				@Override
				public void onTabInfoClicked() {
					viewPager.setCurrentItem(1, true);
				}
				
				@Override
				public void onTabFavorClicked() {
					// There is no favor page, so this tab stays where it is.
				}
			});
			viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					titleBar.showTabIndicator(position);
				}
			});
			titleBar.showTabIndicator(0);
		}
		else if (rootView.getParent() != null) {
			((ViewGroup)rootView.getParent()).removeView(rootView);
		}
		return rootView;
	}
	
	/**
	 * Scrolls the list of the page on show back to its first row; a page whose view is not built
	 * yet is left alone.
	 */
	public final void scrollToTop() {
		if (viewPager == null) {
			return;
		}
		ListView listView = viewPager.getCurrentItem() == 0 ? recommendFragment.listView : infoFragment.listView;
		if (listView != null) {
			listView.smoothScrollToPosition(0);
		}
	}
	
	private final class HomePagerAdapter extends FragmentPagerAdapter {
		
		private HomePagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public final Fragment getItem(int position) {
			return position == 0 ? recommendFragment : infoFragment;
		}
		
		@Override
		public final int getCount() {
			return 2;
		}
	}
}
