/*
 * Styled text run with colour, bold, italic, strikethrough, size, alignment and an optional click
 * span; the public constructor sets a fixed default colour, and asLink changes type to 2.
 */
package cn.iwgang.simplifyspan.span;

public final class ColorTextSpan extends BaseSpan {
    public int color;
    public boolean bold, italic, strikethrough;
    public float textSize;
    public int verticalAlignment;
    public ClickableTextSpan clickSpan;

    private ColorTextSpan(String text) {
        super(text);
    }

    public ColorTextSpan(String text, byte splitSeparatorSpecialString) {
        this(text);
        this.color = -10452562;
    }

    /**
     * 把他设置为连接，其它任意属性可以在后面继续添加
     */
    public final ColorTextSpan asLink() {
        this.type = 2;
        return this;
    }
}
