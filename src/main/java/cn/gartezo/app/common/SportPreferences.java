/*
 * Wraps the app's SharedPreferences for guide-screen records and two sport lists. Every read and
 * write opens the named private preference file from the application instance, and every write
 * uses commit, so it is stored synchronously before the call returns. Guide state lives in the
 * file guide_record as a version code plus a pipe-separated list of class names. Each sport list
 * is its own file, keyed by sport id as a string with the sport name as value, and is rebuilt into
 * Sport objects sorted by id when loaded.
 */
package cn.gartezo.app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import cn.gartezo.app.MyApplication;
import cn.gartezo.app.model.Sport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 配置存储类
 */
public final class SportPreferences {

    /**
     *  判断是否是当前版本第一次启动APP, 即APP在更新后第一次启动<br>
     *  引导页只在每个版本使用APP第一次启动的时候展示
     *
     *  @return 是否为当前版本第一次启动
     */

    public static boolean isFirstStartOfVersion() {
        boolean result = false;
        String recordVersionCode = getStringPreference("guide_record", "guide_app_first_start");

        // An empty record, including one never written, counts as a first start.
        if (StringUtils.isEmpty(recordVersionCode)) {
            result = true;
        } else {
            PackageInfo packageInfo = MyApplication.getInstance().getPackageInfo();
            // Without package info the current code is taken as 0, so any recorded nonzero code
            // reports a new version.
            int versionCode = packageInfo != null ? packageInfo.versionCode : 0;

            // The stored value must be a decimal integer; anything else makes parseInt throw.
            int lastVersionCode = Integer.parseInt(recordVersionCode);

            if (lastVersionCode != versionCode) {
                result = true;
            }
        }

        return result;
    }

    /**
     * 判断某个Activity是否展示过引导页
     *
     * @param className Activity的类名
     * @return 是否展示
     */
    public static boolean isGuideShown(String className) {
        boolean result = false;

        if (className == null || StringUtils.isEmpty(className)) {
            return false;
        }

        String guideShown = getStringPreference("guide_record", "guide_activity");
        // The record starts empty and each add prefixes "|". After adding MainActivity it holds
        // "|MainActivity", which splits into "" and "MainActivity". The empty piece never matches
        // because blank names return early. Matching ignores case.
        String[] activityArray = guideShown.split("\\|");

        for (String item : activityArray) {
            if (className.equalsIgnoreCase(item)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * 给展示过引导页的Activity打标识
     *
     * @param className 添加标识的Activity
     */
    public static void addGuideActivity(String className) {
        if (className == null || StringUtils.isEmpty(className)) {
            return;
        }

        String guideRecord = getStringPreference("guide_record", "guide_activity");
        // Appends without checking for an existing entry, so adding the same name twice stores it
        // twice; lookups still work.
        guideRecord = guideRecord + "|" + className;
        putStringPreference("guide_record", "guide_activity", guideRecord);
    }

    /**
     * 保存运动列表, 包括已关注的运动列表和未关注的运动列表
     *
     * @param followedSportList   已关注的运动列表
     * @param unFollowedSportList 未关注的运动列表
     */
    public static void saveSportLists(List<Sport> followedSportList, List<Sport> unFollowedSportList) {
        saveSports("followed_sport", followedSportList);
        saveSports("unfollowed_sport", unFollowedSportList);
    }

    /**
     * 保存设置
     *
     * @param sportListName 配置文件名称
     * @param sportList     运动列表
     */
    private static void saveSports(String sportListName, List<Sport> sportList) {
        // Adds or overwrites entries by id but never removes ids missing from the list, so
        // replacing a list completely needs clearSportLists first. Each put commits separately.
        for (Sport sport : sportList) {
            putStringPreference(sportListName, sport.sportId + "", sport.sportName);
        }
    }

    /**
     * 从配置文件中获取保存的运动列表
     *
     * @param sportListName 配置文件名称
     * @return 运动列表
     */
    private static List<Sport> loadSports(String sportListName) {
        List<Sport> sportList = null;
        Map<String, ?> maps = getAllPreferences(sportListName);

        // An empty file returns null rather than an empty list, so values from getSportLists may
        // be null.
        if (maps.size() > 0) {
            sportList = new ArrayList<Sport>();

            Iterator it = maps.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry en = (Map.Entry) it.next();

                // Every key must parse as an int. Values are read back with toString.
                int sportId = Integer.parseInt((String) en.getKey());
                String sportName = en.getValue().toString();
                Sport sport = new Sport(sportId, sportName);
                sportList.add(sport);
            }

            Collections.sort(sportList, new Comparator<Sport>() {

                @Override
                public int compare(Sport obj1, Sport obj2) {
                    // Sorts ascending by sportId. The explicit comparison avoids the int overflow
                    // that subtracting ids could cause.
                    return obj1.sportId < obj2.sportId ? -1 : (obj1.sportId == obj2.sportId ? 0 : 1);
                }
            });
        }

        return sportList;
    }

    /**
     * 获取保存的运动列表
     *
     * @return 运动列表
     */
    public static Map<String, List<Sport>> getSportLists() {
        Map<String, List<Sport>> map = new HashMap<String, List<Sport>>();

        // The map keys differ from the file names: followedSportList is read from followed_sport
        // and unFollowedSportList from unfollowed_sport.
        map.put("followedSportList", loadSports("followed_sport"));
        map.put("unFollowedSportList", loadSports("unfollowed_sport"));

        return map;
    }

    /**
     * 清除运动列表
     */
    public static void clearSportLists() {
        clearPreferences("followed_sport");
        clearPreferences("unfollowed_sport");
    }

    /**
     * 清除配置
     *
     * @param prefName 配置文件名称
     */
    private static void clearPreferences(String prefName) {
        SharedPreferences preferences = MyApplication.getInstance().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * 存放String类型的配置
     *
     * @param prefName 配置文件名称
     * @param key      SharedPreference中的Key值
     * @param value    SharedPreference中的Value值
     */
    public static void putStringPreference(String prefName, String key, String value) {
        SharedPreferences preferences = MyApplication.getInstance().getSharedPreferences(prefName, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * 存放Int类型的配置
     *
     * @param prefName 配置文件名称
     * @param key      SharedPreference中的Key值
     * @param value    SharedPreference中的Value值
     */
    public static void putIntPreference(String prefName, String key, int value) {
        SharedPreferences preferences = MyApplication.getInstance().getSharedPreferences(prefName, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * 获取String类型的配置
     *
     * @param prefName 配置文件名称
     * @param key      SharedPreference中的Key值
     * @return 获得的Value值
     */
    public static String getStringPreference(String prefName, String key) {
        SharedPreferences preferences = MyApplication.getInstance().getSharedPreferences(prefName, Context.MODE_PRIVATE);

        // A missing key returns "" rather than null, which the guide methods rely on for split and
        // isEmpty.
        return preferences.getString(key, "");
    }

    /**
     * 获取Int类型的配置
     *
     * @param prefName 配置文件名称
     * @param key      SharedPreference中的Key值
     * @return 获得的Value
     */
    public static int getIntPreference(String prefName, String key) {
        SharedPreferences preferences = MyApplication.getInstance().getSharedPreferences(prefName, Context.MODE_PRIVATE);

        // A missing key returns -1.
        return preferences.getInt(key, -1);
    }

    /**
     * 获取全部的配置
     *
     * @param prefName 配置文件名称
     * @return 获取的Map
     */
    public static Map<String, ?> getAllPreferences(String prefName) {
        SharedPreferences preferences = MyApplication.getInstance().getSharedPreferences(prefName, Context.MODE_PRIVATE);

        // getAll returns every entry with its stored type, and loadSports reads the sport files
        // through it.
        return preferences.getAll();
    }

}
