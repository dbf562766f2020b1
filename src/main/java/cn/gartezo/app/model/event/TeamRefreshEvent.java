package cn.gartezo.app.model.event;

/**
 * Asks the team lists to reload and scroll to the top: posted when the team tab is tapped again
 * and when a team page changes the team or the user's place in it. Carries no data.
 */
public final class TeamRefreshEvent {
}
