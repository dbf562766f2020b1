/*
 * Lists the coordinates fetched from the URL passed in the launching intent, lets the user edit,
 * add or delete them, and reports back to the caller by broadcasting on the caller's action. Edits
 * and additions happen in EditSingleCoordinateActivity, which answers with a broadcast on
 * editCoordinateAction that editReceiver merges into the coordinates list. Deletes started here go
 * through a request whose response, handled in onData, removes selectedCoordinate. In choose mode
 * a tapped row is broadcast as the choice; otherwise leaving broadcasts the remaining count. The
 * receiver is registered at the end of onCreate and unregistered in onDestroy.
 */
package cn.gartezo.app.module.team;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.NoticeDialog;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Coordinate;
import cn.gartezo.app.model.Paging;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑地址管理页
 * 
 */
public class EditTeamOrUserCoordinatesActivity extends BaseActivity {

    private SwipeMenuListView coordinateListView;
    private TeamCoordinateAdapter adapter;
    /**
     * Overwritten from the intent extra, which has the same default. It decides whether leaving
     * cancels or reports the count, and whether rows react to taps.
     */
    private boolean chooseMode = true;
    /**
     * The same list instance is handed to the adapter, and each change to it is followed by
     * notifyDataSetChanged.
     */
    private List<Coordinate> coordinates = new ArrayList<Coordinate>();
    private CustomTitleBar titleBar;
    /**
     * Sent to the child edit screen as its reply action and used as the filter for editReceiver,
     * so both uses must stay identical.
     */
    private String editCoordinateAction = "cn.gartezo.app.EditTeamCoordinateActivity.editCoordinate";

    /**
     * Set when a delete is confirmed and read when the delete response arrives in onData.
     */
    private Coordinate selectedCoordinate;
    private LinearLayout addCoordinateButton;

    // 返回结果时发送广播的action
    private String action;
    /**
     * May be absent: the edit path sends "" in its place, while the add path passes it on
     * unchanged.
     */
    private String teamId;

    /*
     协议 URL
     */

    // 获得地址列表
    private String getCoordinateUrl;
    // 保存地址列表
    private String saveCoordinateUrl;
    // 删除地址列表
    private String deleteCoordinateUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableGuideOverlay();
        titleBar = super.titleBar;
        setContentFromLayout(R.layout.edit_user_or_team_coordinates);
        titleBar.setTitle(getString(R.string.edit_coordinates));

        titleBar.setOnLeftImageBtnClickedListener(new CustomTitleBar.LeftImageBtnClickedListener() {
            @Override
            public void onLeftImageBtnClicked() {
                // Mirrors the back-key handling in onKeyDown.
                if (chooseMode) {
                    cancelWithoutResult();
                } else {
                    finishWithResult();
                }
            }
        });

        coordinateListView = (SwipeMenuListView) findViewById(R.id.swlv_address);
        addCoordinateButton = (LinearLayout) findViewById(R.id.ll_btn_add_coordinate);
        // 启动本Activity的Intent
        Intent intent = getIntent();
        // These URLs double as request tags, and onData routes each response by comparing its url
        // against them with equals.
        getCoordinateUrl = intent.getStringExtra("getCoordinateUrl");
        saveCoordinateUrl = intent.getStringExtra("saveCoordinateUrl");
        deleteCoordinateUrl = intent.getStringExtra("deleteCoordinateUrl");
        action = intent.getStringExtra("action");
        teamId = intent.getStringExtra("teamId");
        chooseMode = intent.getBooleanExtra("chooseMode", true);

        // 每次进入这个页面都要重新获取地址数据
        showLoadingPopup("正在加载地址", false);
        // The tag equals the URL so that onData can recognise the reply; the loading popup is
        // dismissed in onData or onNoNetwork.
        sendGetRequest(getCoordinateUrl, getCoordinateUrl, null, false);

        adapter = new TeamCoordinateAdapter(context, coordinates);

        // Item order matters: the edit item becomes index 0 and the delete item index 1, matching
        // the switch in onMenuItemClick.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "edit" item
                SwipeMenuItem copyItem = new SwipeMenuItem(context);
                // set item background
                copyItem.setBackground(R.color.menu_color_gray);
                // set item title
                copyItem.setTitle("编辑");
                copyItem.setTitleSize(17);
                copyItem.setTitleColor(Color.WHITE);
                // Each menu item is 90 dp wide, converted to pixels.
                copyItem.setWidth(in.srain.cube.util.LocalDisplay.dp2px(90));

                // add to menu
                menu.addMenuItem(copyItem);
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(context);
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                deleteItem.setWidth(in.srain.cube.util.LocalDisplay.dp2px(90));
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(17);
                deleteItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };

        // set creator
        coordinateListView.setMenuCreator(creator);

        coordinateListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                switch (index) {
                case 0:
                    // The position indexes coordinates directly, which relies on the adapter
                    // showing this list in the same order.
                    Coordinate coordinate = coordinates.get(position);
                    Intent intent = new Intent(context, EditSingleCoordinateActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("action", editCoordinateAction);
                    intent.putExtra("coordinate", coordinate);
                    intent.putExtra("teamId", StringUtils.isEmpty(teamId) ? "" : teamId);
                    // Tells the child whether this is the only coordinate; for example, a size of
                    // 1 gives true.
                    intent.putExtra("lastOne", coordinates.size() == 1);
                    intent.putExtra("addNew", false);
                    intent.putExtra("saveCoordinateUrl", saveCoordinateUrl);
                    intent.putExtra("deleteCoordinateUrl", deleteCoordinateUrl);
                    startActivity(intent);
                    break;
                case 1:
                    // Keeps at least one coordinate: with a size of 1 the dialog is skipped and
                    // only a toast is shown.
                    if (coordinates.size() > 1) {
                        NoticeDialog dialog = new NoticeDialog(context);
                        dialog.setTitleText("提示");
                        dialog.setMessage("确定删除？");

                        dialog.setOkButton(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The item is read when OK is pressed, not when the menu was
                                // swiped, so position must still point at the same entry.
                                selectedCoordinate = coordinates.get(position);
                                Map<String, String> param = new HashMap<String, String>();
                                param.put("coordinateId", selectedCoordinate.id);
                                showLoadingPopup("正在删除", false);
                                sendFallbackRequest(deleteCoordinateUrl, deleteCoordinateUrl, param, null, false);
                            }
                        });

                        dialog.setDefaultCancelButton();
                        dialog.show();
                    } else {
                        ToastUtils.showShortToast("至少设置一个活动地点");
                    }
                    break;
                default:
                    break;
                }
                return false;
            }
        });

        coordinateListView.setAdapter(adapter);

        if (chooseMode) {
            coordinateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Returns the tapped coordinate to the caller with success=true.
                    Intent intent = new Intent(action);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("coordinate", coordinates.get(position));
                    intent.putExtra("success", true);
                    intent.putExtras(bundle);
                    sendBroadcast(intent);
                    ActivityStack.getInstance();
                    // Finishes whatever activity is on top of ActivityStack instead of calling
                    // finish() directly.
                    ActivityStack.finishActivity(ActivityStack.peek());
                }
            });
        }

        addCoordinateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, EditSingleCoordinateActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("action", editCoordinateAction);
                // A blank Coordinate with addNew=true makes the child screen create a new entry
                // rather than edit one.
                intent.putExtra("coordinate", new Coordinate());
                intent.putExtra("teamId", teamId);
                intent.putExtra("lastOne", coordinates.size() == 1);
                intent.putExtra("addNew", true);
                intent.putExtra("saveCoordinateUrl", saveCoordinateUrl);
                intent.putExtra("deleteCoordinateUrl", deleteCoordinateUrl);
                startActivity(intent);
            }
        });

        // Must stay paired with unregisterReceiver in onDestroy.
        registerReceiver(editReceiver, new IntentFilter(editCoordinateAction));
    }

    @Override
    public void onData(String url, ApiResult ar, JSONArray totalList, Paging paging) throws JSONException {
        if (url.equals(getCoordinateUrl)) {
            LoadingHelper.dismiss(loadingPopup);
            switch (ar.code) {
            // Code 30001 counts as success. Rows are appended to whatever the list already holds,
            // and the only fetch is the one in onCreate.
            case 30001:
                for (int i = 0; i < totalList.length(); i++) {
                    JSONObject jo = totalList.getJSONObject(i);
                    coordinates.add(new Coordinate(jo));
                }
                adapter.notifyDataSetChanged();
                break;
            default:
                ToastUtils.showShortToast(ar.message);
                break;
            }
        } else if (url.equals(deleteCoordinateUrl)) {
            LoadingHelper.dismiss(loadingPopup);
            switch (ar.code) {
            case 30001:
                ToastUtils.showShortToast("删除成功");
                // List.remove(Object) matches through Coordinate's equals.
                coordinates.remove(selectedCoordinate);
                adapter.notifyDataSetChanged();
                break;
            // Only code 20010 shows the server message on delete; any other non-success code is
            // passed over silently.
            case 20010:
                ToastUtils.showShortToast(ar.message);
                break;
            }
        }
    }

    /**
     * Receives results from the child edit screen. A type extra of 0 (the default) means add or
     * edit, 1 means delete, and anything is ignored unless success is true.
     */
    private BroadcastReceiver editReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = intent.getBooleanExtra("success", false);
            if (success) {
                int editType = intent.getIntExtra("type", 0);
                // 获取该地址,需要Coordinate实现序列化
                Coordinate coordinate = (Coordinate) intent.getSerializableExtra("coordinate");
                switch (editType) {
                case 0: // add/edit
                    boolean addNew = true;
                    for (int i = 0; i < coordinates.size(); i++) {
                        // 判断是不是已经存在地址列表
                        if (coordinates.get(i).id.equals(coordinate.id)) {
                            coordinates.add(i, coordinate);
                            coordinates.remove(i + 1);
                            addNew = false;
                            break;
                        }
                    }
                    // No id matched, so the coordinate is appended at the end.
                    if (addNew) {
                        coordinates.add(coordinate);
                    }
                    adapter.notifyDataSetChanged();
                    break;
                case 1: // delete
                    // The coordinate is deserialized from the intent, so removal depends on
                    // Coordinate's equals.
                    coordinates.remove(coordinate);
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
                }
            }
        }
    };

    @Override
    public void onNoNetwork(String url) {
        // Only the popup is dismissed; the list keeps its current contents.
        LoadingHelper.dismiss(loadingPopup);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (chooseMode) {
                cancelWithoutResult();
            } else {
                finishWithResult();
            }
        }
        return false;
    }

    /**
     * Reports success with the current count; for example, three coordinates give num=3.
     */
    private void finishWithResult() {
        Intent intent = new Intent(action);
        intent.putExtra("success", true);
        intent.putExtra("num", coordinates.size());
        sendBroadcast(intent);
        ActivityStack.getInstance();
        ActivityStack.finishActivity(ActivityStack.peek());
    }

    /**
     * Reports success=false and sends no data.
     */
    private void cancelWithoutResult() {
        Intent intent = new Intent(action);
        intent.putExtra("success", false);
        sendBroadcast(intent);
        ActivityStack.getInstance();
        ActivityStack.finishActivity(ActivityStack.peek());
    }

    @Override
    public String getPageName() {
        return EditTeamOrUserCoordinatesActivity.class.getSimpleName();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(editReceiver);
    }

}
