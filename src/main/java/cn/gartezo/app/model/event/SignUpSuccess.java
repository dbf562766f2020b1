package cn.gartezo.app.model.event;

/**
 * A sign-up went through. Carries no data.
 */
public final class SignUpSuccess {
}
