package cn.gartezo.app.model.event;

/**
 * A team's sign-up list loaded; memberCount is its number of signed-up members (applyCount), which
 * the team's sign-up page shows in its member tab title.
 */
public final class TeamApplyCountEvent {
    /**
     * Public and mutable, so any holder of the instance can change it.
     */
    public int memberCount;

    public TeamApplyCountEvent(int memberCount) {
        this.memberCount = memberCount;
    }
}
