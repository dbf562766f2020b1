/*
 * Builds a match page from one "/matchInfo" reply for the "matchId" intent extra. onCreate binds
 * the views, registers with the default EventBus and sends that request. onData then fills the
 * header, rating stars, key-value details, bottom buttons, title-bar menu and four tab pages from
 * the first object of the reply. The buttons and the menu send further requests for a register
 * code, a chat user, follow or unfollow, and share data, and onData and onNoNetwork switch on the
 * label passed as the second argument of requestWithParams to handle their replies.
 * registerButton, contactButton and following are shared between click listeners and reply
 * handlers: a button is disabled while its request runs and turned back on by the reply or a
 * network failure, and following picks the menu label and request.
 */
package cn.gartezo.app.module.activity_and_match;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.gartezo.app.BaseFragmentActivityWithShare;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.CacheCleaner;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.model.Album;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.ChatUser;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.ShareInfo;
import cn.gartezo.app.model.event.RemarkPostedEvent;
import cn.gartezo.app.model.event.FavorChangedEvent;
import cn.gartezo.app.model.event.LoginSucceededEvent;
import cn.gartezo.app.common.view.scrollable_layout.ScrollableLayout;
import cn.gartezo.app.module.activity_and_match.sign_in.SignInReceiverActivity;
import cn.gartezo.app.module.activity_and_match.sign_in.SignInSenderActivity;
import cn.gartezo.app.module.easechat.ChatActivity;
import cn.gartezo.app.module.image.NewEditMatchAlbumActivity;
import cn.gartezo.app.module.remark.RemarkEditActivity;
import cn.gartezo.app.module.user.UserPageActivity;
import cn.gartezo.app.module.web_view.SimpleWebViewFragment;

import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.socialize.bean.SHARE_MEDIA;

import in.srain.cube.util.LocalDisplay;
import in.srain.cube.views.pager.TabPageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on BaseFragmentActivityWithShare, which supplies titleBar, inflateContentLayout,
 * requestWithParams, the loading and popup helpers and share2; onData and onNoNetwork override
 * reply hooks declared there.
 */
public class MatchIndexActivity extends BaseFragmentActivityWithShare {
    /**
     * Set to this in onCreate and used as the Context for the views, intents and inflations built
     * later in listeners and reply handlers, so none of them may run before that assignment.
     */
    Context context2;
    /**
     * 利用EventBus通讯。
     */
    private EventBus eventBus;
    /**
     * 即赛事具体的id，询问接口的时候全靠它了。
     */
    String matchId;
    /**
     * 本赛事的标题，也用作聊天的初始消息。
     */
    private String matchTitle;
    /**
     * Its helper's currentScrollableContainer is pointed at the fragment of the visible page,
     * first in onData and then on each page change.
     */
    ScrollableLayout scrollableLayout;
    private LinearLayout headerPanel;
    private TextView matchNameView;
    private SimpleDraweeView creatorAvatar;
    private TextView creatorNameView;
    private TextView createTimeView;
    private TextView scoreView;
    private TextView remarkCountView;
    private TextView viewCountView;
    private TextView shareCountView;
    private LinearLayout detailPanel;
    private TextView locationView;
    private LinearLayout signUpDetailPanel;
    private TextView signInUserCountView;
    private LinearLayout buttonPanel;
    private TabPageIndicator tabIndicator;
    private ViewPager viewPager;
    /**
     * Filled in onData in the order details, services, news, remarks; MatchPagerAdapter reads this
     * same list by position, so it must hold all four pages before setAdapter is called.
     */
    private List<Fragment> fragments = new ArrayList<>();
    /**
     * Starts false, is set from requestUserIsFollower in the /matchInfo reply and flipped by
     * follow or unfollow replies with code 30001; the menu reads it each time it opens, both for
     * its label and to choose which request to send.
     */
    boolean following = false;
    /**
     * 联系客服的按钮
     */
    TextView contactButton;
    /**
     * 签到的按钮。
     */
    TextView registerButton;
    /**
     * 和客服聊天的时候要用到这个链接，区分作用，因为返回结果都要发到同一个地方。
     */
    String pendingChatPath = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content layout is inflated right after the base setup, and the findViewById calls
        // below depend on it, since they look only inside the inflated views.
        super.onCreate(savedInstanceState);
        titleBar.setTitle("赛事");
        inflateContentLayout(R.layout.match_index_activity);
        scrollableLayout = (ScrollableLayout) findViewById(R.id.sl_container);
        headerPanel = (LinearLayout) findViewById(R.id.ll_header_panel);
        matchNameView = (TextView) findViewById(R.id.tv_match_name);
        creatorAvatar = (SimpleDraweeView) findViewById(R.id.sdv_avatar);
        creatorNameView = (TextView) findViewById(R.id.tv_creator_name);
        createTimeView = (TextView) findViewById(R.id.tv_create_time);
        scoreView = (TextView) findViewById(R.id.tv_score);
        remarkCountView = (TextView) findViewById(R.id.tv_remark_count);
        viewCountView = (TextView) findViewById(R.id.tv_view_count);
        shareCountView = (TextView) findViewById(R.id.tv_share_count);
        detailPanel = (LinearLayout) findViewById(R.id.ll_detail_panel);
        buttonPanel = (LinearLayout) findViewById(R.id.ll_btn_panel);
        locationView = (TextView) findViewById(R.id.tv_location);

        signUpDetailPanel = (LinearLayout) findViewById(R.id.ll_sign_up_detail_panel);
        signInUserCountView = (TextView) findViewById(R.id.tv_sign_in_user_count);

        viewPager = (ViewPager) findViewById(R.id.vp_content);
        tabIndicator = (TabPageIndicator) findViewById(R.id.indicator);
        // Hands the indicator a new TabViewHolder whenever it asks for one, so each holder keeps
        // its own title and marker views for updateView.
        tabIndicator.setViewHolderCreator(new TabPageIndicator.ViewHolderCreator() {
            @Override
            public final TabPageIndicator.ViewHolderBase createViewHolder() {
                return new TabViewHolder();
            }
        });
        // The loading view stays up until the /matchInfo reply, which hides it first thing, or
        // until a network failure replaces it with the retry view.
        showLoading();
        context2 = this;
        //EventBus.getDefault()返回的是默认的具备全局性的EventBus，用这个就可以通讯。
        eventBus = EventBus.getDefault();
        // Registering makes the two @Subscribe methods receive events from the default bus;
        // onDestroy unregisters to balance this.
        eventBus.register(this);
        // getStringExtra yields null when the extra is missing; this value goes with /matchInfo
        // and its retry, and is handed on to many of the later requests, launched screens and
        // child pages.
        matchId = getIntent().getStringExtra("matchId");
        Map<String, String> params = new HashMap<>();
        params.put("matchId", matchId);
        //请求这个会返回所有内容，包括基本信息和其他几个页面的信息，初始化就是从它返回的数据开始的。
        requestWithParams("/matchInfo", "/matchInfo", params);
    }

    /**
     * Subscribed on the main thread but does nothing when a LoginSucceededEvent arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoginSucceededEvent event) {
    }

    /**
     * ThreadMode.MAIN has EventBus deliver on the UI thread, which the pager call needs because it
     * changes views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RemarkPostedEvent event) {
        //切到点评页。
        viewPager.setCurrentItem(3);
    }

    /**
     * 动态添加“发照片”的按钮，分两种情况，有按钮和没按钮的。
     *
     * @param hiddenIt 为true时不加分隔线
     */
    private void addPhotoButton(boolean hiddenIt) {
        // Styled like the server buttons built in onData: width 0 with weight 1 splits the panel
        // width equally among all buttons, and dp2px(40) fixes the height at 40dp.
        TextView textView = new TextView(context2);
        textView.setBackgroundResource(R.drawable.general_transparent_gray_btn_selector);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(16);
        textView.setTextColor(Color.parseColor("#666666"));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                LocalDisplay.dp2px(40), 1);
        textView.setLayoutParams(params);
        textView.setText("发照片");
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                MyApplication app = MyApplication.getInstance();
                // Logged-in users open the album editor with a new Album whose matchId is this
                // match; everyone else is sent to the login screen.
                if (app.loggedIn) {
                    Intent intent = new Intent(context2, NewEditMatchAlbumActivity.class);
                    Album album = new Album();
                    album.matchId = matchId;
                    intent.putExtra("album", album);
                    startActivity(intent);
                } else {
                    IntentFactory.openLogin(context2);
                }
            }
        });
        buttonPanel.addView(textView);
        // With hiddenIt false a 1dp by 20dp grey divider follows the photo button, so the first
        // server button in onData needs no divider before it; with true the photo button stands
        // alone.
        if (!hiddenIt) {
            View seperator = new View(context2);
            seperator.setBackgroundColor(Color.parseColor("#c1c1c1"));
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LocalDisplay.dp2px(1),
                    LocalDisplay.dp2px(20));
            seperator.setLayoutParams(params2);
            buttonPanel.addView(seperator);
        }
    }

    /**
     * Called from the delayed Runnable in the type-2 listener and from the register-code reply and
     * its network-failure path; registerButton stays null until a type-2 button is tapped, hence
     * the check.
     */
    final void enableRegisterButton() {
        if (registerButton != null) {
            registerButton.setEnabled(true);
        }
    }

    /**
     * Counterpart for the contact button, called after the chat-user reply, on a network failure,
     * or when a tap ends without sending a request.
     */
    private void enableContactButton() {
        if (contactButton != null) {
            contactButton.setEnabled(true);
        }
    }

    /**
     * Dispatches on the reply label; the branches that read data take dataArray's first object.
     * The whole /matchInfo setup sits in one try, so a failure partway keeps whatever was already
     * set and then shows the retry view.
     */
    @Override
    public final void onData(String path, ApiResult apiResult, JSONArray dataArray, Paging
            paging) throws JSONException {
        switch (path) {
            case "/matchInfo":
                // hideLoading runs for any /matchInfo reply, whatever its code, so a code other
                // than 30001 goes straight from loading to the retry view.
                hideLoading();
                switch (apiResult.code) {
                    case 30001:
                        // This read sits outside the try, so a JSONException here leaves onData
                        // through its throws clause instead of reaching showRetryButton.
                        JSONObject dataObject = dataArray.getJSONObject(0);
                        try {
                            // Defaults to false when absent; it later decides whether a type-2
                            // button fetches a register code or opens the receiver screen.
                            boolean requestUserIsManager;
                            //启动页面的时候就返回了所有内容，但是这里只对基本信息的相关内容进行预处理。
                            requestUserIsManager = dataObject.optBoolean("requestUserIsManager", false);
                            // Kept in a field because the chat reply later sends it as the
                            // initMessage extra.
                            matchTitle = dataObject.optString("title");
                            matchNameView.setText(matchTitle);
                            shareCountView.setText(dataObject
                                    .optString("shareCount"));
                            viewCountView.setText(dataObject.optString("viewCount"));
                            //创建者的信息，头像、名字和Id。
                            JSONObject creatorObject = dataObject.getJSONObject("creator");
                            // getJSONObject throws when "creator" is missing, which the catch
                            // turns into the retry view; the fields read from it use optString, so
                            // absent ones show as empty text.
                            creatorNameView.setText(creatorObject.optString("nickName"));
                            String avatarUrl = creatorObject.optString("avatarUrl");
                            // The avatar URL goes through ImageUrl.resizeImageQuality with 40dp in
                            // pixels as both width and height and 100 as the last argument before
                            // the view loads it.
                            creatorAvatar.setImageURI(Uri.parse(ImageUrl.resizeImageQuality
                                    (avatarUrl, LocalDisplay.dp2px(40), LocalDisplay
                                            .dp2px(40), 100)));
                            final String creatorUserId = creatorObject.optString("userId");
                            // Name and avatar get identical listeners that open the creator's user
                            // page for creatorUserId, each intent carrying FLAG_ACTIVITY_NEW_TASK.
                            creatorNameView
                                    .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public final void onClick(View v) {
                                            Intent intent = new Intent(context2, UserPageActivity.class);
                                            intent.putExtra("userId", creatorUserId);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            context2.startActivity(intent);
                                        }
                                    });
                            creatorAvatar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public final void onClick(View v) {
                                    Intent intent = new Intent(context2, UserPageActivity.class);
                                    intent.putExtra("userId", creatorUserId);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context2.startActivity(intent);
                                }
                            });
                            //创建时间。
                            createTimeView.setText(dataObject.optString("createTime"));
                            JSONObject commentStatisticObject = dataObject
                                    .optJSONObject("commentStatistic");
                            // commentStatistic is optional: when absent, scoreView and
                            // remarkCountView keep their layout state and text, yet both still get
                            // the click listeners below.
                            if (commentStatisticObject != null) {
                                String s = commentStatisticObject.optString("avgScore");
                                // The cast truncates, so "3.7" gives 3 filled and 2 empty stars
                                // followed by " 3.7", while "0.6" gives 0 and hides the stars;
                                // text that is not a number makes parseFloat throw into the catch.
                                int avgScore = (int) Float.parseFloat(s);
                                if (avgScore > 0) {
                                    scoreView.setVisibility(View.VISIBLE);
                                    cn.iwgang.simplifyspan.SimplifySpanBuild simplifySpanBuild_text =
                                            new cn.iwgang.simplifyspan.SimplifySpanBuild(context2, scoreView);

                                    //这里添加魔法把星星替换上去。
                                    int unHighlightCount = 5 - avgScore;
                                    // Star size follows the text line height: with a 50px line,
                                    // size1 is 50 / 5 * 4 = 40, and each star is drawn 40 / 4 * 5
                                    // = 50 wide by 40 high, a 5:4 ratio; above 5 stars the
                                    // empty-star loop adds nothing.
                                    double size1 = scoreView.getLineHeight() / 5d * 4;
                                    for (int i = 0; i < avgScore; i++) {
                                        simplifySpanBuild_text.append(new cn.iwgang.simplifyspan.span.ImageSpan(BitmapFactory
                                                .decodeResource(context2.getResources(), R
                                                        .drawable.ic_rating_small_highlight), (int) (size1
                                                / 4d * 5), (int) size1));
                                    }
                                    for (int i = 0; i < unHighlightCount; i++) {
                                        simplifySpanBuild_text.append(new cn.iwgang.simplifyspan.span.ImageSpan(BitmapFactory
                                                .decodeResource(context2.getResources(), R
                                                        .drawable.ic_rating_small_normal),
                                                (int) (size1 / 4d * 5), (int) size1));
                                    }
                                    // The raw score string goes after a space, so the exact server
                                    // value shows beside the rounded-down stars.
                                    simplifySpanBuild_text.append(" ");
                                    simplifySpanBuild_text.append(s);
                                    scoreView.setText(simplifySpanBuild_text.build());
                                    // Darker description colour when stars show, lighter grey when
                                    // the score rounds to zero; the description text itself is set
                                    // in both cases.
                                    remarkCountView.setTextColor(Color.parseColor("#656565"));
                                } else {
                                    //评分为0的时候隐藏星星。
                                    scoreView.setVisibility(View.GONE);
                                    remarkCountView.setTextColor(Color.parseColor("#999999"));
                                }
                                //不管有星星或没星星都要显示的东西。
                                remarkCountView.setText(commentStatisticObject
                                        .optString("description"));
                            }
                            // Tapping the score or the remark count opens the remark editor for
                            // this match when logged in, else the login screen; the type-4 bottom
                            // button does the same.
                            scoreView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public final void onClick(View v) {
                                    MyApplication app = MyApplication.getInstance();
                                    if (app.loggedIn) {
                                        Intent intent = new Intent(context2, RemarkEditActivity
                                                .class);
                                        intent.putExtra("ownerId", matchId);
                                        startActivity(intent);
                                    } else {
                                        IntentFactory.openLogin(context2);
                                    }
                                }
                            });
                            remarkCountView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public final void onClick(View v) {
                                    MyApplication app = MyApplication.getInstance();
                                    if (app.loggedIn) {
                                        Intent intent = new Intent(context2, RemarkEditActivity
                                                .class);
                                        intent.putExtra("ownerId", matchId);
                                        startActivity(intent);
                                    } else {
                                        IntentFactory.openLogin(context2);
                                    }
                                }
                            });
                            //接下来是赛事的信息，有指定数量的K-V。

                            JSONArray basicInfoArray = dataObject.getJSONArray("basicInfo");
                            // An empty array leaves the panel's current rows alone; otherwise they
                            // are removed first, so running this branch again does not duplicate
                            // rows.
                            if (basicInfoArray != null && basicInfoArray.length() > 0) {
                                detailPanel.removeAllViews();
                                LinearLayout.LayoutParams params = new LinearLayout
                                        .LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout
                                        .LayoutParams.WRAP_CONTENT);
                                // The margin is raw pixels, not run through dp2px, and the first
                                // row is added without these params, so only the rows after it get
                                // the 6px gap.
                                params.topMargin = 6;
                                for (int i = 0; i < basicInfoArray.length(); i++) {
                                    JSONObject innerObject = basicInfoArray.getJSONObject(i);
                                    View item = View.inflate(context2, R.layout
                                            .match_index_info_item, null);
                                    TextView keyView = (TextView) item.findViewById(R.id.tv_key);
                                    TextView valueView = (TextView) item.findViewById(R.id.tv_value);
                                    keyView.setText(innerObject.optString("key"));
                                    valueView.setText(innerObject.optString("value"));
                                    if (i != 0) {
                                        detailPanel.addView(item, params);
                                    } else {
                                        detailPanel.addView(item);
                                    }
                                }
                            }
                            String location = dataObject.optString("location");
                            locationView.setText(location);
                            // optInt gives 0 when missing, so the sign-up panel appears only for a
                            // positive count, e.g. 12 gives "已有12人报名".
                            int applyCount = dataObject.optInt("applyUserCount", 0);
                            if (applyCount > 0) {
                                signInUserCountView.setText("已有" + applyCount + "人报名");
                                signUpDetailPanel.setVisibility(View.VISIBLE);
                            } else {
                                signUpDetailPanel.setVisibility(View.GONE);
                            }

                            //至此，头部已经解析完毕，然后是底下的三个按钮，可能有超过三个，这里需要动态添加。
                            JSONArray buttonArray = dataObject.getJSONArray("buttons");
                            // A non-empty array clears the panel and rebuilds it as photo button
                            // then server buttons, e.g. A, B, C read 发照片 | A | B | C; an empty one
                            // only adds the photo button with no divider.
                            if (buttonArray != null && buttonArray.length() != 0) {
                                //有按钮，逐个用循环加到底部去。
                                buttonPanel.removeAllViews();
                                addPhotoButton(false);
                                for (int i = 0; i < buttonArray.length(); i++) {
                                    JSONObject object = buttonArray.getJSONObject(i);
                                    // A missing type becomes 0, which, like any value other than 1
                                    // to 4, takes the default branch that opens openUrl.
                                    int type = object.optInt("type", 0);
                                    String text = object.optString("text");
                                    final TextView textView = new TextView(context2);
                                    textView.setBackgroundResource(R.drawable
                                            .general_transparent_gray_btn_selector);
                                    textView.setGravity(Gravity.CENTER);
                                    textView.setTextSize(16);
                                    textView.setTextColor(Color.parseColor("#666666"));
                                    LinearLayout.LayoutParams params = new LinearLayout
                                            .LayoutParams(0, LocalDisplay.dp2px(40), 1);
                                    textView.setLayoutParams(params);
                                    textView.setText(text);
                                    switch (type) {
                                        default://预设情况，跳到openUrl。
                                            // A null intent from buildIntentFromUri is skipped, so
                                            // the tap then does nothing.
                                            final String uriString = object.optString("openUrl");
                                            textView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public final void onClick(View v) {
                                                    Intent intents = IntentFactory
                                                            .buildIntentFromUri(context2, Uri
                                                                    .parse(uriString));
                                                    if (intents != null) {
                                                        startActivity(intents);
                                                    }
                                                }
                                            });
                                            break;
                                        // Type 1 opens MatchSignUpSelectTypeActivity for this
                                        // match when logged in, else the login screen.
                                        case 1:
                                            //跳报名。
                                            textView.setOnClickListener(new View.OnClickListener
                                                    () {
                                                @Override
                                                public final void onClick(View v) {
                                                    MyApplication app = MyApplication.getInstance();
                                                    if (app.loggedIn) {
                                                        Intent intent = new Intent(context2,
                                                                MatchSignUpSelectTypeActivity
                                                                        .class);
                                                        intent.putExtra("matchId",
                                                                matchId);
                                                        startActivity(intent);
                                                    } else {
                                                        IntentFactory.openLogin(context2);
                                                    }
                                                }
                                            });
                                            break;
                                        case 2:
                                            // The manager flag from this reply is copied to a
                                            // final local so the anonymous listener can capture
                                            // it.
                                            final boolean finalManager = requestUserIsManager;
                                            textView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public final void onClick(View v) {
                                                    // The tapped view is stored in the field so
                                                    // enableRegisterButton can reach it later, and
                                                    // disabled at once so repeat taps do nothing while
                                                    // the request or launch is under way.
                                                    registerButton = textView;
                                                    if (registerButton != null) {
                                                        registerButton.setEnabled(false);
                                                    }
                                                    if (finalManager) {
                                                        // Managers fetch a register code first; the reply
                                                        // opens SignInSenderActivity with it, and both that
                                                        // reply and a network failure turn the button back
                                                        // on.
                                                        showPopup("正在获取信息");
                                                        //如果是管理员，这里需要加载一个Id进来。
                                                        Map<String, String> map = new HashMap<>();
                                                        map.put("matchId", matchId);
                                                        requestWithParams("/match/getRegisterCode",
                                                                "/match/getRegisterCode", map);
                                                    } else {
                                                        // Non-managers skip the network: the receiver screen
                                                        // opens at once and the button is re-enabled by a
                                                        // Runnable posted 200 ms later.
                                                        Intent intent = new Intent(context2,
                                                                SignInReceiverActivity.class);
                                                        startActivity(intent);
                                                        //其实对于普通用户没必要做一次网络请求，直接弹窗子。
                                                        registerButton.postDelayed(new Runnable
                                                                () {
                                                            @Override
                                                            public void run() {
                                                                enableRegisterButton();
                                                            }
                                                        }, 200);
                                                    }
                                                }
                                            });
                                            break;
                                        case 3:
                                            // contactsId is read per button when the list is built
                                            // and compared with the logged-in user's id on each
                                            // tap.
                                            final String contactsId = object.optString
                                                    ("contactsId");
                                            textView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public final void onClick(View v) {
                                                    contactButton = textView;
                                                    if (contactButton != null) {
                                                        contactButton.setEnabled(false);
                                                    }
                                                    MyApplication myApplication =
                                                            MyApplication
                                                                    .getInstance();
                                                    if (myApplication.loggedIn) {
                                                        // Tapping one's own contact shows a toast and
                                                        // re-enables the button without a request; otherwise
                                                        // pendingChatPath gets the contact id appended,
                                                        // while "/getIMUserByUserId" is the label onData
                                                        // matches, and params are null because the id
                                                        // travels in the path.
                                                        if (myApplication.userId.equals
                                                                (contactsId)) {
                                                            ToastUtils.showShortToast("客服为当前用户");
                                                            enableContactButton();
                                                        } else {
                                                            //联系客服。
                                                            pendingChatPath =
                                                                    "/getIMUserByUserId/" +
                                                                            contactsId;
                                                            if (contactButton != null) {
                                                                contactButton.setEnabled(false);
                                                            }
                                                            showPopup("正在获取聊天信息");
                                                            requestWithParams(pendingChatPath,
                                                                    "/getIMUserByUserId", null);
                                                        }
                                                    } else {
                                                        // When logged out the button is re-enabled right
                                                        // after opening login, so it works again on return.
                                                        ToastUtils.showShortToast("请先登录");
                                                        IntentFactory.openLogin(context2);
                                                        enableContactButton();
                                                    }
                                                }
                                            });
                                            break;
                                        case 4:
                                            textView.setOnClickListener(new View.OnClickListener
                                                    () {
                                                @Override
                                                public final void onClick(View v) {
                                                    MyApplication app = MyApplication.getInstance();
                                                    if (app.loggedIn) {
                                                        Intent intent = new Intent(context2,
                                                                RemarkEditActivity.class);
                                                        intent.putExtra("ownerId", matchId);
                                                        startActivity(intent);
                                                    } else {
                                                        IntentFactory.openLogin(context2);
                                                    }
                                                }
                                            });
                                            break;
                                    }
                                    // From the second server button on, a divider goes before each
                                    // button; the first relies on the one addPhotoButton(false)
                                    // added.
                                    if (i != 0) {
                                        View seperator = new View(context2);
                                        seperator.setBackgroundColor(Color.parseColor("#c1c1c1"));
                                        LinearLayout.LayoutParams params2 = new LinearLayout
                                                .LayoutParams(LocalDisplay.dp2px(1),
                                                LocalDisplay.dp2px(20));
                                        seperator.setLayoutParams(params2);
                                        buttonPanel.addView(seperator);
                                    }

                                    buttonPanel.addView(textView);
                                }
                            } else {
                                addPhotoButton(true);
                            }
                            // The follow state is stored before the menu listener is set, so the
                            // first menu opening already shows the matching label.
                            following = dataObject.optBoolean("requestUserIsFollower", false);
                            titleBar.setRightImageBtnVisible(true);
                            titleBar.setRightImageBtn(R.drawable.ic_title_bar_menu_dot);
                            // A new popup view is inflated on every tap of the title-bar button,
                            // so its label reflects following at that moment rather than when the
                            // listener was set.
                            titleBar.setOnRightImageBtnClickedListener(new CustomTitleBar
                                    .RightImageBtnClickedListener() {
                                @Override
                                public final void onRightImageBtnClicked(View v) {
                                    //右上角按钮，目前应该是显示关注/取关和分享两个动作。
                                    View root = View.inflate(context2, R.layout
                                            .match_index_menu, null);
                                    LinearLayout followOrUnFollowButton = (LinearLayout) root
                                            .findViewById(R.id.ll_btn_follow_unfollow);
                                    TextView followTextView = (TextView) root
                                            .findViewById(R.id.tv_follow_unfollow);
                                    LinearLayout shareButton = (LinearLayout) root
                                            .findViewById(R.id.ll_btn_share);
                                    if (following) {
                                        followTextView.setText("取消关注");
                                    } else {
                                        followTextView.setText("关注");
                                    }
                                    //动态弹窗，指向事先指定的按钮。
                                    final PopupWindow window = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                                            true);
                                    // The focusable popup is shown below the tapped button, and
                                    // each action in it dismisses it once it has done its work.
                                    window.setTouchable(true);
                                    window.setBackgroundDrawable(getResources().getDrawable(R
                                            .drawable.bg_pop_menu_1));
                                    window.showAsDropDown(v);
                                    followOrUnFollowButton.setOnClickListener(new View
                                            .OnClickListener() {
                                        @Override
                                        public final void onClick(View v) {
                                            MyApplication application = MyApplication
                                                    .getInstance();
                                            if (application.loggedIn) {
                                                // following picks the request: true sends unFollow,
                                                // false sends follow, with matchId put in the query
                                                // by ImageUrl.appendQuery and no params map.
                                                if (following) {
                                                    requestWithParams(ImageUrl.appendQuery
                                                            ("/match/unFollow", "matchId",
                                                                    matchId), "/match/unFollow",
                                                            null);
                                                } else {
                                                    requestWithParams(ImageUrl.appendQuery
                                                            ("/match/follow", "matchId",
                                                                    matchId), "/match/follow",
                                                            null);
                                                }
                                            } else {
                                                // Logged-out users get a toast and the login screen,
                                                // and no request is sent.
                                                ToastUtils.showShortToast(getResources()
                                                        .getString(R.string.please_login_first));
                                                IntentFactory.openLogin(context2);
                                            }
                                            window.dismiss();
                                        }
                                    });
                                    shareButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public final void onClick(View v) {
                                            // Share data is asked for with this match id and the
                                            // fixed typeId; the popup stays until the /shareInfo
                                            // reply dismisses it.
                                            Map<String, String> map = new HashMap<>();
                                            map.put("id", matchId);
                                            map.put("typeId", "29");
                                            showPopup("正在获取分享内容");
                                            requestWithParams("/shareInfo", "/shareInfo", map);
                                            window.dismiss();
                                        }
                                    });
                                }
                            });

                            //4个内容页，装进ViewPager，再把Tab和ViewPager相关联。
                            fragments.clear();
                            //详情，网页展示。
                            SimpleWebViewFragment webViewFragment = new SimpleWebViewFragment();
                            Bundle bundle1 = new Bundle();
                            // optString gives empty text when descUrl is missing, and the web page
                            // fragment receives that as its url.
                            bundle1.putString("url", dataObject.optString("descUrl"));
                            webViewFragment.setArguments(bundle1);
                            // The order of this list is fixed at 0 details, 1 services, 2 news, 3
                            // remarks. onPageSelected, the RemarkPostedEvent handler's setCurrentItem(3) and
                            // TabViewHolder's titles all rely on these indexes.
                            fragments.add(webViewFragment);

                            //服务信息，直接把json字符串传过去。
                            MatchServiceFragment serviceFragment = new MatchServiceFragment();
                            Bundle bundle2 = new Bundle();
                            bundle2.putString("matchId", matchId);
                            // The services JSON array is passed as a string under "servicesStr"
                            // for MatchServiceFragment to read.
                            bundle2.putString("servicesStr", dataObject.optJSONArray("services")
                                    .toString());
                            serviceFragment.setArguments(bundle2);
                            fragments.add(serviceFragment);
                            //赛事新闻。
                            MatchNewsFragment newsFragment = new MatchNewsFragment();
                            Bundle bundle3 = new Bundle();
                            bundle3.putString("matchId", matchId);
                            newsFragment.setArguments(bundle3);
                            fragments.add(newsFragment);
                            //点评列表，带上精彩点评。
                            MatchRemarkFragment remarkFragment = new MatchRemarkFragment();
                            Bundle bundle4 = new Bundle();
                            bundle4.putString("matchId", matchId);
                            bundle4.putString("wonderfulRemarkList",
                                    dataObject.optJSONArray("wonderfulComments").toString());
                            // The featured comments reach the remarks page as JSON text under
                            // "wonderfulRemarkList", next to the matchId.
                            remarkFragment.setArguments(bundle4);
                            fragments.add(remarkFragment);

                            // The adapter is created only after all four fragments are in the
                            // list, since its getCount and getItem read the list directly.
                            viewPager.setAdapter(new MatchPagerAdapter(getSupportFragmentManager
                                    ()));
                            // A limit of 3 with four pages keeps every page alive once created, so
                            // switching tabs does not rebuild the web view or lists.
                            viewPager.setOffscreenPageLimit(3);
                            // Linked after setAdapter, so the pager already has its four pages
                            // when the indicator is attached.
                            tabIndicator.setViewPager(viewPager);
                            // Final copies let the anonymous page listener capture the four
                            // fragments.
                            final SimpleWebViewFragment finalWebViewFragment = webViewFragment;
                            final MatchServiceFragment finalServiceFragment = serviceFragment;
                            final MatchNewsFragment finalNewsFragment = newsFragment;
                            final MatchRemarkFragment finalRemarkFragment = remarkFragment;
                            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener
                                    () {
                                @Override
                                public final void onPageScrolled(int position, float
                                        positionOffset, int positionOffsetPixels) {

                                }

                                @Override
                                public final void onPageSelected(int position) {
                                    // The selected page's fragment becomes the scroll helper's
                                    // current container, so scrolling in the layout is tied to the
                                    // page on screen.
                                    switch (position) {
                                        case 0:
                                            scrollableLayout.getHelper().currentScrollableContainer =
                                                    finalWebViewFragment;
                                            break;
                                        case 1:
                                            scrollableLayout.getHelper().currentScrollableContainer = finalServiceFragment;
                                            break;
                                        case 2:
                                            scrollableLayout.getHelper().currentScrollableContainer = finalNewsFragment;
                                            break;
                                        case 3:
                                            scrollableLayout.getHelper().currentScrollableContainer = finalRemarkFragment;
                                            break;
                                    }
                                }

                                @Override
                                public final void onPageScrollStateChanged(int state) {

                                }
                            });

                            // ViewPager does not call onPageSelected for the page it starts on, so
                            // the details page is set as the container here by hand.
                            scrollableLayout.getHelper().currentScrollableContainer = webViewFragment;

                        } catch (Exception e) {
                            e.printStackTrace();
                            showRetryButton();
                        }
                        break;
                    default:
                        // Any other code is logged and the retry view is shown.
                        Log.d("gartezo", "status code : " + apiResult.code);
                        showRetryButton();
                        break;
                }
                break;
            case "/match/getRegisterCode":
                // The popup is dismissed and the button re-enabled for any code; only 30001 reads
                // the data and opens SignInSenderActivity with the match id and the code under
                // "key", while other codes show the server message.
                dismissPopup();
                switch (apiResult.code) {
                    case 30001:
                        enableRegisterButton();
                        JSONObject dataObject = dataArray.getJSONObject(0);
                        String registerCode = dataObject.optString("registerCode");
                        Intent intent1 = new Intent(context2, SignInSenderActivity.class);
                        intent1.putExtra("matchId", matchId);
                        intent1.putExtra("key", registerCode);
                        startActivity(intent1);
                        break;
                    default:
                        enableRegisterButton();
                        ToastUtils.showShortToast(apiResult.message);
                        break;
                }
                break;
            // 20007 opens login; 30001 sets following and posts a FavorChangedEvent carrying the
            // same follow URL for subscribers; 30201 shows the same toast but leaves following as
            // it was; others show the server message.
            case "/match/follow":
                switch (apiResult.code) {
                    case 20007:
                        IntentFactory.openLogin(context2);
                        break;
                    case 30001:
                        following = true;
                        ToastUtils.showShortToast("已关注");
                        eventBus.post(new FavorChangedEvent(true,
                                ImageUrl.appendQuery("/match/follow",
                                        "matchId", matchId)));
                        break;
                    case 30201:
                        ToastUtils.showShortToast("已关注");
                        break;
                    case 30202:
                        ToastUtils.showShortToast(apiResult.message);
                        break;
                    default:
                        ToastUtils.showShortToast(apiResult.message);
                        break;
                }
                break;
            // Mirrors follow: 20007 shows the message and opens login, and 30001 clears following
            // and posts FavorChangedEvent(false, ...) with the unFollow URL.
            case "/match/unFollow":
                dismissPopup();
                switch (apiResult.code) {
                    case 20007:
                        ToastUtils.showShortToast(apiResult.message);
                        IntentFactory.openLogin(context2);
                        break;
                    case 30001:
                        following = false;
                        ToastUtils.showShortToast("已取消关注");
                        eventBus.post(new FavorChangedEvent(false,
                                ImageUrl.appendQuery("/match/unFollow",
                                        "matchId", matchId)));
                        break;
                    case 30203:
                        ToastUtils.showShortToast(apiResult.message);
                        break;
                    default:
                        ToastUtils.showShortToast(apiResult.message);
                        break;
                }
                break;
            // share2 gets a ShareInfo built from the first data object plus four share targets;
            // other codes ask the user to retry.
            case "/shareInfo":
                dismissPopup();
                switch (apiResult.code) {
                    case 30001:
                        JSONObject object = dataArray.getJSONObject(0);
                        share2(null, new ShareInfo(object), SHARE_MEDIA.WEIXIN,
                                SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE);
                        break;
                    default:
                        ToastUtils.showShortToast("获取分享信息失败，请重试");
                        break;
                }
                break;
            // The popup is dismissed and the contact button re-enabled before the code is checked;
            // replies other than 30001 do nothing more.
            case "/getIMUserByUserId":
                dismissPopup();
                enableContactButton();
                switch (apiResult.code) {
                    case 30001:
                        JSONObject dataObject0 = dataArray.getJSONObject(0);
                        String userId = dataObject0.optString("userId");
                        String chatUserId = dataObject0.optString("chatUserId");
                        String nickName = dataObject0.optString("nickName");
                        String avatarUrl = dataObject0.optString("avatarUrl");
                        System.out.println(dataObject0.toString());
                        //先存下来
                        MyApplication.getInstance().saveUser(new ChatUser(chatUserId, userId,
                                nickName, avatarUrl, ""));
                        // The chat user was saved just before with chatUserId, userId, nickName,
                        // avatarUrl and an empty last field; the chat opens on chatUserId with
                        // matchTitle as the first message.
                        Intent intent = new Intent(context2, ChatActivity.class);
                        intent.putExtra("userId", chatUserId);
                        intent.putExtra("initMessage", matchTitle);
                        startActivity(intent);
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
     * Ends the waiting state per label: /matchInfo shows the retry view, and the popup requests
     * dismiss their popup and re-enable their button; follow and unFollow have no case, so nothing
     * happens for them.
     */
    @Override
    public final void onNoNetwork(String path) {
        switch (path) {
            //客户端展开主页的时候把所有数据都请求完毕。
            case "/matchInfo":
                showRetryButton();
                break;
            case "/match/getRegisterCode":
                dismissPopup();
                enableRegisterButton();
                break;
            case "/shareInfo":
                dismissPopup();
                break;
            case "/getIMUserByUserId":
                dismissPopup();
                enableContactButton();
                break;
        }
    }

    /**
     * showLoadingFailed returns the view whose tap shows loading again and resends the same
     * /matchInfo request as onCreate.
     */
    private void showRetryButton() {
        showLoadingFailed().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                showLoading();
                Map<String, String> params = new HashMap<>();
                params.put("matchId", matchId);
                requestWithParams("/matchInfo", "/matchInfo", params);
            }
        });
    }

    /**
     * Unregistering balances the register call in onCreate; otherwise the default bus keeps a
     * reference to this destroyed activity and goes on delivering events to it.
     */
    @Override
    protected void onDestroy() {
        // Unregister
        eventBus.unregister(this);
        CacheCleaner.clean();
        super.onDestroy();

    }

    /**
     * 标题标签的视图。
     */
    final class TabViewHolder extends TabPageIndicator.ViewHolderBase {

        /**
         * Set by createView and used by updateView, so updateView must run after createView on the
         * same holder; the two colours mark selected and normal titles.
         */
        private TextView titleView;
        private View selectedIndicator;
        private final int selectedColor = Color.parseColor("#ff8902");
        private final int normalColor = Color.parseColor("#030303");

        @Override
        public final View createView(LayoutInflater inflater, int position) {
            //动态填充每一个指示器item。
            View root = inflater.inflate(R.layout.match_index_tab_item, null);
            // Each tab is a quarter of the screen width so the four pages fit across, e.g. a
            // 1080px screen gives 270px tabs.
            root.setLayoutParams(new ViewGroup.LayoutParams(LocalDisplay.SCREEN_WIDTH_PIXELS / 4, ViewGroup.LayoutParams
                    .WRAP_CONTENT));
            titleView = (TextView) root.findViewById(R.id.tv_item_title);
            selectedIndicator = root.findViewById(R.id.tv_item_selected);
            return root;
        }

        @Override
        public final void updateView(int index, boolean selected) {
            // Titles follow the page order of the fragments list; an index outside 0 to 3 keeps
            // whatever text the layout has.
            switch (index) {
                case 0:
                    titleView.setText("详情");
                    break;
                case 1:
                    titleView.setText("服务");
                    break;
                case 2:
                    titleView.setText("新闻");
                    break;
                case 3:
                    titleView.setText("点评");
                    break;
            }
            // The selected tab gets the orange title and a visible marker; INVISIBLE rather than
            // GONE keeps the other tabs' height unchanged.
            if (selected) {
                titleView.setTextColor(selectedColor);
                selectedIndicator.setVisibility(View.VISIBLE);
            } else {
                titleView.setTextColor(normalColor);
                selectedIndicator.setVisibility(View.INVISIBLE);
            }

        }
    }

    /**
     * fragment的适配器。
     */
    private final class MatchPagerAdapter extends FragmentPagerAdapter {
        /**
         * Built with the activity's support FragmentManager in onData, after the fragments list is
         * filled.
         */
        private MatchPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {
            // Returns the stored instance, so the pager shows the same fragment objects that the
            // page listener hands to the scroll helper.
            return fragments.get(position);
        }

        @Override
        public final int getCount() {
            // Follows the list size, which is four once the /matchInfo branch has finished.
            return fragments.size();
        }
    }
}
