// Stand-in for the PatternLockView library: a 3x3 grid of dots the user connects by
// dragging a finger; listeners hear when a pattern starts, grows, completes or clears.
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

public class PatternLockView extends View {

    /**
     * The grid here is always 3 by 3, while the library lets the dot count be set by attribute or
     * setter.
     */
    private static final int SIZE = 3;
    private static final int DOT_COLOR = 0xFFB0BEC5;
    private static final float HIT_RADIUS_FACTOR = 0.35f;
    private static final float DOT_RADIUS_FACTOR = 0.08f;

    public static class Dot {
        private final int row;
        private final int column;

        Dot(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        @Override
        public String toString() {
            // Gives "row-column", as "1-2"; the library's Dot prints a longer labelled form
            // instead.
            return row + "-" + column;
        }
    }

    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private final List<Dot> pattern = new ArrayList<>();
    private final boolean[][] selected = new boolean[SIZE][SIZE];
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path linePath = new Path();

    private int correctStateColor = 0xFFFFFFFF;
    private boolean inputEnabled = true;
    private boolean hapticFeedback = true;
    private boolean inProgress;
    private float fingerX;
    private float fingerY;

    public PatternLockView(Context context) {
        this(context, null);
    }

    public PatternLockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PatternLockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dotPaint.setStyle(Paint.Style.FILL);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removePatternLockListener(PatternLockViewListener listener) {
        listeners.remove(listener);
    }

    public void clearPattern() {
        resetPattern();
        invalidate();
        for (PatternLockViewListener listener : new ArrayList<>(listeners)) {
            listener.onCleared();
        }
    }

    public int getCorrectStateColor() {
        return correctStateColor;
    }

    public void setCorrectStateColor(int color) {
        correctStateColor = color;
        invalidate();
    }

    public boolean isInputEnabled() {
        return inputEnabled;
    }

    public void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
    }

    public void setEnableHapticFeedback(boolean enabled) {
        hapticFeedback = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the input flag is checked here, whereas the library also ignores touches while the
        // view is disabled.
        if (!inputEnabled) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                resetPattern();
                inProgress = true;
                for (PatternLockViewListener listener : new ArrayList<>(listeners)) {
                    listener.onStarted();
                }
                handlePoint(event.getX(), event.getY());
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!inProgress) {
                    return false;
                }
                for (int i = 0; i < event.getHistorySize(); i++) {
                    handlePoint(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                handlePoint(event.getX(), event.getY());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (!inProgress) {
                    return false;
                }
                handlePoint(event.getX(), event.getY());
                inProgress = false;
                invalidate();
                List<Dot> result = new ArrayList<>(pattern);
                for (PatternLockViewListener listener : new ArrayList<>(listeners)) {
                    listener.onComplete(new ArrayList<>(result));
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                return true;
            default:
                return inProgress;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellW = getWidth() / (float) SIZE;
        float cellH = getHeight() / (float) SIZE;
        float dotRadius = Math.min(cellW, cellH) * DOT_RADIUS_FACTOR;

        if (!pattern.isEmpty()) {
            linePath.reset();
            for (int i = 0; i < pattern.size(); i++) {
                Dot dot = pattern.get(i);
                float x = centerX(dot.getColumn(), cellW);
                float y = centerY(dot.getRow(), cellH);
                if (i == 0) {
                    linePath.moveTo(x, y);
                } else {
                    linePath.lineTo(x, y);
                }
            }
            if (inProgress) {
                linePath.lineTo(fingerX, fingerY);
            }
            linePaint.setColor(correctStateColor);
            linePaint.setStrokeWidth(Math.max(1f, dotRadius * 0.8f));
            canvas.drawPath(linePath, linePaint);
        }

        for (int row = 0; row < SIZE; row++) {
            for (int col = 0; col < SIZE; col++) {
                boolean on = selected[row][col];
                dotPaint.setColor(on ? correctStateColor : DOT_COLOR);
                canvas.drawCircle(centerX(col, cellW), centerY(row, cellH),
                        on ? dotRadius * 1.5f : dotRadius, dotPaint);
            }
        }
    }

    private void resetPattern() {
        pattern.clear();
        for (int row = 0; row < SIZE; row++) {
            for (int col = 0; col < SIZE; col++) {
                selected[row][col] = false;
            }
        }
        inProgress = false;
    }

    /**
     * A point adds only the dots within its hit radius. Unlike the library, a dot skipped over
     * between two chosen dots, as 1 between 0 and 2, is not filled in unless the finger passes
     * over it.
     */
    private void handlePoint(float x, float y) {
        fingerX = x;
        fingerY = y;
        float cellW = getWidth() / (float) SIZE;
        float cellH = getHeight() / (float) SIZE;
        float hitRadius = Math.min(cellW, cellH) * HIT_RADIUS_FACTOR;
        if (hitRadius <= 0f) {
            return;
        }
        for (int row = 0; row < SIZE; row++) {
            for (int col = 0; col < SIZE; col++) {
                if (selected[row][col]) {
                    continue;
                }
                float dx = x - centerX(col, cellW);
                float dy = y - centerY(row, cellH);
                if (dx * dx + dy * dy <= hitRadius * hitRadius) {
                    addDot(row, col);
                }
            }
        }
    }

    private void addDot(int row, int col) {
        selected[row][col] = true;
        pattern.add(new Dot(row, col));
        if (hapticFeedback) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        List<Dot> progress = new ArrayList<>(pattern);
        for (PatternLockViewListener listener : new ArrayList<>(listeners)) {
            listener.onProgress(new ArrayList<>(progress));
        }
    }

    private static float centerX(int col, float cellW) {
        return (col + 0.5f) * cellW;
    }

    private static float centerY(int row, float cellH) {
        return (row + 0.5f) * cellH;
    }
}
