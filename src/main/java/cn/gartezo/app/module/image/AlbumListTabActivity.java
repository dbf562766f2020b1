/*
 * Hosts two album lists for one team as fixed tabs and offers a create button that opens the album
 * editor with the team and sport ids. Both AlbumListFragment instances receive the team id and an
 * integer type, 1 and 2. The first gets the management flag from the Intent, while the second is
 * always given true. The fragments list backs TabPagerAdapter, and TabPageIndicator builds one
 * TabViewHolder per tab from the same pager.
 */
package cn.gartezo.app.module.image;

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
import cn.gartezo.app.module.album.AlbumEditActivity;

import in.srain.cube.views.pager.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class AlbumListTabActivity extends BaseFragmentActivity{
	private CustomTitleBar titleBar27;
	
	private String teamId;
	private int sportId;
	private boolean hasManagementAuthority;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleBar27 = titleBar;
		enableGuide();
		Intent intent = getIntent();
		teamId = intent.getStringExtra("teamId");
		// A value of -1 marks a missing sport id, which the create button turns into an empty
		// string.
		sportId = intent.getIntExtra("sportId", -1);
		hasManagementAuthority = intent.getBooleanExtra("hasManagementAuthority", false);
		
		inflateContentLayout(R.layout.list_tab_can_not_scroll);
		titleBar27.setTitle(getString(R.string.album));
		titleBar27.setRightBtnText(getString(R.string.create));
		titleBar27.setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {
			
			@Override
			public void onRightBtnClicked(View v) {
				Intent i = new Intent(context, AlbumEditActivity.class);
				i.putExtra("teamId", teamId);
				// For example, sportId 5 is sent as "5", and -1 as "".
				i.putExtra("sportId", sportId < 0 ? "" : sportId + "");
				startActivity(i);
			}
		});
		
		AlbumListFragment allFragment = new AlbumListFragment();
		Bundle allBundle = new Bundle();
		allBundle.putString("teamId", teamId);
		allBundle.putInt("type", 1);
		allBundle.putBoolean("hasManagementAuthority", hasManagementAuthority);
		allFragment.setArguments(allBundle);
		
		AlbumListFragment myFragment = new AlbumListFragment();
		Bundle myBundle = new Bundle();
		myBundle.putString("teamId", teamId);
		myBundle.putInt("type", 2);
		// The second tab always gets management rights, whatever the Intent flag says.
		myBundle.putBoolean("hasManagementAuthority", true);
		myFragment.setArguments(myBundle);
		
		
		// The order here fixes tab order: position 0 is the first fragment and position 1 the
		// second, matching the titles chosen in updateView.
		fragments.add(allFragment);
		fragments.add(myFragment);
		
		TabPagerAdapter titleImgAdapter = new TabPagerAdapter(getSupportFragmentManager());
		ViewPagerCanNotScroll pager = (ViewPagerCanNotScroll) findViewById(R.id.pager);
		pager.setAdapter(titleImgAdapter);
		
		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewHolderCreator(new TabPageIndicator.ViewHolderCreator() {
			
			@Override
			public TabPageIndicator.ViewHolderBase createViewHolder() {
				return new TabViewHolder();
			}
		});
		indicator.setViewPager(pager);
	}
	
	/**
	 * Filled once in onCreate, before the adapter is created; the adapter reads it by position.
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();
	
	/**
	 * Serves the prebuilt fragments by index, and its count follows the size of the list.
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
	 * Each instance holds the views of one tab, set in createView and restyled in updateView.
	 */
	private final class TabViewHolder extends TabPageIndicator.ViewHolderBase {
		private View indicatorView;
		private TextView titleView;
		private final int selectedColor = Color.parseColor("#333333");
		private final int unselectedColor = Color.parseColor("#666666");
		
		@Override
		public View createView(LayoutInflater layoutInflater, int position) {
			View convertView = layoutInflater.inflate(R.layout.dynamic_states_list_tab_item, null);
			// Width is in.srain.cube.util.LocalDisplay.SCREEN_WIDTH_PIXELS divided by 2, one share for each of the two tabs.
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(in.srain.cube.util.LocalDisplay.SCREEN_WIDTH_PIXELS / 2, ViewGroup.LayoutParams.WRAP_CONTENT);
			convertView.setLayoutParams(lp);
			titleView = (TextView) convertView.findViewById(R.id.tv_item_title);
			indicatorView = convertView.findViewById(R.id.tv_item_selected);
			return convertView;
		}

		@Override
		public void updateView(int position, boolean selected) {
			
			// Positions other than 0 and 1 keep whatever text the layout supplies.
			switch (position) {
			case 0:
				titleView.setText("所有");
				break;
			case 1:
				titleView.setText("我的");
				break;

			default:
				break;
			}
			// The selected tab gets the darker text color and a visible indicator. INVISIBLE keeps
			// the indicator's space, so tab height stays the same when the selection moves.
			if (selected) {
				titleView.setTextColor(selectedColor);
				indicatorView.setVisibility(View.VISIBLE);
			} else {
				titleView.setTextColor(unselectedColor);
				indicatorView.setVisibility(View.INVISIBLE);
			}
		}

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
