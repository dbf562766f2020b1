/*
 * Shows a match's service entries in a ListView, built once from a JSON array string passed in the
 * fragment arguments. onCreate parses the array into MatchPageInfo items. onCreateView inflates
 * the layout, creates the adapter once and caches both. loadData attaches the adapter only after
 * the view exists and the page is visible to the user, and the list view is handed to
 * ScrollableHelper as the scrollable child.
 */
package cn.gartezo.app.module.activity_and_match;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.gartezo.app.LazyFragment;
import cn.gartezo.app.R;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.view.scrollable_layout.ScrollableHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class MatchServiceFragment extends LazyFragment implements ScrollableHelper.ScrollableChild {
    private View rootView;
    private ListView listView;
    private String matchId;
    private MatchIndexAdapter adapter;
    private List<MatchPageInfo> services = new ArrayList<>();
    private boolean viewCreated;

    @Override
    public String getPageName() {
        return "MatchServiceFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires an arguments bundle; both matchId and servicesStr are read from it.
        matchId = getArguments().getString("matchId");
        String servicesStr = getArguments().getString("servicesStr");
        // An empty or missing string leaves the service list empty.
        if (StringUtils.isNotEmpty(servicesStr)) {
            try {
                JSONArray servicesArray = new JSONArray(servicesStr);
                if (servicesArray.length() > 0) {
                    // Items are added one at a time, so a JSONException partway through keeps the
                    // entries parsed before it and drops the rest.
                    for (int i = 0; i < servicesArray.length(); i++) {
                        MatchPageInfo pageInfo = new MatchPageInfo(servicesArray.getJSONObject(i));
                        services.add(pageInfo);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is inflated once and reused on later calls, along with its list and
        // adapter.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.match_service_fragment, container, false);
            listView = (ListView) rootView.findViewById(R.id.lv_service_button);
            adapter = new MatchIndexAdapter(context, services, matchId);
            viewCreated = true;
            loadData();
        } else {
            // A view can have only one parent, so the cached root is detached from its previous
            // container before it is returned again.
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    protected void loadData() {
        // Both flags must be true: the list exists only after onCreateView has run, and the
        // adapter is attached only once the page is visible.
        if (viewCreated && userVisible) {
            listView.setAdapter(adapter);
        }
    }

    @Override
    public View getScrollableView() {
        // Null until onCreateView has run.
        return listView;
    }
}
