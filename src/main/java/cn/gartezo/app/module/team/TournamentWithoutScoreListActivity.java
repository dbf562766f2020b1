/*
 * Lists a team's tournaments that have no score yet and opens the score editor, either for a
 * tapped row or, from the add button, for a new Match carrying only the team id. Every load takes
 * the same path: onCacheLoaded with the built URL schedules an automatic pull refresh,
 * onRefreshBegin posts that URL, and onData or onNoNetwork ends the refresh. onCreate starts this
 * chain once, and each TournamentScoreSavedEvent starts it again.
 */
package cn.gartezo.app.module.team;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Match;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.event.TournamentScoreSavedEvent;

import com.baoyz.swipemenulistview.SwipeMenuListView;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

public class TournamentWithoutScoreListActivity extends BaseActivity {
    private CustomTitleBar customTitleBar;
    /**
     * The same list instance as the adapter's, so onData changes it in place and then notifies the
     * adapter.
     */
    private List<Match> tournaments = new ArrayList<Match>();
    private FootballActivityAdapter adapter;
    private SwipeMenuListView listView;
    private RelativeLayout addButtonLayout;
    private PtrFrameLayout refreshLayout;
    private EventBus eventBus;
    private String teamId;
    /**
     * It starts empty so the TournamentScoreSavedEvent handler can compare against it before onCreate has built the
     * real URL.
     */
    private String requestUrl = "";

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TournamentScoreSavedEvent event) {
        // Passes the built URL, so the equality check in onCacheLoaded accepts it and the list
        // reloads.
        onCacheLoaded(requestUrl, false);
    }

    @Override
    public final String getPageName() {
        return "TournamentWithoutScoreListActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventBus = EventBus.getDefault();
        eventBus.register(this);
        customTitleBar = titleBar;
        setContentFromLayout(R.layout.tournament_without_score_list);

        customTitleBar.setTitle("填报战绩");
        listView = (SwipeMenuListView) findViewById(R.id.swlv_tournament);
        addButtonLayout = (RelativeLayout) findViewById(R.id.rl_btn_add_history);
        Intent intent = getIntent();
        teamId = intent.getStringExtra("teamId");
        // teamId is appended as a query parameter. The full URL is used for both URL arguments of
        // sendPostRequest and is the value that onCacheLoaded and onData compare against.
        requestUrl = ImageUrl.appendQuery("/team/tournament/tournamentsWithoutScore", "teamId", teamId);
        adapter = new FootballActivityAdapter(context, tournaments);
        refreshLayout = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);
        MaterialHeader header = new MaterialHeader(context);
        header.setColorSchemeColors(getResources().getIntArray(R.array.google_colors));
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPadding(0, in.srain.cube.util.LocalDisplay.dp2px(15.0F), 0, in.srain.cube.util.LocalDisplay.dp2px(15.0F));
        header.setPtrFrameLayout(refreshLayout);
        refreshLayout.setPinContent(true);
        refreshLayout.setDurationToClose(100);
        refreshLayout.setDurationToCloseHeader(100);
        refreshLayout.setLoadingMinTime(600);
        refreshLayout.setHeaderView(header);
        refreshLayout.addPtrUIHandler(header);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Sends no parameters and no paging, because the team id is already in the URL.
                sendPostRequest(requestUrl, requestUrl, null, null, false);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull refresh is allowed only when listView is scrolled to its top.
                return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
            }
        });
        adapter.listener = new FootballActivityAdapter.ActivityClickListener() {
            @Override
            public void onItemClick(Match tournament) {
                Intent intent = new Intent(TournamentWithoutScoreListActivity.this.context, EditTournamentScoreActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("tournament", tournament);
                startActivity(intent);
            }
        };
        listView.setAdapter(adapter);
        addButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank Match with only teamId set, so the editor receives a new Match rather
                // than one from the list.
                Match tournament = new Match();
                tournament.teamId = teamId;
                Intent intent = new Intent(TournamentWithoutScoreListActivity.this.context,
                        EditTournamentScoreActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("tournament", tournament);
                startActivity(intent);
            }
        });
        // The first load goes through onCacheLoaded, the same delayed path a TournamentScoreSavedEvent takes.
        onCacheLoaded(requestUrl, false);
    }

    @Override
    public final void onCacheLoaded(String requestUrl, boolean unUsed) {
        // Only the URL built in onCreate schedules work, 200 ms later, by triggering the pull
        // refresh automatically; any other URL is ignored.
        if (requestUrl.equals(this.requestUrl)) {
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.autoRefresh(false);
                }
            }, 200);
        }
    }

    @Override
    public final void onData(String requestUrl, ApiResult apiResult, JSONArray dataArray, Paging returnedPageInfo)
            throws JSONException {
        // Replies for other URLs are ignored. For this one, a 30001 code rebuilds or extends the
        // list, and any other code shows the server message and keeps the current rows.
        if (requestUrl.equals(this.requestUrl)) {
            switch (apiResult.code) {
            case 30001:
                try {
                    // No paging info, or a refresh flag, replaces the list; otherwise rows are
                    // appended. The adapter is notified even when the reply had no rows, so a
                    // cleared list is redrawn empty.
                    if (returnedPageInfo == null || returnedPageInfo.isRefresh) {
                        tournaments.clear();
                    }
                    if (dataArray.length() > 0) {
                        for (int i = 0; i < dataArray.length(); ++i) {
                            Match tournament = new Match(dataArray.getJSONObject(i));
                            tournaments.add(tournament);
                        }
                    }
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                ToastUtils.showShortToast(apiResult.message);
                break;
            }
            // The empty view is set when no rows remain, and refreshComplete always ends the
            // header animation.
            if (tournaments.size() == 0) {
                listView.setEmptyView(inflateEmptyContent());
            }
            refreshLayout.refreshComplete();
        }
    }

    @Override
    public final void onNoNetwork(String requestUrl) {
        // Unlike onData, this does not check the URL, so any network failure ends the refresh and
        // shows the empty view if no rows are listed.
        if (tournaments.size() == 0) {
            listView.setEmptyView(inflateEmptyContent());
        }
        refreshLayout.refreshComplete();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        eventBus.unregister(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
