package cn.gartezo.app.model.event;

/**
 * A team's sign-up was saved or edited; refresh asks the lists showing it to reload.
 */
public final class ApplyTeamEvent {
    public boolean refresh;

    public ApplyTeamEvent(boolean refresh) {
        this.refresh = refresh;
    }
}
