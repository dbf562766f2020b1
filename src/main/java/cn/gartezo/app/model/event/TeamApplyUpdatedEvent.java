package cn.gartezo.app.model.event;

/**
 * A team's sign-up form was submitted; refresh asks the pages showing it to reload.
 */
public final class TeamApplyUpdatedEvent {
    public boolean refresh;

    public TeamApplyUpdatedEvent(boolean refresh) {
        this.refresh = refresh;
    }
}
