package cn.gartezo.app.model.event;

import cn.gartezo.app.model.MomentDetail;

public final class RecordHolder {
    /**
     * Holds the given MomentDetail reference as is, null included.
     */
    public MomentDetail detail;

    public RecordHolder(MomentDetail detail) {
        this.detail = detail;
    }
}
