/*
 * Draws a rounded bar: a light track across the full width and a blue fill whose width is progress
 * out of max. setProgress stores the value and calls invalidate, so the view redraws.
 */
package app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public final class ProgressBarView extends View {
    public int max = 100;
    public int progress;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int trackColor = Color.parseColor("#DBEAFE");
    private final int fillColor = Color.parseColor("#2563EB");

    public ProgressBarView(Context context) {
        super(context);
    }

    public void setProgress(int value) {
        progress = value;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The height is 8 dp, for example 16 px at density 2, and resolveSize keeps it within the
        // parent's limit.
        int height = (int) (8 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec), resolveSize(height, heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        paint.setColor(trackColor);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), radius, radius, paint);
        paint.setColor(fillColor);
        // Progress above max draws a full bar, and Math.max(1, max) avoids dividing by zero. Width
        // 300 with progress 55 gives a fill of 165.
        float filled = getWidth() * Math.min(progress, max) / (float) Math.max(1, max);
        canvas.drawRoundRect(0, 0, filled, getHeight(), radius, radius, paint);
    }
}
