/*
 * Hosts the list fragment in fl_content and reuses the instance the FragmentManager restores after
 * recreation. On every onCreate it builds a new presenter, whose constructor attaches itself to
 * the fragment. The activity keeps no reference to the presenter; the fragment's field holds it.
 */
package cn.gartezo.app.mvp_test;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.gartezo.app.R;

public class MVPDynamicStateListActivity extends FragmentActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mvp_dynamic_state_list_activity);

        DynamicStateListFragment fragment =
                (DynamicStateListFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.fl_content);

        // commit is asynchronous, so the fragment's onCreateView runs after the presenter below
        // has been set on it.
        if (fragment == null) {
            // Create the fragment
            fragment = DynamicStateListFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fl_content, fragment)
                    .commit();
        }

        // Create the presenter
        new DynamicStateListPresenter(fragment);
    }

}
