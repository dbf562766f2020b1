/*
 * Binds praise records to rows that show the praise time and the title with every "$$" removed,
 * reusing rows through a view holder kept in the row's tag.
 */
package cn.gartezo.app.module.user;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.model.PraiseRecord;

import java.util.List;

public final class PraiseAdapter extends BaseAdapter {

    private Context context = null;
    private List<PraiseRecord> praises = null;

    /**
     * The constructor stores the caller's list as given, so the caller's changes show once it
     * calls notifyDataSetChanged.
     */
    public PraiseAdapter(Context context, List<PraiseRecord> praises) {
        this.context = context;
        this.praises = praises;
    }

    @Override
    public int getCount() {
        return praises.size();
    }

    @Override
    public Object getItem(int position) {
        return praises.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 显示view
        PraiseViewHolder holder;
        // Views are looked up once per inflated row and kept in the holder for reuse.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.my_praise_list_item, null);
            holder = new PraiseViewHolder();
            holder.timeView =
                            (TextView) convertView
                                            .findViewById(R.id.tv_time);
            holder.contentView =
                            (TextView) convertView
                                            .findViewById(R.id.tv_praise_content);
            convertView.setTag(holder);
        } else {
            holder = (PraiseViewHolder) convertView.getTag();
        }
        PraiseRecord praiseRecord = praises.get(position);
        // The time uses the MM月dd日 HH:mm pattern. In the title below, each $ is escaped because
        // replaceAll takes a regex; "a$$b$$c" becomes "abc", while a lone "$" stays.
        holder.timeView
                        .setText(DateUtils.format2(praiseRecord.praiseTime,
                                        "MM月dd日 HH:mm"));
        // strip the "$$" markers from the title
        holder.contentView
                        .setText(praiseRecord.title.replaceAll("\\$\\$", ""));
        return convertView;
    }

    /**
     * Holds the two text views of one row, filled when the row is first inflated.
     */
    static final class PraiseViewHolder {
        TextView timeView = null;
        TextView contentView = null;
    }
}
