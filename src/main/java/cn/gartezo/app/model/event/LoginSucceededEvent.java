package cn.gartezo.app.model.event;

/**
 * A login went through (password, third-party, or the one that follows a registration); pages
 * that depend on the user reload. Carries no data.
 */
public final class LoginSucceededEvent {
}
