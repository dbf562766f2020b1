// Stand-in for the Baidu map SDK (com.baidu.mapapi): place search without the Baidu servers. It
// searches the places given with PoiSearch.setPlaces / addPlace (none by default): a place matches
// when its name or address contains the keyword (a blank keyword matches all), and, for a city
// search, its city (when set) is the searched city; for a nearby search, it lies within the radius
// (nearest first). Results come page by page on the main thread.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Searches answer from the static list in memory, never Baidu's servers, so network, key and
 * permission errors never arise; setPlaces, addPlace and getPlaces exist only in this stub.
 */
public class PoiSearch {

    private static final List<PoiInfo> places = new ArrayList<PoiInfo>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetPoiSearchResultListener listener;
    private boolean destroyed;

    private PoiSearch() {
    }

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    /** Replaces the places that searches answer from. */
    public static void setPlaces(List<PoiInfo> newPlaces) {
        synchronized (places) {
            places.clear();
            if (newPlaces != null) {
                places.addAll(newPlaces);
            }
        }
    }

    public static void addPlace(PoiInfo place) {
        synchronized (places) {
            places.add(place);
        }
    }

    public static List<PoiInfo> getPlaces() {
        synchronized (places) {
            return new ArrayList<PoiInfo>(places);
        }
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    public boolean searchInCity(PoiCitySearchOption option) {
        List<PoiInfo> found = new ArrayList<PoiInfo>();
        for (PoiInfo place : getPlaces()) {
            // City match is a loose substring test either way, and a place or search with no city
            // matches any city.
            boolean cityMatches = place.city == null || place.city.length() == 0 || option.mCity == null
                    || option.mCity.length() == 0 || place.city.contains(option.mCity)
                    || option.mCity.contains(place.city);
            if (cityMatches && matches(place, option.mKeyword)) {
                found.add(place);
            }
        }
        return deliver(found, option.mPageNum, option.mPageCapacity);
    }

    public boolean searchNearby(PoiNearbySearchOption option) {
        final LatLng center = option.mLocation;
        List<PoiInfo> found = new ArrayList<PoiInfo>();
        if (center != null) {
            for (PoiInfo place : getPlaces()) {
                if (place.location != null && LatLng.distance(center, place.location) <= option.mRadius
                        && matches(place, option.mKeyword)) {
                    found.add(place);
                }
            }
            Collections.sort(found, new Comparator<PoiInfo>() {
                @Override
                public int compare(PoiInfo a, PoiInfo b) {
                    return Double.compare(LatLng.distance(center, a.location), LatLng.distance(center, b.location));
                }
            });
        }
        return deliver(found, option.mPageNum, option.mPageCapacity);
    }

    private static boolean matches(PoiInfo place, String keyword) {
        // A blank keyword matches every place in this stub.
        if (keyword == null || keyword.trim().length() == 0) {
            return true;
        }
        String k = keyword.trim();
        return (place.name != null && place.name.contains(k)) || (place.address != null && place.address.contains(k));
    }

    private boolean deliver(List<PoiInfo> found, int pageNum, int pageCapacity) {
        if (destroyed) {
            return false;
        }
        int capacity = pageCapacity > 0 ? pageCapacity : 10;
        int total = found.size();
        int totalPages = (total + capacity - 1) / capacity;
        int from = Math.max(0, pageNum) * capacity;
        List<PoiInfo> page = from < total ? new ArrayList<PoiInfo>(found.subList(from, Math.min(total, from + capacity))) : null;
        final PoiResult result = new PoiResult(page, pageNum, totalPages, total);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.onGetPoiResult(result);
                }
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
