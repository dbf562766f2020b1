package cn.gartezo.app.model.event;

import cn.gartezo.app.model.Sport;

import java.util.List;

public final class ListTitle {
    public String title;
    /**
     * Stays null until assigned. The constructor sets only title.
     */
    public List<Sport> items = null;

    public ListTitle(String title) {
        this.title = title;
    }
}
