/*
 * Shows a location filter menu inside a parent MatchSearchFragment with two tabs: a list of
 * distance presets around the device's current city, and a province, city and area picker backed
 * by a SQLite file copied from assets on first use. onCreate reads the filter group and the last
 * chosen city and area from the arguments and loads the provinces. onCreateView wires the lists,
 * then either uses the location already kept in the application or starts a Baidu location request
 * behind a loading cover. Province and city taps only set pending ids; they become the selected
 * ids when an area is tapped, and that tap writes the chosen codes into the parent's selectors and
 * runs its search. The province, city and area lists are shared with their adapters, so each
 * reload clears and refills the same list and then notifies the adapter.
 */
package cn.gartezo.app.module.activity_and_match.menu;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.GeoHash;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.http.DeviceHeaders;
import cn.gartezo.app.common.view.jump_beans.JumpingBeans;
import cn.gartezo.app.model.ChoiceItem;
import cn.gartezo.app.model.Coordinate;
import cn.gartezo.app.model.FilterGroup;
import cn.gartezo.app.model.FilterItem;
import cn.gartezo.app.module.activity_and_match.MatchSearchFragment;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 位置筛选菜单
 */
public final class LocationMenuFragment extends Fragment {

    /**
     * Set to parentMenu.items itself, so the custom entry appended in onCreate and the selected
     * flags set here change the group handed in through the arguments.
     */
    private ArrayList<FilterItem> menuItems;
    private Context context;
    private String dbDirectory;
    private SQLiteDatabase database;
    private FilterGroup parentMenu; // 父亲筛选，用于存储以筛选的项目

    private FrameLayout panelLayout; // 支持点击

    private LinearLayout firstLevelPanel; // 第一等级

    private LinearLayout nearbyButton; // 附近
    private TextView nearbyHint;
    private LinearLayout areaButton; // 区域
    private TextView areaHint;

    private LinearLayout currentCityPanel;
    private TextView currentCityText;
    private LinearLayout toggleCityPanel;
    private TextView targetCityText;
    private TextView toggleCityButton;

    private LinearLayout areaPanel; // 区域-地区

    private ListView nearbyList; // 附近-项目
    private ListView provinceList;
    private ListView cityList;
    private ListView areaList;

    // 读取位置

    private ViewStub loadingViewStub;
    LinearLayout coverPanel;
    LinearLayout loadingPanel;
    private TextView loadingHint;
    LinearLayout loadFailPanel;
    private TextView relocateButton;

    private boolean showNearby = true; // 显示附近选择
    private boolean showArea = false; // 显示地区选择

    /**
     * These three lists go to their adapters without copying, so every reload must clear and
     * refill them in place and then call notifyDataSetChanged on the matching adapter.
     */
    private List<ChoiceItem> provinces = new ArrayList<ChoiceItem>();
    private List<ChoiceItem> cities = new ArrayList<ChoiceItem>();
    private List<ChoiceItem> areas = new ArrayList<ChoiceItem>();
    private LocationListAdapter areaAdapter;

    /**
     * True while the area list is showing and false while the province and city lists are showing;
     * switchTab reads it to decide whether the toggle-city bar appears.
     */
    private boolean cityPanelVisible = true; // 显示切换城市栏

    /**
     * Committed ids: they change only when an area is tapped or when a city is shown from the
     * location or the arguments, and the toggle-city button restores the lists from them.
     */
    private String selectedProvinceId; // 已选省id
    private String selectedCityId; // 已选市id
    private String selectedAreaId;

    /**
     * Set by province and city taps while browsing, and copied into the committed ids only when an
     * area in that city is tapped, so backing out without picking an area leaves the committed
     * filter as it was.
     */
    private String pendingProvinceId; // 待选省
    private String pendingCityId; // 待选市

    /**
     * Taken from the arguments; when set, the area tab opens on this city and area instead of the
     * located city.
     */
    String lastCityId;
    String lastAreaId;

    /**
     * Holds the device location, from the application state or from the Baidu callback; nearby
     * choices end with a failure toast while it is null.
     */
    Coordinate currentLocation;

    private LocationClient locationClient = null; // 读取百度定位

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this.getContext();
        Bundle bundle = getArguments();

        // The arguments must carry a FilterGroup under parentMenu; a missing bundle or group ends
        // in a NullPointerException.
        parentMenu = (FilterGroup) bundle.getSerializable("parentMenu");
        menuItems = parentMenu.items;

        lastAreaId = bundle.getString("lastAreaId");
        lastCityId = bundle.getString("lastCityId");

        showNearby = bundle.getBoolean("showNearby", false);
        showArea = bundle.getBoolean("showArea", false);

        // Appends one custom entry at the end unless it is already there, so reopening the menu on
        // the same group does not add a second one; the list must not be empty, because get(size -
        // 1) is read first.
        if (!menuItems.get(menuItems.size() - 1).value.equals("自定义")) {
            FilterItem item = new FilterItem();
            item.value = "自定义";
            menuItems.add(item);
        }

        // 数据库位置文件
        dbDirectory = MyApplication.getInstance().getDatabasePath("gartezo.db").getParent() + "/";
        // Copies the bundled file only when no copy exists yet; a failed copy deletes the partial
        // file so the next start copies again instead of opening a truncated database.
        if (!new File(dbDirectory + "location.db").exists()) {
            try {
                copyDatabaseFromAssets();
            } catch (Exception e) {
                e.printStackTrace();
                new File(dbDirectory + "location.db").delete();
            }
        }
        database = SQLiteDatabase.openDatabase(dbDirectory + "location.db", null, SQLiteDatabase.OPEN_READWRITE);

        // Provinces are loaded once here, before any view exists, and the province list adapter
        // created in onCreateView reuses them.
        loadProvinces();
    }

    private void copyDatabaseFromAssets() throws Exception {
        InputStream in = context.getAssets().open("location.db");
        FileOutputStream out = new FileOutputStream(dbDirectory + "location.db");
        // Copies in 1024-byte chunks, writing only the bytes each read returned, so the last
        // partial chunk is not padded.
        byte[] buffer = new byte[1024];
        int readBytes = 0;
        while ((readBytes = in.read(buffer)) > 0) {
            out.write(buffer, 0, readBytes);
        }

        out.flush();
        out.close();
        in.close();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.location_menu, container, false);

        panelLayout = (FrameLayout) view.findViewById(R.id.fl_panel);
        firstLevelPanel = (LinearLayout) view.findViewById(R.id.ll_first_level_panel);
        nearbyButton = (LinearLayout) view.findViewById(R.id.ll_btn_nearby);
        nearbyHint = (TextView) view.findViewById(R.id.tv_nearby_hint);
        areaButton = (LinearLayout) view.findViewById(R.id.ll_btn_area);
        areaHint = (TextView) view.findViewById(R.id.tv_area_hint);

        currentCityPanel = (LinearLayout) view.findViewById(R.id.ll_current_city_panel);
        currentCityText = (TextView) view.findViewById(R.id.tv_current_city);
        toggleCityPanel = (LinearLayout) view.findViewById(R.id.ll_toggle_city_panel);
        targetCityText = (TextView) view.findViewById(R.id.tv_target_city);
        toggleCityButton = (TextView) view.findViewById(R.id.tv_btn_toggle_city);

        areaPanel = (LinearLayout) view.findViewById(R.id.ll_area_panel);

        nearbyList = (ListView) view.findViewById(R.id.lv_nearby);
        provinceList = (ListView) view.findViewById(R.id.lv_province);
        cityList = (ListView) view.findViewById(R.id.lv_city);
        areaList = (ListView) view.findViewById(R.id.lv_area);

        // The column width is two sevenths of in.srain.cube.util.LocalDisplay.SCREEN_WIDTH_PIXELS, and the division happens first
        // on ints, so it truncates: a value of 100 gives 14 * 2 = 28, not 28.57.
        firstLevelPanel.setLayoutParams(new LinearLayout.LayoutParams(in.srain.cube.util.LocalDisplay.SCREEN_WIDTH_PIXELS / 7 * 2, LinearLayout.LayoutParams.MATCH_PARENT));

        // A tap on the area around the panels closes the menus through the parent.
        panelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MatchSearchFragment) getParentFragment()).resetMenus();
            }
        });

        // 按钮监听器联动

        nearbyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(0);
            }
        });

        areaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(1);
            }
        });

        final MenuAdapter nearbyListAdapter = new MenuAdapter(context, menuItems);
        nearbyList.setAdapter(nearbyListAdapter);
        nearbyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every entry but the last is a preset and is applied at once with the id of the
                // city matching the located city. The last entry is the custom range: here it is
                // only marked selected and redrawn, and it is applied later through onSure.
                if (currentLocation != null) {
                    if (position < menuItems.size() - 1) {
                        // The located city name is matched against the city table; without a match
                        // no city id can be sent, so the menu closes with the failure toast.
                        ChoiceItem cityChoice = findCityByName(currentLocation.city);
                        if (cityChoice != null) {
                            ((MatchSearchFragment) getParentFragment()).onSelectorSelected(parentMenu, menuItems.get(position), cityChoice.hint);
                        } else {
                            ((MatchSearchFragment) getParentFragment()).resetMenus();
                            ToastUtils.showShortToast("位置获取失败，请重试");
                        }
                    } else {
                        FilterItem.clearSelection(menuItems);
                        menuItems.get(menuItems.size() - 1).selected = true;
                        nearbyListAdapter.notifyDataSetChanged();
                    }
                } else {
                    ((MatchSearchFragment) getParentFragment()).resetMenus();
                    ToastUtils.showShortToast("位置获取失败，请重试");
                }
            }
        });
        // onSure applies the custom entry with the range stored as its key, so a range of 5.0
        // gives the key "5.0"; it needs both a located city and a matching city row.
        nearbyListAdapter.listener = new MenuAdapter.RangeListener() {
            @Override
            public void onSure(double range) {
                if (currentLocation != null) {
                    ChoiceItem cityChoice = findCityByName(currentLocation.city);
                    if (cityChoice != null) {
                        FilterItem item = menuItems.get(menuItems.size() - 1);
                        item.key = String.valueOf(range);
                        ((MatchSearchFragment) getParentFragment()).onSelectorSelected(parentMenu, item, cityChoice.hint);
                    } else {
                        ((MatchSearchFragment) getParentFragment()).resetMenus();
                        ToastUtils.showShortToast("位置获取失败，请重试");
                    }
                } else {
                    ((MatchSearchFragment) getParentFragment()).resetMenus();
                    ToastUtils.showShortToast("位置获取失败，请重试");
                }
            }

            @Override
            public void onCancel() {
                // 恢复键值为空
                menuItems.get(menuItems.size() - 1).key = "";
                MatchSearchFragment parentFragment = (MatchSearchFragment) getParentFragment();
                FilterGroup menu = parentMenu;
                parentFragment.selectedMenuKeys.remove(menu.key);
                menu.selectedName = "";
                parentFragment.menuAdapter.notifyDataSetChanged();
            }
        };

        // The province and city adapters are final locals captured by the listeners below, while
        // the area adapter is a field because showCurrentCity and selectCityAndArea also refresh
        // it.
        final LocationListAdapter provinceListAdapter = new LocationListAdapter(context, provinces);
        final LocationListAdapter cityListAdapter = new LocationListAdapter(context, cities);
        areaAdapter = new LocationListAdapter(context, areas);

        provinceList.setAdapter(provinceListAdapter);
        cityList.setAdapter(cityListAdapter);
        areaList.setAdapter(areaAdapter);

        provinceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChoiceItem choice = provinces.get(position);
                // The code uses the province item's name as the province id, both here and in the
                // city query below.
                pendingProvinceId = choice.name;
                for (ChoiceItem item : provinces) {
                    item.selected = false;
                }
                choice.selected = true;
                provinceListAdapter.notifyDataSetChanged();

                cities.clear();

                // This local shadows the field of the same name, so a province tap leaves the
                // committed province unchanged until an area is picked.
                String selectedProvinceId = choice.name;
                String sql = "SELECT id,name,provinceId FROM t_city where provinceId = " + selectedProvinceId;
                Cursor cursor = database.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    String id2 = cursor.getString(cursor.getColumnIndex("id"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    // Each city row is built with the province id first; later code reads the
                    // province id from name, the city id from hint and the display name from
                    // extra.
                    cities.add(new ChoiceItem(selectedProvinceId, id2, name));
                }
                cursor.close();
                cityListAdapter.notifyDataSetChanged();

                // Scrolls the refilled city list back to its top, since the old scroll position
                // does not apply to another province's cities.
                cityList.setSelection(0);
            }
        });

        cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChoiceItem choice = cities.get(position);
                pendingCityId = choice.hint;
                for (ChoiceItem item : cities) {
                    item.selected = false;
                }
                choice.selected = true;
                cityListAdapter.notifyDataSetChanged();

                // Loads the tapped city's areas into the shared list, then swaps the province and
                // city lists for the area list and shows the toggle bar with the city name.
                loadAreas(choice.name, choice.hint);
                areaAdapter.notifyDataSetChanged();
                areaList.setSelection(0);

                provinceList.setVisibility(View.GONE);
                cityList.setVisibility(View.GONE);
                areaList.setVisibility(View.VISIBLE);

                targetCityText.setText(choice.extra);

                cityPanelVisible = true;
                toggleCityPanel.setVisibility(View.VISIBLE);
            }
        });

        areaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChoiceItem choice = areas.get(position);

                // 确定待选择的区域
                selectedAreaId = choice.label;
                // Pending ids are committed only when non-empty, so tapping an area without having
                // browsed keeps the ids set from the location or the arguments.
                if (StringUtils.isNotEmpty(pendingProvinceId)) {
                    selectedProvinceId = pendingProvinceId;
                }
                if (StringUtils.isNotEmpty(pendingCityId)) {
                    selectedCityId = pendingCityId;
                }

                for (ChoiceItem item : areas) {
                    item.selected = false;
                }
                choice.selected = true;

                MatchSearchFragment parentFragment = (MatchSearchFragment) getParentFragment();
                FilterGroup menu = parentMenu;
                String provinceId = selectedProvinceId;
                String cityId = selectedCityId;
                String areaId = selectedAreaId;
                String areaName = choice.note;
                // Area and city ids are compared, so picking the area that is already the
                // parent's filter clears it, while 全部 of another city counts as a new choice.
                if (!parentFragment.lastAreaId.equals(areaId) || !TextUtils.equals(parentFragment.lastCityId, cityId)) {
                    if (!parentFragment.selectedMenuKeys.contains(menu.key)) {
                        parentFragment.selectedMenuKeys.add(menu.key);
                    }
                    menu.selectedName = areaName;
                    parentFragment.resetMenus();
                    parentFragment.resetMenuState(menu.key);
                    // Records in the parent that the area tab was used, along with the city and
                    // area now applied.
                    parentFragment.showNearby = false;
                    parentFragment.showArea = true;
                    parentFragment.lastCityId = cityId;
                    parentFragment.lastAreaId = areaId;
                    String menuKey = menu.key;
                    // The 全部 row maps to an empty third key and area code, so choosing 全部 in city
                    // X sends cityCode X with areaCode "" and filters by the whole city.
                    String thirdKey = areaId.equals("all") ? "" : areaId;
                    // The group's old selector is removed first and replaced by the new JSON
                    // object under the same key; only this branch runs a new search.
                    parentFragment.removeSelector(menuKey);
                    try {
                        JSONObject object = new JSONObject();
                        object.put("firstKey", menuKey);
                        object.put("secondKey", "region");
                        object.put("thirdKey", thirdKey);
                        object.put("provinceCode", provinceId);
                        object.put("cityCode", cityId);
                        object.put("areaCode", areaId.equals("all") ? "" : areaId);
                        parentFragment.selectedSelectors.put(menuKey, object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    parentFragment.refreshSearch();
                } else {
                    // 再次点击已选区域则取消选择
                    parentFragment.selectedMenuKeys.remove(menu.key);
                    menu.selectedName = "";
                    parentFragment.resetMenus();
                    parentFragment.resetMenuState(menu.key);
                    parentFragment.lastCityId = "";
                    parentFragment.lastAreaId = "";
                    parentFragment.removeSelector(menu.key);
                }
                parentFragment.menuAdapter.notifyDataSetChanged();
            }
        });

        toggleCityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes back from the area list to the province and city lists, marking the
                // committed province and city rather than whatever was last browsed.
                cityPanelVisible = false;
                toggleCityPanel.setVisibility(View.GONE);
                areaList.setVisibility(View.GONE);
                provinceList.setVisibility(View.VISIBLE);
                cityList.setVisibility(View.VISIBLE);

                for (ChoiceItem choice : provinces) {
                    choice.selected = choice.name.equals(selectedProvinceId);
                }
                provinceListAdapter.notifyDataSetChanged();

                // 刷新已选的市
                cities.clear();

                String selectedProvinceId2 = selectedProvinceId;
                // Cities are reloaded for the committed province, because a province tap since
                // then may have filled the shared list with another province's cities.
                String sql = "SELECT id,name,provinceId FROM t_city where provinceId = " + selectedProvinceId2;
                Cursor cursor = database.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    String id2 = cursor.getString(cursor.getColumnIndex("id"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    cities.add(new ChoiceItem(selectedProvinceId2, id2, name));
                }
                cursor.close();

                for (ChoiceItem choice : cities) {
                    choice.selected = choice.hint.equals(selectedCityId);
                }
                cityListAdapter.notifyDataSetChanged();

                // Both indexes default to 0, so when the committed id is not in the list, the list
                // scrolls to its top.
                int firstProvinceIndex = 0;
                int size = provinces.size();
                for (int i = 0; i < size; i++) {
                    if (provinces.get(i).name.equals(selectedProvinceId)) {
                        firstProvinceIndex = i;
                        break;
                    }
                }
                int firstCityIndex = 0;
                size = cities.size();
                for (int i = 0; i < size; i++) {
                    if (cities.get(i).hint.equals(selectedCityId)) {
                        firstCityIndex = i;
                        break;
                    }
                }
                provinceList.setSelection(firstProvinceIndex);
                cityList.setSelection(firstCityIndex);
            }
        });

        // Both flags default to false when missing. If both are true, the area tab wins because it
        // is switched last; if neither is true, the layout's initial visibility is kept.
        if (showNearby) {
            switchTab(0);
        }
        if (showArea) {
            switchTab(1);
        }

        // 获取当前位置
        currentLocation = MyApplication.getInstance().state;
        // Locating runs only when the application holds no location, or one without a city;
        // otherwise the stored location is used at once.
        if (currentLocation == null || StringUtils.isEmpty(currentLocation.city)) {
            // 加载位置
            loadingViewStub = (ViewStub) view.findViewById(R.id.vb_loading_view);
            loadingViewStub.inflate();

            coverPanel = (LinearLayout) view.findViewById(R.id.ll_cover_panel);
            loadingPanel = (LinearLayout) view.findViewById(R.id.ll_loading_panel);
            loadingHint = (TextView) view.findViewById(R.id.tv_loading_hint);
            loadFailPanel = (LinearLayout) view.findViewById(R.id.ll_load_fail_panel);
            relocateButton = (TextView) view.findViewById(R.id.tv_btn_relocate);
            // Retrying reuses the client started below and only swaps the failure panel for the
            // loading one; the result arrives in the same listener.
            relocateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadingPanel.setVisibility(View.VISIBLE);
                    loadFailPanel.setVisibility(View.GONE);

                    locationClient.requestLocation();
                }
            });
            JumpingBeans.with(loadingHint).appendEllipsis().build();
            coverPanel.setVisibility(View.VISIBLE);
            loadingPanel.setVisibility(View.VISIBLE);
            loadFailPanel.setVisibility(View.GONE);


            locationClient = new LocationClient(MyApplication.getInstance());
            locationClient.registerLocationListener(new BDLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation bdLocation) {
                    // A result with no city counts as a failure, since the city name is what the
                    // nearby tab and showCurrentCity look up.
                    if (bdLocation == null || bdLocation.getCity() == null) {
                        loadingPanel.setVisibility(View.GONE);
                        loadFailPanel.setVisibility(View.VISIBLE);
                    } else {
                        double longitude = bdLocation.getLongitude();
                        double latitude = bdLocation.getLatitude();
                        String geoHash = GeoHash.getInstance().encode(bdLocation.getLatitude(), bdLocation.getLongitude());
                        String address = bdLocation.getAddrStr();
                        String province = bdLocation.getProvince();
                        String city = bdLocation.getCity();
                        String district = bdLocation.getDistrict();

                        currentLocation = new Coordinate("", longitude, latitude, geoHash, address, "", province, city, district);
                        // Stored in the application so later menus skip locating.
                        MyApplication.getInstance().state = currentLocation;

                        try {
                            DeviceHeaders.putHeader("longitude", String.valueOf(longitude));
                            DeviceHeaders.putHeader("longitude", String.valueOf(longitude));
                            DeviceHeaders.putHeader("latitude", String.valueOf(latitude));
                            DeviceHeaders.putHeader("geoHashStr", geoHash);
                            // Text values are URL-encoded as UTF-8 before being stored as headers,
                            // so Chinese names become percent-escaped ASCII.
                            DeviceHeaders.putHeader("address", URLEncoder.encode(address, "UTF-8"));
                            DeviceHeaders.putHeader("province", URLEncoder.encode(province, "UTF-8"));
                            DeviceHeaders.putHeader("city", URLEncoder.encode(city, "UTF-8"));
                            DeviceHeaders.putHeader("cityCode", bdLocation.getCityCode());
                            DeviceHeaders.putHeader("direct", URLEncoder.encode(district, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        // Fades the cover out over 200 ms and hides it only when the fade ends, so
                        // it stops catching taps once the animation is done.
                        AlphaAnimation animation = new AlphaAnimation(1, 0);
                        animation.setDuration(200);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                coverPanel.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        coverPanel.startAnimation(animation);

                        // Both the last city and the last area must be non-empty here, whereas the
                        // branch below for an already known location needs only the city.
                        if (StringUtils.isNotEmpty(lastCityId) && StringUtils.isNotEmpty(lastAreaId)) {
                            selectCityAndArea(lastCityId, lastAreaId);
                        } else {
                            showCurrentCity(currentLocation.city);
                        }
                    }
                }
            });

            LocationClientOption option = new LocationClientOption();
            option.setCoorType("bd09ll");
            option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
            option.setIsNeedAddress(true);
            option.setTimeOut(0);
            option.setScanSpan(0);

            locationClient.setLocOption(option);
            locationClient.start();
        } else { // 有当前位置
            // With a last city but no area, selectCityAndArea matches no area row, so no row is
            // marked and the list stays at index 0.
            if (StringUtils.isNotEmpty(lastCityId)) {
                selectCityAndArea(lastCityId, lastAreaId);
            } else {
                showCurrentCity(currentLocation.city);
            }
        }

        return view;
    }

    /**
     * Used when there is no earlier choice: the located city is looked up by a partial name match,
     * falling back to 南京市 when nothing matches, and its areas are loaded with none marked
     * selected.
     */
    private void showCurrentCity(String cityName) {
        currentCityText.setText(cityName);
        targetCityText.setText(cityName);

        ChoiceItem province = findCityByName(cityName);
        if (province == null) {
            province = findCityByName("南京市");
        }

        selectedProvinceId = province.name;
        selectedCityId = province.hint;
        loadAreas(selectedProvinceId, selectedCityId);

        areaAdapter.notifyDataSetChanged();
    }

    /**
     * Restores an earlier choice. The city is looked up by exact id, falling back to 南京市 when no
     * row has that id, and its areas are loaded with the row whose id equals areaId marked and
     * scrolled to; areaId "all" marks the 全部 row at index 0.
     */
    void selectCityAndArea(String cityId, String areaId) {
        ChoiceItem province = null;

        String sql = "SELECT id,name,provinceId FROM t_city where id = " + cityId;
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String provinceId = cursor.getString(cursor.getColumnIndex("provinceId"));
            province = new ChoiceItem(provinceId, id, name);
        }
        cursor.close();
        if (province == null) {
            province = findCityByName("南京市");
        }

        // The current-city text still shows the located city, while the target text shows the
        // restored city, and the two can differ.
        currentCityText.setText(currentLocation.city);
        targetCityText.setText(province.extra);

        selectedProvinceId = province.name;
        selectedCityId = province.hint;
        loadAreas(selectedProvinceId, selectedCityId);

        int index = 0;
        int areaSize = areas.size();
        for (int i = 0; i < areaSize; i++) {
            ChoiceItem item = areas.get(i);
            if (item.label.equals(areaId)) {
                item.selected = true;
                index = i;
                continue;
            }
            item.selected = false;
        }
        areaAdapter.notifyDataSetChanged();
        areaList.setSelection(index);
    }

    // 切换附近/区域选项卡
    private void switchTab(int index) {
        // Index 0 shows the nearby list and the current-city bar, index 1 shows the area panel,
        // and any other index changes nothing.
        switch (index) {
            case 0: {
                nearbyHint.setTextColor(Color.parseColor("#fb8802"));
                nearbyHint.setBackgroundColor(Color.parseColor("#e5e5e5"));
                areaHint.setTextColor(Color.parseColor("#6c6c6c"));
                areaHint.setBackgroundColor(Color.TRANSPARENT);

                currentCityPanel.setVisibility(View.VISIBLE);
                toggleCityPanel.setVisibility(View.GONE);
                nearbyList.setVisibility(View.VISIBLE);
                areaPanel.setVisibility(View.GONE);
            }
            break;
            case 1: {
                nearbyHint.setTextColor(Color.parseColor("#6c6c6c"));
                nearbyHint.setBackgroundColor(Color.TRANSPARENT);
                areaHint.setTextColor(Color.parseColor("#fb8802"));
                areaHint.setBackgroundColor(Color.parseColor("#e5e5e5"));

                currentCityPanel.setVisibility(View.GONE);
                // The toggle bar follows cityPanelVisible, so returning to the area tab while the
                // province and city lists are open keeps it hidden.
                if (cityPanelVisible) {
                    toggleCityPanel.setVisibility(View.VISIBLE);
                } else {
                    toggleCityPanel.setVisibility(View.GONE);
                }
                nearbyList.setVisibility(View.GONE);
                areaPanel.setVisibility(View.VISIBLE);
            }
            break;
        }
    }

    // 数据库查询地区

    // 加载所有省份
    private void loadProvinces() {
        provinces.clear();

        Cursor cursor = database.rawQuery("SELECT id,name FROM t_province", null);
        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            provinces.add(new ChoiceItem(id, name));
        }
        cursor.close();
    }

    // 加载区域
    private void loadAreas(String provinceId, String cityId) {
        // The 全部 row is always added first with the id "all", so the area list is never empty and
        // index 0 always means the whole city.
        areas.clear();

        // 添加全部“全部”区域
        areas.add(new ChoiceItem(provinceId, cityId, "all", "全部"));

        String sql = "SELECT id,name,provinceId FROM t_area where provinceId = " + provinceId + " and cityId = " + cityId;
        Cursor cursor = database.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            areas.add(new ChoiceItem(provinceId, cityId, id, name));
        }
        cursor.close();
    }

    // 查找指定城市
    private ChoiceItem findCityByName(String cityName) {
        ChoiceItem provinceChoice = null;

        // The name is bound as a parameter and wrapped in wildcards, so "南京" matches "南京市"; only
        // the first matching row is used, and null is returned when no row matches.
        String sql = "SELECT id,name,provinceId FROM t_city where name like ?";
        Cursor cursor = database.rawQuery(sql, new String[]{"%" + cityName + "%"});
        if (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String provinceId = cursor.getString(cursor.getColumnIndex("provinceId"));
            provinceChoice = new ChoiceItem(provinceId, id, name);
        }
        cursor.close();

        return provinceChoice;
    }

    /**
     * Renders provinces, cities or areas from the list it was given, reading each item's kind to
     * pick which text field to show.
     */
    final class LocationListAdapter extends BaseAdapter {

        private Context context;
        private List<ChoiceItem> items;

        public LocationListAdapter(Context context, List<ChoiceItem> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are the positions, which match the position argument passed to the item
            // listeners.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                // With a non-null root, View.inflate attaches the item layout to the new
                // FrameLayout and returns that FrameLayout, so the holder looks up the label
                // inside it.
                convertView = View.inflate(context, R.layout.location_menu_list_item, new FrameLayout(context));
                holder = new ViewHolder();

                holder.label = (TextView) convertView.findViewById(R.id.tv_menu);
                convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ChoiceItem item = items.get(position);
        // 0: 省, 1: 市, 2: 区
        switch (item.kind) {
            case 0:
                holder.label.setText(item.value);
                break;
            case 1:
                holder.label.setText(item.extra);
                break;
            case 2:
                holder.label.setText(item.note);
                break;
        }

        // Selected city rows get a different background from selected province and area rows.
        // Every unselected row resets both colors, which is needed because recycled views keep the
        // colors of their previous item.
        if (item.selected) {
            switch (item.kind) {
                case 1:
                    convertView.setBackgroundColor(Color.parseColor("#ededed"));
                    holder.label.setTextColor(Color.parseColor("#fc8901"));
                    break;
                default:
                    convertView.setBackgroundColor(Color.parseColor("#e6e6e6"));
                    holder.label.setTextColor(Color.parseColor("#fc8901"));
                    break;
            }
        } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
            holder.label.setTextColor(Color.parseColor("#6c6c6c"));
        }

        return convertView;
    }

        private final class ViewHolder {
            TextView label;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the location client so it no longer delivers results, and closes the database
        // opened in onCreate, tying both to the fragment's whole lifetime rather than to its view.
        if (locationClient != null) {
            locationClient.stop();
            locationClient = null;
        }
        if (database != null) {
            database.close();
        }
    }
}
