package cn.gartezo.app.model.event;

import cn.gartezo.app.model.PointRecord;

/**
 * A reward was taken (/takeReward) in OpenRewardActivity; the list of rewards not yet taken drops
 * it and the wallet reloads.
 */
public final class RewardTakenEvent {
    /**
     * Stores the PointRecord reference passed in. Nothing is validated.
     */
    public PointRecord reward;

    public RewardTakenEvent(PointRecord reward) {
        this.reward = reward;
    }
}
