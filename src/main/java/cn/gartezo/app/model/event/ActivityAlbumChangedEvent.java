package cn.gartezo.app.model.event;

/**
 * An activity's or match's album was edited or its photos changed; the activity album list and
 * the match photo list reload. Carries no data.
 */
public final class ActivityAlbumChangedEvent {
}
