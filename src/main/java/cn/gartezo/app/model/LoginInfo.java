/*
 * Holds one login session: its token, timeout, issue time and the user it belongs to, all set
 * through the constructor.
 */
package cn.gartezo.app.model;

import java.util.Date;

/**
 * 登录信息, as stored in t_login_info.
 */
public final class LoginInfo {
	public String token;
	public long timeout;
	public Date publishTime;
	public String userId;

	public LoginInfo(String token, long timeout, Date publishTime, String userId) {
		this.token = token;
		this.timeout = timeout;
		this.publishTime = publishTime;
		this.userId = userId;
	}
}
