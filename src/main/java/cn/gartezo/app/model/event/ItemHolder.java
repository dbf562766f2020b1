package cn.gartezo.app.model.event;

import cn.gartezo.app.model.UserProfile;

public final class ItemHolder {
    public UserProfile item;

    public ItemHolder(UserProfile item) {
        this.item = item;
    }

    /**
     * Leaves item null, so readers must handle a missing profile.
     */
    public ItemHolder() {
    }
}
