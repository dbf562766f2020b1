/*
 * Draws expanding circles centred in the view that fade as they grow, and redraws itself every
 * frame while any circle remains. Each IntRange in waves is one circle: max is its alpha and min
 * its radius less 50. startWave turns on running, after which a new circle is added each time the
 * newest one grows past maxRadius; stopWave only stops adding circles.
 */
package cn.gartezo.app.module.activity_and_match.sign_in;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WaveView extends View {
    private Paint paint;
    private int maxRadius;

    private List<IntRange> waves = new ArrayList<>();

    public WaveView(Context context) {
        super(context);
        init();
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private IntRange waveSource = new IntRange();
    boolean running = false;

    private void init() {
        paint = new Paint();
        // This value carries no alpha byte, but onDraw sets each circle's alpha from wave.max
        // before it draws.
        paint.setColor(0x0D23B1);
        maxRadius = 80;
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (IntRange wave : waves) {
            // The alpha drops by 2 a frame and the radius grows faster as the circle fades. For
            // example, at max 152 the circle is drawn, max becomes 150, which is not above 150, so
            // min grows by 4.
            paint.setAlpha(wave.max);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, wave.min + 50, paint);
            wave.max -= 2;
            if (wave.max > 150) {
                wave.min += 3;
            } else if (wave.max > 100) {
                wave.min += 4;
            } else {
                wave.min += 5;
            }
        }

        if (running) {
            // A new wave is added only once the newest circle's min reaches maxRadius (80), which
            // spaces the rings out.
            if (waves.get(waves.size() - 1).min >= maxRadius) {
                waves.add(waveSource.copy());
            }
        }
        if (waves.size() > 0) {
            // Only the oldest circle is checked, and it is removed once its alpha is 1 or less, so
            // at most one circle is removed per frame.
            if (waves.get(0).max <= 1) {
                waves.remove(0);
            }
        }

        // Calling invalidate inside onDraw schedules the next frame, so the animation runs for as
        // long as the view is drawn.
        invalidate();
    }

    public void startWave() {
        running = true;
        waves.add(new IntRange());
    }

    // no new waves; the ones on screen fade out
    public void stopWave() {
        running = false;
    }
}
