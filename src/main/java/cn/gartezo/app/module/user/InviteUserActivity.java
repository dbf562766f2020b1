/*
 * Sends a team invitation to one user. The caller passes the candidate teams and the invitee's id,
 * a list tap marks the chosen team, and the send button posts "/team/inviteJoin" with that teamId
 * and the userId. On code 30001 the page confirms and finishes; other codes show the server
 * message and keep the page open for another attempt.
 */
package cn.gartezo.app.module.user;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.Team;
import cn.gartezo.app.module.team.SimpleTeamAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class InviteUserActivity extends BaseActivity {
    private CustomTitleBar titleBar;
    private ListView teamListView;

    private String teamId;
    private String userId;
    private List<Team> teams = new ArrayList<>();

    @Override
    public final String getPageName() {
        return "InviteUserActivity";
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleBar = super.titleBar;
        setContentFromLayout(R.layout.invite_user);
        titleBar.setTitle(getString(R.string.invite_user));
        // Expects a non-empty "teamList" extra, because the first entry is read at the end of
        // onCreate.
        teams = (ArrayList<Team>) (getIntent().getSerializableExtra("teamList"));
        userId = getIntent().getStringExtra("userId");
        titleBar.setRightBtnText(R.string.send);
        titleBar.setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {
            @Override
            public void onRightBtnClicked(View v) {
                Map<String, String> params = new HashMap<>();
                params.put("teamId", teamId);
                params.put("userId", userId);
                showLoadingPopup("正在发送邀请", false);
                sendFallbackRequest("/team/inviteJoin", "/team/inviteJoin", params, null, false);
            }
        });

        teamListView = (ListView) findViewById(R.id.lv_manage_team);
        final SimpleTeamAdapter adapter = new SimpleTeamAdapter(context, teams);
        teamListView.setAdapter(adapter);
        teamListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // selectedIndex tells the adapter which row to highlight, and invalidating redraws
                // every row so the previous highlight clears.
                adapter.selectedIndex = position;
                adapter.notifyDataSetInvalidated();
                Team team = teams.get(position);
                teamId = team.teamId;

            }
        });
        // Preselects the first team so that send works before any tap; later taps replace it.
        teamId = teams.get(0).teamId;
    }

    @Override
    public final void onData(String action, ApiResult data, JSONArray json, Paging paging) throws JSONException {
        switch (action) {
            case "/team/inviteJoin":
                // The popup is dismissed before the code check so it closes on both success and
                // failure.
                LoadingHelper.dismiss(loadingPopup);
                switch (data.code) {
                    case 30001:
                        ToastUtils.showShortToast("邀请成功，等待对方确认");
                        ActivityStack.getInstance();
                        ActivityStack.finishActivity(ActivityStack.peek());
                        break;
                    default:
                        ToastUtils.showShortToast(data.message);
                        break;
                }
                break;
        }

    }

    @Override
    public final void onNoNetwork(String action) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
