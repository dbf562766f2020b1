// Stand-in for EaseUI (com.hyphenate.easeui): the list of conversations (a SwipeMenuListView, so
// rows can have swipe menus): the other user's nickname or name, the last message, its time and
// the unread count. getItem(position) is the conversation of that row.
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import java.util.ArrayList;
import java.util.List;

public class EaseConversationList extends SwipeMenuListView {

    private final List<EMConversation> conversations = new ArrayList<EMConversation>();
    private List<EMConversation> source;
    private ConversationAdapter adapter;

    public EaseConversationList(Context context) {
        super(context);
    }

    public EaseConversationList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EaseConversationList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Shows this list of conversations; refresh() shows its current content again. */
    public void init(List<EMConversation> conversationList) {
        source = conversationList;
        adapter = new ConversationAdapter();
        conversations.clear();
        conversations.addAll(conversationList);
        setAdapter(adapter);
    }

    public EMConversation getItem(int position) {
        return conversations.get(position);
    }

    public void refresh() {
        if (adapter == null) {
            return;
        }
        conversations.clear();
        if (source != null) {
            conversations.addAll(source);
        }
        adapter.notifyDataSetChanged();
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private final class ConversationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return conversations.size();
        }

        @Override
        public EMConversation getItem(int position) {
            return conversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EMConversation conversation = getItem(position);
            Context context = parent.getContext();
            RelativeLayout row = new RelativeLayout(context);
            row.setPadding(dp(12), dp(10), dp(12), dp(10));
            row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            TextView name = new TextView(context);
            String nick = EMClient.getInstance().getNick(conversation.conversationId());
            name.setText(nick != null ? nick : conversation.conversationId());
            name.setTextSize(16);
            name.setTextColor(Color.BLACK);
            texts.addView(name);
            TextView last = new TextView(context);
            EMMessage lastMessage = conversation.getLastMessage();
            // Only text messages get a preview line here, and other message types leave it empty,
            // whereas EaseUI shows a short digest for those types too.
            if (lastMessage != null && lastMessage.getBody() instanceof EMTextMessageBody) {
                last.setText(((EMTextMessageBody) lastMessage.getBody()).getMessage());
            }
            last.setSingleLine(true);
            last.setTextColor(Color.GRAY);
            texts.addView(last);
            RelativeLayout.LayoutParams textsParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textsParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            row.addView(texts, textsParams);

            LinearLayout right = new LinearLayout(context);
            right.setOrientation(LinearLayout.VERTICAL);
            right.setGravity(Gravity.RIGHT);
            TextView time = new TextView(context);
            if (lastMessage != null) {
                time.setText(DateFormat.format("MM-dd HH:mm", lastMessage.getMsgTime()));
            }
            time.setTextSize(12);
            time.setTextColor(Color.GRAY);
            right.addView(time);
            int unread = conversation.getUnreadMsgCount();
            if (unread > 0) {
                TextView count = new TextView(context);
                count.setText(String.valueOf(unread));
                count.setTextColor(Color.WHITE);
                count.setBackgroundColor(Color.RED);
                count.setPadding(dp(5), 0, dp(5), 0);
                right.addView(count);
            }
            RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            row.addView(right, rightParams);
            return row;
        }
    }
}
