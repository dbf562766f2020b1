package cn.gartezo.app.model.event;

import cn.gartezo.app.model.Sport;

import java.util.List;

/**
 * The user saved the sports they follow (FollowSportActivity); followedSports is the new list.
 */
public final class FollowedSportsChangedEvent {
    /**
     * Keeps the caller's list reference. It is null after the no-argument constructor.
     */
    public List<Sport> followedSports;

    public FollowedSportsChangedEvent(List<Sport> followedSports) {
        this.followedSports = followedSports;
    }

    public FollowedSportsChangedEvent() {
    }
}
