package cn.gartezo.app.model.event;

import cn.gartezo.app.model.MomentDetail;

/**
 * An activity's or match's album was praised or its praise taken back
 * (ActivityMatchAlbumDetailActivity); detail is the album with its new praise state and praisers.
 * Nothing subscribes to it at present.
 */
public final class AlbumPraiseChangedEvent {
    /**
     * Holds the given MomentDetail reference as is, null included.
     */
    public MomentDetail detail;

    public AlbumPraiseChangedEvent(MomentDetail detail) {
        this.detail = detail;
    }
}
