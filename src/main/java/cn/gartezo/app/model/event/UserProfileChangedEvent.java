package cn.gartezo.app.model.event;

import cn.gartezo.app.model.UserProfile;

/**
 * The user edited their own profile (a text field or the avatar); user is the changed profile.
 */
public final class UserProfileChangedEvent {
    public UserProfile user;

    public UserProfileChangedEvent(UserProfile user) {
        this.user = user;
    }

    /**
     * Leaves user null, so readers must handle a missing profile.
     */
    public UserProfileChangedEvent() {
    }
}
