package cn.gartezo.app.model.event;

/**
 * The pay order payNo changed (paid, nothing owed, or its sign-up cancelled); the pay record list
 * reloads that one order.
 */
public final class PayOrderChangedEvent {
    /**
     * Public and mutable. The constructor accepts any string, null included.
     */
    public String payNo;

    public PayOrderChangedEvent(String payNo) {
        this.payNo = payNo;
    }
}
