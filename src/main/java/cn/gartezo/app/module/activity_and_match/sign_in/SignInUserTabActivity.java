/*
 * Hosts two pages in a ViewPager, one for users who signed in to a match and one for users who did
 * not, under a shared header with a search box, a search button and a state line. Each page keeps
 * its own last keyword and its own search-enabled flag. When the tab indicator selects a page,
 * that page's keyword, hint and button state are loaded into the shared header. A search is routed
 * by currentTab to loadRootData on the fragment held in the fragments list. The public enable
 * methods and setStateText let other classes re-enable the button and set the state text.
 */
package cn.gartezo.app.module.activity_and_match.sign_in;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseFragmentActivity;
import cn.gartezo.app.MainActivity;
import cn.gartezo.app.R;

import in.srain.cube.views.pager.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class SignInUserTabActivity extends BaseFragmentActivity {
    private TextView stateText;

    private List<Fragment> fragments;
    /**
     * Index of the page the indicator last drew as selected, either 0 for signed or 1 for
     * unsigned. It is set in TabItemHolder.updateView, not by a page-change listener.
     */
    int currentTab = 0;
    String signedKeyword = "";
    String unsignedKeyword = "";
    EditText keywordInput;

    private ImageButton searchButton;

    /**
     * Per-tab flags: false from a search click until the matching enable method runs, so switching
     * tabs restores the right button state.
     */
    private boolean signedSearchEnabled = true;
    private boolean unsignedSearchEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragments = new ArrayList<>();

        titleBar.setVisibility(View.GONE);
        inflateContentLayout(R.layout.sign_in_user_list_tab);
        String matchId = getIntent().getStringExtra("matchId");

        ImageButton backButton = (ImageButton) findViewById(R.id.ibtn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ActivityStack.getInstance().isLastOtherActivity()) {
                    Intent intent = new Intent(SignInUserTabActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                ActivityStack.finishActivity(ActivityStack.getInstance().peek());
            }
        });

        searchButton = (ImageButton) findViewById(R.id.ibtn_search);
        keywordInput = (EditText) findViewById(R.id.et_keyword);
        stateText = (TextView) findViewById(R.id.tv_state);

        final HasSignInUserListFragment signedFragment = new HasSignInUserListFragment();
        final UnSignInUserListFragment unsignedFragment = new UnSignInUserListFragment();

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchButton.setEnabled(false);
                switch (currentTab) {
                    case 0:
                        // The fragment is looked up in fragments rather than taken from the local
                        // final variable, because instantiateItem may have replaced the list entry
                        // with the instance the FragmentManager actually attached.
                        signedSearchEnabled = false;
                        signedKeyword = keywordInput.getText().toString().trim();
                        ((HasSignInUserListFragment) fragments.get(0)).loadRootData(signedKeyword);
                        break;
                    case 1:
                        unsignedSearchEnabled = false;
                        unsignedKeyword = keywordInput.getText().toString().trim();
                        ((UnSignInUserListFragment) fragments.get(1)).loadRootData(unsignedKeyword);
                        break;
                }
            }
        });

        // One Bundle is shared by both fragments, so they read the same matchId.
        Bundle args = new Bundle();
        args.putString("matchId", matchId);
        signedFragment.setArguments(args);
        unsignedFragment.setArguments(args);


        fragments.add(signedFragment);
        fragments.add(unsignedFragment);

        final TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
        indicator.setViewHolderCreator(new TabPageIndicator.ViewHolderCreator() {
            @Override
            public TabPageIndicator.ViewHolderBase createViewHolder() {
                return new TabItemHolder();
            }
        });
        indicator.setViewPager(viewPager);
    }

    /**
     * The flag is always recorded, but the button is enabled right away only if the signed tab is
     * showing. Otherwise the flag takes effect when that tab is selected again.
     */
    public void enableSignedSearch() {
        signedSearchEnabled = true;
        if (currentTab == 0) {
            searchButton.setEnabled(true);
        }
    }

    public void enableUnsignedSearch() {
        unsignedSearchEnabled = true;
        if (currentTab == 1) {
            searchButton.setEnabled(true);
        }
    }

    public void setStateText(String state) {
        stateText.setText(state);
    }

    private final class TabItemHolder extends TabPageIndicator.ViewHolderBase {
        private final int selectedColor = Color.parseColor("#ffffff");
        private final int unselectedColor = Color.parseColor("#b3ffffff");

        private TextView titleView;
        private View selectedIndicator;

        @Override
        public View createView(LayoutInflater inflater, int position) {
            View view = inflater.inflate(R.layout.sign_in_user_list_tab_item, null);
            // Each tab is half the screen wide, so the two tabs fill the width.
            view.setLayoutParams(new ViewGroup.LayoutParams(in.srain.cube.util.LocalDisplay.SCREEN_WIDTH_PIXELS / 2,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            titleView = (TextView) view.findViewById(R.id.tv_item_title);
            selectedIndicator = view.findViewById(R.id.tv_item_selected);
            return view;
        }

        @Override
        public void updateView(int position, boolean selected) {
            switch (position) {
                case 0:
                    titleView.setText("已签到");
                    break;
                case 1:
                    titleView.setText("未签到");
                    break;
            }
            if (selected) {
                // Selecting a tab swaps the shared box to that tab's stored keyword and hint and
                // restores its button state. For example, searching on tab 0 and switching to tab
                // 1 before the reply enables the button for tab 1's search, and it is disabled
                // again when tab 0 comes back.
                currentTab = position;
                switch (currentTab) {
                    case 0:
                        keywordInput.setHint("搜索已签到的人");
                        keywordInput.setText(signedKeyword);
                        if (signedSearchEnabled) {
                            searchButton.setEnabled(true);
                        } else {
                            searchButton.setEnabled(false);
                        }
                        break;
                    case 1:
                        keywordInput.setHint("搜索未签到的人");
                        keywordInput.setText(unsignedKeyword);
                        if (unsignedSearchEnabled) {
                            searchButton.setEnabled(true);
                        } else {
                            searchButton.setEnabled(false);
                        }
                        break;
                }
                titleView.setTextColor(selectedColor);
                selectedIndicator.setVisibility(View.VISIBLE);
            } else {
                titleView.setTextColor(unselectedColor);
                selectedIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    private final class TabPagerAdapter extends FragmentPagerAdapter {

        private TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * FragmentPagerAdapter may hand back a fragment the FragmentManager already holds, for
         * example after the activity is recreated, instead of the one getItem returned. Storing it
         * keeps fragments pointing at the live instance.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
