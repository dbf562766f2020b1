package cn.gartezo.app.model.event;

/**
 * An album was created, edited or deleted, or its photos changed; the team album lists and
 * the user's own album list reload. Carries no data.
 */
public final class AlbumChangedEvent {
}
