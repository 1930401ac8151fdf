package com.bralerix.plugin.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that draws a ripple, a fading circle spreading from the point that was "tapped".
 */
public class RippleTextView extends TextView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator ripple;
    private float centerX, centerY, radius;

    public RippleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // White. The alpha is overwritten on every frame.
        paint.setColor(0xFFFFFFFF);
    }

    /**
     * Starts a ripple at (x, y) in this view's coordinates, restarting one in progress.
     */
    public void startRipple(int x, int y) {
        // Cancelling first keeps an old animator from writing radius while the new one runs.
        stopRipple();
        centerX = x;
        centerY = y;
        // The radius grows to the view's diagonal, so the circle covers the view from any start
        // point. A 300×400 view gives 500. Before layout both sizes are 0, so nothing is drawn.
        ripple = ValueAnimator.ofFloat(0, (float) Math.hypot(getWidth(), getHeight()));
        ripple.setDuration(600);
        ripple.addUpdateListener(animation -> {
            radius = (float) animation.getAnimatedValue();
            // The alpha falls from 0x80 (128) to 0 over the run. At the halfway point it is 64.
            paint.setAlpha((int) (0x80 * (1 - animation.getAnimatedFraction())));
            invalidate();
        });
        ripple.start();
    }

    public void stopRipple() {
        if (ripple != null) {
            ripple.cancel();
            ripple = null;
        }
        radius = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn before the text, so the label stays readable over the ripple.
        if (radius > 0) {
            canvas.drawCircle(centerX, centerY, radius, paint);
        }
        super.onDraw(canvas);
    }
}
