package cn.gartezo.app.model.event;

/**
 * Asks an open activity's detail page (NewActivityDetailActivity) to reload. Carries no data.
 * Nothing in the app posts it at present.
 */
public final class ActivityDetailRefreshEvent {
}
