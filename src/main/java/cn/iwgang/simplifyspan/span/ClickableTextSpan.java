/*
 * Plain data for a clickable text run: offsets, underline, paddings, pressed background colour,
 * optional SpanItem children and the SpanClickListener given at construction, with null text.
 */
package cn.iwgang.simplifyspan.span;

import cn.iwgang.simplifyspan.touch.SpanClickListener;
import cn.iwgang.simplifyspan.touch.SpanItem;

import java.util.List;

public final class ClickableTextSpan extends BaseSpan {
    public int startOffset;
    public int endOffset;
    /**
     * 是否添加下划线
     */
    public boolean underlined;
    public int leftPadding, rightPadding;
    /**
     * 按下时的背景色 (ARGB)
     */
    public int pressBgColor;

    public SpanClickListener clickListener;

    public List<SpanItem> children;

    public ClickableTextSpan(SpanClickListener clickListener) {
        super(null);
        this.clickListener = clickListener;
    }
}
