package cn.gartezo.app.model.event;

/**
 * A team was created. Carries no data.
 */
public final class TeamCreatedEvent {
}
