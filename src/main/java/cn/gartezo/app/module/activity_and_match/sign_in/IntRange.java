/*
 * Mutable integer range, 0 to 255 by default; clone and copy both return Object.clone's field
 * copy, or this same instance if cloning throws.
 */
package cn.gartezo.app.module.activity_and_match.sign_in;

final class IntRange implements Cloneable {
    int min = 0;
    int max = 255;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public IntRange() {}

    public IntRange copy() {
        IntRange ce = null;

        try {
            ce = (IntRange) super.clone();
        } catch (CloneNotSupportedException err) {
            err.printStackTrace();
            ce = this;
        }

        return ce;
    }
}
