/*
 * No-argument callback that ClickableTextSpan keeps as its click listener.
 */
package cn.iwgang.simplifyspan.touch;

public interface SpanClickListener {
    public void onClick();
}
