package cn.gartezo.app.model;

/**
 * 聊天用户: the chat (Hyphenate) account of a user. The two-arg form is the login account.
 */
public final class ChatUser {
	public String hxUserName;
	public String userId;
	public String nickName;
	public String avatarUrl;
	public String password;

	public ChatUser(String hxUserName, String password) {
		this.hxUserName = hxUserName;
		this.password = password;
	}

	public ChatUser(String hxUserName, String userId, String nickName, String avatarUrl, String password) {
		this.hxUserName = hxUserName;
		this.userId = userId;
		this.nickName = nickName;
		this.avatarUrl = avatarUrl;
		this.password = password;
	}
}
