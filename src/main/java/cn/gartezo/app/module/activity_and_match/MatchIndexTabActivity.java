/*
 * Hosts two fragments for one match, MatchInfoListFragment and AlbumListFragment. TabSwitcher
 * switches between them through the title bar's pill buttons, starting on the "currentTab" extra.
 * onCreate asks "/match/apply/canApply" once; on code 30001 the response stores canApply and
 * sportId and rebuilds the right image button. updateRightButton runs after that response and
 * after each pill click, so the button follows the current tab and the latest canApply. On tab 0
 * it appears only when canApply holds and opens MatchSignUpActivity. On the other tab it opens
 * NewEditMatchAlbumActivity with a new Album carrying only matchId. Both open login instead when
 * the user is not logged in.
 */
package cn.gartezo.app.module.activity_and_match;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

import cn.gartezo.app.BaseFragmentActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.model.Album;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.module.image.NewEditMatchAlbumActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchIndexTabActivity extends BaseFragmentActivity {
    private CustomTitleBar titleBar9;

    /**
     * False until the canApply response arrives, so tab 0 shows no right button before then or
     * when the request fails.
     */
    private boolean canApply = false;
    private String matchId;
    private String sportId;
    /**
     * 0 is the info tab and 1 the album tab, matching the order the fragments are added below.
     */
    private int currentTab = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleBar9 = titleBar;

        Intent intent = getIntent();
        matchId = intent.getStringExtra("matchId");
        currentTab = intent.getIntExtra("currentTab", 0);

        titleBar9.setLeftPillBtnText("\u8d5b\u4e8b\u4fe1\u606f");
        titleBar9.setRightPillBtnText("\u8d5b\u4e8b\u76f8\u518c");
        titleBar9.setPillPanelMode(true);
        // The second image buttons start visible only on the album tab; the pill listener toggles
        // them after that.
        if (currentTab == 1) {
            titleBar9.setSecondLeftImageBtnVisible(true);
            titleBar9.setSecondRightImageBtnVisible(true);
        }

        this.inflateContentLayout(R.layout.match_tab_activity);

        List<Fragment> fragments = new ArrayList<>();

        // One bundle carries matchId to both fragments as their arguments.
        Bundle bundle = new Bundle();
        bundle.putString("matchId", matchId);
        MatchInfoListFragment infoFragment = new MatchInfoListFragment();
        infoFragment.setArguments(bundle);

        AlbumListFragment albumFragment = new AlbumListFragment();
        albumFragment.setArguments(bundle);

        fragments.add(infoFragment);
        fragments.add(albumFragment);

        TabSwitcher tabSwitcher = new TabSwitcher(context, fragments, titleBar9, this, currentTab);

        titleBar9.setRightImageBtn(R.drawable.ic_plus_big);
        // Hidden at first; updateRightButton later sets its visibility and click listener, never
        // its icon.
        titleBar9.setRightImageBtnVisible(false);

        tabSwitcher.listener = new TabSwitcher.OnPillClickListener() {

            @Override
            public void onFirstPillClicked() {
                currentTab = 0;
                updateRightButton(currentTab);

                titleBar9.setSecondLeftImageBtnVisible(false);
                titleBar9.setSecondRightImageBtnVisible(false);
            }

            @Override
            public void onSecondPillClicked() {
                currentTab = 1;
                updateRightButton(currentTab);

                titleBar9.setSecondLeftImageBtnVisible(true);
                titleBar9.setSecondRightImageBtnVisible(true);
            }

        };

        String url = "/match/apply/canApply";
        Map<String, String> params = new HashMap<>();
        params.put("matchId", matchId);
        requestWithParams(url, url, params);
    }

    @Override
    public final void onData(String tag, ApiResult result, JSONArray data, Paging pager) throws JSONException {
        switch (tag) {
            case "/match/apply/canApply":
                switch (result.code) {
                    case 30001:
                        JSONObject object = data.getJSONObject(0);
                        // optInt falls back to 0, so a missing field gives false; only the value 1
                        // enables applying.
                        canApply = object.optInt("canApply", 0) == 1 ? true : false;
                        // optString gives an empty string when "sportsId" is missing, and that
                        // value is passed to MatchSignUpActivity.
                        sportId = object.optString("sportsId");

                        updateRightButton(currentTab);
                        break;

                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the click listener on each visible call; with canApply false on tab 0 it only hides
     * the button and leaves the old listener in place.
     */
    private void updateRightButton(int currentTab) {
        if (currentTab == 0) {
            if (canApply) {
                titleBar9.setRightImageBtnVisible(true);
                titleBar9.setOnRightImageBtnClickedListener(new CustomTitleBar.RightImageBtnClickedListener() {
                    @Override
                    public void onRightImageBtnClicked(View v) {
                        if (MyApplication.getInstance().loggedIn) {
                            Intent intent = new Intent(context, MatchSignUpActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            intent.putExtra("applyType", 1);
                            intent.putExtra("matchId", matchId);
                            intent.putExtra("sportId", sportId);
                            startActivity(intent);
                        } else {
                            IntentFactory.openLogin(context);
                        }
                    }
                });
            } else {
                titleBar9.setRightImageBtnVisible(false);
            }
        } else {
            titleBar9.setRightImageBtnVisible(true);
            titleBar9.setOnRightImageBtnClickedListener(new CustomTitleBar.RightImageBtnClickedListener() {
                @Override
                public void onRightImageBtnClicked(View v) {
                    if (MyApplication.getInstance().loggedIn) {
                        Intent intent = new Intent(context, NewEditMatchAlbumActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        Album album = new Album();
                        album.matchId = matchId;

                        intent.putExtra("album", album);
                        startActivity(intent);
                    } else {
                        IntentFactory.openLogin(context);
                    }
                }
            });
        }
    }

    @Override
    public final void onNoNetwork(String tag) {
    }

    @Override
    public final void onCacheLoaded(String tag, boolean hasMore) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
