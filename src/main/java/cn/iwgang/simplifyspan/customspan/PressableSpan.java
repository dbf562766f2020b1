package cn.iwgang.simplifyspan.customspan;

/**
 * A span that shows a pressed state while a finger is on it (see SpanTouchHandler).
 */
public interface PressableSpan {
    void setPressed(boolean pressed);
}
