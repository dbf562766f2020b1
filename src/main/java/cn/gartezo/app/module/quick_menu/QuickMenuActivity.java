package cn.gartezo.app.module.quick_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.ImageView;

import cn.gartezo.app.AppManager;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.api.ApiRequest;
import cn.gartezo.app.api.ApiCallback;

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

        hideTitleBar();

        setContentLayout(R.layout.quick_menu);

        // These casts expect the quick_menu layout to hold all five ids. A missing id gives null,
        // which fails at setOnClickListener.
        closeButton = (ImageView) findViewById(R.id.iv_quick_menu_btn_close);
        topicButton = (ImageButton) findViewById(R.id.ibtn_topic);
        albumButton = (ImageButton) findViewById(R.id.ibtn_album);
        nearbyTeamButton = (ImageButton) findViewById(R.id.ibtn_nearby_team);
        nearbyUserButton = (ImageButton) findViewById(R.id.ibtn_nearby_user);

        closeButton.setOnClickListener(new CloseButtonClickListener(this));

        topicButton.setOnClickListener(new TopicButtonClickListener(this));

        albumButton.setOnClickListener(new AlbumButtonClickListener(this));

        nearbyTeamButton.setOnClickListener(new NearbyTeamButtonClickListener(this));

        nearbyUserButton.setOnClickListener(new NearbyUserButtonClickListener(this));
    }

    /**
     * Loaded data and failed requests are ignored on this screen.
     */
    @Override
    public void onDataLoaded(String apiName, ApiRequest request, JSONArray jsonArray, ApiCallback callback) throws JSONException {

    }

    @Override
    public void onRequestFailed(String category) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super.onKeyDown is never called, so back only runs closeMenu. Every key, back included,
        // returns false.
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
        AppManager.getInstance().finishCurrentActivity();

        // A 0 enter animation and a fade_out exit animation apply to the finish just requested.
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The page name must match the one passed to onPageStart so the start and end calls pair
        // up.
        MobclickAgent.onPageEnd("QuickMenuActivity");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("QuickMenuActivity");
        MobclickAgent.onResume(this);
    }
}
