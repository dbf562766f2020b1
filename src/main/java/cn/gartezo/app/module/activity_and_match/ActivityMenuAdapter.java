/*
 * Shows the filter groups as menu titles, each item sized to an equal share of the screen width,
 * and reports taps to an optional listener. A title shows the group's current selection when it
 * has one and otherwise the group name, and expanded groups get a highlight color.
 */
package cn.gartezo.app.module.activity_and_match;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.model.FilterGroup;

import java.util.List;

public final class ActivityMenuAdapter extends RecyclerView.Adapter {
    /**
     * Optional; taps are ignored while it is null.
     */
    OnMenuClickListener clickListener;
    private Context context;
    private List<FilterGroup> menus;

    public ActivityMenuAdapter(Context context, List<FilterGroup> menus) {
        this.context = context;
        this.menus = menus;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MenuHolder(LayoutInflater.from(context).inflate(R.layout.match_activity_menu, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MenuHolder menuHolder = (MenuHolder) holder;
        final FilterGroup filterGroup = menus.get(position);
        // Shows the chosen filter label once one is selected, falling back to the group's own
        // name.
        if (StringUtils.isNotEmpty(filterGroup.selectedName)) {
            menuHolder.titleView.setText(filterGroup.selectedName);
        } else {
            menuHolder.titleView.setText(filterGroup.name);
        }
        // Highlights groups whose expanded flag is set. The flag is only read here, never changed.
        if (filterGroup.expanded) {
            menuHolder.titleView.setTextColor(Color.parseColor("#fc8902"));
        } else {
            menuHolder.titleView.setTextColor(Color.parseColor("#717171"));
        }
        menuHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onMenuClick(filterGroup);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return menus.size();
    }

    final class MenuHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        public MenuHolder(View itemView) {
            super(itemView);
            // at most five menus share the screen width
            int size = in.srain.cube.util.LocalDisplay.SCREEN_WIDTH_PIXELS;
            // On a 1080-pixel screen, 3 menus get 360 pixels each and 8 menus get 216 each.
            // RecyclerView creates no holders while getItemCount is 0, so the division by
            // menus.size() is not reached for an empty list.
            size = menus.size() > 5 ? size / 5 : size / menus.size();
            // -1 is MATCH_PARENT for the height.
            itemView.setLayoutParams(new RecyclerView.LayoutParams(size, -1));
            titleView = (TextView) itemView.findViewById(R.id.tv_menu);
        }
    }

    public interface OnMenuClickListener {
        void onMenuClick(FilterGroup filterGroup);
    }
}
