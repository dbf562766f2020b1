package cn.gartezo.app.model.event;

/**
 * Asks the open form to submit. Carries no data.
 */
public final class SubmitFormEvent {
}
