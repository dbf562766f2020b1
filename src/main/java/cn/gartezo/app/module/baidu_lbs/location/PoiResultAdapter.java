/*
 * Binds a list of Baidu PoiInfo search results to rows showing name and address, highlights the
 * chosen row and reports a tapped row to an OnPoiSelectedListener. getView reuses recycled rows
 * through a ViewHolder and one click listener stored on each row, rebinding that listener's
 * position on every call. A tap sets selectedPosition, which getView reads to pick each row's
 * background.
 */
package cn.gartezo.app.module.baidu_lbs.location;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.gartezo.app.R;

import com.baidu.mapapi.search.core.PoiInfo;

import java.util.List;

/**
 * 兴趣点的适配器
 */
public final class PoiResultAdapter extends BaseAdapter {

    private Context context;
    private List<PoiInfo> items;
    /**
     * -1 means no row is selected, so every row starts with the white background.
     */
    private int selectedPosition = -1;

    /**
     * Set from outside the adapter; ItemClickListener calls it on each tap.
     */
    OnPoiSelectedListener listener;

    public PoiResultAdapter(Context context, List<PoiInfo> items) {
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
        ViewHolder holder = null;
        ItemClickListener clickListener = null;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.poi_search_list_item, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_result_name);
            holder.addressView = (TextView) convertView.findViewById(R.id.tv_result_address);

            clickListener = new ItemClickListener();

            convertView.setTag(holder);
            // The click listener is kept under a keyed tag so it can sit beside the holder stored
            // in the plain tag.
            convertView.setTag(convertView.getId(), clickListener);
        } else {
            holder = (ViewHolder) convertView.getTag();
            clickListener = (ItemClickListener) convertView.getTag(convertView.getId());
        }

        // The background is set on every bind because a recycled row may still carry another row's
        // highlight.
        if (selectedPosition == position) {
            convertView.setBackgroundColor(Color.parseColor("#f1f1f1"));
        } else {
            convertView.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        PoiInfo item = items.get(position);
        holder.nameView.setText(item.name);
        holder.addressView.setText(item.address);

        // The position must be updated here because the same listener object travels with a
        // recycled row.
        clickListener.position = position;
        convertView.setOnClickListener(clickListener);

        return convertView;
    }


    public interface OnPoiSelectedListener {
        public void onPoiSelected(PoiInfo poi);
    }


    private static final class ViewHolder {
        TextView nameView = null;
        TextView addressView = null;
    }


    private final class ItemClickListener implements View.OnClickListener {

        int position;

        @Override
        public void onClick(View v) {
            // onClick does not redraw rows; the new highlight appears once getView runs again for
            // them.
            selectedPosition = position;
            listener.onPoiSelected(items.get(position));
        }
    }

}
