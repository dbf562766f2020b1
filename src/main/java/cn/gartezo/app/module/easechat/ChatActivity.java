/*
 * Hosts one chat fragment for the conversation named by the userId extra, and on each create
 * starts GetHXUserInfoService to fetch that chat user's profile. The static instance refers to the
 * most recently created screen. A new intent for a different userId finishes this screen and
 * starts a fresh one, and back presses go to the fragment.
 */
package cn.gartezo.app.module.easechat;

import android.content.Intent;
import android.os.Bundle;

import cn.gartezo.app.BaseFragmentActivity;
import cn.gartezo.app.R;

import com.hyphenate.easeui.ui.EaseChatFragment;

public class ChatActivity extends BaseFragmentActivity {
    private EaseChatFragment chatFragment;
    String userId;
    public static ChatActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty_activity_fit_window);
        instance = this;
        userId = getIntent().getExtras().getString("userId");

        // After a restore the fragment manager has already re-added the fragment, so it is looked
        // up instead of adding a second one.
        if (savedInstanceState != null) {
            chatFragment = (EaseChatFragment) getSupportFragmentManager().findFragmentById(R.id.rl_root_view);
        }
        if (chatFragment == null) {
            chatFragment = new ChatFragment();
            // pass arguments to chat fragment
            chatFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.rl_root_view, chatFragment).commit();
        }

        // 根据环信用户名获取用户信息
        Intent service = new Intent(this, GetHXUserInfoService.class);
        service.putExtra("userName", userId);
        service.putExtra("type", 1);  // 根据环信用户名请求
        startService(service);
    }

    @Override
    protected void onDestroy() {
        chatFragment = null;
        // Only clears the static reference if it still points here, so destroying an older screen
        // after a newer one was created leaves the newer reference intact.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // 其他会话的intent：关闭当前页面并重新打开
        String userIdNew = intent.getStringExtra("userId");
        // Same conversation: the current screen stays. Another user: this one closes and the
        // intent starts a new ChatActivity.
        if(userId.equals(userIdNew)) {
            super.onNewIntent(intent);
        }else {
            finish();
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() is not called, so closing the screen is left to the fragment.
        chatFragment.onBackPressed();
    }

}
