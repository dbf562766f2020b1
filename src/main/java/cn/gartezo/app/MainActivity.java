/*
 * Hosts the app's five main tabs as fragments in one pager and keeps a title bar and the bottom
 * menu in step with the shown tab. Bottom menu clicks call selectTab, which moves the pager, shows
 * the matching title bar and marks the menu button; clicking the current tab again scrolls, resets
 * or posts a refresh event instead. Login, logout, follow-change and unread events arrive over
 * EventBus and rebuild the sport filter menu from SportPreferences or from network requests.
 * Answers come back through onCacheLoaded and onData, matched on the path string passed as the
 * request flag, and either fill the sport filter or open the activity editor for a chosen team.
 */
package cn.gartezo.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.SportPreferences;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastHelper;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.service.update.CheckAppVersionUpdateService;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.ListDialog;
import cn.gartezo.app.common.view.MainBottomMenu;
import cn.gartezo.app.common.view.ViewPagerCanNotScroll;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.KeyValue;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.Sport;
import cn.gartezo.app.model.Team;
import cn.gartezo.app.model.Topic;
import cn.gartezo.app.model.event.TeamRefreshEvent;
import cn.gartezo.app.model.event.UnreadChangedEvent;
import cn.gartezo.app.model.event.LogoutEvent;
import cn.gartezo.app.model.event.FollowedSportsChangedEvent;
import cn.gartezo.app.model.event.LoginSucceededEvent;
import cn.gartezo.app.model.event.ProfileRefreshEvent;
import cn.gartezo.app.model.event.DynamicStateRefreshEvent;
import cn.gartezo.app.module.activity_and_match.EditActivityActivity;
import cn.gartezo.app.module.activity_and_match.MatchSearchFragment;
import cn.gartezo.app.module.album.AlbumEditActivity;
import cn.gartezo.app.module.dynamic_state.DynamicStateListFragment;
import cn.gartezo.app.module.dynamic_state.SportTypeMenu;
import cn.gartezo.app.module.home.HomeFragment;
import cn.gartezo.app.module.setting.SettingActivity;
import cn.gartezo.app.module.team.CreateTeamActivity;
import cn.gartezo.app.module.team.NewTeamFragment;
import cn.gartezo.app.module.topic.TeamTopicEditActivity;
import cn.gartezo.app.module.user.MeFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The request helpers called here (requestWithType, requestWithFlag, requestData) and the fields
 * context, rootLayout and contentView are inherited; answers are handled in the onCacheLoaded,
 * onData and onNoNetwork overrides below.
 */
public class MainActivity extends BaseFragmentActivityNoTitleBarWithShare {

    /**
     * One title bar per pager position, 0 to 4 in declaration order; selectTab makes the matching
     * one visible and hides the other four.
     */
    public CustomTitleBar homeTitleBar;
    CustomTitleBar activityTitleBar;
    public CustomTitleBar dynamicTitleBar;
    private CustomTitleBar teamTitleBar;
    private CustomTitleBar mineTitleBar;

    /**
     * Bottom navigation whose selected index counts from 1, so pager position 0 marks button 1;
     * its unread dot is switched by the event handlers and by the follow-list response.
     */
    public MainBottomMenu bottomMenu;

    private ViewPagerCanNotScroll contentPager;

    /**
     * The default EventBus, used both to receive the handlers in this class and to post refresh
     * events from title bar and bottom menu clicks.
     */
    EventBus eventBus;

    /**
     * Shared with MainPagerAdapter, which serves pages from it by position, so the insertion order
     * in onCreate fixes what each tab index shows.
     */
    public List<Fragment> fragments = new ArrayList<>();

    private HomeFragment homeFragment;

    /**
     * Called directly for keyword search, menu reset and scroll-to-top, and onKeyDown reads its
     * selectedMenu to decide what the back key does on tab 1.
     */
    public MatchSearchFragment activityFragment;

    /**
     * Sport filter popup opened from the dynamic title bar; both populate methods reset and refill
     * it, and the title click handler picks which of its lists is shown.
     */
    SportTypeMenu dynamicStateView;
    public NewTeamFragment teamFragment;

    /**
     * Last keyword submitted from the activity search panel; it is cleared only when the panel
     * closes while it is non-empty.
     */
    String searchKeyword;

    /**
     * Sport chosen in the filter: its value is shown as the dynamic title bar's text and its key
     * is sent in DynamicStateRefreshEvent. It starts with an empty key and logout puts back the
     * same default.
     */
    public KeyValue selectedSport = new KeyValue("", "所有动态");

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UnreadChangedEvent event) {
        // Mirrors the event's flag straight onto the bottom menu's unread dot.
        if (event.hasUnread) {
            bottomMenu.setUnreadVisible(true);
        } else {
            bottomMenu.setUnreadVisible(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FollowedSportsChangedEvent event) {
        // The dot is hidden before refetching; the follow-list response turns it back on if the
        // followed list comes back empty. Nothing is requested while logged out, because
        // requestFollowedSports checks the login flag.
        bottomMenu.setUnreadVisible(false);
        requestFollowedSports();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoginSucceededEvent event) {
        // Cached lists are read under the keys "followedSportList" and "unFollowedSportList". The
        // API is asked only when both are null; if either exists the cache fills the menu at once,
        // and a null one just adds nothing to its side.
        Map<String, List<Sport>> sportLists = SportPreferences.getSportLists();
        List<Sport> followedSports = sportLists.get("followedSportList");
        List<Sport> unfollowedSports = sportLists.get("unFollowedSportList");
        // If there aren't lists in local
        if (followedSports == null && unfollowedSports == null) {
            // Reset to api version
            requestFollowedSports();
        } else {
            // Reset to local version
            populateFollowFilter(followedSports, unfollowedSports);
            // Title clicks open the filter, so the title is enabled once the menu has been filled
            // from the cache.
            dynamicTitleBar.setTitleEnabled(true);
        }
        // Request newest sport list
        this.requestWithType("/user/followAndUnFollowSports", 1800);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LogoutEvent event) {
        // Returns the filter to its logged-out state: default selection, no cached follow lists,
        // and a fresh "/sports" request. needsSportsRefresh is set before the request goes out so
        // that its answer rebuilds the menu with every sport.
        bottomMenu.setUnreadVisible(false);
        selectedSport = new KeyValue("", "所有动态");
        SportPreferences.clearSportLists();
        needsSportsRefresh = true;
        requestWithType("/sports", 600);
    }

    /**
     * While true, every "/sports" response rebuilds the filter menu with the full list. LogoutEvent sets
     * it back to true.
     */
    private boolean needsSportsRefresh = true;

    /**
     * Serves pages straight from the shared fragments list, so page count and order follow
     * whatever onCreate put in it; onCreate hands it the support fragment manager.
     */
    private final class MainPagerAdapter extends FragmentStatePagerAdapter {

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {
            // Returns the instance built in onCreate instead of creating one, which keeps
            // homeFragment, activityFragment and teamFragment pointing at the pages the pager
            // shows.
            return fragments.get(position);
        }

        @Override
        public final int getCount() {
            return fragments.size();
        }
    }

    /**
     * Rebuilds the filter as a flat list: after reset, a first entry with an empty key and the
     * label "所有", then one entry per sport keyed by its id as a string. For example sports (3, A)
     * and (7, B) give the keys "", "3", "7" in that order; an empty list leaves only the first
     * entry.
     */
    public final void populateSportFilter(List<Sport> sports) {
        dynamicStateView.reset();
        dynamicStateView.addSport(new KeyValue("", "所有"));
        for (Sport sport : sports) {
            dynamicStateView.addSport(new KeyValue(sport.sportId + "", sport.sportName));
        }
    }

    /**
     * After reset, refills the menu's followedSports and unfollowedSports lists, each entry keyed
     * by the sport id as a string; a null or empty list adds nothing to its side. Unlike
     * populateSportFilter, no leading "所有" entry is added.
     */
    public final void populateFollowFilter(List<Sport> fSportList, List<Sport> unfSportList) {
        dynamicStateView.reset();
        if (fSportList != null && fSportList.size() > 0) {
            for (Sport sport : fSportList) {
                dynamicStateView.followedSports.add(new KeyValue(sport.sportId + "", sport.sportName));
            }
        }
        if (unfSportList != null && unfSportList.size() > 0) {
            for (Sport sport : unfSportList) {
                dynamicStateView.unfollowedSports.add(new KeyValue(sport.sportId + "", sport.sportName));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set content view
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, which drops the layout root's own params, so MATCH_PARENT
        // params are set by hand before it is attached.
        contentView = inflater.inflate(R.layout.main_activity, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        contentView.setLayoutParams(layoutParams);
        // The findViewById calls below search the activity's window, so they find these views only
        // once contentView has been attached here.
        if (rootLayout != null) {
            rootLayout.addView(contentView);
        }

        // Sport type menu
        dynamicStateView = new SportTypeMenu(context);

        // Event bus
        eventBus = EventBus.getDefault();
        // Subscribed here and unsubscribed in onDestroy; the handlers use bottomMenu,
        // dynamicTitleBar and dynamicStateView, which are all assigned during onCreate.
        eventBus.register(this);

        // Title bars
        homeTitleBar = (CustomTitleBar) findViewById(R.id.title_bar_1);
        activityTitleBar = (CustomTitleBar) findViewById(R.id.title_bar_2);
        dynamicTitleBar = (CustomTitleBar) findViewById(R.id.title_bar_3);
        teamTitleBar = (CustomTitleBar) findViewById(R.id.title_bar_4);
        mineTitleBar = (CustomTitleBar) findViewById(R.id.title_bar_5);

        // Home title bar
        homeTitleBar.setMainTabVisible(true);
        homeTitleBar.setSecondRightImageBtnVisible(false);
        homeTitleBar.setSearchPanelVisible(false);

        // Activity title bar
        activityTitleBar.setMainTabVisible(false);
        // Activity bar: a fixed title, a plus button that opens the create menu, and a second
        // button that opens the search panel.
        activityTitleBar.setPillPanelMode(false);
        activityTitleBar.setTitle("赛事活动");
        activityTitleBar.setCornerTagVisible(false);
        activityTitleBar.setTitleEnabled(false);
        activityTitleBar.setLeftImageBtnVisible(false);
        activityTitleBar.setRightImageBtn(R.drawable.ic_plus_big); // 设置右侧按钮
        activityTitleBar.setOnRightImageBtnClickedListener(new CustomTitleBar.RightImageBtnClickedListener() {
            @Override
            public void onRightImageBtnClicked(View v) {
                // The pressed button is the anchor the create menu drops down from.
                showCreateActivityPlusMenu(v);
            }
        });
        activityTitleBar.setSecondRightImageBtnVisible(true);  // 设置右侧第二按钮 搜索
        activityTitleBar.setOnRightSecondImageBtnClickedListener(new CustomTitleBar.RightSecondImageBtnClickedListener() {
            @Override
            public void onRightSecondImageBtnClicked() {
                activityTitleBar.showSearchPanel();
            }
        });

        // Closing the panel always clears the keyword in the bar. The stored keyword and the
        // fragment's search are reset to an empty query only when searchKeyword is not empty.
        activityTitleBar.setOnSearchBarBtnsClickedListener(new CustomTitleBar.SearchBarBtnsClickedListener() {
            @Override
            public void onSearchClosed() {
                // 清空搜索状态
                activityTitleBar.clearSearchKeyword();
                if (!StringUtils.isEmpty(searchKeyword)) {
                    searchKeyword = "";
                    activityFragment.searchByKeyWord("");
                }
            }

            @Override
            public void onSearch(String keyword) {
                // 隐藏软键盘
                ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(activityTitleBar.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // Stored before searching, so that onSearchClosed knows a search is active and
                // must be reset with an empty query.
                searchKeyword = keyword;
                activityFragment.searchByKeyWord(keyword);
            }
        });

        // Runs once at creation, before any listener can assign searchKeyword, so it sees the
        // field's initial value.
        if (StringUtils.isEmpty(searchKeyword)) {
            activityTitleBar.setSearchPanelVisible(true);
        } else {
            activityTitleBar.setSearchPanelVisible(false);
        }

        // Dynamic state title bar
        dynamicTitleBar.setMainTabVisible(false);
        dynamicTitleBar.setPillPanelMode(false);
        // Starts from selectedSport's label; later the filter item clicks change it.
        dynamicTitleBar.setTitle(selectedSport.value);
        dynamicTitleBar.setCornerTagVisible(true);
        dynamicTitleBar.setTitleEnabled(true);
        dynamicTitleBar.setLeftImageBtnVisible(false);
        dynamicTitleBar.setRightImageBtn(R.drawable.ic_plus_big);
        dynamicTitleBar.setOnRightImageBtnClickedListener(new CustomTitleBar.RightImageBtnClickedListener() {
            @Override
            public void onRightImageBtnClicked(View v) {
                // A new popup is built on each press. Both entries require login: logged-in users
                // get the topic or album editor, others a toast and the login screen.
                final View contentView = View.inflate(context, R.layout.dynamic_state_plus_menu, null);

                LinearLayout createTopicLayout = (LinearLayout) contentView.findViewById(R.id.ll_create_topic);
                LinearLayout createAlbumLayout = (LinearLayout) contentView.findViewById(R.id.ll_create_album);

                final PopupWindow popupWindow = new PopupWindow(contentView,
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                popupWindow.setTouchable(true);
                popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_pop_menu_1));
                popupWindow.showAsDropDown(v);

                createTopicLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (MyApplication.getInstance().loggedIn) {
                            Intent intent = new Intent(context, TeamTopicEditActivity.class);
                            intent.putExtra("topic", new Topic());
                            startActivity(intent);
                        } else {
                            ToastUtils.showShortToast(getResources().getString(R.string.please_login_first));
                            IntentFactory.openLogin(context);
                        }

                        // Dismissed after either branch, so the menu does not stay open behind the
                        // editor or the login screen.
                        popupWindow.dismiss();
                    }
                });

                createAlbumLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (MyApplication.getInstance().loggedIn) {
                            Intent intent = new Intent(context, AlbumEditActivity.class);
                            startActivity(intent);
                        } else {
                            ToastUtils.showShortToast(getResources().getString(R.string.please_login_first));
                            IntentFactory.openLogin(context);
                        }

                        popupWindow.dismiss();
                    }
                });
            }
        });
        dynamicTitleBar.setSecondRightImageBtnVisible(false);
        dynamicTitleBar.setSearchPanelVisible(false);

        dynamicTitleBar.setOnTitleClickedListener(new CustomTitleBar.TitleClickedListener() {
            @Override
            public void onTitleClicked(View v) {
                // Login state picks which of the menu's lists is shown before it is anchored to
                // the title.
                if (MyApplication.getInstance().loggedIn) {
                    dynamicStateView.showFollowedSports();
                    dynamicStateView.showAt(v);
                } else {
                    dynamicStateView.showAllSports();
                    dynamicStateView.showAt(v);
                }
                // Set again on every title click, replacing the previous listener; it reads the
                // clicked KeyValue from the adapter, so whichever list is showing supplies the
                // selection.
                dynamicStateView.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        selectedSport = (KeyValue) parent.getItemAtPosition(position);
                        dynamicTitleBar.setTitle(selectedSport.value);
                        // Posts the chosen sport's key for subscribers to reload with; for the
                        // first flat-list entry the key is empty.
                        eventBus.post(new DynamicStateRefreshEvent(selectedSport.key));
                        dynamicStateView.popupWindow.dismiss();
                    }
                });
            }
        });

        // Team title bar
        teamTitleBar.setMainTabVisible(false);
        teamTitleBar.setPillPanelMode(false);
        teamTitleBar.setTitle("团队");
        teamTitleBar.setCornerTagVisible(false);
        teamTitleBar.setTitleEnabled(false);
        teamTitleBar.setRightImageBtn(R.drawable.ic_plus_big);
        teamTitleBar.setOnRightImageBtnClickedListener(new CustomTitleBar.RightImageBtnClickedListener() {
            @Override
            public void onRightImageBtnClicked(View v) {
                // Creating a team requires login; when logged out, the user gets the same toast
                // and login screen as the other plus buttons.
                if (MyApplication.getInstance().loggedIn) {
                    Intent intent = new Intent(context, CreateTeamActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    ToastUtils.showShortToast(getResources().getString(R.string.please_login_first));
                    IntentFactory.openLogin(context);
                }
            }
        });
        teamTitleBar.setLeftImageBtnVisible(false);
        teamTitleBar.setSecondRightImageBtnVisible(false);
        teamTitleBar.setSearchPanelVisible(false);

        // Mine title bar
        mineTitleBar.setMainTabVisible(false);
        mineTitleBar.setPillPanelMode(false);
        mineTitleBar.setTitle("我的");
        mineTitleBar.setCornerTagVisible(false);
        mineTitleBar.setTitleEnabled(false);
        mineTitleBar.setLeftImageBtnVisible(false);
        mineTitleBar.setRightImageBtn(R.drawable.ic_setting);
        mineTitleBar.setOnRightImageBtnClickedListener(new CustomTitleBar.RightImageBtnClickedListener() {
            @Override
            public void onRightImageBtnClicked(View v) {
                // Settings opens without a login check, unlike the other plus buttons.
                Intent intent = new Intent(context, SettingActivity.class);
                startActivity(intent);
            }
        });
        mineTitleBar.setSecondRightImageBtnVisible(false);
        mineTitleBar.setSearchPanelVisible(false);

        // Content pager
        contentPager = (ViewPagerCanNotScroll) findViewById(R.id.vp_content);

        // Bottom menu
        bottomMenu = (MainBottomMenu) findViewById(R.id.main_bottom_menu);

        // Fragments
        homeFragment = new HomeFragment();
        activityFragment = new MatchSearchFragment();
        teamFragment = new NewTeamFragment();

        // The indices added here are the pager positions; selectTab's switches, onKeyDown's check
        // of position 1 and the bottom menu callbacks all assume this order.
        fragments.add(0, homeFragment);
        fragments.add(1, activityFragment);
        fragments.add(2, new DynamicStateListFragment());
        fragments.add(3, teamFragment);
        // There are five pages, and the offscreen limit of 4 set next covers all of them: from any
        // position every other page is at most 4 away (from 0, pages 1 through 4), so the pager
        // keeps them all alive instead of destroying their views.
        fragments.add(4, new MeFragment());

        // Not recycle fragment views
        contentPager.setOffscreenPageLimit(4);

        // Setup with adapter
        contentPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
        // With a null transformer no transform is applied to pages while they move.
        contentPager.setPageTransformer(false, null);

        // 点击切换界面
        bottomMenu.setOnBtnClickedListener(new MainBottomMenu.OnBtnClickedListener() {
            // A first click on a button switches tabs without animation; the Reclicked callbacks
            // act on the tab already shown.
            @Override
            public void onHomeClicked() {
                selectTab(0, false);
            }

            @Override
            public void onHomeReclicked() {
                homeFragment.scrollToTop();
            }

            @Override
            public void onDynamicClicked() {
                selectTab(2, false);
            }

            @Override
            public void onSportFilterClicked() {
                // Posts the literal key "LAST_SPORT_ID" rather than selectedSport.key.
                eventBus.post(new DynamicStateRefreshEvent("LAST_SPORT_ID"));
            }

            @Override
            public void onActivityClicked() {
                selectTab(1, false);
            }

            @Override
            public void onActivityReclicked() {
                // Closes any open filter menus before scrolling, the same reset the back key does
                // on this tab.
                activityFragment.resetMenus();
                activityFragment.scrollToTop();
            }

            @Override
            public void onTeamClicked() {
                selectTab(3, false);
            }

            @Override
            public void onTeamReclicked() {
                // Team and mine re-clicks refresh through events rather than direct calls on the
                // fragments.
                eventBus.post(new TeamRefreshEvent());
            }

            @Override
            public void onMineClicked() {
                selectTab(4, false);
            }

            @Override
            public void onMineReclicked() {
                eventBus.post(new ProfileRefreshEvent());
            }
        });

        //启动版本检测自动服务
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The Handler is created on the main thread, so this runs there 5000 ms after
                // creation. The context check skips the start if context is null by then, and
                // autoCheck is passed as an extra for the service to read.
                if (context != null) {
                    Intent intent = new Intent(context, CheckAppVersionUpdateService.class);
                    intent.putExtra("autoCheck", true);
                    startService(intent);
                }
            }
        }, 5000);

        // Brings in an unread state set on the application before this activity existed. Later
        // changes come through UnreadChangedEvent, FollowedSportsChangedEvent, LogoutEvent and the follow-list response.
        if (MyApplication.getInstance().hasUnread) {
            bottomMenu.setUnreadVisible(true);
        }

        // Init back-exit-helper
        backExitHelper = new ToastHelper(context, this);
    }

    /**
     * Created at the end of onCreate; onKeyDown hands it every back press that is not used to
     * close the activity tab's menus.
     */
    private ToastHelper backExitHelper;

    /**
     * Moves the pager, then shows only the title bar for index and marks the bottom menu button.
     * Example: index 2 shows dynamicTitleBar and selects button 3. An index outside 0 to 4 matches
     * neither switch, so the title bars and the menu selection stay as they were.
     */
    public final void selectTab(int index, boolean smoothScroll) {
        contentPager.setCurrentItem(index, smoothScroll);

        switch (index) {
            case 0:
                homeTitleBar.setVisibility(View.VISIBLE);
                activityTitleBar.setVisibility(View.GONE);
                dynamicTitleBar.setVisibility(View.GONE);
                teamTitleBar.setVisibility(View.GONE);
                mineTitleBar.setVisibility(View.GONE);
                break;
            case 1:
                homeTitleBar.setVisibility(View.GONE);
                activityTitleBar.setVisibility(View.VISIBLE);
                dynamicTitleBar.setVisibility(View.GONE);
                teamTitleBar.setVisibility(View.GONE);
                mineTitleBar.setVisibility(View.GONE);
                break;
            case 2:
                homeTitleBar.setVisibility(View.GONE);
                activityTitleBar.setVisibility(View.GONE);
                dynamicTitleBar.setVisibility(View.VISIBLE);
                teamTitleBar.setVisibility(View.GONE);
                mineTitleBar.setVisibility(View.GONE);
                break;
            case 3:
                homeTitleBar.setVisibility(View.GONE);
                activityTitleBar.setVisibility(View.GONE);
                dynamicTitleBar.setVisibility(View.GONE);
                teamTitleBar.setVisibility(View.VISIBLE);
                mineTitleBar.setVisibility(View.GONE);
                break;
            case 4:
                homeTitleBar.setVisibility(View.GONE);
                activityTitleBar.setVisibility(View.GONE);
                dynamicTitleBar.setVisibility(View.GONE);
                teamTitleBar.setVisibility(View.GONE);
                mineTitleBar.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        // Menu indices are pager position plus one.
        switch (index) {
            case 0:
                bottomMenu.setSelectedIndex(1);
                break;
            case 1:
                bottomMenu.setSelectedIndex(2);
                break;
            case 2:
                bottomMenu.setSelectedIndex(3);
                break;
            case 3:
                bottomMenu.setSelectedIndex(4);
                break;
            case 4:
                bottomMenu.setSelectedIndex(5);
                break;
            default:
                break;
        }
    }

    /**
     * Requests both followed and unfollowed sports, and only while logged in. The flag equals the
     * path, and the answer is parsed by the matching branch of onData.
     */
    private void requestFollowedSports() {
        if (MyApplication.getInstance().loggedIn)
            requestWithFlag("/user/followAndUnFollowSports",
                    "/user/followAndUnFollowSports",
                    true);
    }

    /**
     * For the two sport paths, a cache load is followed by a request under the same flag, so
     * onData can run again with fresher data; other paths are ignored.
     */
    @Override
    public final void onCacheLoaded(String url, boolean isEmpty) {
        switch (url) {
            case "/sports":
                requestData("/sports", "/sports");
                break;
            case "/user/followAndUnFollowSports":
                requestData("/user/followAndUnFollowSports", "/user/followAndUnFollowSports");
                break;
            default:
                break;
        }
    }

    /**
     * Drops a three-entry create menu below v. The personal entry opens the editor directly. The
     * team and forecast entries first show a loading popup and fetch the user's teams; onData then
     * closes that popup and opens the editor with type 2 or 3. Every entry needs login and closes
     * the menu after the click.
     */
    public void showCreateActivityPlusMenu(View v) {
        final View contentView = View.inflate(context, R.layout.create_activity_plus_menu, null);

        LinearLayout personalActivityLayout = (LinearLayout)contentView.findViewById(R.id.ll_create_personal_activity);
        LinearLayout teamActivityLayout = (LinearLayout)contentView.findViewById(R.id.ll_create_team_activity);
        LinearLayout gameForecastLayout = (LinearLayout)contentView.findViewById(R.id.ll_create_game_forecast);

        final PopupWindow popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_pop_menu_1));
        popupWindow.showAsDropDown(v);

        personalActivityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MyApplication.getInstance().loggedIn) {
                    Intent intent = new Intent(context, EditActivityActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("id", "");
                    intent.putExtra("sportId", 1);
                    intent.putExtra("type", 1);  // 1 个人
                    startActivity(intent);
                } else {
                    ToastUtils.showShortToast(getResources().getString(R.string.please_login_first));
                    IntentFactory.openLogin(context);
                }

                popupWindow.dismiss();
            }
        });

        teamActivityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MyApplication.getInstance().loggedIn) {
                    // The loading popup stays up until onData or onNoNetwork calls dismissPopup
                    // for this request.
                    showPopup("正在查询您的发布条件");
                    requestWithFlag("/team/getMyCreateAndJoinTeams", "/team/getMyCreateAndJoinTeams", false);
                } else {
                    ToastUtils.showShortToast(getResources().getString(R.string.please_login_first));
                    IntentFactory.openLogin(context);
                }

                popupWindow.dismiss();
            }
        });

        gameForecastLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MyApplication.getInstance().loggedIn) {
                    showPopup("正在查询您的发布条件");
                    // Same flow as the team entry, but onData opens the editor with type 3 for
                    // teams from this list.
                    requestWithFlag("/team/getUserManageTeams", "/team/getUserManageTeams", false);
                } else {
                    ToastUtils.showShortToast(getResources().getString(R.string.please_login_first));
                    IntentFactory.openLogin(context);
                }

                popupWindow.dismiss();
            }
        });
    }


    @Override
    public final void onData(String flag, ApiResult apiResult, JSONArray jsonArray, Paging paging) throws JSONException {
        switch (flag) {
            case "/sports":
                // Parse sport list
                List<Sport> sports = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    sports.add(new Sport(jsonObject.optInt("sportId"), jsonObject.optString("sportName")));
                }
                // Save to local cache
                Sport.saveSports(jsonArray);

                // Populate sports to filter
                if (needsSportsRefresh) {
                    // The raw array is cached on every answer, but the menu is rebuilt and the
                    // title enabled only while needsSportsRefresh holds.
                    populateSportFilter(sports);
                    dynamicTitleBar.setTitleEnabled(true);
                }
                break;

            case "/user/followAndUnFollowSports":
                // Only code 30001 is handled; any other code leaves the menu, the dot and the
                // cache as they were.
                switch (apiResult.code) {
                    case 30001:
                        // The payload is the first element of the array and holds two arrays. An
                        // empty jsonArray makes getJSONObject(0) throw JSONException, which
                        // propagates out of onData. A missing inner array gives null from
                        // optJSONArray, so its list stays empty.
                        JSONObject jsonObject1 = jsonArray.getJSONObject(0);
                        JSONArray jSportListArray = jsonObject1.optJSONArray("unFollowSports");
                        JSONArray fSportListArray = jsonObject1.optJSONArray("followSports");
                        List<Sport> unfSportList = new ArrayList<>();
                        List<Sport> fSportList = new ArrayList<>();
                        // 关注的和未关注的
                        if (null != jSportListArray && jSportListArray.length() > 0) {
                            for (int i = 0; i < jSportListArray.length(); i++) {
                                unfSportList.add(new Sport(jSportListArray.getJSONObject(i), false));
                            }
                        }
                        if (null != fSportListArray && fSportListArray.length() > 0) {
                            for (int i = 0; i < fSportListArray.length(); i++) {
                                fSportList.add(new Sport(fSportListArray.getJSONObject(i), true));
                            }
                        }

                        // Populate sports
                        populateFollowFilter(fSportList, unfSportList);
                        // An empty followed list turns on the unread dot, the same dot that
                        // FollowedSportsChangedEvent hides.
                        if (fSportList.size() == 0) {
                            bottomMenu.setUnreadVisible(true);
                        }
                        // Clear old list in cache and save new ones
                        SportPreferences.clearSportLists();
                        // The cache is replaced only after the menu is filled; LoginSucceededEvent
                        // reads these lists back on the next login.
                        SportPreferences.saveSportLists(fSportList, unfSportList);
                        break;

                    default:
                        break;
                }
                break;

            case "/team/getMyCreateAndJoinTeams":
                // The loading popup from the create menu is closed first, whatever the result
                // code.
                dismissPopup();
                switch (apiResult.code) {
                    case 30001:
                        final List<Team> teams = new ArrayList<>();
                        // Teams are parsed in array order and the dialog items are built in that
                        // same order, so dialog position i maps straight to teams.get(i). Two or
                        // more teams show a picker, exactly one opens the editor at once, and none
                        // shows a toast.
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                Team team = new Team(jsonArray.getJSONObject(i));
                                teams.add(team);
                            }

                            if (teams.size() > 1) {
                                String[] items = new String[teams.size()];
                                for (int i = 0; i < teams.size(); i++) {
                                    items[i] = teams.get(i).nameZh;
                                }
                                final ListDialog dialog = new ListDialog(this.context);
                                dialog.setItems(items, new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                        // teams is final so this listener can read it after onData
                                        // has returned; the dialog is cancelled once the editor
                                        // starts.
                                        Team team = teams.get(i);
                                        Intent intent = new Intent(context, EditActivityActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.putExtra("id", "");
                                        intent.putExtra("teamId", team.teamId);
                                        intent.putExtra("teamName", team.nameZh);
                                        intent.putExtra("sportId", team.sportId);
                                        // Type 2 is used for teams from getMyCreateAndJoinTeams
                                        // and type 3 for getUserManageTeams; apart from that the
                                        // two branches build the same extras.
                                        intent.putExtra("type", 2);
                                        startActivity(intent);
                                        dialog.cancel();
                                    }
                                });
                                dialog.show();
                            } else if (teams.size() == 1) {
                                Intent intent = new Intent(context, EditActivityActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("id", "");
                                intent.putExtra("teamId", teams.get(0).teamId);
                                intent.putExtra("teamName", teams.get(0).nameZh);
                                intent.putExtra("sportId", teams.get(0).sportId);
                                intent.putExtra("type", 2);
                                startActivity(intent);
                            }
                        } else {
                            ToastUtils.showShortToast("您还没有可以发布活动的团队，请先创建或加入团队");
                        }

                        break;

                    default:
                        // Any other code shows the server's message to the user.
                        ToastUtils.showShortToast(apiResult.message);
                        break;
                }
                break;
            // Same parsing and selection as the previous branch; only the requested list and the
            // editor type differ.
            case "/team/getUserManageTeams":
                dismissPopup();
                switch (apiResult.code) {
                    case 30001:
                        final List<Team> teams = new ArrayList<>();
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                Team team = new Team(jsonArray.getJSONObject(i));
                                teams.add(team);
                            }
                            if (teams.size() > 1) {
                                String[] items = new String[teams.size()];
                                for (int i = 0; i < teams.size(); i++) {
                                    items[i] = teams.get(i).nameZh;
                                }
                                final ListDialog dialog = new ListDialog(this.context);
                                dialog.setItems(items, new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                        Team team = teams.get(i);
                                        Intent intent = new Intent(context, EditActivityActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.putExtra("id", "");
                                        intent.putExtra("teamId", team.teamId);
                                        intent.putExtra("teamName", team.nameZh);
                                        intent.putExtra("sportId", team.sportId);
                                        intent.putExtra("type", 3);
                                        startActivity(intent);
                                        dialog.cancel();
                                    }
                                });
                                dialog.show();
                            } else if (teams.size() == 1) {
                                Intent intent = new Intent(context, EditActivityActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("id", "");
                                intent.putExtra("teamId", teams.get(0).teamId);
                                intent.putExtra("teamName", teams.get(0).nameZh);
                                intent.putExtra("sportId", teams.get(0).sportId);
                                intent.putExtra("type", 3);
                                // Go edit activity activity
                                startActivity(intent);
                            }
                        } else {
                            ToastUtils.showShortToast("您还没有可以发布活动的团队，请先创建或加入团队");
                        }

                        break;

                    default:
                        ToastUtils.showShortToast(apiResult.message);
                        break;
                }
                break;
        }
    }

    @Override
    public final void onNoNetwork(String flag) {
        // Drops the loading popup for any flag, so a team lookup that fails for lack of network
        // does not leave it on screen.
        dismissPopup();
    }

    /**
     * Leaving out the super call means neither view state nor fragment state is written to
     * outState, so a recreated activity builds its five fragments fresh in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Instance state is not saved
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On tab 1 with a menu open (selectedMenu non-null), back closes the menus and is
        // consumed. Every other back press goes to backExitHelper, whose return value decides
        // whether it is consumed. Other keys keep the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (contentPager.getCurrentItem()== 1 && activityFragment.selectedMenu != null) {
                activityFragment.resetMenus();
                return true;
            } else {
                return backExitHelper.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Wrapped so that an exception from unregistering is printed instead of interrupting
        // teardown; super.onDestroy has already run by this point.
        try {
            eventBus.unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // After a restore the pager jumps back to the first page without animation.
        contentPager.setCurrentItem(0, false);
    }
}
