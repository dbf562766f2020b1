package cn.gartezo.app.model.event;

/**
 * Something new arrived under 收到的评论 (comments received); the message page shows that entry's
 * unread tip. Carries no data. Nothing in the app posts it at present.
 */
public final class UnreadCommentEvent {
}
