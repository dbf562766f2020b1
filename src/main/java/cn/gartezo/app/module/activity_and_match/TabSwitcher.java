/*
 * Switches between two fragments in one container when the title bar's left or right pill is
 * tapped. The constructor adds only the fragment at the starting index. The other fragment is
 * added the first time its pill is tapped, and then every fragment in the list is shown or hidden
 * so only the chosen one stays visible. selectedIndex records the visible fragment, so a tap on
 * the pill already selected skips the transactions, while the optional listener is told about
 * every tap either way.
 */
package cn.gartezo.app.module.activity_and_match;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.gartezo.app.R;
import cn.gartezo.app.common.view.CustomTitleBar;

import java.util.List;

public final class TabSwitcher {

    private Context context;

    private int containerId;

    private FragmentManager fragmentManager;

    private List<Fragment> fragments;

    /**
     * Index of the fragment now shown: 0 for the left pill, 1 for the right. The list must hold at
     * least two fragments for the right pill to work.
     */
    private int selectedIndex = 0;

    /**
     * Package-visible; assign it after construction to be told of pill taps, including taps on the
     * pill that is already selected.
     */
    OnPillClickListener listener;

    public TabSwitcher(Context context, List<Fragment> fragments, final CustomTitleBar titleBar, final FragmentActivity hostActivity) {
        this(context, fragments, titleBar, hostActivity, 0);
    }

    public TabSwitcher(Context context, final List<Fragment> fragments, final CustomTitleBar titleBar, final FragmentActivity hostActivity, int index) {
        this.context = context;
        this.fragments = fragments;
        this.containerId = R.id.tab_content;
        this.selectedIndex = index;
        fragmentManager = hostActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // List.get throws IndexOutOfBoundsException if index is not a valid position in fragments.
        transaction.add(R.id.tab_content, fragments.get(index));
        transaction.commit();
        // The pill selection flag is true only for index 0; any other starting index marks the
        // right pill.
        if (index == 0) {
            titleBar.setPillSelected(true);
        } else {
            titleBar.setPillSelected(false);
        }
        titleBar.setOnPillBtnsClickedListener(new CustomTitleBar.PillBtnsClickedListener() {

            @Override
            public void onPillRightClicked() {
                if (1 != selectedIndex) {
                    Fragment fragment = fragments.get(1);
                    // Adding only when the fragment is not yet added avoids adding the same
                    // fragment to the manager twice on later switches.
                    if (!fragment.isAdded()) {
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.add(containerId, fragment);
                        transaction.commit();
                    }
                    // Each fragment gets its own transaction. The chosen one is shown and told it
                    // is visible to the user, and every other one is hidden and told it is not.
                    // For example, with selectedIndex 0, a right tap shows fragment 1 and hides
                    // fragment 0.
                    for (int i = 0; i < fragments.size(); i++) {
                        Fragment temp = fragments.get(i);
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        if (1 == i) {
                            transaction.show(temp);
                            temp.setUserVisibleHint(true);
                        } else {
                            transaction.hide(temp);
                            temp.setUserVisibleHint(false);
                        }
                        transaction.commit();
                    }
                    // Updated after the transactions so the guard above skips repeated right taps.
                    selectedIndex = 1;
                }
                if (listener != null) {
                    listener.onSecondPillClicked();
                }
            }

            @Override
            public void onPillLeftClicked() {
                // Mirrors the right-pill handler for index 0 and notifies onFirstPillClicked.
                if (0 != selectedIndex) {
                    Fragment fragment = fragments.get(0);
                    if (!fragment.isAdded()) {
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.add(containerId, fragment);
                        transaction.commit();
                    }
                    for (int i = 0; i < fragments.size(); i++) {
                        Fragment temp = fragments.get(i);
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        if (0 == i) {
                            transaction.show(temp);
                            temp.setUserVisibleHint(true);
                        } else {
                            transaction.hide(temp);
                            temp.setUserVisibleHint(false);
                        }
                        transaction.commit();
                    }
                    selectedIndex = 0;
                }
                if (listener != null) {
                    listener.onFirstPillClicked();
                }
            }
        });
    }

    public interface OnPillClickListener {
        void onSecondPillClicked();

        void onFirstPillClicked();
    }
}
