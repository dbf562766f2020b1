/*
 * Callbacks for the three share targets, one per share button.
 */
package cn.gartezo.app.module.activity_and_match;

public interface ShareListener {
    void shareToWeChat();
    void shareToWeChatCircle();
    void shareToQq();
}
