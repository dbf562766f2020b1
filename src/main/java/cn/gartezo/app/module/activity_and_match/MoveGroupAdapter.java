/*
 * Lists option groups. Each row shows the option's label and a move button that reports the
 * option's value, as a group id, to an optional listener.
 */
package cn.gartezo.app.module.activity_and_match;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.gartezo.app.R;

import java.util.List;

public final class MoveGroupAdapter extends BaseAdapter {
    private Context context;
    private List<Option> groups;
    /**
     * Optional; button taps do nothing while it is null.
     */
    OnMoveClickListener listener;

    public MoveGroupAdapter(Context context, List<Option> groups) {
        this.context = context;
        this.groups = groups;
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int i) {
        return groups.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        MoveGroupHolder holder;
        // The holder is cached in the view tag, so recycled rows skip findViewById.
        if (view == null) {
            view = View.inflate(context, R.layout.move_group_list_item, null);
            holder = new MoveGroupHolder();
            holder.nameView = (TextView) view.findViewById(R.id.tv_name);
            holder.moveButton = (TextView) view.findViewById(R.id.tv_btn_move);
            view.setTag(holder);
        } else {
            holder = (MoveGroupHolder) view.getTag();
        }
        final Option option = groups.get(i);
        holder.nameView.setText(option.label);
        // Rebound on every call, so a recycled row's button reports the option it currently shows,
        // not an earlier one.
        holder.moveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // The option's value, not its label or position, is passed as the group id.
                    listener.onMoveClick(option.value);
                }
            }
        });
        return view;
    }

    private static final class MoveGroupHolder {
        TextView nameView;
        TextView moveButton;
    }

    public interface OnMoveClickListener {
        void onMoveClick(String groupId);
    }
}
