package cn.gartezo.app.model.event;

import cn.gartezo.app.model.PointRecord;

public final class ConfigHolder {
    /**
     * Stores the PointRecord reference passed in. Nothing is validated.
     */
    public PointRecord config;

    public ConfigHolder(PointRecord config) {
        this.config = config;
    }
}
