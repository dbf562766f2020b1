package cn.gartezo.app.model;

import java.io.Serializable;

/**
 * 评论草稿: what a new comment belongs to and whom it answers ("" when it answers nobody).
 */
public final class CommentDraft implements Serializable {
	public String ownerId;
	public int ownerType;
	public String replyTo;
	public String replyToName;

	public CommentDraft(String ownerId, int ownerType, String replyTo, String replyToName) {
		this.ownerId = ownerId;
		this.ownerType = ownerType;
		this.replyTo = replyTo;
		this.replyToName = replyToName;
	}
}
