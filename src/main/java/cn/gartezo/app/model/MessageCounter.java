package cn.gartezo.app.model;

/**
 * 未读消息数: praises, comments and message-center items not yet seen.
 */
public final class MessageCounter {
	public int praiseCount;
	public int commentCount;
	public int messageCenterCount;

	public MessageCounter(int praiseCount, int commentCount, int messageCenterCount) {
		this.praiseCount = praiseCount;
		this.commentCount = commentCount;
		this.messageCenterCount = messageCenterCount;
	}
}
