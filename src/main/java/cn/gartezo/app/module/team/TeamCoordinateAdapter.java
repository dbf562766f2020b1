/*
 * Shows Coordinate entries, each with a default tag when isOften is set, a name line and an
 * address line. Rows are recycled through a ViewHolder kept in the view tag.
 */
package cn.gartezo.app.module.team;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.model.Coordinate;

import java.util.List;

@SuppressWarnings("ALL")
public final class TeamCoordinateAdapter extends BaseAdapter {
    private List<Coordinate> locations;
    private Context context;

    // Constructor
    public TeamCoordinateAdapter(Context context, List<Coordinate> locations) {
        this.context = context;
        this.locations = locations;
    }

    @Override
    public int getCount() {
        return locations.size();
    }

    @Override
    public Object getItem(int position) {
        return locations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids do not identify a location once the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.team_coordinate_list_item, null);
            holder = new ViewHolder();
            holder.defaultTagView = (TextView) convertView.findViewById(R.id.tv_default_tag);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_coordinate_name);
            holder.addressView = (TextView) convertView.findViewById(R.id.tv_address);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Coordinate location = locations.get(position);
        // default
        if (location.isOften) {
            holder.defaultTagView.setVisibility(View.VISIBLE);
        } else {
            holder.defaultTagView.setVisibility(View.GONE);
        }
        // name
        holder.nameView.setText(StringUtils.isEmpty(location.addressName) ? location.address : location.addressName);
        // address
        holder.addressView.setText(location.address);

        return convertView;
    }

    // ViewHolder
    static final class ViewHolder {
        TextView defaultTagView = null;
        TextView nameView = null;
        TextView addressView = null;
    }
}
