/*
 * Shows a shortcut menu without the title bar and routes its five image buttons. One button closes
 * the menu; the other four open a topic editor, an album editor, nearby teams or nearby users
 * through openShortcut. openShortcut requires the application's loggedIn flag for the two editors,
 * showing a toast and the login screen otherwise, and closes the menu either way. Closing always
 * goes through closeMenu, which the close button, the back key and openShortcut share. Page start
 * and end are reported to the analytics agent in onResume and onPause.
 */
package cn.gartezo.app.module.quick_menu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.Topic;
import cn.gartezo.app.module.album.AlbumEditActivity;
import cn.gartezo.app.module.nearby.NearbyTeamActivity;
import cn.gartezo.app.module.nearby.NearbyUserActivity;
import cn.gartezo.app.module.topic.TeamTopicEditActivity;

import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;

public class QuickMenuActivity extends BaseActivity {
    Context context;
    MyApplication application;

    private ImageView closeButton;
    private ImageButton topicButton;
    private ImageButton albumButton;
    private ImageButton nearbyTeamButton;
    private ImageButton nearbyUserButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        application = MyApplication.getInstance();

        // The title bar is hidden before the content is set, so the menu layout is shown alone.
        titleBar.setVisibility(View.GONE);

        setContentFromLayout(R.layout.quick_menu);

        closeButton = (ImageView) findViewById(R.id.iv_quick_menu_btn_close);
        topicButton = (ImageButton) findViewById(R.id.ibtn_topic);
        albumButton = (ImageButton) findViewById(R.id.ibtn_album);
        nearbyTeamButton = (ImageButton) findViewById(R.id.ibtn_nearby_team);
        nearbyUserButton = (ImageButton) findViewById(R.id.ibtn_nearby_user);

        // Each listener keeps a reference to this activity and calls back into its closeMenu or
        // openShortcut.
        closeButton.setOnClickListener(new CloseButtonClickListener(this));

        topicButton.setOnClickListener(new TopicButtonClickListener(this));

        albumButton.setOnClickListener(new AlbumButtonClickListener(this));

        nearbyTeamButton.setOnClickListener(new NearbyTeamButtonClickListener(this));

        nearbyUserButton.setOnClickListener(new NearbyUserButtonClickListener(this));
    }

    /**
     * Left empty without calling super, so data results are ignored on this screen.
     */
    @Override
    public void onData(String apiName, ApiResult result, JSONArray jsonArray, Paging paging) throws JSONException {

    }

    /**
     * Also empty without a super call, so a lost network triggers nothing here.
     */
    @Override
    public void onNoNetwork(String category) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled. Other keys return false without reaching BaseActivity's
        // onKeyDown.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                closeMenu();
                break;
            default:
                return false;
        }
        return false;
    }

    final void closeMenu() {
        // This finishes whatever ActivityStack.peek returns rather than calling finish(), so the
        // menu must be the top entry of that stack when it closes.
        ActivityStack.finishActivity(ActivityStack.peek());

        // Passing 0 gives the revealed screen no enter animation, while the menu leaves with
        // fade_out. It must follow the finish call immediately to take effect.
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This page name must match the one passed to onPageStart in onResume so the analytics
        // agent can pair the start and end.
        MobclickAgent.onPageEnd("QuickMenuActivity");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("QuickMenuActivity");
        MobclickAgent.onResume(this);
    }

    /**
     * Opens target when logged in (or when no login is needed), else asks to log in. The menu
     * closes in every case.
     */
    private void openShortcut(Intent target, boolean needLogin) {
        // When needLogin is false the login check is skipped. For example, nearby teams opens with
        // loggedIn false, while the topic editor in that state shows the toast and the login
        // screen instead.
        if (!needLogin || MyApplication.getInstance().loggedIn) {
            startActivity(target);
        } else {
            ToastUtils.showShortToast(getResources().getString(R.string.please_login_first));
            IntentFactory.openLogin(context);
        }
        // Runs after startActivity or openLogin, so the menu is finished only once the next screen
        // has been requested.
        closeMenu();
    }

    final class CloseButtonClickListener implements View.OnClickListener {
        private final QuickMenuActivity activity;

        CloseButtonClickListener(QuickMenuActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.closeMenu();
        }
    }

    final class TopicButtonClickListener implements View.OnClickListener {
        private final QuickMenuActivity activity;

        TopicButtonClickListener(QuickMenuActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // An empty Topic makes the editor start a new topic.
            Intent intent = new Intent(activity, TeamTopicEditActivity.class);
            intent.putExtra("topic", new Topic());
            activity.openShortcut(intent, true);
        }
    }

    final class AlbumButtonClickListener implements View.OnClickListener {
        private final QuickMenuActivity activity;

        AlbumButtonClickListener(QuickMenuActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // The album editor is gated on login.
            activity.openShortcut(new Intent(activity, AlbumEditActivity.class), true);
        }
    }

    final class NearbyTeamButtonClickListener implements View.OnClickListener {
        private final QuickMenuActivity activity;

        NearbyTeamButtonClickListener(QuickMenuActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Passing false lets nearby teams open without logging in.
            activity.openShortcut(new Intent(activity, NearbyTeamActivity.class), false);
        }
    }

    final class NearbyUserButtonClickListener implements View.OnClickListener {
        private final QuickMenuActivity activity;

        NearbyUserButtonClickListener(QuickMenuActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Nearby users is likewise open without logging in.
            activity.openShortcut(new Intent(activity, NearbyUserActivity.class), false);
        }
    }
}
