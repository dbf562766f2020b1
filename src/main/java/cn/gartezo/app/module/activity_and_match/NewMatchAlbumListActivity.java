/*
 * Shows the match's album list by hosting AlbumListFragment in R.id.rl_content and passing it the
 * matchId extra. If the fragment is in share mode, the back key leaves that mode before normal
 * back handling applies.
 */
package cn.gartezo.app.module.activity_and_match;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import cn.gartezo.app.BaseFragmentActivityWithShare;
import cn.gartezo.app.R;

/**
 * Hosts AlbumListFragment for the match given by the matchId extra.
 */
public class NewMatchAlbumListActivity extends BaseFragmentActivityWithShare {

    /**
     * Set in onCreate, either to the restored fragment or to a new one.
     */
    AlbumListFragment albumFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleBar.setTitle("赛事相册");

        Intent intent = getIntent();
        String matchId = intent.getStringExtra("matchId");

        Bundle args = new Bundle();
        args.putString("matchId", matchId);

        // After recreation the fragment manager has already restored the fragment, so it is looked
        // up here rather than added a second time.
        if (savedInstanceState != null) {
            albumFragment = (AlbumListFragment) getSupportFragmentManager().findFragmentById(R.id.rl_content);
        }
        if (albumFragment == null) {
            albumFragment = new AlbumListFragment();
            albumFragment.setArguments(args);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.rl_content, albumFragment);
            ft.commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed while the fragment is in share mode: it exits that mode instead of
            // closing the page.
            if (albumFragment != null && albumFragment.inShareMode) {
                albumFragment.exitShareMode();
                result = true;
            } else {
                result = super.onKeyDown(keyCode, event);
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

}
