/*
 * Collects plain strings and span descriptions in append order, and renders them only in build().
 * build() walks the parts once, appending each part's text to a new SpannableStringBuilder and
 * laying Android spans over exactly the range that part added. An image becomes a bitmap drawable
 * span. A colored text can get color, style, strikethrough, size and link spans. Any other span
 * adds only its text. When a link is present, the TextView gets a touch handler so its clicks
 * arrive. Each build() starts from an empty builder, so calling it again gives the same text.
 */
package cn.iwgang.simplifyspan;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import cn.iwgang.simplifyspan.customspan.PressableSpan;
import cn.iwgang.simplifyspan.span.BaseSpan;
import cn.iwgang.simplifyspan.span.ClickableTextSpan;
import cn.iwgang.simplifyspan.span.ColorTextSpan;
import cn.iwgang.simplifyspan.span.ImageSpan;
import cn.iwgang.simplifyspan.touch.SpanTouchHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the text of one TextView from plain strings and spans, in the order they are appended.
 * When a span is a link, the TextView gets the SpanTouchHandler so its clicks arrive.
 */
public final class SimplifySpanBuild {
    private final Context context;
    private final TextView textView;
    /**
     * Holds Strings and BaseSpan objects mixed together; their order is the order of the final
     * text.
     */
    private final List<Object> parts = new ArrayList<>();

    public SimplifySpanBuild(Context context, TextView textView) {
        this.context = context;
        this.textView = textView;
    }

    /**
     * Both append overloads return this for chaining; nothing is rendered until build().
     */
    public SimplifySpanBuild append(BaseSpan span) {
        parts.add(span);
        return this;
    }

    public SimplifySpanBuild append(String text) {
        parts.add(text);
        return this;
    }

    public SpannableStringBuilder build() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        boolean hasLink = false;
        for (Object part : parts) {
            // The offset before appending bounds every span of this part: after "ab", a
            // ColorTextSpan "cd" gets start 2 and end 4.
            int start = builder.length();
            if (part instanceof String) {
                builder.append((String) part);
            } else if (part instanceof ImageSpan) {
                ImageSpan image = (ImageSpan) part;
                builder.append(image.getText());
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), image.bitmap);
                // The bounds make the drawable draw at the span's width and height; ALIGN_BASELINE
                // puts its bottom on the text baseline over the appended characters.
                drawable.setBounds(0, 0, image.width, image.height);
                builder.setSpan(new android.text.style.ImageSpan(drawable, android.text.style.ImageSpan.ALIGN_BASELINE),
                        start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (part instanceof ColorTextSpan) {
                ColorTextSpan colorText = (ColorTextSpan) part;
                // A null text is treated as empty, so the spans below then cover the empty range
                // start..start.
                String text = colorText.getText() == null ? "" : colorText.getText();
                builder.append(text);
                int end = builder.length();
                builder.setSpan(new ForegroundColorSpan(colorText.color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (colorText.bold || colorText.italic) {
                    // Both flags give BOLD_ITALIC; bold alone gives BOLD; italic alone gives
                    // ITALIC.
                    int style = colorText.bold && colorText.italic ? Typeface.BOLD_ITALIC : colorText.bold ? Typeface.BOLD : Typeface.ITALIC;
                    builder.setSpan(new StyleSpan(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (colorText.strikethrough) {
                    builder.setSpan(new StrikethroughSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (colorText.textSize > 0) {
                    // The cast truncates (14.7 becomes 14), and true makes the value dp; a size of
                    // zero or less keeps the view's own size.
                    builder.setSpan(new AbsoluteSizeSpan((int) colorText.textSize, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (colorText.clickSpan != null) {
                    // LinkSpan paints the same color itself in updateDrawState, so the link keeps
                    // the part's color.
                    builder.setSpan(new LinkSpan(colorText.clickSpan, colorText.color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    hasLink = true;
                }
            } else if (part instanceof BaseSpan && ((BaseSpan) part).getText() != null) {
                // Any other BaseSpan contributes only its text; one whose text is null adds
                // nothing.
                builder.append(((BaseSpan) part).getText());
            }
        }
        if (hasLink && textView != null) {
            // Without a movement method the ClickableSpans never get clicks; the transparent
            // highlight leaves pressBgColor as the only press feedback.
            textView.setMovementMethod(SpanTouchHandler.obtain());
            textView.setHighlightColor(Color.TRANSPARENT);
        }
        return builder;
    }

    /**
     * The clickable part of a link: reports clicks to the ClickableTextSpan's listener and shows
     * its pressBgColor while pressed.
     */
    private static final class LinkSpan extends ClickableSpan implements PressableSpan {
        private final ClickableTextSpan clickSpan;
        private final int textColor;
        /**
         * Set through PressableSpan by the touch handler, and read on the next draw.
         */
        private boolean pressed;

        LinkSpan(ClickableTextSpan clickSpan, int textColor) {
            this.clickSpan = clickSpan;
            this.textColor = textColor;
        }

        @Override
        public void setPressed(boolean pressed) {
            this.pressed = pressed;
        }

        @Override
        public void onClick(View widget) {
            // With no listener set, a click does nothing.
            if (clickSpan.clickListener != null) {
                clickSpan.clickListener.onClick();
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(textColor);
            ds.setUnderlineText(clickSpan.underlined);
            // The background shows pressBgColor only while pressed and is transparent otherwise.
            ds.bgColor = pressed ? clickSpan.pressBgColor : Color.TRANSPARENT;
        }
    }
}
