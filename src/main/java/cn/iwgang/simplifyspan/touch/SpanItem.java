package cn.iwgang.simplifyspan.touch;

/**
 * A piece of text covered by a clickable span (ClickableTextSpan.children).
 */
public final class SpanItem {
}
