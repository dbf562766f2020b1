package cn.gartezo.app.model.event;

/**
 * A tournament's score was saved (EditTournamentScoreActivity); the tournament lists reload.
 * Carries no data.
 */
public final class TournamentScoreSavedEvent {
}
