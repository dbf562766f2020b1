/*
 * Lets the user move one team member, given by the "userId" extra, to another group of the team in
 * a match. A pull-to-refresh frame loads the target groups into groups, which MoveGroupAdapter
 * shows. The adapter's move callback asks for confirmation and then sends the change request.
 * onData routes both responses by tag; a successful move finishes the top activity and a failed
 * one reloads the list.
 */
package cn.gartezo.app.module.activity_and_match;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.NoticeDialog;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Paging;

import in.srain.cube.util.LocalDisplay;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 转组
 */

public class MoveGroupActivity extends BaseActivity {

    private String teamId;
    private String matchId;
    private ListView groupList;
    private String userId;
    private PtrFrameLayout ptrFrame;
    /**
     * Shared with the adapter, which is given this same list; onData changes it in place and then
     * calls notifyDataSetChanged.
     */
    private List<Option> groups = new ArrayList<>();
    private MoveGroupAdapter adapter;
    private Paging loadState = new Paging();

    @Override
    public final String getPageName() {
        return "MoveGroupActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userId = getIntent().getStringExtra("userId");
        matchId = getIntent().getStringExtra("matchId");
        teamId = getIntent().getStringExtra("teamId");

        // Final because the refresh handler captures it; every refresh sends the same matchId and
        // teamId.
        final Map<String, String> params = new HashMap<>();
        params.put("matchId", matchId);
        params.put("teamId", teamId);

        titleBar.setTitle("组员转移");

        setContentFromLayout(R.layout.move_group_activity);

        groupList = (ListView) findViewById(R.id.lv_groups);
        ptrFrame = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);

        MaterialHeader header = new MaterialHeader(context);
        int[] colors = getResources().getIntArray(R.array.google_colors);
        header.setColorSchemeColors(colors);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPadding(0, LocalDisplay.dp2px(15), 0, LocalDisplay.dp2px(15));
        header.setPtrFrameLayout(ptrFrame);

        // The list stays pinned while the header is pulled; the spinner shows for at least 600 ms
        // and closes in 100 ms.
        ptrFrame.setPinContent(true);
        ptrFrame.setDurationToClose(100);
        ptrFrame.setDurationToCloseHeader(100);
        ptrFrame.setLoadingMinTime(600);
        ptrFrame.setHeaderView(header);
        ptrFrame.addPtrUIHandler(header);
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Checks groupList rather than the content view passed in, so a pull refreshes
                // only when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, groupList, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Reset before each request; onData clears groups when the returned paging is null
                // or marked isRefresh, and otherwise appends.
                loadState.reset();
                sendFallbackRequest("/match/transformTargetGroup", "/match/transformTargetGroup", params, loadState, false);
            }
        });

        adapter = new MoveGroupAdapter(this, groups);
        adapter.listener = new MoveGroupAdapter.OnMoveClickListener() {
            @Override
            public void onMoveClick(final String targetGroup) {
                final NoticeDialog noticeDialog = new NoticeDialog(context);
                noticeDialog.setTitleText("提示");
                noticeDialog.setMessage("确定将其移动至此组？");
                noticeDialog.setOkButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        noticeDialog.dismiss();

                        showLoadingPopup("正在转移", false);
                        Map<String, String> param = new HashMap<>();
                        param.put("matchId", matchId);
                        param.put("teamId", teamId);
                        param.put("userId", userId);
                        param.put("targetGroup", targetGroup);
                        param.put("matchId", matchId);
                        sendFallbackRequest("/match/changeUserGroup", "/match/changeUserGroup", param, null, false);
                    }
                });
                noticeDialog.setDefaultCancelButton();
                noticeDialog.show();
            }
        };

        groupList.setAdapter(adapter);

        // The first load goes through autoRefresh, 200 ms after onCreate, so it shows the header
        // and is closed by refreshComplete like a manual pull.
        ptrFrame.postDelayed(new Runnable() {

            @Override
            public void run() {
                ptrFrame.autoRefresh(false);
            }
        }, 200);
    }

    @Override
    public final void onData(String action, ApiResult result, JSONArray data, Paging paging) throws JSONException {
        switch (action) {
            case "/match/transformTargetGroup":
                switch (result.code) {
                    case 30001:
                        // A parse failure is printed and keeps whatever groups were added before
                        // it; refreshComplete below still runs.
                        try {
                            if (paging == null || paging.isRefresh) {
                                groups.clear();
                            }

                            if (data.length() > 0) {
                                for (int i = 0; i < data.length(); ++i) {
                                    groups.add(new Option(data.getJSONObject(i)));
                                }
                            }
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        ToastUtils.showShortToast(result.message);

                }

                // Runs for every result code, so an error also shows the empty view when nothing
                // is listed and stops the spinner.
                if (groups.size() == 0) {
                    groupList.setEmptyView(getLayoutInflater().inflate(R.layout.empty_content, null));
                }
                ptrFrame.refreshComplete();
                break;
            case "/match/changeUserGroup":
                LoadingHelper.dismiss(loadingPopup);
                switch (result.code) {
                    case 30001:
                        ToastUtils.showShortToast("转移成功");
                        // Finishes the top of ActivityStack, which may not be this instance.
                        ActivityStack.getInstance().finishActivity(ActivityStack.peek());
                        break;
                    default:
                        // A failed move reloads the target groups before showing the server
                        // message.
                        ptrFrame.autoRefresh(false);
                        ToastUtils.showShortToast(result.message);

                }
                break;
        }
    }

    @Override
    public final void onNoNetwork(String action) {
        // Without network, the list request shows the empty view if nothing is listed and stops
        // the spinner; the move request only dismisses its popup.
        switch (action) {
            case "/match/transformTargetGroup":
                if (groups.size() == 0) {
                    groupList.setEmptyView(getLayoutInflater().inflate(R.layout.empty_content, null));
                }
                ptrFrame.refreshComplete();

                break;
            case "/match/changeUserGroup":
                LoadingHelper.dismiss(loadingPopup);
                break;
        }
    }
}
