package cn.gartezo.app.model.event;

/**
 * Something new arrived in the 消息中心 (message centre); the message page shows that entry's
 * unread tip. Carries no data. Nothing in the app posts it at present.
 */
public final class UnreadMessageCenterEvent {
}
