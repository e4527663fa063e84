// Replacement for the RangeBar widget, which no registry here serves: a small working View with
// ticks from tickStart to tickEnd every tickInterval, laid out between the left and right padding,
// and two pins that a touch moves to the nearest tick. The pin labels are drawn through the
// formatter, and the listener gets both indices and their tick values as whole-number strings.
package com.appyvet.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private float tickStart = 0;
    private float tickEnd = 5;
    private float tickInterval = 1;
    private int leftPinIndex;
    private int rightPinIndex;
    private boolean movingLeftPin;
    private IRangeBarFormatter formatter;
    private OnRangeBarChangeListener listener;

    /**
     * attrs goes only to View here, so tick and pin settings given in a layout are ignored; the
     * library's RangeBar reads them from its styled attributes.
     */
    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        resetPins();
    }

    public void setTickStart(float tickStart) {
        this.tickStart = tickStart;
        resetPins();
    }

    public void setTickEnd(float tickEnd) {
        this.tickEnd = tickEnd;
        resetPins();
    }

    public void setTickInterval(float tickInterval) {
        this.tickInterval = tickInterval;
        resetPins();
    }

    public void setFormatter(IRangeBarFormatter formatter) {
        this.formatter = formatter;
        invalidate();
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    private int tickCount() {
        return Math.max(1, (int) ((tickEnd - tickStart) / tickInterval) + 1);
    }

    // A new set of ticks puts the pins at both ends.
    private void resetPins() {
        leftPinIndex = 0;
        rightPinIndex = tickCount() - 1;
        invalidate();
    }

    private String tickValue(int index) {
        return String.valueOf(Math.round(tickStart + index * tickInterval));
    }

    private float trackWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private float tickX(int index) {
        return getPaddingLeft() + (tickCount() == 1 ? 0 : trackWidth() * index / (tickCount() - 1));
    }

    private int nearestTick(float x) {
        int index = Math.round((x - getPaddingLeft()) / trackWidth() * (tickCount() - 1));
        return Math.max(0, Math.min(tickCount() - 1, index));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() * 2 / 3f;
        paint.setStrokeWidth(2 * density);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(tickX(0), y, tickX(tickCount() - 1), y, paint);
        paint.setColor(0xFF3F51B5);
        canvas.drawLine(tickX(leftPinIndex), y, tickX(rightPinIndex), y, paint);
        paint.setTextSize(12 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int index : new int[] {leftPinIndex, rightPinIndex}) {
            String value = tickValue(index);
            canvas.drawCircle(tickX(index), y, 8 * density, paint);
            canvas.drawText(formatter == null ? value : formatter.format(value), tickX(index), y - 16 * density, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = nearestTick(event.getX());
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The nearer pin moves; of two pins on one tick, the one on the side of the touch.
            float toLeft = Math.abs(event.getX() - tickX(leftPinIndex));
            float toRight = Math.abs(event.getX() - tickX(rightPinIndex));
            movingLeftPin = toLeft < toRight || (toLeft == toRight && index <= leftPinIndex);
        }
        int oldLeft = leftPinIndex;
        int oldRight = rightPinIndex;
        if (movingLeftPin)
            leftPinIndex = Math.min(index, rightPinIndex);
        else
            rightPinIndex = Math.max(index, leftPinIndex);
        if (oldLeft != leftPinIndex || oldRight != rightPinIndex) {
            invalidate();
            if (listener != null)
                listener.onRangeChangeListener(this, leftPinIndex, rightPinIndex,
                        tickValue(leftPinIndex), tickValue(rightPinIndex));
        }
        return true;
    }
}
