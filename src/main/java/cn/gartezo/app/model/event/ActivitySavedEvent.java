package cn.gartezo.app.model.event;

import cn.gartezo.app.model.Sport;

import java.util.List;

/**
 * An activity was created or edited (/activity/edit in EditActivityActivity); the team's activity
 * list reloads. Its fields are not read.
 */
public final class ActivitySavedEvent {
    public String title;
    /**
     * Stays null until assigned. The constructor sets only title.
     */
    public List<Sport> items = null;

    public ActivitySavedEvent(String title) {
        this.title = title;
    }
}
