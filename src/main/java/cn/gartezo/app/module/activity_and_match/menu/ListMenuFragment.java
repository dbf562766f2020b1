/*
 * Shows a FilterGroup's items as a single-choice list inside MatchSearchFragment and turns taps
 * into changes to the search filter. Tapping an unselected item registers its group key, records
 * the item's name on the group, stores a JSON selector pairing group key and item key in the
 * parent's selectedSelectors, and shows the restore tip. Tapping the selected item undoes each of
 * these steps. Either way the parent closes its menus and runs refreshSearch, while a tap on the
 * surrounding panel only closes the menus.
 */
package cn.gartezo.app.module.activity_and_match.menu;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.model.FilterGroup;
import cn.gartezo.app.model.FilterItem;
import cn.gartezo.app.module.activity_and_match.MatchSearchFragment;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class ListMenuFragment extends Fragment {

    private Context context;

    private FilterGroup parentMenu;
    private ArrayList<FilterItem> menuItems;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext();
        Bundle args = getArguments();
        // The arguments must be present and hold a FilterGroup under "parentMenu"; menuItems is
        // that group's items list, so the flags set in the click handler are what the adapter
        // reads when it draws.
        parentMenu = (FilterGroup) args.getSerializable("parentMenu");
        menuItems = parentMenu.items;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.normal_list_menu, container, false);

        LinearLayout panel = (LinearLayout) rootView.findViewById(R.id.ll_panel);
        ListView list = (ListView) rootView.findViewById(R.id.lv_list);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click handler relies on the parent fragment being a MatchSearchFragment; any
                // other parent makes the cast throw ClassCastException.
                MatchSearchFragment matchSearchFragment = (MatchSearchFragment) getParentFragment();
                FilterGroup selectedGroup = parentMenu;
                FilterItem selectedItem = menuItems.get(position);

                // 此处有两种情况
                // 一种是从无到有，从别的菜单选过来，或者默认打开搜索页面,这时菜单项一般不被选中
                if (!selectedItem.selected) {
                    // 确保选中的菜单被加入
                    if (!matchSearchFragment.selectedMenuKeys.contains(selectedGroup.key)) {
                        matchSearchFragment.selectedMenuKeys.add(selectedGroup.key);
                    }
                    selectedGroup.selectedName = selectedItem.value;
                    matchSearchFragment.resetMenus();
                    // 重置菜单项
                    matchSearchFragment.resetMenuState(selectedGroup.key);
                    // 选中当前菜单项
                    selectedItem.selected = true;

                    // 将选中的查询条件放入查询条件中
                    String firstKey = selectedGroup.key;
                    String secondKey = selectedItem.key;

                    // Any earlier selector for this group is removed first, so the new selector
                    // replaces the group's previous one.
                    matchSearchFragment.removeSelector(firstKey);
                    try {
                        // Example: picking item key "b" in group "a" stores
                        // {"firstKey":"a","secondKey":"b"} under the key "a".
                        JSONObject selectedSelector = new JSONObject();
                        selectedSelector.put("firstKey", firstKey);
                        selectedSelector.put("secondKey", secondKey);
                        matchSearchFragment.selectedSelectors.put(firstKey, selectedSelector);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    matchSearchFragment.showRestoreTip();
                } else {
                    // 另一种情况就是取消选中,这时要取消选中的这个菜单项
                    // 从被选中的菜单中移除该菜单项
                    matchSearchFragment.selectedMenuKeys.remove(selectedGroup.key);
                    // 清除显示的选中名称
                    selectedGroup.selectedName = "";
                    matchSearchFragment.resetMenus();
                    // 重置菜单项
                    matchSearchFragment.resetMenuState(selectedGroup.key);
                    // 清除选中状态
                    selectedItem.selected = false;

                    // 从查询条件中移除
                    String firstKey = selectedGroup.key;
                    matchSearchFragment.removeSelector(firstKey);
                }

                // Both branches end here, so every tap on a list item triggers a new search.
                matchSearchFragment.refreshSearch();
            }
        });

        panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MatchSearchFragment) (getParentFragment())).resetMenus();
            }
        });

        // The adapter reads the same menuItems list the click handler flags.
        list.setAdapter(new MenuListAdapter(context, menuItems));

        return rootView;
    }

    /**
     * Inner adapter that draws each FilterItem with an optional icon and highlights the selected
     * one.
     */
    final class MenuListAdapter extends BaseAdapter {

        private Context context;
        private List<FilterItem> items;

        public MenuListAdapter(Context context, List<FilterItem> items) {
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder itemHolder;
            if (convertView == null) {
                // With a fresh FrameLayout as root, View.inflate attaches the item layout to it
                // and returns the FrameLayout, so convertView is that wrapper and the layout's own
                // size attributes are applied.
                convertView = View.inflate(context, R.layout.normal_menu_list_item, new FrameLayout(context));
                itemHolder = new ItemHolder();
                itemHolder.title = (TextView) convertView.findViewById(R.id.tv_menu);
                itemHolder.icon = (SimpleDraweeView) convertView.findViewById(R.id.sdv_icon);
                convertView.setTag(itemHolder);
            } else {
                itemHolder = (ItemHolder) convertView.getTag();
            }

            FilterItem item = items.get(position);
            // Both branches set the icon's visibility, so a recycled row never keeps the previous
            // item's image showing.
            if (StringUtils.isNotEmpty(item.iconUrl)) {
                itemHolder.icon.setVisibility(View.VISIBLE);
                itemHolder.icon.setImageURI(Uri.parse(item.iconUrl));
            } else {
                itemHolder.icon.setVisibility(View.GONE);
            }
            itemHolder.title.setText(item.value);
            // Both colours are set in each branch because a recycled row may still carry the other
            // state: selected rows get a grey background with orange text, others white with grey
            // text.
            if (item.selected) {
                convertView.setBackgroundColor(Color.parseColor("#e5e5e5"));
                itemHolder.title.setTextColor(Color.parseColor("#fc8901"));
            } else {
                convertView.setBackgroundColor(Color.WHITE);
                itemHolder.title.setTextColor(Color.parseColor("#6c6c6c"));
            }

            return convertView;
        }

        private final class ItemHolder {
            TextView title;
            SimpleDraweeView icon;
        }
    }
}
