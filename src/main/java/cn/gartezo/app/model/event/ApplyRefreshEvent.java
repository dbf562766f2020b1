package cn.gartezo.app.model.event;

/**
 * Asks the sign-up buttons of a match to reload. Carries no data.
 */
public final class ApplyRefreshEvent {
}
