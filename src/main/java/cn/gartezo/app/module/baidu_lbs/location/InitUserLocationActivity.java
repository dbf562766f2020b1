/*
 * Finds the user's location after registration, either from a Baidu location fix or from a
 * coordinate picked in a separate chooser screen, and saves it to the server before the
 * follow-sport page opens. onCreate wires the buttons and starts the location client.
 * LocationReceiver and coordinateReceiver both write the shared coordinate field, so whichever
 * result arrives last is what the finish button sends. The save reply comes back through onData,
 * which either opens the next page or shows the message and closes this screen. onDestroy stops
 * the client and drops the receiver.
 */
package cn.gartezo.app.module.baidu_lbs.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.BaseActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.GeoHash;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.CustomTitleBar;
import cn.gartezo.app.model.ApiResult;
import cn.gartezo.app.model.Coordinate;
import cn.gartezo.app.model.Paging;
import cn.gartezo.app.model.UserProfile;
import cn.gartezo.app.module.user.FollowSportActivity;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 初始化用户的位置。
 * 在注册之后, 跳转到关注运动页面之前执行这一步。
 */
public class InitUserLocationActivity extends BaseActivity {

    private CustomTitleBar customTitleBar;   //标题栏
    private TextView locationText;    //当前位置
    private ImageButton chooseButton; //手动选择坐标
    private Button finishButton;   //完成按钮

    private LocationClient locationClient = null;   //定位客户端
    /**
     * Starts as an empty Coordinate, so the finish button's null check passes even before any fix
     * or choice; it becomes null only if a chooser broadcast lacks the "coordinate" extra.
     */
    private Coordinate coordinate = new Coordinate();  //已选的坐标

    /**
     * Action string shared by the registration in the choose button and the chooser, which
     * broadcasts its result under it.
     */
    private String coordinateAction = "cn.gartezo.app.InitUserLocationActivity.getCoordinate"; //获取地理坐标
    private BroadcastReceiver coordinateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregisters on the first reply, so the receiver listens only between a chooser tap
            // and its answer.
            unregisterReceiver(this);
            boolean success = intent.getBooleanExtra("success", false);
            // When the chooser reports failure, or the "success" flag is missing, the previous
            // coordinate and label are kept.
            if (success) {
                Bundle bundle = intent.getExtras();
                coordinate = (Coordinate) bundle.getSerializable("coordinate");
                locationText.setText(coordinate.address);
            }
        }
    };


    @Override
    public String getPageName() {
        return "InitUserLocationActivity";
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        customTitleBar = titleBar;
        setContentFromLayout(R.layout.init_user_location);
        customTitleBar.setTitle("定位");

        locationText = (TextView) findViewById(R.id.tv_current_location);
        chooseButton = (ImageButton) findViewById(R.id.ibtn_choose_coordinate);
        finishButton = (Button) findViewById(R.id.btn_finish);

        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registering here rather than in onCreate keeps the receiver live only while a
                // chooser result is awaited.
                registerReceiver(coordinateReceiver, new IntentFilter(coordinateAction));
                IntentFactory.openCoordinateChooser(context, coordinateAction, null);
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (coordinate != null) {
                    Map<String, String> map = new HashMap<>();
                    // Numbers are turned into strings by appending an empty string; for example a
                    // longitude of 116.40 is sent as "116.4".
                    map.put("longitude", coordinate.longitude + "");
                    map.put("latitude", coordinate.latitude + "");
                    map.put("geoHashStr", coordinate.geoHashStr);
                    map.put("address", coordinate.address);
                    map.put("addressName", coordinate.addressName);
                    // The reply is handled in onData under the same path.
                    sendFallbackRequest("/user/saveUserCoordinate", "/user/saveUserCoordinate", map, null, false);
                }
            }
        });

        locationClient = new LocationClient(context);
        locationClient.registerLocationListener(new LocationReceiver());

        // bd09ll asks for Baidu latitude and longitude, Battery_Saving favours power over
        // accuracy, and setIsNeedAddress makes getAddrStr return the street address used as the
        // label.
        LocationClientOption option = new LocationClientOption();
        option.setCoorType("bd09ll");
        option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
        option.setIsNeedAddress(true);
        locationClient.setLocOption(option);

        // The client is started and an immediate fix is requested; results arrive in
        // LocationReceiver.
        locationClient.start();
        locationClient.requestLocation();
    }


    @Override
    public void onData(String apiPath, ApiResult result, JSONArray list, Paging paging) throws JSONException {
        switch (apiPath) {
            case "/user/saveUserCoordinate":
                switch (result.code) {
                    // 20007 means login is required: the login page opens and the top activity is
                    // finished, then the break leads on to the toast and a second finish of the
                    // stack top below.
                    case 20007: //需要登录
                        IntentFactory.openLogin(this);
                        ActivityStack.getInstance().finishActivity(ActivityStack.getInstance().peek());
                        break;
                    // 30001 is a successful save; the return skips the toast and finish that
                    // follow the switch.
                    case 30001: //保存成功
                        ActivityStack.getInstance().finishActivity(ActivityStack.getInstance().peek());

                        Intent intent = new Intent(context, FollowSportActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // FollowSportActivity receives usedWhenRegister set to true and a
                        // UserProfile carrying only the current userId.
                        intent.putExtra("usedWhenRegister", true);
                        UserProfile user = new UserProfile();
                        user.userId = MyApplication.getInstance().userId;
                        intent.putExtra("user", user);
                        startActivity(intent);
                        return;

                    // Any other code shows the server's message and closes the screen through the
                    // lines after the switch.
                    default:
                        break;
                }
                ToastUtils.showShortToast(result.message);
                ActivityStack.getInstance().finishActivity(ActivityStack.getInstance().peek());
                break;
        }
    }


    @Override
    public void onNoNetwork(String apiPath) {
        switch (apiPath) {
            case "/user/saveUserCoordinate":
                // Without network the save is dropped and the screen closes, so the coordinate is
                // not stored on the server.
                ActivityStack.getInstance().finishActivity(ActivityStack.getInstance().peek());
                break;
        }
    }


    /**
     * Baidu callback for location fixes; a null location is ignored, leaving the label and
     * coordinate as they were.
     */
    private final class LocationReceiver implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location != null) {
                locationText.setText(location.getAddrStr());

                Coordinate coordinate = new Coordinate();
                coordinate.longitude = location.getLongitude();
                coordinate.latitude = location.getLatitude();
                // The geohash is computed from the same latitude and longitude, so the server
                // receives both forms.
                coordinate.geoHashStr = GeoHash.getInstance().encode(location.getLatitude(), location.getLongitude());
                coordinate.address = location.getAddrStr();
                // address and addressName both take the same street address string.
                coordinate.addressName = location.getAddrStr();
                // Replaces the activity's coordinate and publishes it as the application state, so
                // a fix that arrives later also overwrites a coordinate picked in the chooser.
                InitUserLocationActivity.this.coordinate = coordinate;
                // 保存更新后的地理坐标。
                MyApplication.getInstance().state = coordinate;
            }
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the top of the activity stack; returning false leaves the key event
        // unconsumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ActivityStack.getInstance().finishActivity(ActivityStack.getInstance().peek());
        }
        return false;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops location updates when the screen is destroyed.
        if (locationClient != null) {
            locationClient.stop();
            locationClient = null;
        }
        // The receiver is registered only after a chooser tap and unregisters itself on reply, so
        // this call can throw for a receiver that is not registered; the catch keeps onDestroy
        // from failing.
        try {
            unregisterReceiver(coordinateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
