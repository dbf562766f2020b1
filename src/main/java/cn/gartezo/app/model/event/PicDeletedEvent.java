package cn.gartezo.app.model.event;

/**
 * A photo was deleted from an album in the photo browser; the photo lists drop picName and tell
 * their adapter the item at position was removed.
 */
public final class PicDeletedEvent {
    /**
     * Pairs the photo's picName with its position. Neither value is checked.
     */
    public String picName;
    public int position;

    public PicDeletedEvent(String picName, int position) {
        this.picName = picName;
        this.position = position;
    }
}
