/*
 * Extends the EaseUI chat fragment and registers itself as its own helper to customise a few
 * callbacks. An optional first message is sent shortly after creation, and the title-bar back
 * button closes the top activity. Avatar taps open a user page, and long presses offer copy or
 * delete dialogs. Avatar taps search the application's userNameById map by value to turn a chat
 * user name into an app user id, and fall back to fetchUserInfo when nothing matches. The
 * remaining helper callbacks are empty or return false or null.
 */
package cn.gartezo.app.module.easechat;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import cn.gartezo.app.ActivityStack;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.ToastUtils;
import cn.gartezo.app.common.view.ListDialog;
import cn.gartezo.app.module.user.UserPageActivity;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.ui.EaseChatFragment;
import com.hyphenate.easeui.widget.chatrow.EaseCustomChatRowProvider;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChatFragment extends EaseChatFragment implements EaseChatFragment.EaseChatFragmentHelper {

    private Context activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this fragment as the helper, so the base class sends its avatar, bubble and
        // menu callbacks to the methods below.
        setChatFragmentListener(this);
        final String initMessage = getArguments().getString("initMessage");
        if(StringUtils.isNotEmpty(initMessage)) {
            // The send is deferred by 500 ms on the creating thread's queue, so it runs after
            // onCreate has returned rather than inside it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    EMMessage message = EMMessage.createTxtSendMessage(initMessage, toChatUsername);
                    JSONObject ext = new JSONObject();     //扩展消息

                    MyApplication application =MyApplication.getInstance();
                    try {
                        JSONObject visitor = new JSONObject();    //扩展消息里的属性
                        visitor.put("userNickname", application.avatarUrl);
                        visitor.put("trueName", application.nickName);
                        visitor.put("phone", application.lastLoginTime);  // 暂且用登录时间代替
                        visitor.put("description", application.userId); // 暂且将userId传送过去
                        ext.put("visitor", visitor);
                        message.setAttribute("weichat", ext);  // send with the extend message

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Set again outside the try, so the attribute is attached even when building
                    // visitor threw, in which case ext may hold no visitor.
                    message.setAttribute("weichat", ext);  // send with the extend message

                    sendMessage(message);
                }
            }, 500);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        // The title bar's left button finishes whichever activity ActivityStack.peek() returns.
        titleBar.setLeftLayoutClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                ActivityStack.getInstance();
                ActivityStack.finishActivity(ActivityStack.peek());
            }
        });
        titleBar.setRightLayoutVisibility(View.GONE);

    }

    @Override
    public void onSetMessageAttributes(EMMessage message) {
    }

    @Override
    public void onEnterToChatDetails() {
    }

    @Override
    public void onAvatarClick(String username) {
        // Reverse lookup by value: a linear scan stops at the first entry whose value equals the
        // chat user name. With the map {"7": "u1"} and username "u1", userId becomes "7".
        Iterator<Map.Entry<String, String>> iterator = MyApplication.getInstance().userNameById.entrySet().iterator();
        String userId = null;
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            Object value = next.getValue();
            if(value != null && value.equals(username)) {
                userId = next.getKey();
                break;
            }
        }

        if(StringUtils.isNotEmpty(userId)) {
            Intent intent = new Intent(activity, UserPageActivity.class);
            intent.putExtra("userId", userId);
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing UserPageActivity in the task forward by
            // clearing the activities above it, instead of stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }else {
            // No match yet, so this tap opens nothing and only requests the user's info.
            MyApplication.getInstance().fetchUserInfo(username);
        }
    }

    @Override
    public void onAvatarLongClick(String username) {
    }

    @Override
    public boolean onMessageBubbleClick(EMMessage message) {
        //消息框点击事件，不做处理
        return false;
    }

    @Override
    public void onMessageBubbleLongClick(final EMMessage message) {
        //消息框长按
        if (message.getType().equals(EMMessage.Type.TXT)) {
            final ListDialog dialog = new ListDialog(activity);
            dialog.setItems(new String[]{"复制文字", "删除消息"}, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    switch (position) {
                        case 0:
                            clipboard.setPrimaryClip(ClipData.newPlainText(null,
                                    ((EMTextMessageBody) contextMenuMessage.getBody()).getMessage()));
                            ToastUtils.showShortToast("已复制");
                            break;
                        case 1:
                            // Removes the message from the local conversation by id, then
                            // refreshes the list so the row disappears.
                            conversation.removeMessage(message.getMsgId());
                            messageList.refresh();
                            break;
                    }
                    // Closes the dialog after any choice.
                    dialog.dismiss();
                }
            });
            dialog.show();
        }else {
            final ListDialog dialog = new ListDialog(activity);
            dialog.setItems(new String[]{"删除消息"}, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    switch (position) {
                        case 0:
                            conversation.removeMessage(message.getMsgId());
                            messageList.refresh();
                            break;
                    }
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    @Override
    public boolean onExtendMenuItemClick(int itemId, View view) {
        return false;
    }

    @Override
    public EaseCustomChatRowProvider onSetCustomChatRowProvider() {
        return null;
    }
}
