/*
 * Carries an arbitrary object with flags and null text.
 */
package cn.iwgang.simplifyspan.span;

public final class ObjectSpan extends BaseSpan {
    public Object object;
    public int flags;

    protected ObjectSpan() {
        super(null);
    }
}
