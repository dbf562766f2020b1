package cn.gartezo.app.module.user;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.http.ImageUrl;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * Draws the fragment's menu list in order. The list is shared, not copied, so edits show only
 * after notifyDataSetChanged. Item ids are positions.
 */
final class MenuAdapter extends BaseAdapter {
    private Context context;
    private List<MenuItem> items;

    private int iconSize;

    public MenuAdapter(Context context, List<MenuItem> items) {
        this.context = context;
        this.items = items;
        iconSize = in.srain.cube.util.LocalDisplay.dp2px(25);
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
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.me_grid_menu_item, null);
            viewHolder = new ViewHolder();
            viewHolder.iconView = (SimpleDraweeView) convertView.findViewById(R.id.sdv_icon);
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.tv_text);
            viewHolder.badgeView = (ImageView) convertView.findViewById(R.id.iv_message_tip);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        MenuItem item = (MenuItem) getItem(position);
        // A positive resource id becomes the icon background; otherwise the cell is painted white.
        if (item.iconResId > 0) {
            viewHolder.iconView.setBackgroundResource(item.iconResId);
        } else {
            viewHolder.iconView.setBackgroundColor(Color.parseColor("#ffffff"));
        }
        // A non-empty iconUrl is loaded as the image on top of the background.
        if (StringUtils.isNotEmpty(item.iconUrl)) {
            viewHolder.iconView.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(item.iconUrl, iconSize, iconSize, 100)));
        } else {
            viewHolder.iconView.setImageURI((Uri) null);
        }

        // Set both ways because recycled cells keep the previous badge state.
        if (item.showBadge) {
            viewHolder.badgeView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.badgeView.setVisibility(View.GONE);
        }

        viewHolder.titleView.setText(item.title);

        return convertView;
    }

    private final static class ViewHolder {
        SimpleDraweeView iconView;
        TextView titleView;
        ImageView badgeView;
    }
}
