package cn.gartezo.app.model.event;

/**
 * The fee of an activity was paid (Alipay or WeChat Pay, ActivityPayActivity). Carries no data.
 * Nothing subscribes to it at present.
 */
public final class ActivityPaidEvent {
}
