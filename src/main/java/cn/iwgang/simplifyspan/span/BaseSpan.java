/*
 * Base holder for a span's text, type (3 unless a subclass changes it), priority and sizes.
 */
package cn.iwgang.simplifyspan.span;

public class BaseSpan {
    protected String text;

    protected int type = 3;
    protected int priority = 1;
    public int[] sizes;

    public BaseSpan(String text) {
        this.text = text;
    }

    public final String getText() {
        return text;
    }

    public final int getType() {
        return type;
    }
}
