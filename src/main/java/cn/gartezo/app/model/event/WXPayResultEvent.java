package cn.gartezo.app.model.event;

/**
 * The outcome of a WeChat payment, passed from WXPayEntryActivity to WXPayActivity; paid is true
 * only when WeChat reports success.
 */
public final class WXPayResultEvent {
    /**
     * The false initializer is always overwritten by the only constructor.
     */
    public boolean paid = false;

    public WXPayResultEvent(boolean paid) {
        this.paid = paid;
    }
}
