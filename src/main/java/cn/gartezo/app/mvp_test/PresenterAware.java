package cn.gartezo.app.mvp_test;

/**
 * DynamicStateListPresenter calls this from its constructor to attach itself to its view.
 */
public interface PresenterAware<T> {
    /**
     * Sets the given Presenter to the receiver.
     *
     * @param presenter The presenter to set.
     */
    void setPresenter(T presenter);
}
