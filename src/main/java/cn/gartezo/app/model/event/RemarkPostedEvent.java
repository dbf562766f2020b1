package cn.gartezo.app.model.event;

/**
 * A remark (点评) on a match was posted; the match page switches to its remark tab and the remark
 * list reloads. Carries no data.
 */
public final class RemarkPostedEvent {
}
