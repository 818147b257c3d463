// Stand-in for the step indicator view library: three numbered circles in a row,
// with the current step's circle filled and the others outlined.
package com.stepindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class StepIndicatorView extends View {

    private static final int STEPS = 3;

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int labelColor = Color.WHITE;
    private int currentStep;

    public StepIndicatorView(Context context) {
        this(context, null);
    }

    public StepIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setLabelColor(int color) {
        labelColor = color;
        invalidate();
    }

    public void setCurrentStep(int step) {
        currentStep = step;
        invalidate();
    }

    public int getCurrentStep() {
        return currentStep;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellW = getWidth() / (float) STEPS;
        float radius = Math.min(cellW, getHeight()) * 0.35f;
        float cy = getHeight() / 2f;
        circlePaint.setStrokeWidth(Math.max(1f, radius * 0.12f));
        textPaint.setColor(labelColor);
        textPaint.setTextSize(radius);
        float textOffset = (textPaint.ascent() + textPaint.descent()) / 2f;
        for (int i = 0; i < STEPS; i++) {
            float cx = (i + 0.5f) * cellW;
            if (i == currentStep) {
                // Filled with a translucent label colour so the number stays readable.
                circlePaint.setStyle(Paint.Style.FILL);
                circlePaint.setColor((labelColor & 0x00FFFFFF) | 0x66000000);
            } else {
                circlePaint.setStyle(Paint.Style.STROKE);
                circlePaint.setColor(labelColor);
            }
            canvas.drawCircle(cx, cy, radius, circlePaint);
            canvas.drawText(String.valueOf(i + 1), cx, cy - textOffset, textPaint);
        }
    }
}
