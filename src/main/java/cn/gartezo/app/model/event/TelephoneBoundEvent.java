package cn.gartezo.app.model.event;

/**
 * The user's phone number was bound (手机绑定成功); the account page shows it as bound. Carries
 * no data.
 */
public final class TelephoneBoundEvent {
}
