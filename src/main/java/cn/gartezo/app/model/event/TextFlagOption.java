package cn.gartezo.app.model.event;

public final class TextFlagOption {
    public String text;
    /**
     * The false default is always replaced by the constructor's flag argument.
     */
    public boolean flag = false;

    public TextFlagOption(String text, boolean flag) {
        this.text = text;
        this.flag = flag;
    }
}
