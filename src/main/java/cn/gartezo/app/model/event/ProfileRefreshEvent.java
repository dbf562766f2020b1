package cn.gartezo.app.model.event;

/**
 * Asks the own-profile page (我的) to reload while logged in: posted when that tab is tapped
 * again and after the sports were picked during a registration. Carries no data.
 */
public final class ProfileRefreshEvent {
}
