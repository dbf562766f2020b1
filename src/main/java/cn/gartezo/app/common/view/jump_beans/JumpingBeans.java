/*
 * Animates part of a TextView's text by attaching JumpingBeansSpan objects, each of which runs its
 * own animation. Builder holds the TextView, and appendEllipsis sets the text and a range covering
 * the three trailing dots. build then copies that text into a SpannableStringBuilder, attaches
 * either one span per character or a single span over the range, and puts the result on the view.
 * The JumpingBeans it returns keeps the spans and only a weak reference to the TextView, so stop
 * can halt every span and, if the view still exists, rebuild its text without them.
 */
package cn.gartezo.app.common.view.jump_beans;

import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * 能够使文本域中的文本呈现以某一频率跳动的动画效果
 * <p>
 * 包装类型，内部包含了多个{@link JumpingBeansSpan}，用以产生多个区间的跳跃动画效果
 * <p>
 * 通过静态内部类Builder类构造实体.
 */
public final class JumpingBeans {
    /**
     * Either one span covering start..end or one span per character, in text order.
     */
    private final JumpingBeansSpan[] spans;
    /**
     * Weak, so a held JumpingBeans does not keep the TextView alive; once the view is collected,
     * stop only stops the spans.
     */
    private final WeakReference<TextView> textViewRef;

    private JumpingBeans(JumpingBeansSpan[] spans, TextView textView) {
        this.spans = spans;
        textViewRef = new WeakReference<>(textView);
    }

    /**
     * 构造一个{@link JumpingBeans}的建造者{@link Builder}
     * <p>
     * 例子：
     * <blockquote><pre>{@code
     * JumpingBeans
     *         .with(aTextView)
     *         .appendEllipsis()
     *         .build();
     * }</pre></blockquote>
     */
    public static Builder with(@NonNull TextView textView) {
        return new Builder(textView);
    }

    /**
     * 停止文本域的动画效果，并移除文本中的{@link JumpingBeansSpan}
     */
    public final void stop() {
        /* 停止全部动画 */
        for (final JumpingBeansSpan span : spans) {
            if (null != span) span.stopAnimation();
        }
        /* 保留文本域原先全部的含义，除了{@link JumpingBeansSpan} */
        final TextView textView = textViewRef.get();
        // The spans are already stopped at this point, even when the view is gone.
        if (null == textView) return;

        final CharSequence chars = textView.getText();
        if (chars instanceof Spanned) {
            final Spanned spanned = (Spanned) chars;
            // Starting from toString() drops every span; the loop then puts back each span that is
            // not a JumpingBeansSpan, at its old start, end and flags.
            final SpannableStringBuilder staticText = new SpannableStringBuilder(spanned.toString());

            for (final Object span : spanned.getSpans(0, spanned.length(), Object.class)) {
                if (!(span instanceof JumpingBeansSpan)) {
                    staticText.setSpan(span,
                            spanned.getSpanStart(span),
                            spanned.getSpanEnd(span),
                            spanned.getSpanFlags(span));
                }
            }
            // Text that is not Spanned carries no spans and is left as it is.
            textView.setText(staticText);
        }
    }

    /**
     * 包含默认属性的{@code Builder}产生一个 {@link JumpingBeans}
     */
    public static final class Builder {
        private final TextView textView;
        private int start;
        private int end;
        /**
         * Passed unchanged to every JumpingBeansSpan.
         */
        private float maxScale = 0.65F;
        private int duration = 1300;
        /**
         * -1 means unset, and createCharSpans then derives the delay from duration.
         */
        private int delay = -1;
        private CharSequence text;
        /**
         * Chooses one span per character in build instead of a single span over the range.
         */
        private boolean perCharacter;

        Builder(TextView textView) {
            this.textView = textView;
        }

        /**
         * 在文本末尾追加省略号（若尚未存在），并使省略号逐字跳动
         */
        @NonNull
        public final Builder appendEllipsis() {
            CharSequence text = textView.getText();
            String ellipsis = "...";

            // Null or empty text becomes "" so that the length checks below are safe.
            if (TextUtils.isEmpty(text)) text = "";

            // A trailing single ellipsis character is dropped so it can be replaced by three dots,
            // e.g. "Loading…" becomes "Loading" and then "Loading...".
            if (text.length() > 0 && "\u2026".equals(text.subSequence(
                    text.length() - 1, text.length()).toString())) {
                text = text.subSequence(0, text.length() - 1);
            }

            // Text that already ends in "..." keeps those dots, so "Loading..." does not become
            // "Loading......".
            if ((text.length() >= 3) && (ellipsis.equals(
                    text.subSequence(text.length() - 3, text.length()).toString()))) {
                // we already have three dots appended
            } else {
                text = new SpannableStringBuilder(text).append(ellipsis);
            }

            this.text = text;
            perCharacter = true;
            // The range is the last three characters; for "Loading..." (10 characters) start is 7
            // and end is 10.
            start = text.length() - 3;
            end = text.length();
            return this;
        }

        @NonNull
        public final JumpingBeans build() {
            // In this class, text, start and end are set only by appendEllipsis.
            final SpannableStringBuilder textWithSpans = new SpannableStringBuilder(text);

            final JumpingBeansSpan spans[];
            if (perCharacter) {
                spans = createCharSpans(textWithSpans);
            } else {
                // Index 0 and delay 0, because this one span covers the whole range.
                spans = new JumpingBeansSpan[]{
                        new JumpingBeansSpan(textView, duration, 0, 0, maxScale)};
                // SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at either edge is not covered by the
                // span.
                textWithSpans.setSpan(spans[0], start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            textView.setText(textWithSpans);
            return new JumpingBeans(spans, textView);
        }

        /**
         * 对于{@code Builder}所指定区间内的每个字符产生对应的动画跟踪过程，并绑定在文本上
         *
         * @param textWithSpans 乘载文本内容的{@code CharSequence}实例
         * @return 所有的 {@link JumpingBeansSpan}
         */
        private JumpingBeansSpan[] createCharSpans(SpannableStringBuilder textWithSpans) {
            if (-1 == delay) {
                // Default delay spreads the characters over a third of the duration; with 1300 and
                // three dots it is 1300 / 9 = 144 after integer division.
                delay = duration / ((end - start) * 3);
            }

            final JumpingBeansSpan[] spans = new JumpingBeansSpan[end - start];
            for (int i = start; i < end; i++) {
                // i - start is the character's position in the range (0, 1 and 2 for the dots), so
                // together with delay each character gets its own offset.
                final JumpingBeansSpan span = new JumpingBeansSpan(textView, duration, i - start, delay, maxScale);

                // Each span covers exactly one character.
                textWithSpans.setSpan(span, i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spans[i - start] = span;

            }
            return spans;
        }
    }
}
