/*
 * Supplies region suggestions for a filtering text field. The Filter runs a SQLite LIKE query on
 * the province or city table chosen by regionType, and its results replace the adapter's list,
 * followed by a refresh. The list stays null, and the count zero, until the first result is
 * published. Each row shows the pair's value in a dropdown item layout.
 */
package cn.gartezo.app.module.activity_and_match;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.model.StringPair;

import java.util.ArrayList;
import java.util.List;

public final class RegionSearchAdapter extends BaseAdapter implements Filterable {
    private List<StringPair> regions;// 过滤匹配到的地区
    private Context context;
    private SQLiteDatabase database;
    private String regionType;

    public RegionSearchAdapter(Context context, SQLiteDatabase database, String regionType) {
        this.context = context;
        this.database = database;
        this.regionType = regionType;
    }

    private Filter filter;

    @Override
    public final Filter getFilter() {
        // Created on first request and then reused, so every filter request goes through the same
        // RegionFilter.
        if (filter == null) filter = new RegionFilter();
        return filter;
    }

    @Override
    public final int getCount() {
        // regions is null until the first result is published, so the count is 0 until then.
        return regions == null ? 0 : regions.size();
    }

    public final StringPair getRegion(int position) {
        return regions.get(position);
    }

    @Override
    public final Object getItem(int position) {
        return getRegion(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.simple_spinner_dropdown_item, null);
            viewHolder = new ViewHolder();
            viewHolder.text = (TextView) convertView.findViewById(R.id.tv_content);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.text.setText(getRegion(position).value);
        return convertView;
    }

    private final class RegionFilter extends Filter {
        @Override
        protected final FilterResults performFiltering(CharSequence prefix) {
            FilterResults filterResults = new FilterResults();

            if (prefix != null) {
                List<StringPair> regionTemp = queryRegions(prefix.toString());
                filterResults.values = regionTemp;
                filterResults.count = regionTemp.size();
            }
            return filterResults;
        }

        @Override
        protected final void publishResults(CharSequence charSequence, FilterResults results) {
            // Filter calls this on the UI thread. The adapter's own list is cleared and refilled
            // in place, and null or empty results leave it empty, for example after a null prefix.
            @SuppressWarnings("unchecked")
            List<StringPair> searchResults = (List<StringPair>) results.values;

            // 设置适配器数据
            if (regions == null) regions = new ArrayList<>();
            if (regions.size() > 0) regions.clear();

            if (searchResults != null && searchResults.size() > 0) {
                regions.addAll(searchResults);
            }
            notifyDataSetChanged();
        }

        private List<StringPair> queryRegions(String str) {
            StringBuilder sqlRegion = new StringBuilder();
            String[] selectionArgs = null;
            List<StringPair> regionTemp = new ArrayList<>();

            // Only province and city are matched. The typed text is bound as a query argument
            // wrapped in %, so 山 matches any name that contains 山.
            switch (regionType) {
                case "province":
                    sqlRegion.append("SELECT id,name FROM t_province where name like ?");
                    selectionArgs = new String[]{"%" + str + "%"};
                    break;
                case "city":
                    sqlRegion.append("SELECT id,name FROM t_city where name like ?");
                    selectionArgs = new String[]{"%" + str + "%"};
                    break;
            }

            Cursor cursor = database.rawQuery(sqlRegion.toString(), selectionArgs);
            // Each row becomes a StringPair of its id and name columns, looked up by column name;
            // the cursor is closed after all rows are read.
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex("id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                regionTemp.add(new StringPair(id, name));
            }
            cursor.close();
            return regionTemp;
        }


    }

    private final static class ViewHolder {
        TextView text;
    }
}
