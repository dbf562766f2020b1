/*
 * Callbacks through which CommentMenuPopup asks its host to reply to or delete a comment.
 */
package cn.gartezo.app.module.comment;

import cn.gartezo.app.model.Comment;

/**
 * 评论动作监听器
 */
public interface CommentActionListener {
	void onReply(Comment comment);


	void onDelete(Comment comment);

}
