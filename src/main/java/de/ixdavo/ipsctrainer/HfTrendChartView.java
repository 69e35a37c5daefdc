/*
 * Draws a polyline of the given values scaled to fill a framed plot area, with caller-supplied
 * labels above and below. setData copies the list and invalidates; onDraw does nothing with fewer
 * than two values or before the view has a size. The plot area is the view inset by 12 px at the
 * sides, 40 px at the top and 32 px at the bottom, leaving room for the labels.
 */
package de.ixdavo.ipsctrainer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;

/** Einfache Verlaufskurve für Hit-Factor-Werte. */
public class HfTrendChartView extends View {
    /**
     * Own copy, so later changes to the caller's list have no effect until setData is called
     * again.
     */
    private final ArrayList<Double> values = new ArrayList<Double>();
    private final Paint paint;
    private String maxLabel;
    private String minLabel;

    public HfTrendChartView(Context context) {
        super(context);
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    public void setData(ArrayList<Double> source, String max, String min) {
        values.clear();
        values.addAll(source);
        maxLabel = max;
        minLabel = min;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = values.size();
        if (count < 2 || getWidth() <= 0 || getHeight() <= 0) return;

        float left = 12f;
        float top = 40f;
        float right = getWidth() - 12f;
        float bottom = getHeight() - 32f;
        float width = right - left;
        float height = bottom - top;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(0xffcccccc);
        canvas.drawRect(left, top, right, bottom, paint);

        float min = Collections.min(values).floatValue();
        float max = Collections.max(values).floatValue();
        // A flat series would make the range zero and divide by it; widening by 1 each way centres
        // the line, e.g. all values 5.0 give min 4, max 6, and every point sits at mid-height.
        if (max - min < 0.001f) {
            max += 1f;
            min -= 1f;
        }

        float range = max - min;

        Path path = new Path();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        paint.setColor(0xffff8800);
        float step = count - 1;
        for (int i = 0; i < count; i++) {
            // Canvas y grows downward, so min maps to bottom and max to top; with min 2, max 6 and
            // height 100, a value of 5 sits 75 px above bottom.
            float plotY = bottom - (values.get(i).floatValue() - min) / range * height;
            // Points are evenly spaced: with 5 values step is 4, so index 2 lands at half the
            // width.
            float plotX = i / step * width + left;
            if (i == 0) path.moveTo(plotX, plotY);
            else path.lineTo(plotX, plotY);
        }
        canvas.drawPath(path, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff1b2a4a);
        // The max label sits 8 px above the frame, the min label 24 px below it.
        canvas.drawText(maxLabel, left, top - 8f, paint);
        canvas.drawText(minLabel, left, bottom + 24f, paint);
    }
}
