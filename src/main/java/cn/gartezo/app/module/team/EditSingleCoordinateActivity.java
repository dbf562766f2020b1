/*
 * Lets the user edit, reset or delete one team coordinate that arrives serialized in the launching
 * Intent, along with the team id, the caller's broadcast action and the save and delete URLs.
 * Picking a place goes through a chooser screen that answers on a private broadcast action;
 * coordinateReceiver catches that reply, replaces the shared coordinate field and refreshes the
 * form. Save and delete send parameter maps through sendFallbackRequest, and onData handles the
 * reply, broadcasts the result on the caller's action and closes the screen. Leaving through the
 * title back button or the back key asks for confirmation first, then broadcasts success=false.
 */
package cn.gartezo.app.module.team;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.R;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.LoadingHelper;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.common.view.NoticeDialog;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Coordinate;
import cn.gartezo.app.model.Paging;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class EditSingleCoordinateActivity extends BaseActivity {
    private Coordinate coordinate;
    private String teamId;
    /**
     * Private action the coordinate chooser is told to reply on; the receiver registered in
     * onCreate listens on this action.
     */
    private String chooseCoordinateAction = "cn.gartezo.app.EditSingleCoordinateActivity.chooseCoordinate";
    /**
     * Broadcast action supplied by the caller; both the cancel path and sendResultBroadcast send
     * one broadcast on it so the caller learns the outcome.
     */
    private String action;
    /**
     * Either this flag or isAddNew hides the delete button in onCreate.
     */
    private boolean isLastOne;
    private boolean isAddNew;
    private String saveCoordinateUrl;
    private String deleteCoordinateUrl;

    private CustomTitleBar customTitleBar;
    private RelativeLayout chooseCoordinateLayout;
    private TextView addressText;
    private LinearLayout detailPanel;
    private EditText addressNameEdit;
    private CheckBox defaultCheckBox;
    private LinearLayout resetButtonLayout;
    private LinearLayout deleteButtonLayout;

    @Override
    public String getPageName() {
        return "EditSingleCoordinateActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        customTitleBar = titleBar;
        setContentFromLayout(R.layout.edit_single_coordinate);
        customTitleBar.setTitle(R.string.edit_single_coordinate);
        customTitleBar.setOnLeftImageBtnClickedListener(new CustomTitleBar.LeftImageBtnClickedListener() {
            @Override
            public void onLeftImageBtnClicked() {
                final NoticeDialog dialog = new NoticeDialog(context);
                dialog.setTitleText("提示");
                dialog.setMessage("确定放弃编辑？");
                dialog.setOkButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // Cancelling reports success=false with no coordinate, then finishes
                        // whatever ActivityStack.peek() returns as the top activity.
                        Intent intent = new Intent(action);
                        intent.setPackage(getPackageName());
                        intent.putExtra("success", false);
                        sendBroadcast(intent);
                        ActivityStack.getInstance();
                        ActivityStack.finishActivity(ActivityStack.peek());
                    }
                });
                dialog.setDefaultCancelButton();
                dialog.show();
            }
        });
        customTitleBar.setRightBtnText(R.string.save);
        customTitleBar.setOnRightBtnClickedListener(new CustomTitleBar.RightBtnClickedListener() {
            @Override
            public void onRightBtnClicked(View view) {
                // A coordinate without a geohash has not had a place picked yet, for example a new
                // one or one just reset, so saving is refused with a toast.
                if (StringUtils.isEmpty(coordinate.geoHashStr)) {
                    ToastUtils.showShortToast("请选择地点");
                } else {
                    // Disabled to prevent a second submit while the request is pending; onData and
                    // onNoNetwork turn it back on for the save request.
                    customTitleBar.setRightTextBtnEnabled(false);
                    String addressName = addressNameEdit.getText().toString().trim();
                    // A blank custom name falls back to the full address, so the name sent is the
                    // address whenever the user leaves the field empty.
                    if (StringUtils.isEmpty(addressName)) {
                        coordinate.addressName = coordinate.address;
                    } else {
                        coordinate.addressName = addressName;
                    }
                    Map<String, String> params = new HashMap<>();
                    params.put("teamId", teamId);
                    params.put("id", coordinate.id);
                    params.put("longitude", "" + coordinate.longitude);
                    params.put("latitude", "" + coordinate.latitude);
                    params.put("geoHashStr", coordinate.geoHashStr);
                    params.put("address", coordinate.address);
                    params.put("addressName", coordinate.addressName);
                    // The flag is taken from the checkbox rather than coordinate.isOften, so
                    // toggling the box alone is enough to change it on save.
                    params.put("isOften", defaultCheckBox.isChecked() ? "1" : "0");
                    showLoadingPopup("正在保存", false);
                    // The same URL is passed as both of the first two arguments; onData later
                    // tells the replies apart by comparing its url with the stored save and delete
                    // URLs.
                    sendFallbackRequest(saveCoordinateUrl, saveCoordinateUrl, params, null, false);
                }
            }
        });
        chooseCoordinateLayout = (RelativeLayout) findViewById(R.id.rl_btn_choose_coordinate);
        addressText = (TextView) findViewById(R.id.tv_address);
        detailPanel = (LinearLayout) findViewById(R.id.ll_detail_panel);
        addressNameEdit = (EditText) findViewById(R.id.et_address_name);
        defaultCheckBox = (CheckBox) findViewById(R.id.cb_default_coordinate);
        resetButtonLayout = (LinearLayout) findViewById(R.id.ll_btn_reset);
        deleteButtonLayout = (LinearLayout) findViewById(R.id.ll_btn_delete);
        Intent intent = getIntent();
        coordinate = (Coordinate) intent.getSerializableExtra("coordinate");
        teamId = intent.getStringExtra("teamId");
        action = intent.getStringExtra("action");
        isLastOne = intent.getBooleanExtra("lastOne", false);
        isAddNew = intent.getBooleanExtra("addNew", false);
        saveCoordinateUrl = intent.getStringExtra("saveCoordinateUrl");
        deleteCoordinateUrl = intent.getStringExtra("deleteCoordinateUrl");
        if (isLastOne || isAddNew) {
            deleteButtonLayout.setVisibility(View.GONE);
        }
        // With no id there is nothing to show yet, so the detail panel stays hidden until the
        // receiver delivers a chosen place.
        if (StringUtils.isEmpty(coordinate.id)) {
            detailPanel.setVisibility(View.GONE);
        } else {
            showCoordinate(coordinate);
        }
        // Registered before the chooser can be opened, so its reply can be received; onDestroy
        // unregisters it.
        registerReceiver(coordinateReceiver, new IntentFilter(chooseCoordinateAction));
        chooseCoordinateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current coordinate is passed as the chooser's starting point only when it
                // has both an id and a geohash; otherwise the chooser gets null.
                if (StringUtils.isEmpty(coordinate.id) || StringUtils.isEmpty(coordinate.geoHashStr)) {
                    IntentFactory.openCoordinateChooser(context, chooseCoordinateAction, null);
                } else {
                    IntentFactory.openCoordinateChooser(context, chooseCoordinateAction, coordinate);
                }
            }
        });
        resetButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addressText.setText("");
                detailPanel.setVisibility(View.GONE);
                addressNameEdit.setText("");
                defaultCheckBox.setChecked(false);
                // Reset clears every field except the id, so a later save still targets the same
                // record, while the empty geohash makes the save button refuse until a new place
                // is picked.
                String id = coordinate.id;
                coordinate = new Coordinate();
                coordinate.id = id;
            }
        });
        deleteButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final NoticeDialog dialog = new NoticeDialog(context);
                dialog.setTitleText("提示");
                dialog.setMessage("确定删除？");
                dialog.setOkButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        Map<String, String> params = new HashMap<>();
                        // Deletion sends only the coordinate id.
                        params.put("coordinateId", coordinate.id);
                        showLoadingPopup("正在删除", false);
                        sendFallbackRequest(deleteCoordinateUrl, deleteCoordinateUrl, params, null, false);
                    }
                });
                dialog.setDefaultCancelButton();
                dialog.show();
            }
        });
    }

    /**
     * 接收选择地点的结果
     */
    private BroadcastReceiver coordinateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Replies without success=true are ignored and leave the current coordinate unchanged.
            if (intent.getBooleanExtra("success", false)) {
                Bundle bundle = intent.getExtras();
                String id = coordinate.id;
                coordinate = (Coordinate) bundle.getSerializable("coordinate");
                // The chosen coordinate replaces the current one; if it carries no id, the
                // previous id is copied in so the existing record's id survives a new pick.
                if (StringUtils.isEmpty(coordinate.id)) {
                    coordinate.id = id;
                }
                showCoordinate(coordinate);
            }
        }
    };

    /**
     * Fills the form from the given coordinate and makes the detail panel visible, which the no-id
     * case in onCreate and the reset button hide.
     */
    private void showCoordinate(Coordinate coordinate) {
        detailPanel.setVisibility(View.VISIBLE);
        addressText.setText(coordinate.address);
        addressNameEdit.setText(coordinate.addressName);
        defaultCheckBox.setChecked(coordinate.isOften);
    }

    @Override
    public void onData(String url, ApiResult apiResult, JSONArray dataArray, Paging paging) throws JSONException {
        // Replies are routed by URL; any URL other than the save or delete URL is ignored.
        if (url.equals(saveCoordinateUrl)) {
            customTitleBar.setRightTextBtnEnabled(true);
            LoadingHelper.dismiss(loadingPopup);
            // Code 30001 is the only case treated as success; 20010 and every other code just show
            // the server's message and keep the screen open so the user can try again.
            switch (apiResult.code) {
            case 30001:
                ToastUtils.showShortToast("保存成功");
                // The record in the first element of dataArray replaces the local copy, so the
                // result broadcast carries the server's version rather than the form values.
                coordinate = new Coordinate(dataArray.getJSONObject(0));
                // Type 0 marks a save and type 1 a delete, so one receiver on the caller's side
                // can handle both outcomes.
                sendResultBroadcast(0);
                break;
            case 20010:
                ToastUtils.showShortToast(apiResult.message);
                break;
            default:
                ToastUtils.showShortToast(apiResult.message);
                break;
            }
        } else if (url.equals(deleteCoordinateUrl)) {
            LoadingHelper.dismiss(loadingPopup);
            switch (apiResult.code) {
            case 30001:
                ToastUtils.showShortToast("删除成功");
                sendResultBroadcast(1);
                break;
            case 20010:
                ToastUtils.showShortToast(apiResult.message);
                break;
            default:
                ToastUtils.showShortToast(apiResult.message);
                break;
            }
        }
    }

    @Override
    public void onNoNetwork(String message) {
        LoadingHelper.dismiss(loadingPopup);
        // The message is compared with the save URL, so the save button is re-enabled only when
        // the save request had no network; the loading popup is dismissed in every case.
        if (message.equals(saveCoordinateUrl)) {
            customTitleBar.setRightTextBtnEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(coordinateReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Mirrors the title bar's back button: the back key shows the same confirmation, and only
        // the OK button broadcasts success=false and closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final NoticeDialog dialog = new NoticeDialog(context);
            dialog.setTitleText("提示");
            dialog.setMessage("确定放弃编辑？");
            dialog.setOkButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    Intent intent = new Intent(action);
                    intent.setPackage(getPackageName());
                    intent.putExtra("success", false);
                    sendBroadcast(intent);
                    ActivityStack.getInstance();
                    ActivityStack.finishActivity(ActivityStack.peek());
                }
            });
            dialog.setDefaultCancelButton();
            dialog.show();
        }
        // The key event is reported as not handled for every key, the back key included.
        return false;
    }

    /**
     * Broadcasts success=true with the given type and the current coordinate on the caller's
     * action, then finishes the top activity of ActivityStack; both success branches in onData end
     * here.
     */
    private void sendResultBroadcast(int type) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        intent.putExtra("success", true);
        intent.putExtra("type", type);
        intent.putExtra("coordinate", coordinate);
        this.sendBroadcast(intent);
        ActivityStack.getInstance();
        ActivityStack.finishActivity(ActivityStack.peek());
    }
}
