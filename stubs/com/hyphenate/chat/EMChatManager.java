// Stand-in for the Hyphenate chat SDK (com.hyphenate): the conversations of the logged-in user,
// kept in memory on this machine for as long as the process lives. Sending a message stores it in
// the sender's conversation and, as an unread message, in the receiver's conversation with the
// sender (the receiver sees it when logged in on this machine).
package com.hyphenate.chat;

import android.os.Handler;
import android.os.Looper;

import com.hyphenate.EMMessageListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EMChatManager {

    /** user -> (other user -> conversation) */
    private final Map<String, Map<String, EMConversation>> stores = new HashMap<String, Map<String, EMConversation>>();
    private final List<EMMessageListener> listeners = new ArrayList<EMMessageListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final EMClient client;

    EMChatManager(EMClient client) {
        this.client = client;
    }

    private Map<String, EMConversation> store(String user) {
        synchronized (stores) {
            Map<String, EMConversation> store = stores.get(user);
            if (store == null) {
                store = Collections.synchronizedMap(new LinkedHashMap<String, EMConversation>());
                stores.put(user, store);
            }
            return store;
        }
    }

    private static EMConversation conversation(Map<String, EMConversation> store, String other, boolean create) {
        synchronized (store) {
            EMConversation conversation = store.get(other);
            if (conversation == null && create) {
                conversation = new EMConversation(other, EMConversation.EMConversationType.Chat);
                store.put(other, conversation);
            }
            return conversation;
        }
    }

    /** The logged-in user's conversations by the other user's name (empty when nobody is logged in). */
    public Map<String, EMConversation> getAllConversations() {
        String user = client.getCurrentUser();
        if (user == null) {
            return Collections.synchronizedMap(new LinkedHashMap<String, EMConversation>());
        }
        return store(user);
    }

    public void loadAllConversations() {
    }

    public EMConversation getConversation(String username) {
        String user = client.getCurrentUser();
        return user == null || username == null ? null : conversation(store(user), username, false);
    }

    public EMConversation getConversation(String username, EMConversation.EMConversationType type, boolean createIfNotExists) {
        String user = client.getCurrentUser();
        return user == null || username == null ? null : conversation(store(user), username, createIfNotExists);
    }

    public boolean deleteConversation(String username, boolean deleteMessages) {
        String user = client.getCurrentUser();
        return user != null && store(user).remove(username) != null;
    }

    public int getUnreadMsgsCount() {
        int count = 0;
        Map<String, EMConversation> all = getAllConversations();
        synchronized (all) {
            for (EMConversation conversation : all.values()) {
                count += conversation.getUnreadMsgCount();
            }
        }
        return count;
    }

    /** Sends a message of the logged-in user; it is stored for both sides. */
    public void sendMessage(EMMessage message) {
        String user = client.getCurrentUser();
        if (user == null || message.getTo() == null) {
            message.status = EMMessage.Status.FAIL;
            return;
        }
        message.setFrom(user);
        message.status = EMMessage.Status.SUCCESS;
        conversation(store(user), message.getTo(), true).addMessage(message);
        if (!message.getTo().equals(user)) {
            conversation(store(message.getTo()), user, true).addMessage(message.copyForReceiver());
        }
    }

    /** Stores a message in the logged-in user's conversation; a received one is also reported to the listeners. */
    public void saveMessage(final EMMessage message) {
        String user = client.getCurrentUser();
        if (user == null || message.getUserName() == null) {
            return;
        }
        conversation(store(user), message.getUserName(), true).addMessage(message);
        if (message.direct() == EMMessage.Direct.RECEIVE) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    List<EMMessage> received = Collections.singletonList(message);
                    for (EMMessageListener listener : listenersCopy()) {
                        listener.onMessageReceived(received);
                    }
                }
            });
        }
    }

    public void addMessageListener(EMMessageListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeMessageListener(EMMessageListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private List<EMMessageListener> listenersCopy() {
        synchronized (listeners) {
            return new ArrayList<EMMessageListener>(listeners);
        }
    }
}
