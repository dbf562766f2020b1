package cn.gartezo.app.model.event;

public final class IntegerHolder {
    public Integer count;

    public IntegerHolder(int count) {
        this.count = count;
    }

    /**
     * Leaves count null. The int constructor always boxes a value.
     */
    public IntegerHolder() {
    }
}
