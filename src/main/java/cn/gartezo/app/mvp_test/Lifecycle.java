package cn.gartezo.app.mvp_test;

/**
 * Lifecycle hooks called by the view.
 */
public interface Lifecycle {
    // 在Activity或者Fragment的onResume()方法中调用
    void start();
    // 在Activity或者Fragment的onDestroy()方法中调用
    void stop();
}
