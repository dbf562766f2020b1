package cn.gartezo.app.model.event;

/**
 * The description of the photo picName was saved (EditPicDescActivity); the photo lists and the
 * browser show picDesc.
 */
public final class PicDescChangedEvent {
    /**
     * The constructor's first argument goes to picName and its second to picDesc.
     */
    public String picName;
    public String picDesc;

    public PicDescChangedEvent(String picName, String picDesc) {
        this.picName = picName;
        this.picDesc = picDesc;
    }
}
