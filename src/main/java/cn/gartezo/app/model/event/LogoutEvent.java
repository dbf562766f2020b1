package cn.gartezo.app.model.event;

/**
 * The user logged out in the settings; pages showing the user's data reset or reload. Carries no
 * data.
 */
public final class LogoutEvent {
}
