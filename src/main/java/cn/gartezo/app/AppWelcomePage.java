/*
 * Shows a full-screen splash image from the Banner in the launching intent, with a countdown label
 * and a skip button, then opens the start guide or the main screen. A background thread ticks the
 * countdown once a second, while jumpRunnable, posted on the handler, fires after keepAlive
 * seconds. Skip, back and image taps remove that pending run before navigating, and each exit
 * finishes the top entry of ActivityStack.
 */
package cn.gartezo.app;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.gartezo.app.common.CacheUtil;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.Paths;
import cn.gartezo.app.common.SportPreferences;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.model.Banner;
import cn.gartezo.app.module.guide.AppStartGuideActivity;

import com.facebook.drawee.view.SimpleDraweeView;

public class AppWelcomePage extends BaseActivityNoTitleBar {

    private SimpleDraweeView imageView;
    private LinearLayout logoPanel;
    private LinearLayout jumpButton;
    Banner pageInfo;
    TextView countDownText;

    @Override
    public final String getPageName() {
        return "AppWelcomePage";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        inflateContentLayout(R.layout.app_welcome_page);


        // The "welcomePage" Banner extra is dereferenced below with no null check, so the
        // launching intent must carry it.
        pageInfo = (Banner) getIntent().getSerializableExtra("welcomePage");

        imageView = (SimpleDraweeView) findViewById(R.id.sdv_pic);
        logoPanel = (LinearLayout) findViewById(R.id.ll_logo_panel);
        jumpButton = (LinearLayout) findViewById(R.id.ll_btn_jump);
        countDownText = (TextView) findViewById(R.id.tv_count_down);

        imageView.setImageURI(Uri.parse(ImageUrl.toWebp(pageInfo.imageUrl)));

        // Only when needResourceBtn is set does a tap on the image open openUrl; the timed jump is
        // removed first so it cannot navigate a second time, and a null intent from IntentFactory
        // falls back to navigateNext.
        if (pageInfo.needResourceBtn) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.removeCallbacks(jumpRunnable);
                    Intent intent = IntentFactory.buildIntentFromUri(context, Uri.parse(pageInfo.openUrl));
                    if (intent != null) startActivity(intent);
                    else navigateNext();
                    ActivityStack.getInstance();
                    ActivityStack.finishActivity(ActivityStack.peek());
                }
            });
        }

        // A colour string that Color.parseColor rejects throws IllegalArgumentException, caught
        // here to use white instead; when StringUtils reports the string empty, the layout's own
        // background stays.
        if (StringUtils.isNotEmpty(pageInfo.logoAreaBgc)) {
            try {
                logoPanel.setBackgroundColor(Color.parseColor(pageInfo.logoAreaBgc));
            } catch (Exception ignored) {
                logoPanel.setBackgroundColor(Color.parseColor("#ffffff"));
            }
        }

        jumpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing and then posting runs the jump once, on the next main-loop pass,
                // instead of after the rest of the countdown.
                handler.removeCallbacks(jumpRunnable);
                handler.post(jumpRunnable);
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (pageInfo.keepAlive > 0) {
                    // For keepAlive 3 the label shows "跳过 3", "跳过 2", "跳过 1" one second apart; the
                    // final copy lets the anonymous Runnable capture the value, and runOnUiThread
                    // moves the TextView update to the main thread.
                    for (int keepAlive = pageInfo.keepAlive; keepAlive > 0; keepAlive--) {
                        final int finalKeepAlive = keepAlive;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                countDownText.setText("跳过 " + finalKeepAlive);
                            }
                        });
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
        // Seconds become milliseconds, so keepAlive 3 gives 3000 ms; a keepAlive of 0 or less
        // makes the jump run as soon as the main loop is free.
        handler.postDelayed(jumpRunnable, pageInfo.keepAlive * 1000);
    }

    WelcomeHandler handler = new WelcomeHandler();
    Runnable jumpRunnable = new Runnable() {
        @Override
        public void run() {
            navigateNext();
            ActivityStack.getInstance();
            ActivityStack.finishActivity(ActivityStack.peek());
        }
    };

    /**
     * Picks the next screen: on the first start of this version per SportPreferences it saves
     * false to Paths.file and opens the guide in a new task, otherwise MainActivity with
     * CLEAR_TOP, which closes activities above an existing instance.
     */
    private void navigateNext() {

        if (SportPreferences.isFirstStartOfVersion()) {
            CacheUtil.save(Paths.file, false);
            Intent intent = new Intent(AppWelcomePage.this, AppStartGuideActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in_500, R.anim.none_anim_500);
        } else {
            Intent intent = new Intent(AppWelcomePage.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in_500, R.anim.none_anim_500);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back cancels the timer and runs the jump at once, returning true to consume the
                // key; other keys return false.
                handler.removeCallbacks(jumpRunnable);
                jumpRunnable.run();
                return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // Keeps a pending jump from starting another screen after this activity is destroyed.
        handler.removeCallbacks(jumpRunnable);
        super.onDestroy();
    }

    static final class WelcomeHandler extends Handler {
    }
}
