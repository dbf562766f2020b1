package cn.gartezo.app.module.user;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.model.ReceivedMessage;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * Message rows showing sender, time, title, optional content and, for types 4 and 5 not yet
 * handled, agree and refuse buttons. Every view state is set on each bind because rows are
 * recycled.
 */
public final class MessageAdapter extends BaseAdapter {
    private Context context;
    private List<ReceivedMessage> messages;
    private int avatarSize;

    public MessageAdapter(Context context, List<ReceivedMessage> messages) {
        this.context = context;
        this.messages = messages;

        avatarSize = in.srain.cube.util.LocalDisplay.dp2px(40);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.message_list_item, null);
            viewHolder = new ViewHolder();

            viewHolder.avatarView = (SimpleDraweeView) convertView.findViewById(R.id.iv_avatar);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.timeView = (TextView) convertView.findViewById(R.id.tv_send_time);
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.tv_message_title);
            viewHolder.contentPanel = (LinearLayout) convertView.findViewById(R.id.ll_message_content_panel);
            viewHolder.contentView = (TextView) convertView.findViewById(R.id.tv_message_content);
            viewHolder.handlePanel = (LinearLayout) convertView.findViewById(R.id.ll_handle_join_panel);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final ReceivedMessage message = messages.get(position);
        viewHolder.avatarView.setImageURI(Uri.parse(
                ImageUrl.resizeImageQuality(message.sender.avatarUrl, avatarSize, avatarSize, 100)));
        viewHolder.nameView.setText(message.sender.nickName);
        viewHolder.timeView.setText(DateUtils.format2(message.sendTime, "MM月dd日 HH:mm"));
        // Empty content hides its panel and clears the text, so a recycled row shows nothing
        // stale.
        if (StringUtils.isNotEmpty(message.content)) {
            viewHolder.contentPanel.setVisibility(View.VISIBLE);
            viewHolder.contentView.setText(message.content);
        } else {
            viewHolder.contentPanel.setVisibility(View.GONE);
            viewHolder.contentView.setText("");
        }

        // 去掉标题中"$$"标记，保留其间的文字
        String title = message.title;
        // Only the first and last "$$" count. "a$$b$$c" becomes "abc", and "a$$b$$c$$d" becomes
        // "ab$$cd". With no marker, or a single one, both indexes are equal and the title is shown
        // unchanged.
        int index1 = title.indexOf("$$");
        int index2 = title.lastIndexOf("$$");
        if (index1 != index2) {
            String param = title.substring(index1 + 2, index2);
            String s1 = title.substring(0, index1);
            String s2 = title.substring(index1 + 2, index2);
            String s3 = title.substring(index2 + 2, title.length());
            title = s1 + s2 + s3;
            SpannableString spannableTitle = new SpannableString(title);
            viewHolder.titleView.setText(spannableTitle);
        } else {
            viewHolder.titleView.setText(title);
        }

        // New listeners are set on every bind, so a recycled row opens its current sender.
        viewHolder.avatarView.setOnClickListener(new UserClickListener(message.senderId));
        viewHolder.nameView.setOnClickListener(new UserClickListener(message.senderId));

        // Every branch sets the handle panel, since a recycled row may still show it.
        switch (message.messageType) {
            case 4:
            case 5:
                if (!message.hasHandle) {
                    viewHolder.handlePanel.setVisibility(View.VISIBLE);
                    // The buttons are looked up on each bind rather than kept in the holder, and
                    // their listeners capture this row's message.
                    Button agreeButton = (Button) convertView.findViewById(R.id.btn_agree);
                    Button refuseButton = (Button) convertView.findViewById(R.id.btn_refuse);
                    agreeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A null listener makes the button do nothing.
                            if (agreeListener != null) {
                                agreeListener.onAgree(message);
                            }
                        }
                    });
                    refuseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (refuseListener != null) {
                                refuseListener.onRefuse(message);
                            }
                        }
                    });
                } else {
                    viewHolder.handlePanel.setVisibility(View.GONE);
                }
                break;
            default:
                viewHolder.handlePanel.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Package-visible and set by the owning screen. While null, the buttons do nothing.
     */
    AgreeListener agreeListener;

    public interface AgreeListener {
        void onAgree(ReceivedMessage message);
    }

    RefuseListener refuseListener;

    public interface RefuseListener {
        void onRefuse(ReceivedMessage message);
    }

    private final class UserClickListener implements View.OnClickListener {
        String userId;

        public UserClickListener(String userId) {
            this.userId = userId;
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(context, UserPageActivity.class);
            intent.putExtra("userId", userId);
            // Needed because the context need not be an Activity, and Android refuses to start an
            // activity from a non-Activity context without this flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    static final class ViewHolder {
        SimpleDraweeView avatarView = null;
        TextView nameView = null;
        TextView timeView = null;
        TextView titleView = null;
        LinearLayout contentPanel = null;
        TextView contentView = null;
        LinearLayout handlePanel = null;
    }
}
