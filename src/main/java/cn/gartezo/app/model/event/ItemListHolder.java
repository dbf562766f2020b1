package cn.gartezo.app.model.event;

import cn.gartezo.app.model.Sport;

import java.util.List;

public final class ItemListHolder {
    /**
     * Keeps the caller's list reference. It is null after the no-argument constructor.
     */
    public List<Sport> items;

    public ItemListHolder(List<Sport> items) {
        this.items = items;
    }

    public ItemListHolder() {
    }
}
