package cn.gartezo.app.model.event;

/**
 * A user's sign-up changed (saved, edited or paid). An empty userId stands for the current user;
 * refresh asks the lists showing it to reload.
 */
public final class ApplyUserEvent {
    public String teamId;
    public String userId;
    public boolean refresh;
    /**
     * Sign-ups are made by a logged-in user, so this holds unless a poster says otherwise.
     */
    public boolean loggedIn = true;

    public ApplyUserEvent() {
    }

    public ApplyUserEvent(String teamId, String userId, boolean refresh) {
        this.teamId = teamId;
        this.userId = userId;
        this.refresh = refresh;
    }
}
